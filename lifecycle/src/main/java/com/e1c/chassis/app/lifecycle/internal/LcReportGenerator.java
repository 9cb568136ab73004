/*
 * Renders a text report of the lifecycle stages, listing each non-empty group, its order levels
 * and its beans with their status, duration and time span. One column width, from the longest
 * group or bean name across all stages, aligns every level. Activation reports follow list, group
 * and order sequence; deactivation reports reverse all three, matching the way LcGroup
 * deactivates.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Implementation of lifecycle reports generator.
 */
@Component("chassis.LcReportGenerator")
@SuppressWarnings({"OverlyCoupledClass", "MagicCharacter"})
final class LcReportGenerator implements ILcReportGenerator {

    // Used only when a stage has no groups or no beans; otherwise the longest real name sets the
    // width, even if it is shorter than this.
    private static final int MIN_BEAN_NAME_LENGTH = 10;

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    @Override
    @Nonnull
    public String generateActivationReport(@Nonnull List<LcStage> lcStages) {
        return lifecycle(lcStages, true);
    }

    @Override
    @Nonnull
    public String generateDeactivationReport(@Nonnull List<LcStage> lcStages) {
        return lifecycle(lcStages, false);
    }

    /**
     * Generates lifecycle process report.
     *
     * @param lcStages     source data.
     * @param isActivation activation if true, deactivation otherwise
     *
     * @return generated lifecycle report
     */
    @Nonnull
    private static String lifecycle(@Nonnull List<LcStage> lcStages, boolean isActivation) {
        StringBuilder rep = new StringBuilder();
        rep.append("\n=================== ").append(isActivation ? "Activation" : "Deactivation").append(" Report ===================\n");

        int maxBeanNameLen = maxNameLength(lcStages);

        if (isActivation) {
            for (LcStage stage : lcStages) {
                stage(rep, stage, true, maxBeanNameLen);
            }
        } else {
            // Stages are printed last to first, since deactivation undoes them in that sequence.
            for (int i = lcStages.size() - 1; i >= 0; i--) {
                stage(rep, lcStages.get(i), false, maxBeanNameLen);
            }
        }

        rep.append("=========================================================\n");
        return rep.toString();
    }

    /**
     * Generates Activation/Deactivation report by stage (for internal use).
     *
     * @param rep          string builder for report construction
     * @param stage        stage to render
     * @param isActivation activation if true, deactivation otherwise
     * @param maxBeanNameLen   maximum length of group and bean names
     */
    private static void stage(@Nonnull StringBuilder rep, @Nonnull LcStage stage, boolean isActivation, int maxBeanNameLen) {
        // Four extra columns leave room for the quotes added around stage and group names, with at
        // least two spaces after a group name of maximum length.
        int nameFieldLen = maxBeanNameLen + 4;

        rep.append("Stage       ")
           .append(padEnd("\"" + stage.getState().getName() + "\"", nameFieldLen));
        status(rep, stage.getState(), isActivation);
        rep.append('\t');
        period(rep, stage.getState(), isActivation);
        rep.append("\n");

        // Groups with no bean contexts are left out, as LcGroup never activates or deactivates
        // them.
        List<LcGroup> groups = stage.stream().filter(it -> !it.getOrderToLifecycleContexts().isEmpty()).collect(Collectors.toList());

        if (isActivation) {
            for (LcGroup group : groups) {
                group(rep, true, nameFieldLen, group);
            }
        } else {
            for (int i = groups.size() - 1; i >= 0; i--) {
                group(rep, false, nameFieldLen, groups.get(i));
            }
        }
    }

    private static void group(@Nonnull StringBuilder rep, boolean isActivation, int nameFieldLen, LcGroup group) {
        String quotedGroupName = "\"" + group.getName() + "\"";
        rep.append("    Group   ").append(padEnd(quotedGroupName, nameFieldLen));
        status(rep, group.getState(), isActivation);
        rep.append('\t');
        period(rep, group.getState(), isActivation);
        rep.append("\n");

        // Deactivation lists order levels from highest to lowest, so the null-order level, printed
        // as "Order#null", comes last.
        NavigableMap<Integer, List<LcBeanContext>> orders = isActivation ? group.getOrderToLifecycleContexts()
                : group.getOrderToLifecycleContexts().descendingMap();
        for (Map.Entry<Integer, List<LcBeanContext>> order : orders.entrySet()) {
            rep.append("\t\t").append("Order#").append(order.getKey()).append('\n');
            for (LcBeanContext ctx : order.getValue()) {
                LcState ls = ctx.getState();
                rep.append("\t\t\t").append(padEnd(ls.getName(), nameFieldLen));
                status(rep, ls, isActivation);
                rep.append('\t');
                period(rep, ls, isActivation);
                rep.append("\n");
            }
        }
    }

    // A time span is printed only when the state shows that phase took place; a moment that is
    // null prints as nothing, giving for example "[start; ]".
    private static void period(@Nonnull StringBuilder rep, @Nonnull LcState ls, boolean isActivation) {
        if (isActivation && ls.isActivated()) {
            rep.append("[");
            appendMoment(rep, ls.getActivationStart());
            rep.append("; ");
            appendMoment(rep, ls.getActivationFinish());
            rep.append("]");
        }
        if (!isActivation && ls.isDeactivated()) {
            rep.append("[");
            appendMoment(rep, ls.getDeactivationStart());
            rep.append("; ");
            appendMoment(rep, ls.getDeactivationFinish());
            rep.append("]");
        }
    }

    private static void appendMoment(@Nonnull StringBuilder rep, @Nullable LocalDateTime moment) {
        if (null != moment) {
            rep.append(moment.format(FORMATTER));
        }
    }

    private static void status(@Nonnull StringBuilder rep, @Nonnull LcState ls, boolean isActivation) {
        if (isActivation) {
            decodeActivation(rep, ls);
        } else {
            decodeDeactivation(rep, ls);
        }
    }

    // Status labels are padded to eleven characters, so the duration column lines up; for example,
    // 125 ms completed becomes "COMPLETED  " plus four spaces plus "125 millis" padded to 18. A
    // state never activated gets just "NO ACTION".
    private static void decodeActivation(@Nonnull StringBuilder rep, @Nonnull LcState ls) {
        if (ls.isActivated()) {
            if (ls.isActivationCompleted()) {
                rep.append("COMPLETED  ");
            } else if (ls.isActivationInterrupted()) {
                rep.append("INTERRUPTED");
            } else {
                rep.append("FAILED     ");
            }
            rep.append("    ");
            String time = ls.getActivationTimeMillis() + " millis";
            rep.append(padEnd(time, 18));
        } else {
            rep.append("NO ACTION");
        }
    }

    private static void decodeDeactivation(@Nonnull StringBuilder rep, @Nonnull LcState ls) {
        if (ls.isDeactivated()) {
            if (ls.isDeactivationCompleted()) {
                rep.append("COMPLETED  ");
            } else if (ls.isDeactivationInterrupted()) {
                rep.append("INTERRUPTED");
            } else {
                rep.append("FAILED     ");
            }
            rep.append("    ");
            String time = ls.getDeactivationTimeMillis() + " millis";
            rep.append(padEnd(time, 18));
        } else {
            rep.append("NO ACTION");
        }
    }

    /**
     * Calculates maximum bean/group name length in all LC stages.
     *
     * @param stages       list of LC stages
     *
     * @return maximum bean/group name length in all LC stages
     */
    private static int maxNameLength(@Nonnull List<LcStage> stages) {
        // The width is the largest of the per-stage maxima; the fallback applies only when the
        // stage list is empty.
        return stages.stream().mapToInt(LcReportGenerator::maxNameLength).max().orElse(MIN_BEAN_NAME_LENGTH);
    }

    /**
     * Calculates maximum bean/group name length in LC stage.
     *
     * @param stage   LC stage
     *
     * @return maximum bean/group name length in LC stage
     */
    private static int maxNameLength(@Nonnull LcStage stage) {
        // Both flatMaps are needed: the first walks each group's order lists and the second walks
        // the beans in each list.
        int beans = stage.stream().map(LcGroup::getOrderToLifecycleContexts)
                .map(TreeMap::values)
                .flatMap(Collection::stream).flatMap(Collection::stream)
                .map(LcBeanContext::getState)
                .map(LcState::getName).mapToInt(String::length).max().orElse(MIN_BEAN_NAME_LENGTH);
        // Group names are counted unquoted and include empty groups, even though empty groups are
        // not printed.
        int groups = stage.stream().map(LcGroup::getState).map(LcState::getName).mapToInt(String::length).max().orElse(MIN_BEAN_NAME_LENGTH);
        return Math.max(beans, groups);
    }

    // Strings already at or over minLength are returned unchanged; for example, padEnd("\"web\"",
    // 14) adds nine spaces to the five characters.
    @Nonnull
    private static String padEnd(@Nonnull String string, int minLength) {
        if (string.length() >= minLength) {
            return string;
        }
        StringBuilder sb = new StringBuilder(minLength);
        sb.append(string);
        sb.append(" ".repeat(Math.max(0, (minLength - string.length()))));
        return sb.toString();
    }

}

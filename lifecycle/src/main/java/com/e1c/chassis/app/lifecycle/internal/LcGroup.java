/*
 * Keeps the lifecycle bean contexts of one named group, keyed by their order, and drives their
 * activation and deactivation on a pool thread through AsyncLcSupport. activate and deactivate
 * only submit work; waitForActivation and waitForDeactivation block until it ends, so each wait is
 * meant to follow its matching start. Activation runs order levels from lowest to highest, with
 * unordered beans first, and deactivation runs them in reverse. The group's LcState collects the
 * outcome, and LcReportGenerator reads the same map and state to render reports.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.LifecycleLog;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a group of lifecycle beans.
 */
@SuppressWarnings({"OverlyCoupledClass", "BooleanExpressionComplexity", "MagicCharacter"})
final class LcGroup {

    /** Logger for the class */
    private static final Logger LOGGER = LoggerFactory.getLogger(LcGroup.class);

    private final String name;

    // The nulls-first comparator lets beans without an order sit under a null key that sorts
    // before every numbered order, so they are activated first and deactivated last.
    private final TreeMap<Integer, List<LcBeanContext>> orderToLifecycleContexts = new TreeMap<>(Comparator.nullsFirst(Comparator.naturalOrder()));

    /** State of lifecycle management */
    private final LcState state;

    /** Activation and deactivation services */
    private final AsyncLcSupport asyncLcSupport;

    /**
     * Basic constructor.
     *
     * @param name           short descriptive name of the group
     * @param threadPools    thread pools to run activation and deactivation processes
     */
    LcGroup(@Nonnull String name, @Nonnull LcThreadPools threadPools) {
        this.name = name;
        // The state is labelled "Lifecycle Group" plus the group name, and that label is what
        // reports and failure messages show.
        state = new LcState("Lifecycle Group", name);
        asyncLcSupport = new AsyncLcSupport(threadPools);
    }

    @Nonnull
    String getName() {
        return name;
    }

    @Nonnull
    LcState getState() {
        return state;
    }

    // The live map is returned, so whatever a caller changes in it changes what the group
    // activates and deactivates.
    @Nonnull
    TreeMap<Integer, List<LcBeanContext>> getOrderToLifecycleContexts() {
        return orderToLifecycleContexts;
    }

    // Detaches the null-order list and returns it, or returns null when no unordered bean was
    // added.
    @Nullable
    List<LcBeanContext> removeAllUnorderedContexts() {
        return orderToLifecycleContexts.remove(null);
    }

    // The order may be null; beans at one order are kept in insertion order, which is the order
    // their activation is started.
    void addBeanContext(LcBeanContext lcBeanContext) {
        Integer order = lcBeanContext.getOrderInLifecycleGroup();
        List<LcBeanContext> contexts = orderToLifecycleContexts.get(order);
        if (contexts == null) {
            contexts = new ArrayList<>();
            orderToLifecycleContexts.put(order, contexts);
        }
        contexts.add(lcBeanContext);
    }

    // putAll replaces the list of any order already present instead of merging the two lists.
    void addBeanContexts(TreeMap<Integer,List<LcBeanContext>> orderToLifecycleContexts) {
        this.orderToLifecycleContexts.putAll(orderToLifecycleContexts);
    }

    // Interruption is not rethrown; it is recorded in the group state and logged at debug level.
    void waitForActivation() {
        try {
            asyncLcSupport.waitForActivation(state);
            LifecycleLog.LC_LOG.debug("Group {} activated.", name);
        } catch (InterruptedException e) {
            LOGGER.debug("Management thread was interrupted. Group name={}, state={}", name, state);
            state.onActivationInterrupted(e);
        }
    }

    void waitForDeactivation() {
        try {
            asyncLcSupport.waitForDeactivation(state);
            LifecycleLog.LC_LOG.debug("Group {} deactivated.", name);
        } catch (InterruptedException e) {
            LOGGER.debug("Management thread was interrupted. Group name={}, state={}", name, state);
            state.onDeactivationInterrupted(e);
        }
    }

    // An empty group does nothing and leaves its state untouched; otherwise doActivate is queued
    // and this call returns without waiting.
    void activate() {
        if (!orderToLifecycleContexts.isEmpty()) {
            try {
                asyncLcSupport.startActivation(() -> {
                    LifecycleLog.LC_LOG.debug("Starting activation of group {}.", name);
                    doActivate();
                    return null;
                });
            } catch (RejectedExecutionException e) {
                LifecycleLog.LC_LOG.debug("Activation of group {} failed (the pool rejected the task).", name);
                // The state is marked as started before it is marked failed, the same sequence
                // doActivate follows.
                state.onActivationStarted();
                // If a shutdown has been requested, the rejection is logged only at debug level;
                // otherwise it is logged as an error.
                if (!asyncLcSupport.isShutdownRequested()) {
                    LOGGER.error(IMessagesList.Messages.failedToActivateLifecycleGroup(state.getName()));
                } else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(IMessagesList.Messages.failedToActivateLifecycleGroup(state.getName()));
                }
                state.onActivationFailed(e);
            }
        }
    }

    // Mirrors activate: an empty group is skipped, and the shutdown request is handed on to every
    // bean context.
    void deactivate(ShutdownRequest shutdownRequest) {
        if (!orderToLifecycleContexts.isEmpty()) {
            try {
                asyncLcSupport.startDeactivation(() -> {
                    LifecycleLog.LC_LOG.debug("Starting deactivation of group {}.", name);
                    doDeactivate(shutdownRequest);
                    return null;
                });
            } catch (RejectedExecutionException e) {
                LifecycleLog.LC_LOG.debug("Deactivation of group {} failed (the pool rejected the task).", name);
                state.onDeactivationStarted();
                if (!asyncLcSupport.isShutdownRequested()) {
                    LOGGER.error(IMessagesList.Messages.failedToDeactivateLifecycleGroup(state.getName()));
                } else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(IMessagesList.Messages.failedToDeactivateLifecycleGroup(state.getName()));
                }
                state.onDeactivationFailed(e);
            }
        }
    }

    // Each order level is started in full before any of its beans is awaited, so beans sharing an
    // order activate in parallel. For example, with {null:[a], 1:[b, c], 2:[d]}, a runs alone,
    // then b and c together; if c ends neither completed nor no-action, d is never started.
    private void doActivate() {
        try {
            state.onActivationStarted();
            Set<Map.Entry<Integer, List<LcBeanContext>>> entries = orderToLifecycleContexts.entrySet();
            for (Map.Entry<Integer, List<LcBeanContext>> orderToLifecycleContext: entries) {
                for (LcBeanContext context: orderToLifecycleContext.getValue()) {
                    context.startActivation();
                }
                // The &= keeps waiting on every bean of the level even after one fails, so no
                // started bean is left unobserved.
                boolean groupCompleted = true;
                for (LcBeanContext context: orderToLifecycleContext.getValue()) {
                    context.waitForActivation();
                    groupCompleted &= context.getState().isActivationCompletedOrNoAction();
                }
                if (!groupCompleted) {
                    break;
                }
            }
            // The states of all beans are passed, including those of levels skipped after a
            // failure.
            state.onChildrenActivationFinished(allBeanStates());
        } catch (Throwable e) {
            LOGGER.error(IMessagesList.Messages.failedToActivateLifecycleGroup(state.getName()));
            state.onActivationFailed(e);
        }
    }

    private void doDeactivate(ShutdownRequest shutdownRequest) {
        try {
            // A group whose state is not activated returns without recording any deactivation.
            if (!state.isActivated()) {
                return;
            }
            state.onDeactivationStarted();
            // descendingMap walks the orders from highest to lowest, with the null key last.
            Set<Map.Entry<Integer,List<LcBeanContext>> > entries = orderToLifecycleContexts.descendingMap().entrySet();
            // Unlike activation, nothing stops this loop early, so every level is started and
            // awaited whatever the outcome of the level before.
            for (Map.Entry<Integer, List<LcBeanContext>> orderToLifecycleContext: entries) {
                for (LcBeanContext context: orderToLifecycleContext.getValue()) {
                    context.startDeactivation(shutdownRequest);
                }
                for (LcBeanContext context : orderToLifecycleContext.getValue()) {
                    context.waitForDeactivation();
                }
            }
            state.onChildrenDeactivationFinished(allBeanStates());

        } catch (Throwable e) {
            LOGGER.error(IMessagesList.Messages.failedToDeactivateLifecycleGroup(state.getName()));
            state.onDeactivationFailed(e);
        }
    }

    // Contexts come out in ascending order, null order first, and within each order in insertion
    // order.
    @Nonnull
    Stream<LcBeanContext> stream() {
        return orderToLifecycleContexts.values().stream().flatMap(Collection::stream);
    }

    @Nonnull
    private List<LcState> allBeanStates() {
        return orderToLifecycleContexts.values().stream().flatMap(Collection::stream)
                .map(LcBeanContext::getState)
                .collect(Collectors.toList());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("LcGroup [");
        sb.append("name=[").append(name).append(']');
        sb.append(", orderToLifecycleContexts=[");
        if (!orderToLifecycleContexts.isEmpty()) {
            for (Map.Entry<Integer, List<LcBeanContext>> entry: orderToLifecycleContexts.entrySet()) {
                sb.append("\n\t").append(entry.getKey()).append("={\n");
                for (LcBeanContext bc : entry.getValue()) {
                    sb.append("\t\t").append(bc).append('\n');
                }
                sb.append("\t}");
            }
            sb.append('\n');
        }
        sb.append(']');
        sb.append(", state=[")
                .append(state)
                .append(']');
        sb.append(']');
        return sb.toString();
    }

}

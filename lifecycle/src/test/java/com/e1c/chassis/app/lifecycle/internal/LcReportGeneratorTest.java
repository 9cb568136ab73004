/*
 * Checks the text of the activation and deactivation reports that LcReportGenerator builds for two
 * stages. One group holds beans at orders 0, 1 and 2, whose states are completed, failed,
 * interrupted and never started. Each expected line is a regular expression, and together they
 * must appear as consecutive lines of the report.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class LcReportGeneratorTest {
	private static final LcThreadPools POOLS = new LcThreadPools();

	/**
	 * Registers the bean in the group under the given order and starts its activation, so the
	 * caller only has to end it.
	 */
	private static LcBeanContext bean(LcGroup group, String name, int order) {
		LcBeanContext context = new LcBeanContext(name, new Object(), group.getName(), "", order, POOLS);
		group.addBeanContext(context);
		context.getState().onActivationStarted();
		return context;
	}

	private static void assertLines(String report, String... lines) {
		// MULTILINE lets ^ and $ match at every line, and joining with newlines makes the lines
		// match only when they are adjacent.
		assertTrue(Pattern.compile(String.join("\n", lines), Pattern.MULTILINE).matcher(report).find(), report);
	}

	@Test
	void reportsListEveryNodeWithItsOutcome() {
		LcGroup group = new LcGroup("g", POOLS);
		LcBeanContext done = bean(group, "done", 0);
		done.getState().onActivationCompleted();
		LcState broken = bean(group, "broken", 0).getState();
		broken.onActivationFailed(new RuntimeException());
		LcState stopped = bean(group, "stopped", 1).getState();
		stopped.onActivationInterrupted(new InterruptedException());
		group.addBeanContext(new LcBeanContext("idle", new Object(), "g", "", 2, POOLS));
		group.getState().onActivationStarted();
		// The group ends as INTERRUPTED because an interrupted child outranks a failed one, as
		// LcStateTest also shows.
		group.getState().onChildrenActivationFinished(group.stream().map(LcBeanContext::getState).toList());
		LcStage first = LcStage.builder("first").add(group).build();
		LcStage second = LcStage.builder("second").add(new LcGroup("empty", POOLS)).build();

		// Matches the duration in millis, a tab, then the start and end timestamps in brackets; a
		// node that never ran prints NO ACTION and a tab instead.
		String time = " +\\d+ millis +\t\\[[-\\dT:.]+; [-\\dT:.]+\\]";
		ILcReportGenerator generator = new LcReportGenerator();
		assertLines(generator.generateActivationReport(List.of(first, second)),
				"^=+ Activation Report =+$",
				"^Stage {7}\"first\" +NO ACTION\t$",
				"^ {4}Group {3}\"g\" +INTERRUPTED" + time + "$",
				"^\t\tOrder#0$",
				"^\t\t\tdone +COMPLETED" + time + "$",
				"^\t\t\tbroken +FAILED" + time + "$",
				"^\t\tOrder#1$",
				"^\t\t\tstopped +INTERRUPTED" + time + "$",
				"^\t\tOrder#2$",
				"^\t\t\tidle +NO ACTION\t$",
				"^Stage {7}\"second\" +NO ACTION\t$",
				"^=+$");

		// Only the stage deactivates as a node, with no children, so it reports COMPLETED while
		// its group, never started, shows NO ACTION.
		first.getState().onDeactivationStarted();
		first.getState().onChildrenDeactivationFinished(List.of());
		done.getState().onDeactivationStarted();
		done.getState().onDeactivationCompleted();
		broken.onDeactivationStarted();
		broken.onDeactivationFailed(new RuntimeException());
		stopped.onDeactivationStarted();
		stopped.onDeactivationInterrupted(new InterruptedException());
		// Deactivation lists stages and orders in reverse, yet beans within a single order keep
		// their registration order: done before broken.
		assertLines(generator.generateDeactivationReport(List.of(first, second)),
				"^=+ Deactivation Report =+$",
				"^Stage {7}\"second\" +NO ACTION\t$",
				"^Stage {7}\"first\" +COMPLETED" + time + "$",
				"^ {4}Group {3}\"g\" +NO ACTION\t$",
				"^\t\tOrder#2$",
				"^\t\t\tidle +NO ACTION\t$",
				"^\t\tOrder#1$",
				"^\t\t\tstopped +INTERRUPTED" + time + "$",
				"^\t\tOrder#0$",
				"^\t\t\tdone +COMPLETED" + time + "$",
				"^\t\t\tbroken +FAILED" + time + "$",
				"^=+$");
	}
}

/*
 * Checks how LcErrorAggregator gathers failed lifecycle states into one
 * LifecycleActivationException whose suppressed exceptions are the causes in a fixed order. The
 * fixture is a root state, one stage holding groups g1 and g2, and one bean per group. fail moves
 * a state through start and failure and returns the exception it used, so the expected array can
 * be written in the order the aggregator must produce.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;

import java.util.List;

import org.junit.jupiter.api.Test;

class LcErrorAggregatorTest {
	private static final LcThreadPools POOLS = new LcThreadPools();

	private final LcErrorAggregator aggregator = new LcErrorAggregator();
	private final LcState activator = new LcState("Lifecycle", "Application");
	private final LcGroup g1 = group("g1");
	private final LcGroup g2 = group("g2");
	private final LcStage stage = LcStage.builder("s").add(g1).add(g2).build();

	/**
	 * A state must be started before it can fail, so each failure is preceded by the matching
	 * start call.
	 */
	private static Exception fail(LcState state, boolean activation) {
		Exception e = new RuntimeException(state.getName());
		if (activation) {
			state.onActivationStarted();
			state.onActivationFailed(e);
		} else {
			state.onDeactivationStarted();
			state.onDeactivationFailed(e);
		}
		return e;
	}

	private static LcGroup group(String name) {
		LcGroup group = new LcGroup(name, POOLS);
		group.addBeanContext(new LcBeanContext(name + "Bean", new Object(), name, "", 0, POOLS));
		return group;
	}

	private static LcState bean(LcGroup group) {
		return group.stream().findFirst().orElseThrow().getState();
	}

	@Test
	void activationFailureCarriesTheCausesDepthFirst() {
		// Activation causes come depth-first: the root, then the stage, then each group followed
		// by its bean.
		Exception[] causes = {fail(activator, true), fail(stage.getState(), true), fail(g1.getState(), true),
				fail(bean(g1), true), fail(g2.getState(), true), fail(bean(g2), true)};
		LifecycleActivationException e = assertThrows(LifecycleActivationException.class,
				() -> aggregator.checkActivationStatus(activator, List.of(stage)));
		assertEquals("Activation has failed.", e.getMessage());
		assertArrayEquals(causes, e.getSuppressed());
	}

	@Test
	void deactivationFailureCarriesTheBeanCausesLastInReverse() {
		// Deactivation causes come as the root, the stage and both groups first, then the beans
		// last, with g2's bean before g1's.
		Exception[] causes = {fail(activator, false), fail(stage.getState(), false), fail(g1.getState(), false),
				fail(g2.getState(), false), fail(bean(g2), false), fail(bean(g1), false)};
		LifecycleActivationException e = assertThrows(LifecycleActivationException.class,
				() -> aggregator.checkDeactivationStatus(activator, List.of(stage)));
		assertEquals("Deactivation has failed.", e.getMessage());
		assertArrayEquals(causes, e.getSuppressed());
	}
}

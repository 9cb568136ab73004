/*
 * Checks the LcState state machine that tracks one node. Each phase must start before it ends, and
 * it starts once and ends once; an illegal move raises IllegalStateException. The second test
 * shows how a parent's outcome is derived from its children's states.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LcStateTest {
	private static LcState state(String name) {
		return new LcState("Bean", name);
	}

	@Test
	void aPhaseStartsOnceAndEndsOnce() {
		LcState state = state("b");
		// A state that was never started counts as completed-or-no-action.
		assertTrue(state.isActivationCompletedOrNoAction());
		assertThrows(IllegalStateException.class, state::onActivationCompleted);
		state.onActivationStarted();
		assertThrows(IllegalStateException.class, state::onActivationStarted);
		assertFalse(state.isActivationCompletedOrNoAction());
		InterruptedException interruption = new InterruptedException();
		state.onActivationInterrupted(interruption);
		// Once interrupted, no other ending is accepted, and the interruption is kept as the
		// activation exception.
		assertThrows(IllegalStateException.class, state::onActivationCompleted);
		assertThrows(IllegalStateException.class, () -> state.onActivationFailed(new RuntimeException()));
		assertThrows(IllegalStateException.class, () -> state.onActivationInterrupted(interruption));
		assertTrue(state.isActivationFailedOrInterrupted());
		assertEquals(Optional.of(interruption), state.getActivationException());

		// Deactivation needs its own start, even after activation has ended.
		assertThrows(IllegalStateException.class, () -> state.onDeactivationFailed(new RuntimeException()));
		state.onDeactivationStarted();
		state.onDeactivationCompleted();
		assertThrows(IllegalStateException.class, state::onDeactivationCompleted);
		assertTrue(state.isDeactivationCompleted());
	}

	@Test
	void childrenDecideTheOutcome() {
		LcState completed = state("completed");
		completed.onActivationStarted();
		completed.onActivationCompleted();
		LcState failed = state("failed");
		failed.onActivationStarted();
		failed.onActivationFailed(new RuntimeException());
		LcState interrupted = state("interrupted");
		interrupted.onActivationStarted();
		interrupted.onActivationInterrupted(new InterruptedException());

		LcState parent = state("parent");
		parent.onActivationStarted();
		parent.onChildrenActivationFinished(List.of(completed, failed, interrupted));
		// An interrupted child outranks a failed one, and the parent stores no exception of its
		// own.
		assertTrue(parent.isActivationInterrupted() && !parent.isActivationFailed());
		assertEquals(Optional.empty(), parent.getActivationException());

		parent = state("parent");
		parent.onActivationStarted();
		parent.onChildrenActivationFinished(List.of(completed, failed));
		assertTrue(parent.isActivationFailed());

		parent = state("parent");
		parent.onActivationStarted();
		// An empty list of children counts as completed.
		parent.onChildrenActivationFinished(List.of());
		assertTrue(parent.isActivationCompleted());

		parent.onDeactivationStarted();
		parent.onChildrenDeactivationFinished(List.of(completed));
		// The only child never started its deactivation, so the parent is not reported as
		// deactivated and its deactivation time stays 0.
		assertFalse(parent.isDeactivated());
		assertEquals(0, parent.getDeactivationTimeMillis());
	}
}

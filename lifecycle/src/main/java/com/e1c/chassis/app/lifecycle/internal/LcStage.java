/*
 * Runs one lifecycle stage: an immutable, ordered list of groups plus the stage's own state
 * object. Stages are created through the builder, which checks the name and each group before
 * taking a copy of the list. activate starts the groups in list order and stops starting them
 * after a failure or an interrupt. It then waits on every group and reports all their states to
 * the stage state. deactivate does the same, but only for an activated stage, and any thrown error
 * becomes a failed state rather than propagating.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lifecycle stage inner representation.
 */
final class LcStage {

	private static final Logger LOGGER = LoggerFactory.getLogger(LcStage.class);

	private final List<LcGroup> groups;
	private final LcState state;

	/**
	 * A common case.
	 */
	static LcStage ofSingleGroup(@Nonnull LcGroup group) {
		// The stage takes its name from its only group.
		return builder(group.getName())
				.add(group)
				.build();
	}

	static LcStage.Builder builder(String name) {
		return new LcStage.Builder(name);
	}

	/**
	 * Activates groups in order and stops at the first one whose activation failed or was interrupted,
	 * then waits for activation of all groups.
	 */
	void activate() {
		state.onActivationStarted();
		try {
			for (LcGroup group : groups) {
				// The interrupt is checked before each group, so with groups A, B and C an
				// interrupt seen after A leaves B and C unstarted.
				if (Thread.currentThread().isInterrupted()) {
					state.onActivationInterrupted(
							new InterruptedException(IMessagesList.Messages.activationInterrupted()));
					break;
				}
				group.activate();
				if (group.getState().isActivationFailedOrInterrupted()) {
					break;
				}
			}
			// This loop waits on every group, including those skipped by a break, and only then
			// passes all group states to the stage state.
			for (LcGroup lcGroup : groups) {
				lcGroup.waitForActivation();
			}
			state.onChildrenActivationFinished(allGroupStates());
		} catch (Throwable e) {
			LOGGER.error(IMessagesList.Messages.failedToActivateLifecycleStage(state.getName()));
			state.onActivationFailed(e);
		}
	}

	void deactivate(ShutdownRequest shutdownRequest) {
		if (!state.isActivated()) {
			return;
		}

		state.onDeactivationStarted();
		try {
			for (LcGroup lcGroup : groups) {
				if (Thread.currentThread().isInterrupted()) {
					state.onDeactivationInterrupted(
							new InterruptedException(IMessagesList.Messages.deactivationInterrupted()));
					// Unlike activation, an interrupt here returns at once, without waiting on
					// groups or reporting their states.
					return;
				}
				// Groups are deactivated in the same order they were activated, not in reverse.
				lcGroup.deactivate(shutdownRequest);
			}

			for (LcGroup lcGroup : groups) {
				lcGroup.waitForDeactivation();
			}
			state.onChildrenDeactivationFinished(allGroupStates());
		} catch (Throwable e) {
			LOGGER.error(IMessagesList.Messages.failedToDeactivateLifecycleStage(state.getName()));
			state.onDeactivationFailed(e);
		}
	}

	@Nonnull
	Stream<LcGroup> stream() {
		return groups.stream();
	}

	void forEach(Consumer<? super LcGroup> action) {
		groups.forEach(action);
	}

	int size() {
		return groups.size();
	}

	@Nonnull
	LcGroup get(int i) {
		return groups.get(i);
	}

	@Nonnull
	LcState getState() {
		return state;
	}

	private LcStage(String name, @Nonnull List<LcGroup> groups) {
		this.groups = groups;
		this.state = new LcState("Lifecycle Stage", name);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("LcStage [");
		sb.append("groups=[\n");
		sb.append(groups.stream().map(LcGroup::toString).collect(Collectors.joining("\t\n")));
		sb.append(']');
		sb.append(", state=[").append(state).append(']');
		sb.append(']');
		return sb.toString();
	}

	@Nonnull
	private List<LcState> allGroupStates() {
		return groups.stream().map(LcGroup::getState).collect(Collectors.toList());
	}

	static final class Builder {

		private final String name;
		private final List<LcGroup> groups = new ArrayList<>();

		Builder add(@Nonnull LcGroup group) {
			if (group == null) {
				throw new IllegalArgumentException("group must not be null");
			}
			groups.add(group);
			return this;
		}

		@Nonnull
		LcStage build() {
			// The stage gets an unmodifiable copy, so later add calls on this builder do not
			// change a stage that was already built.
			return new LcStage(name, List.copyOf(groups));
		}

		private Builder(String name) {
			if (name == null || name.isEmpty()) {
				throw new IllegalArgumentException("name must not be null or empty");
			}
			this.name = name;
		}
	}
}

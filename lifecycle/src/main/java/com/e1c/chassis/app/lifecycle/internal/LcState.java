/*
 * Records the activation and deactivation progress of one named lifecycle unit: when each phase
 * started and finished, a millisecond timer, an outcome flag, and the exception that ended the
 * phase. A caller marks a phase with its started method and then with exactly one of completed,
 * interrupted or failed; state checks reject a second start or a second outcome. A composite unit
 * can instead take its outcome from its children's states, where interruption outranks failure and
 * failure outranks success. The elapsed-time getters need a started phase to have finished, and
 * every transition is logged at debug level.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.chassis.gears.time.StopWatch;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LcState
{

	private static final Logger LOGGER = LoggerFactory.getLogger(LcState.class);

	/**
	 * Used only in log messages and toString, as the first word of each debug line.
	 */
	private final String type;

	/**
	 * Returned by getName; the log messages and toString use fullName instead.
	 */
	private final String name;

	private final String fullName;

	private boolean activationCompleted;

	/**
	 * Kept apart from the interrupted flag because the child-derived outcome sets the flag without
	 * recording any exception.
	 */
	private InterruptedException activationInterruption;

	private boolean activationInterrupted;

	private Throwable activationFailure;

	private boolean activationFailed;

	/**
	 * A non-null value is what marks activation as started; isActivated, the time getters and
	 * internalStateAsString all test this field.
	 */
	private LocalDateTime activationStart;

	private LocalDateTime activationFinish;

	/**
	 * Created when the phase starts and stopped when an outcome is recorded; the elapsed-time
	 * getter reads it only after it has been stopped.
	 */
	private StopWatch activationTimer;

	private boolean deactivationCompleted;

	private InterruptedException deactivationInterruption;

	private boolean deactivationInterrupted;

	private boolean deactivationFailed;

	private Throwable deactivationFailure;

	private LocalDateTime deactivationStart;

	private LocalDateTime deactivationFinish;

	private StopWatch deactivationTimer;

	LcState(@Nonnull final String type, @Nonnull final String name, @Nonnull final String fullName)
	{
		this.type = type;
		this.name = name;
		this.fullName = fullName;
	}

	LcState(@Nonnull final String type, @Nonnull final String name)
	{
		this.type = type;
		this.name = name;
		// Without a separate full name, the logs and toString show the plain name.
		this.fullName = name;
	}

	boolean isActivated()
	{
		return activationStart != null;
	}

	boolean isActivationCompleted()
	{
		return activationCompleted;
	}

	boolean isActivationInterrupted()
	{
		return activationInterrupted;
	}

	boolean isActivationFailed()
	{
		return activationFailed;
	}

	/**
	 * True for a finished successful activation or one that never started, so a unit with nothing
	 * to activate counts as done; in-progress, failed or interrupted activations give false.
	 */
	boolean isActivationCompletedOrNoAction()
	{
		return activationCompleted || activationStart == null;
	}

	boolean isActivationFailedOrInterrupted()
	{
		return activationFailed || activationInterrupted;
	}

	boolean isDeactivated()
	{
		return deactivationStart != null;
	}

	boolean isDeactivationCompleted()
	{
		return deactivationCompleted;
	}

	boolean isDeactivationInterrupted()
	{
		return deactivationInterrupted;
	}

	boolean isDeactivationFailed()
	{
		return deactivationFailed;
	}

	@Nonnull
	Optional<Throwable> getActivationException()
	{
		// An interruption is reported before a failure; both are empty after a child-derived
		// outcome, because that path records no exception.
		if (activationInterruption != null)
		{
			return Optional.of(activationInterruption);
		}
		return Optional.ofNullable(activationFailure);
	}

	@Nonnull
	Optional<Throwable> getDeactivationException()
	{
		if (deactivationInterruption != null)
		{
			return Optional.of(deactivationInterruption);
		}
		return Optional.ofNullable(deactivationFailure);
	}

	void onActivationStarted()
	{
		// A second start fails here; the only way back is onChildrenDeactivationFinished clearing
		// the deactivation start, and activation has no such reset.
		GearsPreconditions.checkState(activationStart == null,
			"Activating already activated bean");
		this.activationStart = LocalDateTime.now();
		// LocalDateTime keeps the wall-clock moments for the getters, while the stopwatch supplies
		// the elapsed millis.
		this.activationTimer = StopWatch.newStartedInstance(TimeUnit.MILLISECONDS);

		LOGGER.debug("Activating {}: {}", type, fullName);
	}

	void onDeactivationStarted()
	{
		GearsPreconditions.checkState(deactivationStart == null,
			"Deactivating already deactivated bean");
		this.deactivationStart = LocalDateTime.now();
		this.deactivationTimer = StopWatch.newStartedInstance(TimeUnit.MILLISECONDS);

		LOGGER.debug("Deactivating {}: {}", type, fullName);
	}

	void onActivationCompleted()
	{
		// These four checks require a started activation with no outcome yet, so completed,
		// interrupted and failed exclude each other.
		GearsPreconditions.checkState(activationStart != null,
			"Completing an activation of a bean whose activation was not started");
		GearsPreconditions.checkState(!activationCompleted,
			"A bean activation was already activated");
		GearsPreconditions.checkState(!activationInterrupted,
			"A bean activation was already interrupted");
		GearsPreconditions.checkState(!activationFailed,
			"A bean activation was already failed");
		this.activationCompleted = true;
		this.activationFinish = LocalDateTime.now();
		// The finish time is set and the timer stopped before logging because
		// getActivationTimeMillis rejects a missing finish or a running timer.
		activationTimer.stop();

		LOGGER.debug("{} activated successfully in {} millis: {}", type,
			getActivationTimeMillis(), fullName);
	}

	void onActivationInterrupted(final InterruptedException e)
	{
		GearsPreconditions.checkState(activationStart != null,
			"Interrupting an activation of a bean whose activation was not started");
		GearsPreconditions.checkState(!activationCompleted,
			"A bean activation was already activated");
		GearsPreconditions.checkState(!activationInterrupted,
			"A bean activation was already interrupted");
		GearsPreconditions.checkState(!activationFailed,
			"A bean activation was already failed");
		this.activationInterrupted = true;
		this.activationInterruption = e;
		this.activationFinish = LocalDateTime.now();
		activationTimer.stop();

		LOGGER.debug("{} activation interrupted after {} millis: {}", type,
			getActivationTimeMillis(), fullName);
	}

	void onActivationFailed(final Throwable cause)
	{
		GearsPreconditions.checkState(activationStart != null,
			"Failing an activation of a bean whose activation was not started");
		GearsPreconditions.checkState(!activationCompleted,
			"A bean activation was already activated");
		GearsPreconditions.checkState(!activationInterrupted,
			"A bean activation was already interrupted");
		GearsPreconditions.checkState(!activationFailed,
			"A bean activation was already failed");
		this.activationFailed = true;
		this.activationFailure = cause;
		this.activationFinish = LocalDateTime.now();
		activationTimer.stop();

		LOGGER.debug("{} activation failed in {} millis: {}", type,
			getActivationTimeMillis(), fullName);
	}

	void onDeactivationCompleted()
	{
		GearsPreconditions.checkState(deactivationStart != null,
			"Completing a deactivation of a bean whose deactivation was not started");
		GearsPreconditions.checkState(!deactivationCompleted,
			"A bean deactivation was already activated");
		GearsPreconditions.checkState(!deactivationInterrupted,
			"A bean deactivation was already interrupted");
		GearsPreconditions.checkState(!deactivationFailed,
			"A bean deactivation was already failed");
		this.deactivationCompleted = true;
		this.deactivationFinish = LocalDateTime.now();
		deactivationTimer.stop();

		LOGGER.debug("{} deactivated successfully in {} millis: {}", type,
			getDeactivationTimeMillis(), fullName);
	}

	void onDeactivationFailed(final Throwable cause)
	{
		GearsPreconditions.checkState(deactivationStart != null,
			"Failing a deactivation of a bean whose deactivation was not started");
		GearsPreconditions.checkState(!deactivationCompleted,
			"A bean deactivation was already activated");
		GearsPreconditions.checkState(!deactivationInterrupted,
			"A bean deactivation was already interrupted");
		GearsPreconditions.checkState(!deactivationFailed,
			"A bean deactivation was already failed");
		this.deactivationFailed = true;
		this.deactivationFailure = cause;
		this.deactivationFinish = LocalDateTime.now();
		deactivationTimer.stop();

		LOGGER.debug("{} deactivation failed in {} millis: {}", type,
			getDeactivationTimeMillis(), fullName);
	}

	void onDeactivationInterrupted(final InterruptedException e)
	{
		GearsPreconditions.checkState(deactivationStart != null,
			"Interrupting a deactivation of a bean whose deactivation was not started");
		GearsPreconditions.checkState(!deactivationCompleted,
			"A bean deactivation was already activated");
		GearsPreconditions.checkState(!deactivationInterrupted,
			"A bean deactivation was already interrupted");
		GearsPreconditions.checkState(!deactivationFailed,
			"A bean deactivation was already failed");
		this.deactivationInterrupted = true;
		this.deactivationInterruption = e;
		this.deactivationFinish = LocalDateTime.now();
		deactivationTimer.stop();

		LOGGER.debug("{} deactivation interrupted after {} millis: {}", type,
			getDeactivationTimeMillis(), fullName);
	}

	/**
	 * Runs none of the state checks, but needs onActivationStarted to have created the timer.
	 * Example: children [completed, failed, interrupted] give interrupted; [completed, failed]
	 * give failed; an empty list or children that never started give completed.
	 */
	void onChildrenActivationFinished(final List<LcState> childrenStates)
	{
		if (childrenStates.stream().anyMatch(LcState::isActivationInterrupted))
		{
			this.activationInterrupted = true;
			this.activationFinish = LocalDateTime.now();
			activationTimer.stop();

			LOGGER.debug("{} activation interrupted after {} millis: {}", type,
				getActivationTimeMillis(), fullName);
		}
		else if (childrenStates.stream().anyMatch(LcState::isActivationFailed))
		{
			this.activationFailed = true;
			this.activationFinish = LocalDateTime.now();
			activationTimer.stop();

			LOGGER.debug("{} activation failed in {} millis: {}", type,
				getActivationTimeMillis(), fullName);
		}
		else
		{
			this.activationCompleted = true;
			this.activationFinish = LocalDateTime.now();
			activationTimer.stop();

			LOGGER.debug("{} activated successfully in {} millis: {}", type,
				getActivationTimeMillis(), fullName);
		}
	}

	/**
	 * Uses the same priority as activation, with one more case before success: a non-empty list in
	 * which no child started deactivating. An empty list counts as completed.
	 */
	void onChildrenDeactivationFinished(final List<LcState> childrenStates)
	{
		if (childrenStates.stream().anyMatch(LcState::isDeactivationInterrupted))
		{
			this.deactivationInterrupted = true;
			this.deactivationFinish = LocalDateTime.now();
			deactivationTimer.stop();

			LOGGER.debug("{} deactivation interrupted after {} millis: {}", type,
				getDeactivationTimeMillis(), fullName);
		}
		else if (childrenStates.stream().anyMatch(LcState::isDeactivationFailed))
		{
			this.deactivationFailed = true;
			this.deactivationFinish = LocalDateTime.now();
			deactivationTimer.stop();

			LOGGER.debug("{} deactivation failed in {} millis: {}", type,
				getDeactivationTimeMillis(), fullName);
		}
		else if (!childrenStates.isEmpty()
			&& childrenStates.stream().noneMatch(LcState::isDeactivated))
		{
			// Clearing the start and timer makes isDeactivated false and the deactivation time 0,
			// and lets onDeactivationStarted be called again.
			this.deactivationStart = null;
			this.deactivationTimer = null;

			LOGGER.debug("{} deactivated no child nodes: {}", type, fullName);
		}
		else
		{
			this.deactivationCompleted = true;
			this.deactivationFinish = LocalDateTime.now();
			deactivationTimer.stop();

			LOGGER.debug("{} deactivated successfully in {} millis: {}", type,
				getDeactivationTimeMillis(), fullName);
		}
	}

	@Nonnull
	String getName()
	{
		return name;
	}

	/**
	 * Returns 0 when activation never started. A started activation that has no outcome yet fails
	 * the checks below instead of reporting a partial time.
	 */
	long getActivationTimeMillis()
	{
		if (activationStart == null)
		{
			return 0;
		}

		GearsPreconditions.checkArgument(activationFinish != null,
			"activationFinish must not be null");
		GearsPreconditions.checkArgument(activationTimer != null,
			"activationTimer must not be null");
		GearsPreconditions.checkArgument(!activationTimer.isRunning(),
			"activationTimer must not be running");
		return activationTimer.getElapsed(TimeUnit.MILLISECONDS);
	}

	long getDeactivationTimeMillis()
	{
		if (deactivationStart == null)
		{
			return 0;
		}
		GearsPreconditions.checkArgument(deactivationFinish != null,
			"deactivationFinish must not be null");
		GearsPreconditions.checkArgument(deactivationTimer != null,
			"deactivationTimer must not be null");
		GearsPreconditions.checkArgument(!deactivationTimer.isRunning(),
			"deactivationTimer must not be running");
		return deactivationTimer.getElapsed(TimeUnit.MILLISECONDS);
	}

	@Nullable
	LocalDateTime getActivationStart()
	{
		return activationStart;
	}

	@Nullable
	LocalDateTime getActivationFinish()
	{
		return activationFinish;
	}

	@Nullable
	LocalDateTime getDeactivationStart()
	{
		return deactivationStart;
	}

	@Nullable
	LocalDateTime getDeactivationFinish()
	{
		return deactivationFinish;
	}

	@Override
	public String toString()
	{
		// Produces, for example, "LcState [type=[T], fullName=[N], activation=[completed],
		// deactivation=[not started]]".
		StringBuilder sb = new StringBuilder("LcState [");
		sb.append("type=[").append(type).append(']');
		sb.append(", fullName=[").append(fullName).append(']');
		sb.append(", ").append(internalStateAsString());
		sb.append(']');
		return sb.toString();
	}

	@Nonnull
	private String internalStateAsString()
	{
		StringBuilder ret = new StringBuilder("activation=[");
		// A missing start is checked first, so "not started" wins over any flag; a start with no
		// outcome flag reads "in progress".
		if (activationStart == null)
		{
			ret.append("not started");
		}
		else if (activationFailed)
		{
			ret.append("failed");
		}
		else if (activationInterrupted)
		{
			ret.append("interrupted");
		}
		else if (activationCompleted)
		{
			ret.append("completed");
		}
		else
		{
			ret.append("in progress");
		}
		ret.append("], deactivation=[");
		if (deactivationStart == null)
		{
			ret.append("not started");
		}
		else if (deactivationFailed)
		{
			ret.append("failed");
		}
		else if (deactivationInterrupted)
		{
			ret.append("interrupted");
		}
		else if (deactivationCompleted)
		{
			ret.append("completed");
		}
		else
		{
			ret.append("in progress");
		}
		ret.append(']');
		return ret.toString();
	}

}

package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Holds the futures of a bean's activation and deactivation tasks which are submitted to the lifecycle thread pools
 * and allows to wait for their completion.<br>
 * Failures of the tasks are reported to the given {@link LcState LcState}.
 */
final class AsyncLcSupport {
	private final LcThreadPools threadPools;

	/**
	 * Null until startActivation is called; waiting then returns at once without touching lcState.
	 */
	private Future<?> activationFuture;

	private Future<?> deactivationFuture;

	AsyncLcSupport(@Nonnull LcThreadPools threadPools) {
		this.threadPools = threadPools;
	}

	/**
	 * Waits for the activation task (if it was started) to complete.
	 *
	 * @param lcState interface which notifies about activation outcomes
	 * @throws InterruptedException in case waiting for completion needs
	 *         to be interrupted.
	 */
	void waitForActivation(LcState lcState) throws InterruptedException {
		if (activationFuture != null) {
			try {
				activationFuture.get();
			} catch (InterruptedException ie) {
				// Interruption is rethrown, not reported to lcState as an activation failure.
				throw ie;
			} catch (Exception e) {
				// Unwraps ExecutionException so lcState gets the task's own exception; other
				// exceptions, such as a cancellation, are passed as they are.
				Throwable activationException = e instanceof ExecutionException ? e.getCause() : e;
				lcState.onActivationFailed(activationException);
			}
		}
	}

	/**
	 * Waits for the deactivation task (if it was started) to complete.
	 *
	 * @param lcState interface which notifies about deactivation outcomes
	 * @throws InterruptedException in case waiting for completion needs
	 *         to be interrupted.
	 */
	void waitForDeactivation(LcState lcState) throws InterruptedException {
		if (deactivationFuture != null) {
			try {
				deactivationFuture.get();
			} catch (InterruptedException ie) {
				// Same handling as activation: interruption propagates, other failures go to
				// onDeactivationFailed.
				throw ie;
			} catch (Exception e) {
				Throwable deactivationException = e instanceof ExecutionException ? e.getCause() : e;
				lcState.onDeactivationFailed(deactivationException);
			}
		}
	}

	/**
	 * Submits the activation task to the activation pool.
	 *
	 * @param activation the invoker of a lifecycle activation method
	 */
	void startActivation(@Nonnull Callable<Void> activation) {
		// Overwrites any earlier future, so only the latest submitted activation is awaited.
		activationFuture = threadPools.submitActivationTask(activation);
	}

	/**
	 * Submits the deactivation task to the deactivation pool.
	 *
	 * @param deactivation the invoker of a lifecycle deactivation method
	 */
	void startDeactivation(@Nonnull Callable<Void> deactivation) {
		deactivationFuture = threadPools.submitDeactivationTask(deactivation);
	}

	boolean isShutdownRequested() {
		return threadPools.isShutdownRequested();
	}
}

/*
 * Owns the three executors the lifecycle runs on: a single-thread management pool and two
 * unbounded pools, one for activation and one for deactivation. initialize must run before any
 * submit, await or shutdown call, because the pool fields stay null until then. Shutdown is a
 * two-step sequence: shut the pools down now, then await their termination. The shutdown-requested
 * flag is a separate atomic switch that the pools never read.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class encapsulates the thread pools used for activation, deactivation
 * and life-cycle management tasks.
 */
final class LcThreadPools
{

	/**
	 * The logger is registered under LcActivator's class, so these messages appear in that class's
	 * log category.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LcActivator.class);

	private static final int MAXIMUM_ACTIVATION_POOL_SIZE = Integer.MAX_VALUE;

	private ThreadPoolExecutor managementPool;

	private ThreadPoolExecutor activationPool;

	private ThreadPoolExecutor deactivationPool;

	private final AtomicBoolean shutdownRequested = new AtomicBoolean(false);

	void initialize()
	{
		// Pools and their thread factories are created inside doPrivileged, so under a security
		// manager the permission checks stop at this class's protection domain.
		AccessController.doPrivileged((PrivilegedAction<Void>) () ->
		{

			// only one management thread
			managementPool = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<>(), new DefaultThreadFactory("Lifecycle-manager", false));

			final DefaultThreadFactory activationThreadFactory = DefaultThreadFactory.named(
				"Lifecycle-activator").daemon(false).deferInterruption().build();
			// No core threads plus a SynchronousQueue: each task is handed to an idle thread or a
			// new one is started at once, up to the maximum, and zero keep-alive lets idle threads
			// end right away.
			activationPool = new ThreadPoolExecutor(0, getMaximumActivationPoolSize(), 0L,
				TimeUnit.MILLISECONDS, new SynchronousQueue<>(), activationThreadFactory);

			final DefaultThreadFactory deactivationThreadFactory = DefaultThreadFactory.named(
				"Lifecycle-deactivator").daemon(false).deferInterruption().build();
			deactivationPool = new ThreadPoolExecutor(0, getMaximumActivationPoolSize(), 0L,
				TimeUnit.MILLISECONDS, new SynchronousQueue<>(), deactivationThreadFactory);
			return null;
		});
	}

	int getMaximumActivationPoolSize()
	{
		return MAXIMUM_ACTIVATION_POOL_SIZE;
	}

	@Nonnull
	Future<?> submitActivationTask(@Nonnull final Callable<Void> activation)
	{
		return activationPool.submit(activation);
	}

	@Nonnull
	Future<?> submitDeactivationTask(@Nonnull final Callable<Void> deactivation)
	{
		return deactivationPool.submit(deactivation);
	}

	@Nonnull
	Future<?> submitManagementTask(@Nonnull final Callable<Void> management)
	{
		return managementPool.submit(management);
	}

	/**
	 * Waits up to the full timeout only for the management pool and then just 1 ms for each other
	 * pool; a timeout or interrupt only logs, and the next pool is still awaited.
	 */
	void awaitForAllPoolsTermination(final long timeout, final TimeUnit unit)
	{
		try
		{
			if (!managementPool.awaitTermination(timeout, unit))
			{

				// Converting to seconds truncates, so a 1500 ms timeout is reported as 1.
				LOGGER.info(IMessagesList.Messages.failedToAwaitManagementPoolShutdown(TimeUnit.SECONDS
					.convert(timeout, unit)));
			}
		}
		catch (final InterruptedException e)
		{

			LOGGER.info(IMessagesList.Messages.failedToAwaitManagementPoolShutdown(TimeUnit.SECONDS
				.convert(timeout, unit)));
			// Restores the interrupt status that catching InterruptedException cleared, so the
			// caller can still see it.
			Thread.currentThread().interrupt();
		}

		try
		{
			if (!activationPool.awaitTermination(1, TimeUnit.MILLISECONDS))
			{

				LOGGER.info(IMessagesList.Messages.failedToAwaitActivationPoolShutdown(TimeUnit.SECONDS
					.convert(timeout, unit)));
			}
		}
		catch (final InterruptedException e)
		{

			LOGGER.info(IMessagesList.Messages.failedToAwaitActivationPoolShutdown(TimeUnit.SECONDS
				.convert(timeout, unit)));
			Thread.currentThread().interrupt();
		}
		try
		{
			if (!deactivationPool.awaitTermination(1, TimeUnit.MILLISECONDS))
			{

				LOGGER.info(IMessagesList.Messages.failedToAwaitDeactivationPoolShutdown(TimeUnit.SECONDS
					.convert(timeout, unit)));
			}
		}
		catch (final InterruptedException e)
		{

			LOGGER.info(IMessagesList.Messages.failedToAwaitDeactivationPoolShutdown(TimeUnit.SECONDS
				.convert(timeout, unit)));
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * shutdownNow interrupts running activation tasks and refuses new ones; the SynchronousQueue
	 * holds no waiting tasks to drop.
	 */
	void shutdownActivationPoolNow()
	{
		activationPool.shutdownNow();
	}

	/**
	 * Unlike awaitForAllPoolsTermination, this lets InterruptedException reach the caller.
	 */
	void awaitForActivationPoolTermination(final long timeout, final TimeUnit unit)
		throws InterruptedException
	{
		if (!activationPool.awaitTermination(timeout, unit))
		{
			LOGGER.info(IMessagesList.Messages.failedToAwaitActivationPoolShutdownWhichIsWorring(TimeUnit.SECONDS
				.convert(timeout, unit)));
		}
	}

	void shutdownAllPoolsNow()
	{
		AccessController.doPrivileged((PrivilegedAction<Void>) () ->
		{
			managementPool.shutdownNow();
			activationPool.shutdownNow();
			deactivationPool.shutdownNow();
			return null;
		});
	}

	boolean isShutdownRequested()
	{
		return shutdownRequested.get();
	}

	void setShutdownRequested(final boolean value)
	{
		shutdownRequested.set(value);
	}
}

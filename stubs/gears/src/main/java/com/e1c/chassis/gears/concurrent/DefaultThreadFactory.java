/*
 * Stand-in for DefaultThreadFactory of the gears module.
 */
package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates the threads of a pool, named after the pool and numbered from 1.
 */
public final class DefaultThreadFactory implements ThreadFactory {
	private final String name;
	private final boolean daemon;
	private final boolean deferInterruption;
	private final AtomicInteger number = new AtomicInteger();

	/**
	 * @param name the name of the pool
	 * @param daemon whether the threads are daemons
	 */
	public DefaultThreadFactory(String name, boolean daemon) {
		this(name, daemon, false);
	}

	private DefaultThreadFactory(String name, boolean daemon, boolean deferInterruption) {
		this.name = name;
		this.daemon = daemon;
		this.deferInterruption = deferInterruption;
	}

	/**
	 * @param name the name of the pool
	 * @return a builder of a factory of non-daemon threads
	 */
	public static Builder named(String name) {
		return new Builder(name);
	}

	@Override
	public Thread newThread(Runnable task) {
		String threadName = name + "-" + number.incrementAndGet();
		Thread thread = deferInterruption ? new DeferringThread(task, threadName) : new Thread(task, threadName);
		thread.setDaemon(daemon);
		return thread;
	}

	/**
	 * A thread which keeps an interruption that comes before it runs and delivers it when it starts running.
	 */
	private static final class DeferringThread extends Thread {
		private final Object lock = new Object();
		private boolean started;
		private boolean interruptionDeferred;

		DeferringThread(Runnable task, String name) {
			super(task, name);
		}

		@Override
		public void interrupt() {
			synchronized (lock) {
				if (started) {
					super.interrupt();
				} else {
					interruptionDeferred = true;
				}
			}
		}

		@Override
		public void run() {
			synchronized (lock) {
				started = true;
				if (interruptionDeferred) {
					super.interrupt();
				}
			}
			super.run();
		}
	}

	/**
	 * Builds a {@link DefaultThreadFactory DefaultThreadFactory}.
	 */
	public static final class Builder {
		private final String name;
		private boolean daemon;
		private boolean deferInterruption;

		private Builder(String name) {
			this.name = name;
		}

		/**
		 * @param daemon whether the threads are daemons
		 * @return this builder
		 */
		public Builder daemon(boolean daemon) {
			this.daemon = daemon;
			return this;
		}

		/**
		 * Makes the threads keep an interruption that comes before they run until they start running.
		 *
		 * @return this builder
		 */
		public Builder deferInterruption() {
			this.deferInterruption = true;
			return this;
		}

		public DefaultThreadFactory build() {
			return new DefaultThreadFactory(name, daemon, deferInterruption);
		}
	}
}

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
	private final AtomicInteger number = new AtomicInteger();

	/**
	 * @param name the name of the pool
	 * @param daemon whether the threads are daemons
	 */
	public DefaultThreadFactory(String name, boolean daemon) {
		this.name = name;
		this.daemon = daemon;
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
		Thread thread = new Thread(task, name + "-" + number.incrementAndGet());
		thread.setDaemon(daemon);
		return thread;
	}

	/**
	 * Builds a {@link DefaultThreadFactory DefaultThreadFactory}.
	 */
	public static final class Builder {
		private final String name;
		private boolean daemon;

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
		 * Makes the threads keep an interruption that comes before they run until they start running. The threads
		 * of the JDK (since 14) do so by themselves, so nothing is left to set here.
		 *
		 * @return this builder
		 */
		public Builder deferInterruption() {
			return this;
		}

		public DefaultThreadFactory build() {
			return new DefaultThreadFactory(name, daemon);
		}
	}
}

/*
 * Stand-in for StopWatch of the gears module.
 */
package com.e1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

/**
 * Measures the time between its start and its stop, in whole units of its resolution.
 */
public final class StopWatch {
	private final TimeUnit resolution;
	private final long startNanos = System.nanoTime();
	private long stopNanos;
	private boolean running = true;

	private StopWatch(TimeUnit resolution) {
		this.resolution = resolution;
	}

	/**
	 * @param resolution the unit in which the elapsed time is measured
	 * @return a running stop watch
	 */
	public static StopWatch newStartedInstance(TimeUnit resolution) {
		return new StopWatch(resolution);
	}

	/**
	 * Stops the watch; a watch stopped already keeps the time of its first stop.
	 */
	public void stop() {
		if (running) {
			stopNanos = System.nanoTime();
			running = false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * @param unit the unit of the result
	 * @return the time from the start to the stop, or to now while running
	 */
	public long getElapsed(TimeUnit unit) {
		long nanos = (running ? System.nanoTime() : stopNanos) - startNanos;
		return unit.convert(resolution.convert(nanos, TimeUnit.NANOSECONDS), resolution);
	}
}

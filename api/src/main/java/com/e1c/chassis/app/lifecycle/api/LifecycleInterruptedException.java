package com.e1c.chassis.app.lifecycle.api;

/**
 * Thrown when the activation is interrupted or cancelled, e.g. by a shutdown requested while it runs.
 */
public class LifecycleInterruptedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LifecycleInterruptedException(String message) {
		super(message);
	}
}

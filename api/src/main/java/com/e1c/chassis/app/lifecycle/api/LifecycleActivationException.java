package com.e1c.chassis.app.lifecycle.api;

/**
 * Thrown when the lifecycle cannot be prepared or its activation fails.
 */
public class LifecycleActivationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public LifecycleActivationException(String message) {
		super(message);
	}

	public LifecycleActivationException(String message, Throwable cause) {
		super(message, cause);
	}
}

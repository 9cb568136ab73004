/*
 * Stand-in for ShutdownRequest of the application runtime API.
 */
package com.e1c.chassis.app.runtime.api;

/**
 * A request to shut the application down, with its reason. This stand-in knows no fast shutdown.
 */
public final class ShutdownRequest {
	private final String reason;

	private ShutdownRequest(String reason) {
		this.reason = reason;
	}

	/**
	 * @param reason why the application shuts down
	 * @return the request
	 */
	public static ShutdownRequest ofReason(String reason) {
		return new ShutdownRequest(reason);
	}

	/**
	 * @return a request whose reason is not known
	 */
	public static ShutdownRequest ofUnknownReason() {
		return new ShutdownRequest(null);
	}

	/**
	 * @return whether the application is to shut down without waiting for its work; never, in this stand-in
	 */
	public boolean isFast() {
		return false;
	}

	@Override
	public String toString() {
		return "ShutdownRequest [reason=" + (reason == null ? "unknown" : reason) + "]";
	}
}

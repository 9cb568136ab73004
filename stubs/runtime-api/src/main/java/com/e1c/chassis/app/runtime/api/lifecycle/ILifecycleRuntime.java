/*
 * Stand-in for ILifecycleRuntime of the application runtime API.
 */
package com.e1c.chassis.app.runtime.api.lifecycle;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;

/**
 * The application runtime as the lifecycle sees it.
 */
public interface ILifecycleRuntime {
	/**
	 * Asks the runtime to shut the application down.
	 *
	 * @param request the request
	 */
	void requestShutdown(ShutdownRequest request);

	/**
	 * @return the request of the shutdown asked for, or null if none was
	 */
	ShutdownRequest shutdownRequest();
}

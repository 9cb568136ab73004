/*
 * Stand-in for the application runtime: not the runtime itself, which is not rebuilt here, but an
 * ILifecycleRuntime bean, registered by Spring Boot auto-configuration, which records the shutdown request.
 */
package com.e1c.chassis.app.runtime.api.lifecycle;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import org.springframework.boot.autoconfigure.AutoConfiguration;

/**
 * Records the request given to {@link #requestShutdown(ShutdownRequest)}; the shutdown itself is left to the
 * application.
 */
@AutoConfiguration
public class LifecycleRuntimeStandIn implements ILifecycleRuntime {
	private volatile ShutdownRequest request;

	@Override
	public void requestShutdown(ShutdownRequest request) {
		this.request = request;
	}

	@Override
	public ShutdownRequest shutdownRequest() {
		return request;
	}
}

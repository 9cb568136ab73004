package com.example.lifecycle;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A bean of the group "web" of the stage "service"; its deactivation gets the shutdown request.
 */
@Component
public class WebServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(WebServer.class);

	@Activate
	@LifecycleGroup("web")
	public void start() {
		LOGGER.info("Web server started");
	}

	@Deactivate
	public void stop(ShutdownRequest request) {
		LOGGER.info("Web server stopped: {}", request);
	}
}

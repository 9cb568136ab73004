/*
 * Database bean of the "storage" group that only logs when opened and closed; Cache depends on it,
 * so within the group it activates first.
 */
package com.example.lifecycle;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A bean of the group "storage".
 */
@Component
public class Database {
	private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

	@Activate
	@LifecycleGroup("storage")
	public void open() {
		LOGGER.info("Database opened");
	}

	@Deactivate
	public void close() {
		LOGGER.info("Database closed");
	}
}

package com.example.lifecycle;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * A bean of the group "storage" which depends on the {@link Database}, so it is activated after it and deactivated
 * before it.
 */
@Component
public class Cache {
	private static final Logger LOGGER = LoggerFactory.getLogger(Cache.class);

	private final Database database;

	public Cache(Database database) {
		this.database = database;
	}

	@Activate
	@LifecycleGroup("storage")
	public void warmUp() {
		LOGGER.info("Cache warmed up from {}", database.getClass().getSimpleName());
	}

	@Deactivate
	public void clear() {
		LOGGER.info("Cache cleared");
	}
}

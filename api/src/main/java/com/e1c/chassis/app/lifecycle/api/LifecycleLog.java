package com.e1c.chassis.app.lifecycle.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log which traces the steps of the lifecycle.
 */
public final class LifecycleLog {
	/**
	 * The lifecycle log.
	 */
	public static final Logger LC_LOG = LoggerFactory.getLogger(LifecycleLog.class);

	private LifecycleLog() {
	}
}

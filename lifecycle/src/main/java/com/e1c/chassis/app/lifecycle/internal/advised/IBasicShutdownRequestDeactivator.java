package com.e1c.chassis.app.lifecycle.internal.advised;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;

/**
 Shortcut - do not require synthetic interfaces for simple activate()/deactivate()-methods.
 */
public interface IBasicShutdownRequestDeactivator extends ILcAwareBean {
	/**
	 * Chosen for a void deactivate with one ShutdownRequest-compatible parameter and no declared
	 * exceptions.
	 */
	void deactivate(ShutdownRequest shutdownRequest);
}

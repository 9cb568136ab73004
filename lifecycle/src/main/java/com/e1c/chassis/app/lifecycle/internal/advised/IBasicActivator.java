package com.e1c.chassis.app.lifecycle.internal.advised;

/**
 Shortcut - do not require synthetic interfaces for simple activate()/deactivate()-methods.
 */
public interface IBasicActivator extends ILcAwareBean {
	/**
	 * Chosen only for a void activate() with no parameters and no declared exceptions.
	 */
	void activate();
}

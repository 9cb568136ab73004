package com.e1c.chassis.app.lifecycle.internal.advised;

/**
 Shortcut - do not require synthetic interfaces for simple activate()/deactivate()-methods.
 */
public interface IBasicDeactivator extends ILcAwareBean {
	/**
	 * Chosen only for a void deactivate() with no parameters and no declared exceptions.
	 */
	void deactivate();
}

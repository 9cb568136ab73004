package com.e1c.chassis.testbeans;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import userapp.activation.ActivationOrderTest;

/**
 * A bean of a module package, in the module's own lifecycle group.
 */
public class ModuleBean {
	@Activate
	@LifecycleGroup("chassis-lifecycle")
	void start() {
		ActivationOrderTest.record("module");
	}
}

/**
 * This module provides a way to define software application lifecycle.
 * Singleton beans of the Spring context can have a lifecycle and these lifecycles are managed here.<br>
 *
 * The core of the lifecycle management system is its ability to manage lifecycle stages activation (initialization)
 * and deactivation (termination).<br>
 * Stages activate and deactivate along the execution threads pools allocated for activation and deactivation tasks
 * respectively.
 */
module com.e1c.chassis.app.lifecycle {
	// Transitive, so modules that read this one also read the lifecycle and runtime API modules
	// without declaring them.
	requires transitive com.e1c.chassis.app.lifecycle.api;
	requires transitive com.e1c.chassis.app.runtime.api;

	// Chassis
	requires transitive com.e1c.annotations;
	requires transitive com.e1c.chassis.app.autoconfigure;
	requires com.e1c.chassis.app.service;
	// Chassis 3rd party
	requires transitive com.e1c.jcip.annotations;
	requires com.e1c.g5i18n;
	requires com.e1c.chassis.gears;
	requires spring.aop;

	// Spring
	requires transitive spring.core;
	requires transitive spring.context;
	requires transitive spring.beans;
	requires transitive spring.boot.autoconfigure;
	requires spring.boot;

	// 3rd party
	requires net.bytebuddy;

	// Logging
	requires org.slf4j;

	// opens to SpringCGLIB
	opens com.e1c.chassis.app.lifecycle.internal to spring.context, spring.beans, spring.core;
	// The advised package is additionally opened to spring.aop for reflective access.
	opens com.e1c.chassis.app.lifecycle.internal.advised to spring.context, spring.beans, spring.core, spring.aop;

	// Required for ServiceLoader lookups of this service made from this module; without it such
	// lookups fail at run time.
	uses com.e1c.chassis.app.service.shutdown.notification.IShutdownNotificationService;
}

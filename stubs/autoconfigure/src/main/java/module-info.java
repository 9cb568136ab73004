/**
 * Stand-in for the module which marks the Spring configurations of the application's modules.
 */
module com.e1c.chassis.app.autoconfigure {
	requires transitive spring.context;
	requires spring.core;

	exports com.e1c.chassis.app.autoconfigure;
}

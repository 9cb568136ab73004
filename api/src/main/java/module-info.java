/**
 * The lifecycle API: the annotations that mark lifecycle methods and declare lifecycle stages, the exceptions
 * of a failed or interrupted activation and the lifecycle log.
 */
module com.e1c.chassis.app.lifecycle.api {
	requires transitive org.slf4j;

	exports com.e1c.chassis.app.lifecycle.api;
}

/**
 * Stand-in for the application runtime API: the shutdown request, the runtime the lifecycle asks for a shutdown,
 * and a runtime bean for Spring Boot applications which records the request.
 */
module com.e1c.chassis.app.runtime.api {
	requires spring.boot.autoconfigure;
	requires spring.context;

	exports com.e1c.chassis.app.runtime.api;
	exports com.e1c.chassis.app.runtime.api.lifecycle;
}

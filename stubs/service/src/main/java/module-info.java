/**
 * Stand-in for the services module: the shutdown notification service, provided by a service which notifies its
 * listeners when the JVM shuts down.
 */
module com.e1c.chassis.app.service {
	exports com.e1c.chassis.app.service.shutdown.notification;

	provides com.e1c.chassis.app.service.shutdown.notification.IShutdownNotificationService
			with com.e1c.chassis.app.service.shutdown.notification.JvmShutdownNotificationService;
}

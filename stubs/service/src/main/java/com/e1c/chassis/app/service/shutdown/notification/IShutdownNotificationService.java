/*
 * Stand-in for IShutdownNotificationService of the services module.
 */
package com.e1c.chassis.app.service.shutdown.notification;

/**
 * Notifies its listeners that the application is shutting down.
 */
public interface IShutdownNotificationService {
	/**
	 * @param listener run when the shutdown begins
	 * @return whether the listener was registered; false if it will not be notified
	 */
	boolean registerShutdownListener(Runnable listener);
}

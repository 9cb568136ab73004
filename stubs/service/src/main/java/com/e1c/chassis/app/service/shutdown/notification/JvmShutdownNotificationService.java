/*
 * Stand-in provider of IShutdownNotificationService: it notifies its listeners when the JVM shuts down (SIGTERM,
 * Ctrl-C, System.exit).
 */
package com.e1c.chassis.app.service.shutdown.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the registered listeners and runs them through {@link #notifyShutdown()}, which a JVM shutdown hook
 * calls. Once the shutdown is notified, new listeners are refused.
 */
public final class JvmShutdownNotificationService implements IShutdownNotificationService {
	private static final List<Runnable> LISTENERS = new ArrayList<>();
	private static boolean shutdownNotified;

	static {
		Runtime.getRuntime().addShutdownHook(
				new Thread(JvmShutdownNotificationService::notifyShutdown, "Shutdown-notification"));
	}

	@Override
	public boolean registerShutdownListener(Runnable listener) {
		synchronized (LISTENERS) {
			if (shutdownNotified) {
				return false;
			}
			return LISTENERS.add(listener);
		}
	}

	/**
	 * Runs the registered listeners, each once, and refuses the listeners registered later.
	 */
	public static void notifyShutdown() {
		List<Runnable> listeners;
		synchronized (LISTENERS) {
			shutdownNotified = true;
			listeners = new ArrayList<>(LISTENERS);
			LISTENERS.clear();
		}
		listeners.forEach(Runnable::run);
	}
}

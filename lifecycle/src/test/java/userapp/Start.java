package userapp;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.app.runtime.api.lifecycle.ILifecycleRuntime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationFailedEvent;
import org.springframework.context.ApplicationListener;

/**
 * Starts a test application whose start is to fail, and keeps the shutdown request the runtime got.
 */
public final class Start {
	/**
	 * The shutdown request the runtime got from the last failed start.
	 */
	public static volatile ShutdownRequest shutdownRequest;

	private Start() {
	}

	public static <T extends Throwable> T failing(Class<T> expected, Class<?> application) {
		SpringApplication app = new SpringApplication(application);
		app.addListeners((ApplicationListener<ApplicationFailedEvent>) event -> shutdownRequest =
				event.getApplicationContext().getBean(ILifecycleRuntime.class).shutdownRequest());
		return assertThrows(expected, app::run);
	}
}

/*
 * Runs a Spring Boot application with one stage "main" and checks that Service is activated when
 * the run returns and deactivated by close. A second test hides the IShutdownNotificationService
 * provider from the context class loader and expects the start to fail with "Cannot find shutdown
 * service.".
 */
package userapp.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.stereotype.Component;

/**
 * The module starts through auto-configuration inside a Spring Boot application.
 */
@SpringBootApplication
@LifecycleStage(name = "main")
public class StartTest {
	/**
	 * Static and shared by both tests in the class; only the first test checks it.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	@Component
	static class Service {
		@Activate
		@LifecycleGroup("main")
		void start() {
			EVENTS.add("activated");
		}

		@Deactivate
		void stop() {
			EVENTS.add("deactivated");
		}
	}

	@Test
	void activatesAtStartAndDeactivatesAtClose() {
		ConfigurableApplicationContext context = SpringApplication.run(StartTest.class);
		assertEquals(List.of("activated"), EVENTS);
		context.close();
		assertEquals(List.of("activated", "deactivated"), EVENTS);
	}

	@Test
	void failsWithoutShutdownService() {
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		// ServiceLoader finds providers through getResources("META-INF/services/" + interface
		// name), so an empty result here hides every implementation of the shutdown service.
		thread.setContextClassLoader(new ClassLoader(loader) {
			@Override
			public Enumeration<URL> getResources(String name) throws IOException {
				return name.endsWith("IShutdownNotificationService") ? Collections.emptyEnumeration()
						: super.getResources(name);
			}
		});
		try {
			Exception e = assertThrows(Exception.class, () -> SpringApplication.run(StartTest.class));
			// Spring wraps the startup failure, so the innermost cause is the one that carries the
			// message.
			assertEquals("Cannot find shutdown service.", NestedExceptionUtils.getMostSpecificCause(e).getMessage());
		} finally {
			// The original loader is restored in finally, so later tests on this thread use the
			// normal loader even if an assertion fails.
			thread.setContextClassLoader(loader);
		}
	}
}

/*
 * Starts an application with stages "first" and "second", asks the lifecycle runtime to shut down
 * with its own request, closes the context, and checks the order and arguments of the @Deactivate
 * calls. Base and Top activate in group "first" and Last in "second", and Top depends on Base
 * through its constructor. Each stop method records into the shared EVENTS list. The test also
 * expects a "Deactivation Report" in the output and no live "Lifecycle-" threads. A second run
 * with no request checks the default reason.
 */
package userapp.deactivation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.app.runtime.api.lifecycle.ILifecycleRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * At context close the beans are deactivated in reverse, with the runtime's shutdown request, and the pools end.
 */
@SpringBootApplication
@LifecycleStage(name = "first")
@LifecycleStage(name = "second")
@ExtendWith(OutputCaptureExtension.class)
public class DeactivationTest {
	/**
	 * Static and thread-safe, so records made by lifecycle methods are visible to the test thread;
	 * it outlives one run, so it is cleared before the second run.
	 */
	static final List<Object> EVENTS = new CopyOnWriteArrayList<>();

	@Component
	static class Base {
		@Activate
		@LifecycleGroup("first")
		void start() {
		}

		@Deactivate
		void stop() {
			EVENTS.add("base");
		}
	}

	@Component
	static class Top {
		/**
		 * The constructor dependency on Base is what puts Top's stop before Base's in the expected
		 * order.
		 */
		Top(Base base) {
		}

		@Activate
		@LifecycleGroup("first")
		void start() {
		}

		@Deactivate
		void stop(ShutdownRequest request) {
			EVENTS.add(request);
		}
	}

	@Component
	static class Last {
		@Activate
		@LifecycleGroup("second")
		void start() {
		}

		@Deactivate
		void stop() {
			EVENTS.add("last");
		}
	}

	@Test
	void deactivatesInReverseOnClose(CapturedOutput output) throws InterruptedException {
		ConfigurableApplicationContext context = SpringApplication.run(DeactivationTest.class);
		ShutdownRequest request = ShutdownRequest.ofReason("maintenance");
		context.getBean(ILifecycleRuntime.class).requestShutdown(request);
		context.close();
		// Stage "second" is deactivated first (Last), then stage "first" with the dependent Top
		// before Base.
		assertEquals(List.of("last", request, "base"), EVENTS);
		// Checks identity, so the runtime must pass on the very object given to requestShutdown
		// and not an equal copy.
		assertSame(request, EVENTS.get(1));
		assertTrue(output.getOut().contains("Deactivation Report"));
		// Each pool thread gets up to 5 seconds to end, because closing may return while those
		// threads are still finishing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith("Lifecycle-")) {
				thread.join(5_000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}

		EVENTS.clear();
		// No requestShutdown call comes before this close, so Top receives a request with the
		// reason "unknown".
		SpringApplication.run(DeactivationTest.class).close();
		assertEquals("ShutdownRequest [reason=unknown]", EVENTS.get(1).toString());
	}
}

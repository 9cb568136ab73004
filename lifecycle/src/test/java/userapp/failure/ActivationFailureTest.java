/*
 * Stage "first" holds Healthy, Broken (which needs Healthy) and Dependent (which needs Broken);
 * Later is in stage "second". Broken's activation throws, so the start fails with a
 * LifecycleActivationException that Start.failing returns. The test checks the ERROR log, the
 * shutdown request reason and that only Healthy was activated and then deactivated. Dependent and
 * Later never start.
 */
package userapp.failure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.stereotype.Component;

import userapp.Start;

/**
 * A throwing @Activate fails the start, and LcActivator logs its cause at ERROR; later batches and stages do not
 * start, and only the beans whose activation completed are deactivated.
 */
@SpringBootApplication
@LifecycleStage(name = "first")
@LifecycleStage(name = "second")
@ExtendWith(OutputCaptureExtension.class)
public class ActivationFailureTest {
	/**
	 * Thread-safe because lifecycle methods may record from threads other than the test thread.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	@Component
	static class Healthy {
		@Activate
		@LifecycleGroup("first")
		void start() {
			EVENTS.add("healthy activated");
		}

		@Deactivate
		void stop() {
			EVENTS.add("healthy deactivated");
		}
	}

	@Component
	static class Broken {
		/**
		 * This dependency makes Healthy's activation run before Broken's, so "healthy activated"
		 * is recorded before the failure.
		 */
		Broken(Healthy healthy) {
		}

		@Activate
		@LifecycleGroup("first")
		void start() {
			throw new IllegalStateException("broken");
		}

		@Deactivate
		void stop() {
			// Not in the expected events: Broken's activation did not complete, so it is not
			// deactivated.
			EVENTS.add("broken deactivated");
		}
	}

	@Component
	static class Dependent {
		/**
		 * Depending on Broken keeps Dependent from activating once Broken has failed.
		 */
		Dependent(Broken broken) {
		}

		@Activate
		@LifecycleGroup("first")
		void start() {
			EVENTS.add("dependent activated");
		}
	}

	@Component
	static class Later {
		@Activate
		@LifecycleGroup("second")
		void start() {
			EVENTS.add("later activated");
		}
	}

	@Test
	void throwingActivationFailsTheStart(CapturedOutput output) {
		LifecycleActivationException e = Start.failing(LifecycleActivationException.class, ActivationFailureTest.class);
		assertEquals("Activation has failed.", e.getMessage());
		// The pattern needs an ERROR line from LcActivator, then (DOTALL, lazily) a Suppressed
		// IllegalStateException "broken", then "Application run failed" later in the output.
		assertTrue(Pattern.compile("ERROR .*LcActivator +: Activation has failed\\.(?s:.*?)"
				+ "Suppressed: java\\.lang\\.IllegalStateException: broken(?s:.*)Application run failed")
				.matcher(output.getOut()).find());
		assertEquals("ShutdownRequest [reason=Activation has failed.]", Start.shutdownRequest.toString());
		// Exactly two entries: neither Dependent nor Later recorded an activation, and Broken
		// recorded no deactivation.
		assertEquals(List.of("healthy activated", "healthy deactivated"), EVENTS);
	}
}

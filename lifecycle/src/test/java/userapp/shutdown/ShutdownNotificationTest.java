/*
 * A background thread waits until Slow's activation in stage "first" has started, then sends the
 * JVM shutdown notification. The run must then fail with a LifecycleInterruptedException, report
 * the stage, group and bean as INTERRUPTED, and never start Later in stage "second". A second run
 * after the notification must fail the same way without calling any @Activate method.
 */
package userapp.shutdown;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleInterruptedException;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;
import com.e1c.chassis.app.service.shutdown.notification.JvmShutdownNotificationService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.stereotype.Component;

/**
 * The shutdown notification interrupts a running activation; once the service refuses the listener, activation
 * does not start.
 */
@SpringBootApplication
@LifecycleStage(name = "first")
@LifecycleStage(name = "second")
@ExtendWith(OutputCaptureExtension.class)
public class ShutdownNotificationTest {
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	/**
	 * Counted down by Slow.start, so the notifier fires only after an activation is running.
	 */
	static final CountDownLatch ACTIVATING = new CountDownLatch(1);

	@Component
	static class Slow {
		@Activate
		@LifecycleGroup("first")
		void start() throws InterruptedException {
			EVENTS.add("slow started");
			ACTIVATING.countDown();
			// Sixty seconds is far longer than the test waits, so the run ends early only if the
			// shutdown notification interrupts this sleep.
			Thread.sleep(60_000);
		}
	}

	@Component
	static class Later {
		@Activate
		@LifecycleGroup("second")
		void start() {
			EVENTS.add("later started");
		}
	}

	@Test
	void shutdownInterruptsActivationAndThenRefusesIt(CapturedOutput output) {
		// The notifier must be on its own thread because SpringApplication.run blocks the test
		// thread until activation ends.
		new Thread(() -> {
			try {
				ACTIVATING.await();
				JvmShutdownNotificationService.notifyShutdown();
			} catch (InterruptedException e) {
				// The interrupt flag is restored so the interruption stays visible on this thread.
				Thread.currentThread().interrupt();
			}
		}).start();
		LifecycleInterruptedException e = assertThrows(LifecycleInterruptedException.class,
				() -> SpringApplication.run(ShutdownNotificationTest.class));
		assertEquals("Activation has been interrupted", e.getMessage());
		// Later is missing because stage "second" never starts after stage "first" is interrupted.
		assertEquals(List.of("slow started"), EVENTS);
		for (String line : List.of("Stage +\"first\" +INTERRUPTED", "Group +\"first\" +INTERRUPTED",
				"\\$Slow +INTERRUPTED")) {
			assertTrue(Pattern.compile(line).matcher(output.getOut()).find(), line);
		}

		// No new notifier thread is started: the service has already been notified and refuses the
		// listener, so activation does not start.
		e = assertThrows(LifecycleInterruptedException.class, () -> SpringApplication.run(ShutdownNotificationTest.class));
		assertEquals("Activation has been interrupted", e.getMessage());
		// Unchanged from the first run, which shows Slow.start was not called again.
		assertEquals(List.of("slow started"), EVENTS);
	}
}

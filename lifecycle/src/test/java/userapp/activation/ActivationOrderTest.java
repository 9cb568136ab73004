/*
 * Runs a small Spring Boot application and records each activation into shared lists, to check the
 * order of stages, groups and beans and the threads they run on. The module bean goes first. Stage
 * first holds groups first and parallel, and stage second holds group second. Storage waits on a
 * latch that Parallel counts down, so "storage" is recorded only if both groups of stage first run
 * at the same time.
 */
package userapp.activation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;
import com.e1c.chassis.testbeans.ModuleBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;

/**
 * The module's stage first, then the declared stages; the groups of a stage concurrently; inside a group the
 * beans in the order of their dependencies, on the activation pool.
 */
@SpringBootApplication
@Import(ModuleBean.class)
@LifecycleStage(name = "first", lifecycleGroups = "parallel")
@LifecycleStage(name = "second")
@ExtendWith(OutputCaptureExtension.class)
public class ActivationOrderTest {
	/**
	 * Thread-safe lists, because activations record from pool threads.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	static final List<String> THREADS = new CopyOnWriteArrayList<>();
	static final CountDownLatch PARALLEL = new CountDownLatch(1);

	public static void record(String event) {
		EVENTS.add(event);
		THREADS.add(Thread.currentThread().getName());
	}

	@Component
	static class Storage {
		@Activate
		@LifecycleGroup("first")
		void start() throws InterruptedException {
			// Waits up to 10 seconds; if the parallel group does not run alongside, it records
			// "storage alone" and the order assertion fails.
			record(PARALLEL.await(10, TimeUnit.SECONDS) ? "storage" : "storage alone");
		}
	}

	/**
	 * Link has no lifecycle methods but ties Index to Storage, so Index activates after Storage at
	 * a higher order.
	 */
	@Component
	static class Link {
		Link(Storage storage) {
		}
	}

	@Component
	static class Index {
		Index(Link link) {
		}

		@Activate
		@LifecycleGroup("first")
		void start() {
			record("index");
		}
	}

	@Component
	static class Parallel {
		@Activate
		@LifecycleGroup("parallel")
		void start() {
			record("parallel");
			PARALLEL.countDown();
		}
	}

	@Component
	static class Last {
		@Activate
		@LifecycleGroup("second")
		void start() {
			record("last");
		}
	}

	@Test
	void activatesStagesGroupsAndBeansInOrder(CapturedOutput output) {
		// close ends the context right after start-up; none of these beans has a deactivation
		// method.
		SpringApplication.run(ActivationOrderTest.class).close();
		assertEquals(List.of("module", "parallel", "storage", "index", "last"), EVENTS);
		// Every recorded event, including the module bean's, must run on a thread whose name
		// starts with Lifecycle-activator.
		assertTrue(THREADS.stream().allMatch(name -> name.startsWith("Lifecycle-activator")), THREADS::toString);
		assertTrue(Pattern.compile("Activation Report =+\nStage +\"Chassis\" +COMPLETED").matcher(output.getOut()).find());
		// Index is at order 1 because of its dependency through Link on Storage.
		assertTrue(Pattern.compile("Order#1\n\t+\\S+\\$Index +COMPLETED").matcher(output.getOut()).find());
	}
}

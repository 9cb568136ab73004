/*
 * Declares three stages on the application class in three ways: by name, by groups only, and by
 * value plus an extra group. A bean in each group records its name on activation. The test checks
 * that the first two stages' beans activate in declaration order and that both beans of the third
 * stage follow. It also checks that the unnamed stage appears in the output as "#2".
 */
package userapp.stages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.stereotype.Component;

/**
 * The stages declared on the application class, named by name, by value or by position.
 */
@SpringBootApplication
@LifecycleStage(name = "named")
@LifecycleStage(lifecycleGroups = "second")
@LifecycleStage(value = "third", lifecycleGroups = "extra")
@ExtendWith(OutputCaptureExtension.class)
public class StageDeclarationTest {
	/**
	 * Thread-safe because activations may record from lifecycle threads.
	 */
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	@Component
	static class Named {
		@Activate
		@LifecycleGroup("named")
		void start() {
			EVENTS.add("named");
		}
	}

	@Component
	static class Second {
		@Activate
		@LifecycleGroup("second")
		void start() {
			EVENTS.add("second");
		}
	}

	@Component
	static class Third {
		@Activate
		@LifecycleGroup("third")
		void start() {
			EVENTS.add("third");
		}
	}

	@Component
	static class Extra {
		@Activate
		@LifecycleGroup("extra")
		void start() {
			EVENTS.add("extra");
		}
	}

	@Test
	void declaredStagesActivateInOrder(CapturedOutput output) {
		SpringApplication.run(StageDeclarationTest.class).close();
		// "named" and "second" come from stages one and two, so their order is fixed.
		assertEquals(List.of("named", "second"), EVENTS.subList(0, 2));
		// "third" and "extra" are both in stage three and their relative order is not fixed, so
		// they are compared as a set.
		assertEquals(Set.of("third", "extra"), Set.copyOf(EVENTS.subList(2, 4)));
		// The stage declared with no name is shown by its position, counted from 1.
		assertTrue(output.getOut().contains("Stage       \"#2\""));
	}
}

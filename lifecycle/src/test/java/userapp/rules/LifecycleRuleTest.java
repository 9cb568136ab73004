/*
 * Intruder puts its @Activate method in the group "chassis-lifecycle", which user beans may not
 * use. Starting the application therefore fails with a LifecycleActivationException carrying the
 * rule's message, and that message also becomes the shutdown request's reason.
 */
package userapp.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Component;

import userapp.Start;

/**
 * A bean that breaks a lifecycle rule fails the start with the rule's message and a shutdown request.
 */
@SpringBootApplication
public class LifecycleRuleTest {
	@Component
	static class Intruder {
		@Activate
		@LifecycleGroup("chassis-lifecycle")
		void start() {
		}
	}

	@Test
	void userBeanInTheModuleGroupFailsTheStart() {
		// The message uses Intruder.class.getName(), which includes the "$" of the nested class.
		String message = "Method " + Intruder.class.getName()
				+ "#start must not use \"chassis-lifecycle\" as its lifecycle group.";
		assertEquals(message, Start.failing(LifecycleActivationException.class, LifecycleRuleTest.class).getMessage());
		assertEquals("ShutdownRequest [reason=" + message + "]", Start.shutdownRequest.toString());
	}
}

/*
 * Checks how BeanLcMethods validates the lifecycle methods of one bean class. extract rejects a
 * wrongly shaped method right away, while the override check and the name cross-checks run as
 * separate calls on the extracted result. Each nested fixture class breaks a single rule, except
 * Accepted, which combines every allowed form. assertRejected compares the whole
 * StagesPreparationException message.
 */
package com.e1c.chassis.app.lifecycle.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class BeanLcMethodsTest {
	/**
	 * The signature is otherwise valid, so only the private modifier is rejected.
	 */
	static class PrivateActivate {
		@Activate
		@LifecycleGroup("g")
		private void start() {
		}
	}

	static class ActivateWithArgument {
		@Activate
		@LifecycleGroup("g")
		void start(int argument) {
		}
	}

	static class DeactivateWithResult {
		@Deactivate
		int stop() {
			return 0;
		}
	}

	static class DeactivateWithWrongArgument {
		@Deactivate
		void stop(String argument) {
		}
	}

	static class BothAnnotations {
		@Activate
		@Deactivate
		void both() {
		}
	}

	static class Base {
		@Activate
		@LifecycleGroup("g")
		void start() {
		}
	}

	static class Overriding extends Base {
		@Override
		@Deactivate
		void start() {
		}
	}

	static class Unnamed {
		@Activate
		@LifecycleGroup("g")
		void a() {
		}

		@Activate("b")
		@LifecycleGroup("g")
		void b() {
		}
	}

	static class Duplicate {
		@Activate("x")
		@LifecycleGroup("g")
		void a() {
		}

		/**
		 * Rejected as a duplicate of "x", so names are compared after trimming.
		 */
		@Activate(" x ")
		@LifecycleGroup("g")
		void b() {
		}
	}

	/**
	 * b pairs with a through "x" and so must not name a group; c, named "y", has no partner and
	 * may name its own.
	 */
	static class PairedWithGroup {
		@Activate("x")
		@LifecycleGroup("g")
		void a() {
		}

		@Deactivate("x")
		@LifecycleGroup("h")
		void b() {
		}

		@Deactivate("y")
		@LifecycleGroup("g")
		void c() {
		}
	}

	/**
	 * Passes the cross-checks: a named pair whose deactivation takes a ShutdownRequest and has no
	 * group, plus an unpaired deactivation with a group.
	 */
	static class Accepted {
		@Activate("x")
		@LifecycleGroup("g")
		void a() {
		}

		@Deactivate("x")
		void b(ShutdownRequest request) {
		}

		@Deactivate("y")
		@LifecycleGroup("g")
		void c() {
		}
	}

	@Test
	void wronglyShapedMethodsAreRejected() {
		assertRejected("Method " + PrivateActivate.class.getName() + "#start is annotated with @Activate or @Deactivate so "
				+ "it must not be private.", () -> BeanLcMethods.extract(PrivateActivate.class));
		assertRejected(ActivateWithArgument.class.getName() + "#start has @Activate annotation but its return type is not "
				+ "void and/or arguments list is not empty.", () -> BeanLcMethods.extract(ActivateWithArgument.class));
		String deactivate = "#stop has @Deactivate annotation but its return type is not void and/or arguments list is "
				+ "not supported (can be empty or contain a single argument of type ShutdownRequest).";
		assertRejected(DeactivateWithResult.class.getName() + deactivate,
				() -> BeanLcMethods.extract(DeactivateWithResult.class));
		assertRejected(DeactivateWithWrongArgument.class.getName() + deactivate,
				() -> BeanLcMethods.extract(DeactivateWithWrongArgument.class));
		assertRejected(BothAnnotations.class.getName() + "#both has both @Activate and @Deactivate annotations what is "
				+ "wrong.", () -> BeanLcMethods.extract(BothAnnotations.class));
	}

	@Test
	void overrideOfAnotherLifecycleMethodIsRejected() {
		// The method reference is bound to an already extracted instance, so extraction must
		// succeed and only the check itself may throw.
		assertRejected("Class " + Overriding.class.getName() + " has method annotated with @Activate or @Deactivate which "
				+ "overrides method annotated with @Activate or @Deactivate.",
				BeanLcMethods.extract(Overriding.class)::checkLcMethodsDoNotOverrideOthers);
	}

	@Test
	void namesOfSeveralMethodsAreChecked() {
		assertRejected(Unnamed.class.getName() + " has more then one @Activate or @Deactivate method. In such case all "
				+ "@Activate and @Deactivate annotations must have values (i.e. methods names).",
				BeanLcMethods.extract(Unnamed.class)::activationDeactivationCrosschecks);
		assertRejected(Duplicate.class.getName() + " has the duplicate @Activate method name (x).",
				BeanLcMethods.extract(Duplicate.class)::activationDeactivationCrosschecks);
		assertRejected(PairedWithGroup.class.getName() + "#b is annotated with @Deactivate annotation, has paired "
				+ "@Activate method so it must not be annotated with @LifecycleGroup annotation.",
				BeanLcMethods.extract(PairedWithGroup.class)::activationDeactivationCrosschecks);
		// Passes when nothing is thrown; there is no other assertion.
		BeanLcMethods.extract(Accepted.class).activationDeactivationCrosschecks();
	}

	private static void assertRejected(String message, Executable executable) {
		// Exact match, so any change to the wording of a message breaks these tests.
		assertEquals(message, assertThrows(StagesPreparationException.class, executable).getMessage());
	}
}

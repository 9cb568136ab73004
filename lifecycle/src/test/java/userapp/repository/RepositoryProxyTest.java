/*
 * Runs the application with JDK interface proxies so that the @Repository beans Accounts and
 * Orders are wrapped. The test checks that their lifecycle methods are still called through the
 * proxy. Accounts matches the basic activator and request-deactivator interfaces, while Orders,
 * whose method is named open, gets a generated interface whose name starts with "ILc_". A second
 * test makes open throw an InterruptedException and checks that it reaches the activation failure
 * log as that exception.
 */
package userapp.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;
import com.e1c.chassis.app.lifecycle.internal.advised.IBasicActivator;
import com.e1c.chassis.app.lifecycle.internal.advised.IBasicShutdownRequestDeactivator;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Repository;

/**
 * With interface proxies, @Repository beans are proxied and their lifecycle methods run through the proxy.
 */
@SpringBootApplication
@LifecycleStage(name = "data")
@ExtendWith(OutputCaptureExtension.class)
public class RepositoryProxyTest {
	/**
	 * proxy-target-class=false makes Spring proxy through the beans' interfaces (Store) instead of
	 * subclassing the classes.
	 */
	static final String[] INTERFACE_PROXIES = {"--spring.aop.proxy-target-class=false"};
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();
	/**
	 * Static, so each test sets it before its run; volatile because open reads it on whatever
	 * thread activation uses.
	 */
	static volatile boolean interruptOrders;

	/**
	 * Empty, but it gives both beans an interface, which the JDK proxies need.
	 */
	interface Store {
	}

	@Repository
	static class Accounts implements Store {
		@Activate
		@LifecycleGroup("data")
		public void activate() {
			EVENTS.add("accounts activated");
		}

		@Deactivate
		public void deactivate(ShutdownRequest request) {
			EVENTS.add("accounts deactivated");
		}
	}

	@Repository
	static class Orders implements Store {
		@Activate
		@LifecycleGroup("data")
		public void open() throws InterruptedException {
			if (interruptOrders) {
				// A checked exception declared by the method, used to test that it passes through
				// the proxy unwrapped.
				throw new InterruptedException("orders interrupted");
			}
			EVENTS.add("orders opened");
		}
	}

	@Test
	void lifecycleMethodsRunThroughProxies() {
		interruptOrders = false;
		EVENTS.clear();
		ConfigurableApplicationContext context = SpringApplication.run(RepositoryProxyTest.class, INTERFACE_PROXIES);
		// Looked up by name because a JDK proxy is not an instance of Accounts, so a lookup by
		// class would fail.
		Object accounts = context.getBean(Accounts.class.getName());
		Object orders = context.getBean(Orders.class.getName());
		assertTrue(AopUtils.isJdkDynamicProxy(accounts) && AopUtils.isJdkDynamicProxy(orders));
		assertInstanceOf(IBasicActivator.class, accounts);
		assertInstanceOf(IBasicShutdownRequestDeactivator.class, accounts);
		// Orders' method is named open rather than activate, so the test expects a generated
		// interface whose simple name starts with "ILc_".
		assertTrue(Arrays.stream(orders.getClass().getInterfaces()).anyMatch(i -> i.getSimpleName().startsWith("ILc_")));
		context.close();
		assertEquals(List.of("accounts activated", "accounts deactivated", "orders opened"),
				EVENTS.stream().sorted().toList());
	}

	@Test
	void proxiedMethodThrowsItsOwnException(CapturedOutput output) {
		interruptOrders = true;
		assertThrows(LifecycleActivationException.class,
				() -> SpringApplication.run(RepositoryProxyTest.class, INTERFACE_PROXIES));
		// The report line for the nested Orders class (matched after its "$") must show
		// INTERRUPTED.
		assertTrue(Pattern.compile("\\$Orders +INTERRUPTED").matcher(output.getOut()).find());
		// The Suppressed line must name java.lang.InterruptedException itself, so the proxy may
		// not wrap the exception from open in another type.
		assertTrue(Pattern.compile("ERROR .*LcActivator +: Activation has failed\\.(?s:.*?)"
				+ "Suppressed: java\\.lang\\.InterruptedException: orders interrupted(?s:.*)Application run failed")
				.matcher(output.getOut()).find());
	}
}

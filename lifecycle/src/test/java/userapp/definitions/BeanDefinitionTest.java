/*
 * Checks that a bean made by a @Bean method is activated at start. After activation, it registers
 * Late on the running context and checks that creating it fails. The failure is a
 * BeanCreationException whose cause is a LifecycleActivationException with a fixed message. Both
 * beans activate in the single stage "main".
 */
package userapp.definitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleActivationException;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.lifecycle.api.LifecycleStage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.support.GenericApplicationContext;

/**
 * A lifecycle bean made by a @Bean method joins the lifecycle; one registered after the start is rejected.
 */
@SpringBootApplication
@LifecycleStage(name = "main")
public class BeanDefinitionTest {
	static final List<String> EVENTS = new CopyOnWriteArrayList<>();

	/**
	 * Made has no stereotype annotation, so it becomes a bean only through the made() method.
	 */
	static class Made {
		@Activate
		@LifecycleGroup("main")
		void start() {
			EVENTS.add("made activated");
		}
	}

	static class Late {
		@Activate
		@LifecycleGroup("main")
		void start() {
			EVENTS.add("late activated");
		}
	}

	@Bean
	Made made() {
		return new Made();
	}

	@Test
	void beanMethodBeanJoinsAndLateBeanIsRejected() {
		// The cast works because a non-web SpringApplication creates an
		// AnnotationConfigApplicationContext, which is a GenericApplicationContext; registerBean
		// needs that type.
		GenericApplicationContext context = (GenericApplicationContext) SpringApplication.run(BeanDefinitionTest.class);
		assertEquals(List.of("made activated"), EVENTS);
		// Registration itself does not fail; the rejection comes when getBean creates the instance
		// after activation has completed.
		context.registerBean("late", Late.class);
		BeanCreationException e = assertThrows(BeanCreationException.class, () -> context.getBean("late"));
		assertInstanceOf(LifecycleActivationException.class, e.getCause());
		// The message quotes the full class name, so a nested class appears with its "$"
		// separator.
		assertEquals("Bean of type " + Late.class.getName() + " is annotated with @LifecycleStage or @LifecycleStages or "
				+ "has methods annotated with @Activate or @Deactivate and was created after lifecycle had completed "
				+ "activation what is forbidden (probably it is a prototype or was registered dynamically).",
				e.getCause().getMessage());
		context.close();
	}
}

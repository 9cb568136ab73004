package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a lifecycle stage on the one class of the application which declares stages. Stages are activated in
 * the order they are declared; a named stage also holds the lifecycle group of its own name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(LifecycleStages.class)
public @interface LifecycleStage {
	/**
	 * The name of the stage; must not be set together with {@link #name()}.
	 *
	 * @return the name, empty by default
	 */
	String value() default "";

	/**
	 * The name of the stage; must not be set together with {@link #value()}. A stage with no name is named by its
	 * position, e.g. {@code "#2"}.
	 *
	 * @return the name, empty by default
	 */
	String name() default "";

	/**
	 * @return the names of the lifecycle groups of the stage
	 */
	String[] lifecycleGroups() default {};
}

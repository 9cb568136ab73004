package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a singleton bean which activates the bean. The method takes no arguments, returns void and
 * goes into a lifecycle group given by {@link LifecycleGroup LifecycleGroup}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Activate {
	/**
	 * The name of the activation; a {@link Deactivate Deactivate} method with the same name is paired with it.
	 * Needed when a bean has more than one lifecycle method.
	 *
	 * @return the name, empty by default
	 */
	String value() default "";
}

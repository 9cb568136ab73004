package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method of a singleton bean which deactivates the bean. The method returns void and takes no arguments
 * or a single {@code ShutdownRequest}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Deactivate {
	/**
	 * The name of the deactivation; it pairs the method with the {@link Activate Activate} method of the same name.
	 *
	 * @return the name, empty by default
	 */
	String value() default "";
}

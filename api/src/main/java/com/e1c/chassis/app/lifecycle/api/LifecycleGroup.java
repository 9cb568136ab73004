package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Puts an {@link Activate Activate} or {@link Deactivate Deactivate} method into a lifecycle group. The groups
 * of one {@link LifecycleStage LifecycleStage} are activated concurrently.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LifecycleGroup {
	/**
	 * @return the name of the lifecycle group
	 */
	String value();
}

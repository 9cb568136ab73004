package com.e1c.chassis.app.lifecycle.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares the lifecycle stages of the application in their activation order.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LifecycleStages {
	/**
	 * @return the stages in their activation order
	 */
	LifecycleStage[] value();
}

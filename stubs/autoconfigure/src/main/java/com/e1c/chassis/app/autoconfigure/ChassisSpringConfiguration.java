/*
 * Stand-in for the ChassisSpringConfiguration annotation of the autoconfigure module.
 */
package com.e1c.chassis.app.autoconfigure;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AliasFor;

/**
 * Marks the Spring configuration of a module.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Configuration
public @interface ChassisSpringConfiguration {
	/**
	 * @return the name of the configuration bean
	 */
	@AliasFor(annotation = Configuration.class)
	String value();
}

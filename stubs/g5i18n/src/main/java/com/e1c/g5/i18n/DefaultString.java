/*
 * Stand-in for the DefaultString annotation of the localization module.
 */
package com.e1c.g5.i18n;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text a method of a {@link Localizable Localizable} interface returns; {@code {n}} stands for the n-th
 * argument of the method, counting from zero.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DefaultString {
	/**
	 * @return the text
	 */
	String value();
}

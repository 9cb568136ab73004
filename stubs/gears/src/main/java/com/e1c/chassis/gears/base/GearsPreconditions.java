/*
 * Stand-in for GearsPreconditions of the gears module.
 */
package com.e1c.chassis.gears.base;

/**
 * Checks of states and arguments.
 */
public final class GearsPreconditions {
	private GearsPreconditions() {
	}

	/**
	 * @param expression the state to hold
	 * @throws IllegalStateException if the expression is false
	 */
	public static void checkState(boolean expression) {
		checkState(expression, "Illegal state.");
	}

	/**
	 * @param expression the state to hold
	 * @param messageTemplate the message of the exception, a {@link String#format(String, Object...)} template
	 * @param messageArgs the arguments of the template
	 * @throws IllegalStateException if the expression is false
	 */
	public static void checkState(boolean expression, String messageTemplate, Object... messageArgs) {
		if (!expression) {
			throw new IllegalStateException(String.format(messageTemplate, messageArgs));
		}
	}

	/**
	 * @param expression the condition the argument meets
	 * @param messageTemplate the message of the exception, a {@link String#format(String, Object...)} template
	 * @param messageArgs the arguments of the template
	 * @throws IllegalArgumentException if the expression is false
	 */
	public static void checkArgument(boolean expression, String messageTemplate, Object... messageArgs) {
		if (!expression) {
			throw new IllegalArgumentException(String.format(messageTemplate, messageArgs));
		}
	}
}

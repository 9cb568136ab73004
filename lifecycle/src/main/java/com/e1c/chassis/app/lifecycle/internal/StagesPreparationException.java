/*
 * Unchecked exception that carries only a message, with no cause chained.
 */
package com.e1c.chassis.app.lifecycle.internal;

class StagesPreparationException extends RuntimeException
{
	
	StagesPreparationException(final String message)
	{
		super(message);
	}
}

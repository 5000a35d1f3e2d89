/*
 * Subclasses the client ValidationException, so catching that type also catches this.
 */
package com.lorralix.net.errors;

/**
 * The input was refused.
 */
public class ValidationException extends com.lorralix.net.client.errors.ValidationException {
	public ValidationException(String message){
		super(message);
	}
}

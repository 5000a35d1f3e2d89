/*
 * Input error that carries a message; a final subtype of ValidationException.
 */
package com.lorralix.net.errors;

public final class InputException extends ValidationException {
	public InputException(String message){
		super(message);
	}
}

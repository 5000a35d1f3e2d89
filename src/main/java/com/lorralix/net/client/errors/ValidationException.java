package com.lorralix.net.client.errors;

/**
 * The service refused a translation: its text, or a phrase it no longer knows.
 */
public class ValidationException extends Exception {
	public ValidationException(String message){
		super(message);
	}
}

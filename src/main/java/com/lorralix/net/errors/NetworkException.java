package com.lorralix.net.errors;

/**
 * A failure reported by the translation service.
 */
public class NetworkException extends Exception {
	public NetworkException(String message){
		super(message);
	}
}

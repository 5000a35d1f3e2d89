package com.lorralix.net.client.errors;

/**
 * The service refused a request.
 */
public final class RequestException extends Exception {
	public RequestException(String message){
		super(message);
	}
}

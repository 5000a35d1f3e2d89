package com.lorralix.net.errors;

/**
 * The service did not answer in time.
 */
public final class TimeoutException extends NetworkException {
	public TimeoutException(String message){
		super(message);
	}
}

package com.lorralix.net.errors;

/**
 * The service refused the request: what it asked for was not found or not accepted.
 */
public final class NotFoundException extends NetworkException {
	public NotFoundException(String message){
		super(message);
	}
}

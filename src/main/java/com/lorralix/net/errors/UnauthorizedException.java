package com.lorralix.net.errors;

/**
 * The application code was refused.
 */
public final class UnauthorizedException extends NetworkException {
	public UnauthorizedException(String message){
		super(message);
	}
}

/*
 * Service failure that carries a message; a final subtype of NetworkException.
 */
package com.lorralix.net.errors;

public final class ServiceException extends NetworkException {
	public ServiceException(String message){
		super(message);
	}
}

/*
 * Account-related network error that carries a message; a NetworkException subtype.
 */
package com.lorralix.net.errors;

public final class AccountException extends NetworkException {
	public AccountException(String message){
		super(message);
	}
}

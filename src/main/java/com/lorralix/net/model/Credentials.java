/*
 * Holds a token, name and email, extending Model; only the token has a getter. The full
 * constructor assigns each field through its setter.
 */
package com.lorralix.net.model;

public final class Credentials extends Model {
	private String name;
	private String email;
	private String token;
	
	public Credentials(String token, String name, String email) {
		setToken(token);
		setName(name);
		setEmail(email);
	}
	
	public Credentials() {
	}


	
	public final void setName(String name) {
		this.name = name;
	}
	
	public final void setEmail(String email) {
		this.email = email;
	}
	
	public final String getToken() {
		return token;
	}
	
	public final void setToken(String token) {
		this.token = token;
	}	
}

/*
 * Mutable data holder for an account's name, password and email, extending Model. The
 * three-argument constructor routes its values through the setters, and the no-argument one leaves
 * all fields null.
 */
package com.lorralix.net.model;

public class Account2 extends Model {
	private String name;
	private String password;
	private String email;
	
	public Account2(String name, String password, String email){
		setName(name);
		setPassword(password);
		setEmail(email);
	}
	
	public Account2(){
	}	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}

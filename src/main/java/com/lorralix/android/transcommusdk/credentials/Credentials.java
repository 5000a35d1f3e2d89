package com.lorralix.android.transcommusdk.credentials;

/**
 * The login and password of the user, as the credential store keeps them.
 */
public final class Credentials {
	private final String login;
	private final String password;

	Credentials(String login, String password) {
		this.login = login;
		this.password = password;
	}

	public final String getLogin() {
		return login;
	}

	public final String getPassword() {
		return password;
	}
}

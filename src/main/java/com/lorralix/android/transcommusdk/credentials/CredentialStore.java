package com.lorralix.android.transcommusdk.credentials;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the user's login and password on the device, for every activity of the SDK.
 */
public final class CredentialStore {
	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = context.getSharedPreferences("transcommu_credentials", Context.MODE_PRIVATE);
	}

	public final void save(String login, String password) {
		preferences.edit().putString("login", login).putString("password", password).commit();
	}

	/** The stored credentials, or null when nobody is logged in. */
	public final Credentials load() {
		String login = preferences.getString("login", null);
		return login == null ? null : new Credentials(login, preferences.getString("password", ""));
	}

	public final void clear() {
		preferences.edit().clear().commit();
	}
}

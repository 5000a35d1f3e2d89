package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The login screen: user name, password, log in, register or browse as a guest.
 */
final class LoginLayout extends LayoutBuilder {
	LoginLayout(Activity activity) {
		super(activity);
	}

	final View build() {
		LinearLayout layout = column();
		text(layout, R.id.statusView, "");
		field(layout, R.id.usernameField, "User name");
		password(layout, R.id.passwordField, "Password");
		button(layout, R.id.loginButton, "Log in", false);
		button(layout, R.id.registerButton, "Create an account", true);
		button(layout, R.id.guestButton, "Browse as a guest", true);
		return layout;
	}
}

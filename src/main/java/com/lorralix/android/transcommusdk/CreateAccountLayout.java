/*
 * Builds the account sign-up form as one padded column: a user name field, two masked password
 * fields, an email field with the email keyboard, first and last name fields, and the submit
 * button.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The form for a new account.
 */
final class CreateAccountLayout extends LayoutBuilder {
	CreateAccountLayout(Activity activity) {
		super(activity);
	}

	final View build() {
		LinearLayout layout = column();
		field(layout, R.id.usernameField, "User name");
		password(layout, R.id.passwordField, "Password");
		password(layout, R.id.confirmPasswordField, "Confirm password");
		field(layout, R.id.emailField, "Email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		field(layout, R.id.firstNameField, "First name");
		field(layout, R.id.lastNameField, "Last name");
		// Starts disabled; nothing in this class enables it.
		button(layout, R.id.submitButton, "Create account", false);
		return layout;
	}
}

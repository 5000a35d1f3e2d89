/*
 * Builds the start screen as a padded column: labelled source and target spinners, the action
 * button, and a user panel holding the user label and the log-out button.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * The start screen: source and target language, the translate button and who is logged in.
 */
final class TransCommuLayout extends LayoutBuilder {
	TransCommuLayout(Activity activity) {
		super(activity);
	}

	final View build() {
		LinearLayout layout = column();
		text(layout, View.NO_ID, "Translate from");
		add(layout, new Spinner(activity), R.id.sourceSpinner);
		text(layout, View.NO_ID, "Translate into");
		add(layout, new Spinner(activity), R.id.targetSpinner);
		button(layout, R.id.actionButton, "Start translating", true);
		// The panel is itself a column, so its content gets a second padding inside the outer one.
		LinearLayout userPanel = add(layout, column(), R.id.userPanel);
		text(userPanel, R.id.userLabel, "");
		button(userPanel, R.id.logoutButton, "Log out", true);
		return layout;
	}
}

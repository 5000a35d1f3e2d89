package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The view of a translation choice dialog: the translation (5, 7) and previous (2) / next (3).
 */
final class ChoiceDialogView extends LayoutBuilder {
	ChoiceDialogView(Activity activity) {
		super(activity);
	}

	final View create() {
		LinearLayout layout = column();
		text(layout, 5, "");
		text(layout, 7, "");
		button(layout, 2, "Previous", true);
		button(layout, 3, "Next", true);
		return layout;
	}
}

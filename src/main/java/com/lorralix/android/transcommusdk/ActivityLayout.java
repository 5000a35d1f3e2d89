package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The translation screen, with the numeric ids TranslateActivity looks up: the phrase (6, 8),
 * the translation and its comment (9, 19), the buttons (4 previous, 3 next, 20 skip, 2 submit,
 * 21 add) and the others' (15, 16) and own (12, 13) earlier translations.
 */
final class ActivityLayout extends LayoutBuilder {
	ActivityLayout(Activity activity) {
		super(activity);
	}

	final View create() {
		LinearLayout layout = column();
		text(layout, 6, "");
		text(layout, 8, "");
		field(layout, 9, "Translation");
		field(layout, 19, "Comment");
		button(layout, 2, "Submit", false);
		LinearLayout navigation = add(layout, new LinearLayout(activity), View.NO_ID);
		for (int id : new int[] { 4, 20, 3 }) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			Button button = new Button(activity);
			button.setId(id);
			button.setText(id == 4 ? "Previous" : id == 20 ? "Skip" : "Next");
			navigation.addView(button, params);
		}
		button(layout, 21, "Add a phrase", true);
		LinearLayout sourceOptions = add(layout, column(), 15);
		button(sourceOptions, 16, "Translations by others", true);
		LinearLayout targetOptions = add(layout, column(), 12);
		button(targetOptions, 13, "Your translations", true);
		return layout;
	}
}

/*
 * Builds screens in code for one Activity: column makes the padded vertical container, add gives a
 * view its id and full-width layout, and the text, field, password and button helpers create a
 * widget, set its text or hint and pass it through add.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds the SDK's screens in code: a column of views, each with the id its activity looks up.
 */
class LayoutBuilder {
	final Activity activity;

	LayoutBuilder(Activity activity) {
		this.activity = activity;
	}

	final LinearLayout column() {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding is 16 dp turned into pixels: at a density of 2.0 it is 32 px on every side.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		return layout;
	}

	final <T extends View> T add(LinearLayout parent, T view, int id) {
		view.setId(id);
		// Every view fills the parent's width and is as tall as its content.
		parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return view;
	}

	final TextView text(LinearLayout parent, int id, String text) {
		TextView view = add(parent, new TextView(activity), id);
		view.setText(text);
		return view;
	}

	final EditText field(LinearLayout parent, int id, String hint, int inputType) {
		EditText view = add(parent, new EditText(activity), id);
		view.setHint(hint);
		view.setInputType(inputType);
		return view;
	}

	final EditText field(LinearLayout parent, int id, String hint) {
		return field(parent, id, hint, InputType.TYPE_CLASS_TEXT);
	}

	final EditText password(LinearLayout parent, int id, String hint) {
		// Adds the password variation to the text class, so the field masks what is typed.
		return field(parent, id, hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	final Button button(LinearLayout parent, int id, String text, boolean enabled) {
		Button view = add(parent, new Button(activity), id);
		view.setText(text);
		view.setEnabled(enabled);
		return view;
	}
}

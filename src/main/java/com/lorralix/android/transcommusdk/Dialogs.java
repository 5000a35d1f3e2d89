package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Message boxes with an OK button.
 */
public final class Dialogs {

	/** Told when a message box closes, by OK or by Back. */
	public static abstract class DialogCallback {
		public void onDismiss() {
		}
	}

	public static void showMessage(Activity activity, String message) {
		showMessage(activity, message, null);
	}

	public static void showMessage(Activity activity, String message, final DialogCallback callback) {
		new AlertDialog.Builder(activity)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (callback != null)
						callback.onDismiss();
				}
			})
			.show();
	}
}

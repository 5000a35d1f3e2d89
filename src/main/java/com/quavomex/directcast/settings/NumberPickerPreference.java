/*
 * A dialog preference holding an integer that the user changes one step at a time with add and
 * subtract buttons. The dialog shows the held value, each tap updates it at once, and it is
 * persisted only when the dialog closes with OK. The default comes from the XML attribute, and 10
 * is the fallback both there and for a missing stored value. When the preference is not
 * persistent, SavedState carries the value across instance state save and restore.
 */
package com.quavomex.directcast.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.quavomex.directcast.litex.R;

public class NumberPickerPreference extends DialogPreference {

	/**
	 * Held between openings of the dialog. Taps change it even if the dialog is then cancelled, so
	 * the next opening shows the changed number.
	 */
	private int value = 10;
	private TextView valueView;
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.numberpicker_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
		
		
	}
	
	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		
		valueView = (TextView) view.findViewById(R.id.numberpicker_value);
		valueView.setText(String.valueOf(value));
		
		Button btnAdd = (Button) view.findViewById(R.id.numberpicker_add);
		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each tap moves the value by one with no bound applied here, and the text updates
				// at once. For example, 10 becomes 11.
				value++;
				valueView.setText(String.valueOf(value));
			}
			
		});
		
		Button btnSub = (Button) view.findViewById(R.id.numberpicker_sub);
		btnSub.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				value--;
				valueView.setText(String.valueOf(value));
			}
			
		});

		return view;
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult) {
			// Only OK stores the value. Cancel leaves the stored number as it was.
			persistInt(value);
		}
	}
	

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if(restore) {
			value = getPersistedInt(10);
		} else {
			// The default arrives from onGetDefaultValue as an Integer, 10 when the XML gives
			// none, and is stored right away.
			value = (Integer) defaultValue;
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInteger(index, 10);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.value = value;
		return myState;

	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class is compared, so only a SavedState made by this class restores the value.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		value = myState.value;
		
	}

	/**
	 * The int is written after the superclass state and read back in the same order.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		int value;

		public SavedState(Parcel source) {
			super(source);
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel arg0, int arg1) {
			super.writeToParcel(arg0, arg1);
			arg0.writeInt(value);

		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel source) {
				return new SavedState(source);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	
	
}

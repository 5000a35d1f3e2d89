/*
 * A dialog preference that lets the user browse the device's folders and stores the chosen
 * absolute path as a string. Opening the dialog builds a FolderAdapter over the current path, or
 * over the root when none is set. Tapping a row enters that folder, and the null first row moves
 * to the parent. The adapter's setFolder updates currentPath and currentFolder on every move, and
 * the path is persisted only when the dialog closes with OK. When the preference is not
 * persistent, SavedState carries the path across instance state save and restore.
 */
package com.quavomex.directcast.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.litex.R;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class FolderPickerPerference extends DialogPreference implements
		OnItemClickListener {

	/**
	 * Shared by the dialog and the adapter. setFolder rewrites it on each move, so at OK it holds
	 * the folder last shown.
	 */
	private String currentPath = "";
	FolderAdapter folderAdapter;

	/**
	 * The folder the adapter lists now; onItemClick reads its parent when the parent row is
	 * tapped.
	 */
	File currentFolder;

	/**
	 * Assigned in onCreateDialogView. setFolder writes to it, so setFolder depends on the dialog
	 * view having been built.
	 */
	TextView folderLabel;

	public FolderPickerPerference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.folderpicker_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}

	@Override
	protected View onCreateDialogView() {
		View view = super.onCreateDialogView();
		folderLabel = (TextView) view.findViewById(R.id.current_folder);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		folderAdapter = new FolderAdapter(CastApplication.getAppContext());
		listView.setAdapter(folderAdapter);
		listView.setOnItemClickListener(this);

		// A null path, as with no XML default, or an empty one starts browsing at the filesystem
		// root.
		if (currentPath == null || currentPath.equals("")) {
			currentPath = "/";
		}
		folderAdapter.setFolder(new File(currentPath));

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// On cancel nothing is stored, but currentPath keeps the folder browsed to, so the next
		// dialog opens there.
		if (positiveResult) {
			persistString(currentPath);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			// restore reads the saved path, with an empty string when none is stored. Otherwise
			// the XML default is taken and stored at once, and it may be null.
			currentPath = getPersistedString("");
		} else {
			currentPath = (String) defaultValue;

			persistString(currentPath);

		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		File folder = (File) folderAdapter.getItem(position);
		// a null entry stands for the parent folder
		if (folder == null) {
			// The parent row exists only below the root, so currentFolder has a parent whenever
			// this row is tapped.
			folderAdapter.setFolder(currentFolder.getParentFile());
		} else {
			folderAdapter.setFolder(folder);
		}

	}

	private class FolderAdapter extends BaseAdapter {
		private class ViewHolder {
			ImageView iconView;
			TextView nameView;
			TextView detailView;
		}

		List<File> entries = new LinkedList<File>();
		private final Context context;

		public FolderAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Lists only visible subdirectories, sorted by name without regard to case, with a null
		 * parent row first unless the folder is the root. Example: a folder holding Music, .cache,
		 * alarms and a.txt shows the parent row, then alarms, then Music. When listFiles returns
		 * null, as for an unreadable folder, only the parent row remains.
		 */
		public void setFolder(File aFolder) {
			currentFolder = aFolder;
			currentPath = currentFolder.getAbsolutePath();
			folderLabel.setText(currentPath);
			entries.clear();
			
			File[] listFiles = aFolder.listFiles();
			if (listFiles != null) {
				for (File f : listFiles) {
					if (f.isDirectory() && !f.isHidden()) {
						entries.add(f);
					}
				}
			}
			
			Comparator<File> comparator = new Comparator<File>() {
				public int compare(File arg0, File arg1) {
					return compareNames(arg0, arg1);
				}

				public int compareNames(File file1, File f2) {
					return file1.getName().compareToIgnoreCase(f2.getName());
				}
			};
			// Sorting happens before the null parent row is inserted, so the comparator never
			// receives null.
			Collections.sort(this.entries, comparator);
			if (!aFolder.getAbsolutePath().equals("/")) {
				this.entries.add(0, null);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.entries == null ? 0 : this.entries.size();
		}

		@Override
		public Object getItem(int position) {
			return this.entries == null ? null : this.entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder h;
			File f = (File) getItem(position);
			// A fresh row is inflated only when no recycled view is given. The holder kept in its
			// tag saves repeated findViewById calls on reuse.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_row, null);

				h = new ViewHolder();
				h.iconView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				h.nameView = (TextView) convertView
						.findViewById(R.id.textView1);
				h.detailView = (TextView) convertView
						.findViewById(R.id.textView2);
				convertView.setTag(h);

			} else {
				h = (ViewHolder) convertView.getTag();
			}

			AQuery wrapper = new AQuery(convertView);

			// The null entry is the parent row, shown with its own label instead of a file name.
			if (f == null) {
				wrapper.id(h.nameView).text(". .");
				wrapper.id(h.detailView).text("(Parent folder)");
			} else {
				wrapper.id(h.nameView).text(f.getName());
				wrapper.id(h.detailView).text("");

			}

			// Every row gets the folder icon, since the list holds only folders.
			wrapper.id(h.iconView).image(R.drawable.folder);

			return convertView;
		}
	}

	/**
	 * Carries the browsed path in the parcel. writeToParcel and the Parcel constructor must handle
	 * the string in the same order, after the superclass state.
	 */
	private static class SavedState extends Preference.BaseSavedState {
		String folderPath;

		public SavedState(Parcel source) {
			super(source);
			this.folderPath = source.readString();
		}

		@Override
		public void writeToParcel(Parcel arg0, int arg1) {
			super.writeToParcel(arg0, arg1);
			arg0.writeString(this.folderPath);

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

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference already keeps its value in storage, so only the superclass state
		// is saved.
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}
		final SavedState myState = new SavedState(superState);
		myState.folderPath = this.currentPath;
		return myState;

	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The exact class is compared, so only a SavedState made by this class restores the path.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		final SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		this.currentFolder = new File(myState.folderPath);
		this.currentPath = myState.folderPath;
		// Re-lists the restored folder through the adapter, which also updates folderLabel.
		this.folderAdapter.setFolder(currentFolder);

	}

}

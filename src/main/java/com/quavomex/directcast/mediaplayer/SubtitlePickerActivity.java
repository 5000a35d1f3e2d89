/*
 * Lets the user browse folders and pick one subtitle file, then returns that file's absolute path
 * to the caller. The starting folder comes from the intent extra "subtitle_folder", and without it
 * the list stays empty. The inner FileAdapter holds the current folder's entries and updates
 * currentDir and the folder label whenever loadDirectory runs. onItemClick either navigates
 * through the adapter or marks a file as checked. The OK button reads the ListView's checked
 * position and returns the path under "picked_subtitle" with RESULT_OK, while Cancel returns
 * RESULT_CANCELED.
 */
package com.quavomex.directcast.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.Utils;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SubtitlePickerActivity extends Activity implements AdapterView.OnItemClickListener {

	 ListView fileList;
	 private FileAdapter adapter;
	TextView currentFolderView;
	private File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subtitle_picker);
		
		findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int index = fileList.getCheckedItemPosition();
				// Index -1 means nothing is checked, and the upper bound keeps getItem from
				// reading past the current entries.
				if (index != -1 && index < adapter.getCount()) {
					File file = (File) adapter.getItem(index);
					Intent data = new Intent();
					data.putExtra("picked_subtitle", file.getAbsolutePath());
					setResult(RESULT_OK, data);
					finish();
				} else {
					Utils.showShortToastRes(SubtitlePickerActivity.this, R.string.please_select_subtitle);
				}
			}
		});
		
		findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, null);
				finish();
			}
		});

		fileList = (ListView) findViewById(R.id.listView);
		adapter = new FileAdapter(this);
		fileList.setAdapter(adapter);
		fileList.setOnItemClickListener(this);
		

		currentFolderView = (TextView) findViewById(R.id.current_folder);
		String currentFolder = getIntent().getStringExtra("subtitle_folder");
		// A missing or empty folder extra skips loading, so the list starts with no entries.
		if (currentFolder!= null && !currentFolder.equals("")) {
			adapter.loadDirectory(new File(currentFolder));
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		File file = (File) adapter.getItem(position);
		// The null entry is the parent-folder row. Navigating clears the check on the clicked row
		// so it doesn't carry over into the new listing.
		if (file == null) {
			adapter.loadDirectory(currentDir.getParentFile());
			fileList.setItemChecked(position, false);
		} else if (file.isDirectory()) {
			adapter.loadDirectory(file);
			fileList.setItemChecked(position, false);
		} else {
			// Files are checked explicitly and the list is redrawn, because getView picks each
			// row's background from its checked state.
			fileList.setItemChecked(position, true);
			adapter.notifyDataSetChanged();
		}
	}

	
	private class FileAdapter extends BaseAdapter{

		List<File> entries = new LinkedList<File>();

		private final Context context;

		public FileAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Rebuilds the entries in display order. The parent row comes first unless the folder is
		 * the root "/", then directories, then files accepted by Utils.isSrtFile, with each group
		 * sorted by name ignoring case. Hidden entries are skipped, and a folder whose listFiles
		 * returns null leaves only the parent row. For example, folders "beta" and "Alpha" show as
		 * the parent row, Alpha, beta, followed by the accepted files.
		 */
		public void loadDirectory(File dir) {
			currentDir = dir;
			currentFolderView.setText(dir.getAbsolutePath());
			entries.clear();
			File[] files = dir.listFiles();
			// This local list of files shadows the activity's ListView field of the same name
			// inside this method.
			List<File> fileList = new LinkedList<File>();
			if (files != null) {
				for (File file : files) {
					if (file.isHidden()) {
						continue;
					}
					if (file.isDirectory()) {
						entries.add(file);
					} else if (Utils.isSrtFile(file.getName())) {
						fileList.add(file);
					}

				}
			}
			Comparator<? super File> comparator = new Comparator<File>() {

				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}

				public int compareFiles(File f1, File f2) {
					return f1.getName().compareToIgnoreCase(f2.getName());
				}
			};

			Collections.sort(entries, comparator);
			Collections.sort(fileList, comparator);

			// A null entry stands for the parent folder
			if (!dir.getAbsolutePath().equals("/")) {
				entries.add(0, null);
			}

			entries.addAll(fileList);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return entries == null ? 0 : entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries == null ? null : entries.get(position);
		}


		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			File entry = (File) getItem(position);
			ViewHolder holder;
			// Rows are recycled, so the holder caches the three child views on first inflation,
			// and every field below is set again on each call.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file_row, null);

				holder = new ViewHolder();
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.imageView1);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.textView1);
				holder.detailView = (TextView) convertView
						.findViewById(R.id.textView2);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			AQuery wrapper = new AQuery(convertView);
			if (entry == null) {
				((AQuery) wrapper.id(holder.nameView)).text(". .");
				((AQuery) wrapper.id(holder.detailView))
						.text("(Parent folder)");
			} else {
				((AQuery) wrapper.id(holder.nameView)).text(entry
						.getName());
				((AQuery) wrapper.id(holder.detailView)).text("");
			}
			if (entry == null || entry.isDirectory()) {
				((AQuery) wrapper.id(holder.iconView))
						.image(R.drawable.folder);
			} else {
				((AQuery) wrapper.id(holder.iconView))
						.image(R.drawable.file);
			}

			// Both branches set the background so that a recycled row never keeps a highlight from
			// a previously checked position.
			if (fileList.isItemChecked(position)) {
				convertView
						.setBackgroundResource(R.drawable.selectable_background_democast);
			} else {
				convertView
						.setBackgroundColor(
								Color.TRANSPARENT);
			}
			return convertView;

		}
		
		
		private class ViewHolder {
			ImageView iconView;
			TextView nameView;
			TextView detailView;
		}
		
	}

}

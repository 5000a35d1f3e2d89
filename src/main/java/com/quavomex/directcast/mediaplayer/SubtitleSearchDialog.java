/*
 * Searches a subtitle service by title, optional season and episode, and language, then downloads
 * the picked result and hands its path to the host activity. performSearch builds a
 * SubtitleSearchQuery from the form and runs SubtitleService.search on an AsyncTask, filling
 * resultList when the search returns. Tapping a result calls startDownload, which first checks a
 * daily download count kept in DatabaseHelper system values and then downloads in the background.
 * onDownloadFinished counts the success, passes the path to the activity through SubtitleCallback
 * and dismisses the dialog, so the host activity must implement that interface.
 */
package com.quavomex.directcast.mediaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.subtitles.SubtitleInfo;
import com.quavomex.directcast.subtitles.SubtitleSearchQuery;
import com.quavomex.directcast.subtitles.SubtitleService;
import com.quavomex.directcast.util.Utils;

import java.util.Calendar;
import java.util.List;

public class SubtitleSearchDialog extends DialogFragment {

	/**
	 * Implemented by the host activity, which receives the path returned by
	 * SubtitleService.download.
	 */
	interface SubtitleCallback {
		public void onSubtitleSelected(String downloadedPath);
	}

	View dialogView;
	ListView resultList;
	ArrayAdapter<SubtitleInfo> resultAdapter;
	TextView titleInput;
	TextView seasonInput;
	TextView episodeInput;
	Spinner languageSpinner;
	Button searchButton;
	ProgressBar progressBar;

	SubtitleService subtitleService = new SubtitleService();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dlg_search_open_subtitle, null);
		resultList = (ListView) dialogView.findViewById(R.id.list);
		resultAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
		resultList.setAdapter(resultAdapter);
		titleInput = (TextView) dialogView.findViewById(R.id.editTitle);
		seasonInput = (TextView) dialogView.findViewById(R.id.editSeason);
		episodeInput = (TextView) dialogView.findViewById(R.id.editEpisode);
		languageSpinner = (Spinner) dialogView.findViewById(R.id.spinner);
		progressBar = (ProgressBar) dialogView.findViewById(R.id.searchProgressBar);

		Bundle args = getArguments();
		// The caller can prefill the title through the "current_media_title" argument.
		if (args != null && args.containsKey("current_media_title")) {
			titleInput.setText(args.getString("current_media_title"));
		}

		ArrayAdapter<CharSequence> languageAdapter = ArrayAdapter.createFromResource(getActivity(),
		        R.array.subtitle_languages, android.R.layout.simple_spinner_item);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(languageAdapter);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			// Restores the language index saved by the last search, defaulting to the first entry.
			languageSpinner.setSelection(preferences.getInt("search_subtitle_last_used_language", 0));
		}

		builder.setView(dialogView)
		// Add action buttons
		       .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
			       @Override
			       public void onClick(DialogInterface dialog, int id) {

			       }
		       });

		searchButton = (Button) dialogView.findViewById(R.id.search_open_subtitle);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				performSearch();

			}
		});

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long info) {
				SubtitleInfo item = resultAdapter.getItem(position);
				startDownload(item);

			}
		});

		return builder.create();
	}

	void startDownload(SubtitleInfo info) {
		// The limit is checked before the download starts, but the count only rises in
		// onDownloadFinished after a successful download.
		if (isDownloadLimitReached()) {
			Utils.showShortToastRes(getActivity(), R.string.subtitle_download_limit);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			new AsyncTask<SubtitleInfo, Integer, String>() {

				@Override
				protected String doInBackground(SubtitleInfo... info) {

					String result = subtitleService.download(info[0]);

					return result;
				}

				@Override
				protected void onPostExecute(String result) {
					notifyFinished(result);
				}

				protected void notifyFinished(String result) {
					// If the fragment has been detached while downloading, the result is dropped
					// and no UI is touched.
					if (getActivity() != null) {
						onDownloadFinished(result);
					}
				}

			}.execute(info);
		}

	}

	// Resets the counter on a new day of the year; allows downloads while the count is at most 10
	boolean isDownloadLimitReached() {
		// With a stored count of 10 the check still passes, the success then raises the count to
		// 11, and the next check on the same day fails, so eleven downloads fit in one day. The
		// first check on a new day resets the count even if no download follows.
		Calendar calendar = Calendar.getInstance();
		DatabaseHelper database = DatabaseHelper.getInstance(getActivity());
		int lastDay = database.getSystemInt("last_subtitle_download", 0);
		int currentDay = calendar.get(Calendar.DAY_OF_YEAR);
		if (currentDay != lastDay) {
			database.putSystemInt("last_subtitle_download", currentDay);
			database.putSystemInt("daily_subtitle_download_count", 0);
			return false;
		} else {
			int count = database.getSystemInt("daily_subtitle_download_count", 0);
			return count > 10;
		}
	}

	void onDownloadFinished(String result) {
		progressBar.setVisibility(View.GONE);
		// A null result means the download failed, and only non-null paths are counted and
		// delivered.
		if (result == null) {
			Utils.showShortToastRes(getActivity(), R.string.download_subtitle_failed);
		} else {
			DatabaseHelper database = DatabaseHelper.getInstance(getActivity());
			int count = database.getSystemInt("daily_subtitle_download_count", 0);
			database.putSystemInt("daily_subtitle_download_count", count + 1);
			// Throws ClassCastException if the host activity does not implement SubtitleCallback.
			SubtitleCallback callback = (SubtitleCallback) getActivity();
			callback.onSubtitleSelected(result);
			dismiss();
		}

	}

	void performSearch() {
		final SubtitleSearchQuery query = new SubtitleSearchQuery();
		query.query = titleInput.getText().toString();
		// Empty season or episode fields are left unset, and text that doesn't parse as an integer
		// is ignored the same way.
		if (seasonInput.getText().length() != 0) {
			try {
				query.season = Integer.valueOf(seasonInput.getText().toString());
			} catch (NumberFormatException e) {
			}
		}
		if (episodeInput.getText().length() != 0) {
			try {
				query.episode = Integer.valueOf(episodeInput.getText().toString());
			} catch (NumberFormatException e) {
			}
		}

		int pos = languageSpinner.getSelectedItemPosition();
		if (pos != -1) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			if (preferences != null) {
				preferences.edit().putInt("search_subtitle_last_used_language", pos).apply();
			}
			// The spinner position indexes subtitle_language_codes directly, so that array must
			// stay in the same order as subtitle_languages.
			TypedArray typeArray = getResources().obtainTypedArray(R.array.subtitle_language_codes);
			if (typeArray != null) {
				String code = typeArray.getString(pos);
				query.language = code;
				typeArray.recycle();
			}
		}
		progressBar.setVisibility(View.VISIBLE);
		// Disabling search blocks further clicks until showResults enables the button again.
		searchButton.setEnabled(false);
		new AsyncTask<SubtitleSearchQuery, Integer, List<SubtitleInfo>>() {

			@Override
			protected List<SubtitleInfo> doInBackground(SubtitleSearchQuery... params) {

				// Uses the captured final query rather than params, and both refer to the same
				// object passed to execute.
				List<SubtitleInfo> result = subtitleService.search(query);

				return result;
			}

			@Override
			protected void onPostExecute(List<SubtitleInfo> result) {
				showResults(result);
			}

			protected void showResults(List<SubtitleInfo> result) {
				// If the fragment is detached by the time the search returns, nothing is updated.
				if (getActivity() != null) {
					// Change notifications are paused while the list is refilled and sent once at
					// the end, and a null result leaves the list empty.
					resultAdapter.setNotifyOnChange(false);
					resultAdapter.clear();
					if (result != null) {
						for (SubtitleInfo info : result) {
							resultAdapter.add(info);

						}
					}
					resultAdapter.notifyDataSetChanged();
					progressBar.setVisibility(View.GONE);
					searchButton.setEnabled(true);
				}
			}

		}.execute(query);

	}
}

/*
 * Settings screen that loads the application preference XML and keeps live summaries for the
 * volume target, termination policy and subtitle folder. It pushes changed values into the cast
 * manager and into static switches on other classes: the photo and queue services, the file
 * browser, samba thumbnails and subtitle loading. It listens to its own shared preferences from
 * onCreate until onDestroy. Between onResume and onPause it counts itself as visible UI for the
 * cast manager. Static helpers read and set a first-time-use flag.
 */
package com.quavomex.directcast.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.google.sample.castcompanionlibrary.cast.BaseCastManager;
import com.lorralix.android.transcommusdk.TransCommuActivity;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.network.samba.SmbMediaFile;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.PhotoPlayService;
import com.quavomex.directcast.playlist.PlayQueueService;

@SuppressWarnings("deprecation")
public class CastPreference extends PreferenceActivity implements
		OnSharedPreferenceChangeListener {

	private SharedPreferences prefs;

	private ListPreference terminationPreference;

	/**
	 * Set only as a side effect of terminationSummary, so that method must run before this field
	 * is handed to setStopOnDisconnect.
	 */
	boolean exitOnTermination;

	private final static String FTU_SHOWN = "ftu_shown";
	private ListPreference volumePreference;
    private FolderPickerPerference subtitlePreference;
    private BaseCastManager castManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.application_preference);
		getPreferenceScreen()
				.getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		castManager = CastApplication.getCastManager(this);
		
		terminationPreference = (ListPreference) getPreferenceScreen()
				.findPreference("termination_policy");

		// This call comes first because it sets exitOnTermination from the stored policy, which
		// the next line passes to the cast manager.
		terminationPreference.setSummary(terminationSummary(prefs));
		castManager.setStopOnDisconnect(exitOnTermination);

		volumePreference = (ListPreference) getPreferenceScreen()
				.findPreference("volume_target");

		// Here the fallback is the prefs_volume_default string, while onSharedPreferenceChanged
		// falls back to an empty string.
		String target = prefs.getString("volume_target",
				getString(R.string.prefs_volume_default));
		String summary = getResources().getString(R.string.prefs_volume_title_summary, target);
		volumePreference.setSummary(summary);

		subtitlePreference = (FolderPickerPerference) getPreferenceScreen()
				.findPreference("subtitle_folder");

		subtitlePreference.setSummary(subtitleFolderSummary(prefs));

        EditTextPreference aboutVersionEditTextPreference = (EditTextPreference)findPreference("app_version");
        // The version name goes into the title of this entry, not into its summary.
        aboutVersionEditTextPreference
                .setTitle(getString(R.string.version,
                        Utils.getAppVersion(this)));
		
		ListView lv = getListView();
		Button helpTranslateButton = new Button(this);
		helpTranslateButton.setText(getString(R.string.help_translate));
		helpTranslateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent transCommuIntent = new Intent(CastPreference.this, TransCommuActivity.class);
				transCommuIntent.putExtra("ApplicationCode", "YOUR_TRANSCOMMU_APPLICATION_CODE");
				startActivity(transCommuIntent);
			}
		});
	    // The translation button becomes the first row of the preference list and scrolls with it.
	    lv.addHeaderView(helpTranslateButton);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Keys are matched by exact string. Any key not listed here changes only its stored value,
		// with no side effect.
		if ("volume_target".equals(key)) {
			String target = sharedPreferences.getString("volume_target", "");
			String summary = getResources().getString(
					R.string.prefs_volume_title_summary, target);
			volumePreference.setSummary(summary);
		} else if ("termination_policy".equals(key)) {
			terminationPreference.setSummary(terminationSummary(sharedPreferences));
			// terminationSummary has just refreshed exitOnTermination from the new value, so the
			// cast manager gets the current policy.
			castManager.setStopOnDisconnect(exitOnTermination);
		} else if ("slide_show_delay_int".equals(key)) {

			// Any exception while reading or applying the delay is dropped, and both services then
			// keep their previous delay. The default of 10 applies only when the key is missing.
			try {
				int value = sharedPreferences.getInt(key, 10);
				PhotoPlayService.setSlideShowDelay(value);
				PlayQueueService.setSlideShowDelay(value);

			} catch (Exception ex) {
				// skip
			}

		} else if ("show_hidden_files".equals(key)) {
			// These fallbacks apply only when the key is missing: false for hidden files and auto
			// loop, true for media-only listing, samba thumbnails and subtitle auto loading.
			CastFragmentBase.setShowHiddenFiles(sharedPreferences.getBoolean(key, false));
		} else if ("show_media_files_only".equals(key)) {
			CastFragmentBase.setShowMediaFilesOnly(sharedPreferences.getBoolean(key, true));
		} else if ("auto_loop".equals(key)) {
			PhotoPlayService.setAutoLoop(sharedPreferences.getBoolean(key, false));
		} else if ("samba_preview".equals(key)) {
			SmbMediaFile.setThumbnailsEnabled(sharedPreferences.getBoolean(key, true));
        } else if ("subtitle_folder".equals(key)) {
			subtitlePreference.setSummary(subtitleFolderSummary(sharedPreferences));
        } else if ("auto_load_subtitle".equals(key)) {
            CastApplication.setAutoLoadSubtitle(sharedPreferences.getBoolean("auto_load_subtitle", true));
		}
	}

	/**
	 * Returns the stored folder path, or the none string when no folder was ever stored.
	 */
	private String subtitleFolderSummary(SharedPreferences sharedPreferences) {
        String preferenceValue = sharedPreferences.getString("subtitle_folder",
				getString(R.string.none));

		return preferenceValue;
	}

	/**
	 * Any stored value other than "0" means exit. For example, "0" sets exitOnTermination to false
	 * and picks names[0], while "1" or a missing key sets it to true and picks names[1]. The names
	 * array therefore needs at least two entries.
	 */
	private String terminationSummary(SharedPreferences sharedPreferences) {
		String terminationPreferenceValue = sharedPreferences.getString(
				"termination_policy", "1");
		exitOnTermination = !("0".equals(terminationPreferenceValue));

		String terminationPreferenceText = getResources().getStringArray(
				R.array.prefs_termination_policy_names)[exitOnTermination ? 1
				: 0];

		return terminationPreferenceText;
	}

	/**
	 * False until markFtuShown has run for the same default preferences.
	 */
	public static boolean isFtuShown(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		return prefs.getBoolean(FTU_SHOWN, false);
	}

	/**
	 * commit writes synchronously, so the flag is stored by the time this returns.
	 */
	public static void markFtuShown(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(FTU_SHOWN, true).commit();
	}
	
	@Override
    protected void onResume() {
        // The increment here and the decrement in onPause are paired, so the cast manager's count
        // of visible screens stays balanced.
        if (castManager != null) {
        	castManager.incrementUiCounter();
        }
        super.onResume();
    }
	
    @Override
    protected void onPause() {
        if (castManager != null) {
        	castManager.decrementUiCounter();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in onCreate, so changes after destruction no longer reach
        // this activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

}

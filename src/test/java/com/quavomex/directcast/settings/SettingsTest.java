/*
 * Checks the settings screen and one default. Selecting the settings section of MainActivity
 * starts an activity, and that intent builds CastPreference. Checking show_hidden_files makes a
 * dot-named temp file pass the empty filter, and unchecking auto_load_subtitle turns
 * isAutoLoadSubtitle off. A connect followed by a disconnect of the cast manager should leave the
 * receiver idle with reason canceled. The first row of the preference list should start the
 * translation SDK's activity with the application code extra.
 */
package com.quavomex.directcast.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.lorralix.android.transcommusdk.TransCommuActivity;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.browser.LocalFile;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.litex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest
{
    @Test
    public void settingsEntryOpensAndItsChoicesTakeEffect() throws Exception
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectSection(R.string.title_settings);
        // The settings section opens as a separate activity; reusing its intent builds the
        // preference screen the way the section starts it.
        Intent started = shadowOf(main).getNextStartedActivity();
        CastPreference settings = Robolectric.buildActivity(CastPreference.class, started).setup().get();

        File hidden = File.createTempFile(".hidden", ".mp4");
        // createTempFile keeps the "." prefix, so the file is hidden. With empty filter text, only
        // the hidden-files setting changes the result, as the two asserts show.
        assertFalse(CastFragmentBase.matchesFilter(new LocalFile(hidden), ""));
        ((CheckBoxPreference) settings.findPreference("show_hidden_files")).setChecked(true);
        assertTrue(CastFragmentBase.matchesFilter(new LocalFile(hidden), ""));

        ((CheckBoxPreference) settings.findPreference("auto_load_subtitle")).setChecked(false);
        assertFalse(CastApplication.isAutoLoadSubtitle());
    }

    @Test
    public void theDefaultTerminationPolicyStopsTheTvOnADisconnectFromTheStart()
    {
        VideoCastManager receiver = CastApplication.getCastManager(RuntimeEnvironment.getApplication());
        receiver.connect();
        receiver.disconnect();
        // Runs pending main-looper tasks so any work the disconnect queued is done before the idle
        // reason is read.
        ShadowLooper.idleMainLooper();
        assertEquals(MediaStatus.IDLE_REASON_CANCELED, receiver.getIdleReason());
    }

    @Test
    public void helpTranslateStartsTheTranslationSdkWithTheAppCode() throws Exception
    {
        CastPreference settings = Robolectric.buildActivity(CastPreference.class).setup().get();
        // Builds the view for position 0, the help-translate entry, and clicks it.
        settings.getListView().getAdapter().getView(0, null, settings.getListView()).performClick();
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(TransCommuActivity.class.getName(), started.getComponent().getClassName());
        // The extra must carry exactly the code string the app passes to the SDK.
        assertEquals("YOUR_TRANSCOMMU_APPLICATION_CODE", started.getStringExtra("ApplicationCode"));
    }
}

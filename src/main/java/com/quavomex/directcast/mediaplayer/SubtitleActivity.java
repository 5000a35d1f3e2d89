/*
 * Shows and changes subtitle settings for media being cast, and relays each change to the cast
 * receiver as a JSON data message with an "operation" name and a "params" object. A subtitle file
 * comes either from a folder picker activity or from a search dialog; it is served through the
 * bound HttpService, and its URL is sent to the receiver. The receiver's reports arrive as
 * SUBTITLE_STATUS messages, which applySubtitleStatus copies into the fields and views. Initial
 * values come from shared preferences through getSubtitleSettings. onStart binds the HTTP service
 * and queries the receiver, onResume and onPause add and remove the cast consumer, and onStop
 * unbinds.
 */
package com.quavomex.directcast.mediaplayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.browser.LocalFile;
import com.quavomex.directcast.common.RepeatButton;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.service.HttpService;
import com.quavomex.directcast.settings.CastPreference;
import com.quavomex.directcast.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements SubtitleCallback so that SubtitleSearchDialog can hand a chosen subtitle path to
 * onSubtitleSelected, the same entry point the picker activity result uses.
 */
public class SubtitleActivity extends AppCompatActivity implements SubtitleSearchDialog.SubtitleCallback {
    /**
     * Set first in onCreate, and left null if getInstance throws, then replaced in onStart by
     * CastApplication.getCastManager; every send method checks for null and isConnected before
     * using it.
     */
    private VideoCastManager castManager;

    private TextView currentSubtitleView;
    private TextView fontSizeView;
    private TextView backgroundColorView;
    private TextView colorView;
    private TextView encodingView;
    private TextView timelineView;

    private CheckBox showSubtitleCheckBox;
    private VideoCastConsumerImpl castConsumer;
    /**
     * Set by serviceConnection once HttpService binds and cleared on disconnect; only
     * sendSubtitleUrl reads it.
     */
    private HttpService.LocalBinder httpServiceBinder;

    /**
     * Taken from the launching intent and possibly null; used as the key when saving a chosen
     * subtitle and passed on to the search dialog.
     */
    private String mediaTitle;

    // subtitle offset in tenths of a second
    private int timelineOffset = 0;

    /**
     * Font size in percent, shown as e.g. "250%"; this and the fields below hold defaults until
     * onCreate reads the saved settings.
     */
    private int fontSize = 250;
    private int textColor = Color.WHITE;
    /**
     * ARGB value whose alpha byte is 0x66, so the background is partly transparent.
     */
    private int backgroundColor = Color.parseColor("#660f5E5E");
    private String charset = "auto";

    /**
     * Works out to "rgba(15,94,94,0.4)": 0x0f is 15, 0x5E is 94, and an alpha of 102/255 prints as
     * 0.4.
     */
    public static final String defaultBackgroundColor = toRgbaString(Color.parseColor("#660f5E5E"));
    /**
     * Works out to "rgba(255,255,255,1.0)".
     */
    public static final String defaultTextColor  = toRgbaString(Color.WHITE);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subtitle);

        // Each settings row's container is the click target, so a tap anywhere on the row opens
        // its picker or dialog.
        findViewById(R.id.current_subtitle_boarder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubtitleFolderClick();
            }
        });

        findViewById(R.id.subtitle_encoding_boarder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEncodingDialog();
            }
        });

        findViewById(R.id.subtitle_color_boarder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTextColorPicker();
            }
        });

        findViewById(R.id.subtitle_background_boarder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackgroundColorPicker();
            }
        });

        findViewById(R.id.search_open_subtitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearchDialog();
            }
        });

        showSubtitleCheckBox = (CheckBox) findViewById(R.id.showSubtitle);
        // setChecked called from code also fires this listener whenever the state really changes,
        // so applySubtitleStatus and sendSubtitleUrl can cause a show or hide message to be sent.
        showSubtitleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sendShowSubtitle();
                } else {
                    sendHideSubtitle();
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("current_media_title")) {
            mediaTitle = intent.getStringExtra("current_media_title");
        }

        // Placeholder only; the saved "charset" setting overwrites it further down.
        charset = getString(R.string.auto);
        currentSubtitleView = (TextView) findViewById(R.id.current_subtitle);

        // A CastException is swallowed and castManager stays null until onStart assigns it, so the
        // send methods do nothing in between.
        try {
            castManager = VideoCastManager.getInstance(this);
        } catch (CastException e) {
        }

        // On connect it asks the receiver for its subtitle state; of incoming messages, only those
        // whose type is SUBTITLE_STATUS and that carry a "status" object are applied, and all
        // others are ignored.
        castConsumer = new VideoCastConsumerImpl() {
            @Override
            public void onApplicationConnected(ApplicationMetadata applicationMetadata, String s, boolean b) {
                sendQuerySubtitle();
            }

            @Override
            public void onDataMessageReceived(String message) {
                org.json.simple.JSONObject json = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(message);
                if (json != null && json.containsKey("type")) {
                    String type = (String) json.get("type");
                    if (type != null && "SUBTITLE_STATUS".equals(type) && json.containsKey("status")) {
                        applySubtitleStatus(((org.json.simple.JSONObject) json.get("status")));
                    }
                }
            }
        };

        timelineView = (TextView) findViewById(R.id.subtitle_timeline);

        backgroundColorView = (TextView) findViewById(R.id.subtitle_background_color);
        colorView = (TextView) findViewById(R.id.subtitle_color);
        encodingView = (TextView) findViewById(R.id.subtitle_encoding);

        findViewById(R.id.subtitle_pro_only).setVisibility(View.VISIBLE);

        fontSizeView = (TextView) findViewById(R.id.subtitle_font_size);

        ((RepeatButton) findViewById(R.id.button_font_add)).setListener(new RepeatButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                fontSize = fontSize + 10;
                fontSizeView.setText(fontSize + "%");
            }

            @Override
            public void onRelease() {
                showBuyProForFontSize(fontSize);
            }
        });

        ((RepeatButton) findViewById(R.id.button_font_sub)).setListener(new RepeatButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                fontSize = fontSize - 10;
                // Keeps the size at 10 percent or more, e.g. 15 minus 10 is 5, which becomes 10.
                if (fontSize < 10) {
                    fontSize = 10;
                }

                fontSizeView.setText(fontSize + "%");
            }

            @Override
            public void onRelease() {
                showBuyProForFontSize(fontSize);
            }
        });

        ((RepeatButton) findViewById(R.id.button_add_seconds)).setListener(new RepeatButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                timelineOffset = timelineOffset + 10;
                timelineView.setText(Float.toString(timelineOffset / 10.0f));
            }

            @Override
            public void onRelease() {
                showBuyProForOffset(timelineOffset / 10.0f);
            }
        });

        ((RepeatButton) findViewById(R.id.button_add)).setListener(new RepeatButton.OnRepeatListener() {
            // Steps of one tenth of a second: 33 becomes 34, shown as "3.4".
            @Override
            public void onRepeat() {
                timelineOffset++;
                timelineView.setText(Float.toString(timelineOffset / 10.0f));
            }

            @Override
            public void onRelease() {
                showBuyProForOffset(timelineOffset / 10.0f);
            }
        });

        ((RepeatButton) findViewById(R.id.button_sub)).setListener(new RepeatButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                timelineOffset--;
                timelineView.setText(Float.toString(timelineOffset / 10.0f));
            }

            @Override
            public void onRelease() {
                showBuyProForOffset(timelineOffset / 10.0f);
            }
        });

        ((RepeatButton) findViewById(R.id.button_sub_seconds)).setListener(new RepeatButton.OnRepeatListener() {
            @Override
            public void onRepeat() {
                timelineOffset = timelineOffset - 10;
                timelineView.setText(Float.toString(timelineOffset / 10.0f));
            }

            @Override
            public void onRelease() {
                showBuyProForOffset(timelineOffset / 10.0f);
            }
        });

        // get throws JSONException for a missing key, and the catch then leaves the later fields
        // at their defaults while earlier assignments stay in place; the encoding view shows the
        // raw charset value here, not its display name.
        JSONObject subtitleSettings = getSubtitleSettings();
        try {
            String textColor_ = (String) subtitleSettings.get("color");
            this.colorView.setText(textColor_);
            this.textColor = parseColorString(textColor_);

            String backgroundColor_ = (String) subtitleSettings.get("bkColor");
            this.backgroundColorView.setText(backgroundColor_);
            this.backgroundColor = parseColorString(backgroundColor_);


            this.charset = (String) subtitleSettings.get("charset");
            this.encodingView.setText(this.charset);

            // The setting was stored as an int, so the value is an Integer that this cast unboxes.
            this.fontSize = (int)subtitleSettings.get("fontSize");
            this.fontSizeView.setText(this.fontSize + "%");
        } catch (JSONException e) {
        }
    }

    /**
     * The dialog is seeded with the current charset; on OK the returned index selects the display
     * name from one array and the value from another, so the two arrays must match in length and
     * order.
     */
    private void showEncodingDialog() {
        EncodingDialogFragment dialog = new EncodingDialogFragment();
        dialog.setOnCharsetSelectedListener(new EncodingDialogFragment.OnCharsetSelectedListener() {
            @Override
            public void onCharsetSelected(int which) {
                Resources resources = SubtitleActivity.this.getResources();
                String[] charset_id = resources.getStringArray(R.array.charset_display_name_array);
                String[] charset = resources.getStringArray(R.array.charset_array);
                encodingView.setText(charset_id[which]);
                SubtitleActivity.this.charset = charset[which];

                // Only persists and sends while connected; offline, the field and view change but
                // the preference does not.
                sendCharsetChange(SubtitleActivity.this.charset);
            }
        });

        dialog.setCharset(charset);
        dialog.show(getSupportFragmentManager(), "subtitle_encoding_select");
    }

    @Override
    public void onSubtitleSelected(final String subtitlePath) {
        if (subtitlePath != null) {
            currentSubtitleView.setText(new File(subtitlePath).getName());
            sendSubtitleUrl(subtitlePath);

            DatabaseHelper.getInstance(this).saveSubtitleForMedia(mediaTitle, subtitlePath);
        }
    }

    private void showSearchDialog() {
        Bundle bundle = new Bundle();

        // The media title travels in the fragment's arguments bundle under the same key as the
        // intent extra.
        SubtitleSearchDialog dialog = new SubtitleSearchDialog();
        bundle.putString("current_media_title", mediaTitle);
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), SubtitleSearchDialog.class.getSimpleName());
    }

    private void showTextColorPicker() {
        // On OK only the local field and view change and a toast may appear; nothing is saved or
        // sent, and cancel changes nothing.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(SubtitleActivity.this, textColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                textColor = color;
                String textcolor = toRgbaString(textColor);
                showBuyProForTextColor(textcolor);
                colorView.setText(textcolor);
            }
        });
        dialog.show();
    }

    private void showBackgroundColorPicker() {
        // Same flow as the text colour picker, applied to backgroundColor and its view.
        AmbilWarnaDialog dialog = new AmbilWarnaDialog(SubtitleActivity.this, backgroundColor, true, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onCancel(AmbilWarnaDialog dialog) {

            }

            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                backgroundColor = color;
                String backgroundcolor = toRgbaString(backgroundColor);
                showBuyProForBackgroundColor(backgroundcolor);
                backgroundColorView.setText(backgroundcolor);
            }
        });
        dialog.show();
    }

    private void onSubtitleFolderClick() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String folder = preferences.getString("subtitle_folder", "");

        // An unset or empty folder preference sends the user to a dialog that leads to
        // CastPreference instead of the picker.
        if (folder == null || folder.equals("")) {
            showNoFolderDialog();
        } else {
            openSubtitlePicker(folder);
        }
    }

    private void showNoFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.subtitle_folder));
        builder.setMessage(getString(R.string.no_subtitle_folder));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SubtitleActivity.this, CastPreference.class);
                startActivity(intent);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A null folder falls back to the preference; request code 1 is the one onActivityResult
     * checks.
     */
    private void openSubtitlePicker(String folder) {
        if (folder == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            folder = preferences.getString("subtitle_folder", "");
        }

        Intent intent = new Intent(this, SubtitlePickerActivity.class);
        intent.putExtra("subtitle_folder", folder);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 1 with RESULT_OK and a non-empty "picked_subtitle" extra;
        // cancelling the picker changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            if (data.hasExtra("picked_subtitle")) {
                String pickedSubtitle = data.getStringExtra("picked_subtitle");
                if (pickedSubtitle != null && !"".equals(pickedSubtitle)) {
                    onSubtitleSelected(pickedSubtitle);
                }
            }
        }
    }

    /**
     * Sends {"operation":"show_subtitle","params":{}}; disconnection exceptions are dropped
     * silently, so a failed send leaves no trace.
     */
    private void sendShowSubtitle() {
        if (castManager != null && castManager.isConnected()) {
            try {
                org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                json.put("operation", "show_subtitle");

                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                json.put("params", params);

                castManager.sendDataMessage(json.toJSONString());
            } catch (TransientNetworkDisconnectionException e) {

            } catch (NoConnectionException e) {

            }
        }
    }

    /**
     * The receiver's state comes back only through the consumer's onDataMessageReceived, and this
     * method reads no reply itself.
     */
    private void sendQuerySubtitle() {
        if (castManager != null && castManager.isConnected()) {
            try {
                org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                json.put("operation", "query_subtitle");

                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                json.put("params", params);

                castManager.sendDataMessage(json.toJSONString());
            } catch (TransientNetworkDisconnectionException e) {

            } catch (NoConnectionException e) {

            }
        }
    }

    private void sendHideSubtitle() {
        if (castManager != null && castManager.isConnected()) {
            try {
                org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                json.put("operation", "hide_subtitle");

                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                json.put("params", params);

                castManager.sendDataMessage(json.toJSONString());
            } catch (TransientNetworkDisconnectionException e) {

            } catch (NoConnectionException e) {

            }
        }
    }

    /**
     * Builds {"operation":"subtitle","params":{"url":...,"charset":...}} using the current charset
     * field.
     */
    private void sendSubtitleUrl(String path) {
        if (castManager != null && castManager.isConnected()) {
            try {
                // The binder is set once the service is bound in onStart. serveRequest turns the
                // local file into a URL the receiver fetches. IOException there skips the whole
                // send, and says so.
                String url = httpServiceBinder.serveRequest(new LocalFile(path), null);
                org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                json.put("operation", "subtitle");

                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                params.put("url", url);
                params.put("charset", charset);

                json.put("params", params);

                // If the box was unchecked, this fires the listener first, so a show_subtitle
                // message goes out before the subtitle message.
                showSubtitleCheckBox.setChecked(true);

                castManager.sendDataMessage(json.toJSONString());
            } catch (TransientNetworkDisconnectionException e) {

            } catch (NoConnectionException e) {

            } catch (IOException e) {
                Utils.showShortToastRes(this, R.string.operation_failed);
            }
        }
    }

    /**
     * Each showBuyPro method shows a toast only while connected and sends nothing; the caller has
     * already updated the local field and view.
     */
    private void showBuyProForOffset(float offset) {
        if (castManager != null && castManager.isConnected()) {
            Utils.showShortToastRes(this, R.string.buy_pro_to_enable);
        }
    }

    private void showBuyProForFontSize(int fontSize) {
        if (castManager != null && castManager.isConnected()) {
            Utils.showShortToastRes(this, R.string.buy_pro_to_enable);
        }
    }

    private void showBuyProForTextColor(String color) {
        if (castManager != null && castManager.isConnected()) {
            Utils.showShortToastRes(this, R.string.buy_pro_to_enable);
        }
    }

    private void showBuyProForBackgroundColor(String color) {
        if (castManager != null && castManager.isConnected()) {
            Utils.showShortToastRes(this, R.string.buy_pro_to_enable);
        }
    }

    private void sendCharsetChange(String charset) {
        if (castManager != null && castManager.isConnected()) {
            // commit writes synchronously before the message is sent, so the stored encoding is
            // what getSubtitleSettings returns next time.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().putString("subtitle_encoding", charset).commit();

            try {
                org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                json.put("operation", "subtitle_charset");

                org.json.simple.JSONObject params = new org.json.simple.JSONObject();
                params.put("charset", charset);
                json.put("params", params);

                castManager.sendDataMessage(json.toJSONString());
            } catch (TransientNetworkDisconnectionException e) {

            } catch (NoConnectionException e) {

            }
        }
    }

    /**
     * Binding completes asynchronously, so httpServiceBinder stays null from bindService until
     * onServiceConnected runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            httpServiceBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            httpServiceBinder = (HttpService.LocalBinder) iBinder;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        bindService(new Intent(this, HttpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        // Replaces the instance from onCreate before the query below, which uses it.
        castManager = CastApplication.getCastManager(this);
        // Sent before onResume registers castConsumer.
        sendQuerySubtitle();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Paired with bindService in onStart, so each start and stop binds and unbinds exactly
        // once.
        unbindService(serviceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The consumer is registered only while resumed, so status messages that arrive while
        // paused are not applied.
        if (castManager != null && castConsumer != null) {
            castManager.addVideoCastConsumer(castConsumer);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (castManager != null && castConsumer != null) {
            castManager.removeVideoCastConsumer(castConsumer);
        }
    }

    private void applySubtitleStatus(org.json.simple.JSONObject json) {
        // The URL is percent-decoded before its file name is taken for display.
        String url = (String) json.get("url");
        if (url != null && !url.isEmpty()) {
            try {
                String filename = URLDecoder.decode(url, "UTF8");
                this.currentSubtitleView.setText(Utils.getFileName(filename));
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Updating the box from a report can fire its listener and send a show or hide message
        // back.
        this.showSubtitleCheckBox.setChecked((boolean)json.get("visible"));

        // the receiver reports the offset in seconds; keep it in tenths of a second
        Object offset = json.get("offset");
        // Numeric fields may come back as any of these boxed types; any other type leaves
        // timelineOffset unchanged.
        if (offset instanceof Double) {
            // Truncates toward zero: 2.55 seconds becomes 25 tenths, and -0.25 becomes -2.
            this.timelineOffset = (int) (((Double)offset).doubleValue() * 10);
        } else if (offset instanceof Float) {
            this.timelineOffset = (int) (((Float)offset).floatValue() * 10);
        } else if (offset instanceof Integer) {
            this.timelineOffset = ((Integer)offset).intValue() * 10;
        } else if (offset instanceof Long) {
            this.timelineOffset = ((Long)offset).intValue() * 10;
        }

        // Shows the offset in seconds as received, e.g. "1.5", while the field holds 15.
        this.timelineView.setText(offset.toString());

        Object fontSize_ = json.get("fontSize");
        // Any type other than Integer or Long keeps the previous size, though the view is still
        // refreshed.
        if (fontSize_ instanceof Integer) {
            fontSize = ((Integer)fontSize_).intValue();
        } else if (fontSize_ instanceof Long) {
            fontSize = ((Long)fontSize_).intValue();
        }

        this.fontSizeView.setText(fontSize + "%");

        String color = (String)json.get("color");
        String backgroundColor = (String)json.get("bkColor");

        // An empty colour string yields 0 from parseColorString.
        textColor = parseColorString(color);
        this.backgroundColor = parseColorString(backgroundColor);

        this.colorView.setText(color);
        this.backgroundColorView.setText(backgroundColor);

        this.charset = (String)json.get("charset");
        // An unknown or null charset shows the first display name.
        this.encodingView.setText(getCharsetDisplayName(this.charset));
    }

    /**
     * Linear search over the parallel arrays; when nothing matches, including a null charset, it
     * returns the first display name.
     */
    String getCharsetDisplayName(String charset) {
        Resources resources = this.getResources();
        String[] charset_id = resources.getStringArray(R.array.charset_display_name_array);
        String[] charset_array = resources.getStringArray(R.array.charset_array);

        for (int i = 0; i < charset_id.length; i++) {
            if (charset_array[i].equals(charset)) {
                return charset_id[i];
            }
        }

        return charset_id[0];
    }

    /**
     * Alpha becomes a fraction printed with one decimal, e.g. 128 gives 0.50196, printed as "0.5";
     * Locale.ENGLISH keeps the decimal point from clashing with the comma separators that
     * parseColorString splits on.
     */
    static String toRgbaString(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        return String.format(Locale.ENGLISH, "rgba(%d,%d,%d,%.1f)", red, green, blue, alpha / 255.0f);
    }

    // parses an "rgba(r,g,b,a)" string into an ARGB color
    static int parseColorString(String color) {
        if (!color.isEmpty()) {
            // Takes the text between the first '(' and the last ')' and splits it on commas, e.g.
            // "rgba(15,94,94,0.4)" gives 15, 94, 94 and an alpha of (int)(0.4*255) = 102.
            // Integer.valueOf does not trim, so the parts must have no spaces.
            String[] colorInfo = color.substring(color.indexOf('(') + 1, color.lastIndexOf(')')).split("\\,");
            int red = Integer.valueOf(colorInfo[0]);
            int green = Integer.valueOf(colorInfo[1]);
            int blue = Integer.valueOf(colorInfo[2]);
            // Truncation can lose a step on a round trip: alpha 128 prints as 0.5, and 0.5*255 =
            // 127.5 gives back 127.
            int alpha = (int)(Float.valueOf(colorInfo[3]) * 255);
            return Color.argb(alpha, red, green, blue);
        } else {
            // An empty string gives 0, i.e. fully transparent black.
            return 0;
        }
    }

    /**
     * Charset and listener are plain fields set by the caller before show, not stored in
     * arguments.
     */
    static public class EncodingDialogFragment extends DialogFragment {
        private String charset;

        public static interface OnCharsetSelectedListener {
            public void onCharsetSelected(int index);
        }

        private OnCharsetSelectedListener listener;
        /**
         * Stays -1 until onCreateDialog sets it to a match or to 0.
         */
        private int selectedIndex = -1;

        public void setOnCharsetSelectedListener(OnCharsetSelectedListener listener) {
            this.listener = listener;
        }

        public void setCharset(String charset) {
            this.charset = charset;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Resources resources = getResources();
            String[] charset_array = resources.getStringArray(R.array.charset_array);
            // Preselects the first entry when the charset is not in charset_array.
            selectedIndex = 0;

            for (int i = 0; i < charset_array.length; i++) {
                if (charset_array[i].equals(charset)) {
                    selectedIndex = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.subtitle_encoding)
                    .setSingleChoiceItems(R.array.charset_display_name_array, selectedIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A tap only records the choice; the listener runs only when OK is
                            // pressed.
                            selectedIndex = which;
                        }
                    })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                // The index is a position in charset_display_name_array, which the
                                // caller also uses to index charset_array.
                                listener.onCharsetSelected(selectedIndex);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            return builder.create();
        }
    }

    /**
     * Static and built on the application context, so it needs no activity; unset preferences fall
     * back to "auto", the two default rgba strings and a size of 250.
     */
    public static JSONObject getSubtitleSettings() {
        JSONObject json = new JSONObject();

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(CastApplication.getAppContext());
            json.put("charset", preferences.getString("subtitle_encoding", "auto"));
            json.put("color", preferences.getString("subtitle_color", defaultTextColor));
            json.put("bkColor", preferences.getString("subtitle_bk_color", defaultBackgroundColor));
            json.put("fontSize", preferences.getInt("subtitle_size", 250));
        } catch (JSONException e) {
        }

        return json;
    }
}

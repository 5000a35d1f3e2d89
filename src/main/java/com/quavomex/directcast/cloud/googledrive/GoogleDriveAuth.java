/*
 * Runs an account pick and a read-only Drive authorization, then returns the result to the
 * activity that started it. onCreate launches the credential's account chooser. onActivityResult
 * stores the chosen name and starts DriveAboutTask, which queries Drive's about resource off the
 * main thread. Success finishes with RESULT_OK and a JSON configuration holding the account name
 * and root folder id. A recoverable auth error opens the consent screen and retries on return, and
 * other outcomes finish with RESULT_CANCELED. Both results carry the account name under "user",
 * null if none was picked.
 */
package com.quavomex.directcast.cloud.googledrive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.About;
import com.google.sample.castcompanionlibrary.utils.LogUtils;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.Utils;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.Arrays;

public class GoogleDriveAuth extends Activity {
    private final static String logTag = LogUtils.makeLogTag(GoogleDriveAuth.class);
    /**
     * Limited to the read-only Drive scope; the selected account is set on it just before each
     * about query.
     */
    private GoogleAccountCredential credential;
    AccountManager accountManager;
    Account[] accounts;
    String accountName;
    /**
     * Request codes that let onActivityResult tell the chooser's return from the consent screen's
     * return.
     */
    private final int requestAccountCode = 1;
    private final int requestAuthCode = 2;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.layout_wait);

        accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        accounts = accountManager.getAccounts();

        credential = GoogleAccountCredential.usingOAuth2(this,
                Arrays.asList(new String[]{DriveScopes.DRIVE_READONLY}));

        try {
            Intent intent = credential.newChooseAccountIntent();
            startActivityForResult(intent, requestAccountCode);
        } catch (ActivityNotFoundException ex) {
            // If no account chooser can be launched, a toast is shown and the screen closes.
            Utils.showShortToastRes(this, R.string.operation_failed);
            finishCancelled();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data
    ) {
        // Other request codes match no case and are ignored, leaving the activity open.
        switch (requestCode) {
            case requestAccountCode:
                // A cancelled chooser, or one returning no extras, ends the flow as cancelled.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(
                            AccountManager.KEY_ACCOUNT_NAME
                    );

                    Log.d(logTag, "Selected Account: " + accountName);
                    this.accountName = accountName;
                    checkDriveAccess();
                } else {
                    finishCancelled();
                }
                break;
            case requestAuthCode:
                // After consent the same query runs again; if consent is still needed the screen
                // is shown again.
                if (resultCode == Activity.RESULT_OK) {
                    checkDriveAccess();
                } else {
                    finishCancelled();
                }
                break;
        }
    }

    private void checkDriveAccess() {
        credential.setSelectedAccountName(accountName);
        DriveAboutTask driveAboutTask = new DriveAboutTask();
        driveAboutTask.execute();
    }

    /**
     * Runs the about request on a background thread; onPostExecute then decides how the activity
     * finishes.
     */
    private class DriveAboutTask extends AsyncTask<Void, Void, Object> {

        @Override
        protected Object doInBackground(Void... voids) {
            return queryAbout(voids);
        }

        // Returns the About resource, or the exception that stopped the request.
        private Object queryAbout(Void... voids) {
            Object result;
            try {
                Drive driveService = new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.jackson2.JacksonFactory(),
                        credential).setRootUrl(HostSettings.get("drive", Drive.DEFAULT_ROOT_URL)).build();

                // A successful about call shows the credential can reach Drive and supplies the
                // root folder id stored in the configuration.
                result = driveService.about().get().execute();
            } catch (UserRecoverableAuthIOException ex) {
                // Kept apart from other I/O failures because it carries the intent for the consent
                // screen.
                result = ex;
            } catch (IOException ex) {
                result = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object response) {
            // Null arises only if execute returned null, since caught exceptions are returned
            // themselves; it is treated as cancellation.
            if (response != null) {
                if (response instanceof About) {
                    finishWithConfig((About) response);
                } else if (response instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(
                            ((UserRecoverableAuthIOException) response).getIntent(),
                            requestAuthCode);
                } else {
                    // Any other I/O failure is reported to the user as no network connection.
                    Utils.showLongToastRes(GoogleDriveAuth.this, R.string.no_network_connection_toast);
                    finishCancelled();
                }
            }
            else {
                finishCancelled();
            }
        }
    }

    /**
     * The configuration string holds accountName and rootFolderId, and the account name is also
     * passed separately as "user".
     */
    private void finishWithConfig(About about) {
        Intent data = new Intent();
        JSONObject config = new JSONObject();
        config.put("accountName", accountName);
        config.put("rootFolderId", about.getRootFolderId());
        data.putExtra("configuration", config.toJSONString());
        data.putExtra("user", accountName);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The account name is still returned, null when no account was picked.
     */
    private void finishCancelled() {
        Intent data = new Intent();
        data.putExtra("user", accountName);
        setResult(RESULT_CANCELED, data);
        finish();
    }
}

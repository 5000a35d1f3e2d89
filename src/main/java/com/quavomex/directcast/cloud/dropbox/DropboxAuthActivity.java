/*
 * Runs the Dropbox OAuth2 sign-in and hands its outcome back to the calling activity. onCreate
 * starts the authentication flow, which takes the user out of this activity. The resume that
 * follows the return reads the token and fetches the account through DropboxMetadataTask. The
 * activity then finishes with RESULT_OK plus the token, display name and email, or with
 * RESULT_CANCELED when no token arrived or the account lookup failed. The awaitingAuth flag is the
 * only state linking the two callbacks.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dropbox.core.v2.users.FullAccount;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.HostSettings;

public class DropboxAuthActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared on the first onResume, so only a later resume reads the token.
     */
    boolean awaitingAuth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth2_view);

        // The web host is read from HostSettings under dropbox_web, the same key
        // DropboxClientFactory uses, and falls back to the library's default web host.
        com.dropbox.core.android.Auth.startOAuth2Authentication(this, "", null, null, null, HostSettings.get("dropbox_web", com.dropbox.core.DbxHost.DEFAULT.getWeb()));
        awaitingAuth = true;
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows the start of the authentication; the next one returns from it.
        if (awaitingAuth) {
            awaitingAuth = false;
        } else {
            String token = com.dropbox.core.android.Auth.getOAuth2Token();
            if (token != null) {
                DbxClientV2 client = DropboxClientFactory.createClient(token);
                new DropboxMetadataTask(client, new DropboxMetadataTask.Callback() {
                    @Override
                    public void onSuccess(FullAccount result) {
                        Intent intent = new Intent();
                        // The token goes back under configuration, the same value
                        // DropboxBrowseFragment and DropboxMediaResolver later pass to
                        // DropboxClientFactory as the access token.
                        intent.putExtra("configuration", token);
                        intent.putExtra("user", result.getName().getDisplayName());
                        intent.putExtra("email", result.getEmail());
                        DropboxAuthActivity.this.setResult(Activity.RESULT_OK, intent);
                        DropboxAuthActivity.this.finish();
                    }

                    @Override
                    public void onError(Exception error) {
                        // A failed account lookup cancels just as a missing token does, so the
                        // caller never gets a token without the account details.
                        DropboxAuthActivity.this.setResult(Activity.RESULT_CANCELED, new Intent());
                        DropboxAuthActivity.this.finish();
                    }
                }).execute();
            } else {
                //Authentication failed.
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        }
    }
}

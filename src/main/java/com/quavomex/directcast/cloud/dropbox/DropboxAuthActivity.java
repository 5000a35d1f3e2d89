package com.quavomex.directcast.cloud.dropbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dropbox.core.e.f.d;
import com.quavomex.directcast.litex.R;

public class DropboxAuthActivity extends AppCompatActivity {

    boolean awaitingAuth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth2_view);

        com.dropbox.core.android.a_2.a(this, "");
        awaitingAuth = true;
    }
    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows the start of the authentication; the next one returns from it.
        if (awaitingAuth) {
            awaitingAuth = false;
        } else {
            String configuration = com.dropbox.core.android.a_2.a();
            if (configuration != null) {
                final String token = configuration;
                com.dropbox.core.e.a_2 client = DropboxClientFactory.createClient(configuration);
                new DropboxMetadataTask(client, new DropboxMetadataTask.Callback() {
                    @Override
                    public void onSuccess(d result) {
                        Intent intent = new Intent();
                        intent.putExtra("configuration", token);
                        intent.putExtra("user", result.a().a());
                        intent.putExtra("email", result.b());
                        DropboxAuthActivity.this.setResult(Activity.RESULT_OK, intent);
                        DropboxAuthActivity.this.finish();
                    }

                    @Override
                    public void onError(Exception error) {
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

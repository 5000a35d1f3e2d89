package com.quavomex.directcast.cloud.dropbox;

import android.os.AsyncTask;

import com.dropbox.core.e.f.d;
import com.dropbox.core.g;

class DropboxMetadataTask extends AsyncTask<Void, Void, d> {
    private final com.dropbox.core.e.a_2 client;
    private final Callback callback;
    private Exception error;

    public interface Callback {
        void onSuccess(d result);

        void onError(Exception error);
    }

    DropboxMetadataTask(com.dropbox.core.e.a_2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(d result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected d doInBackground(Void... params) {
        d result = null;
        try {
            result = client.b().a();
        } catch (g e) {
            error = e;
        }

        return result;
    }

}

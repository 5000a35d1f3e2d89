/*
 * Fetches the signed-in Dropbox account on a background thread and reports it on the main thread
 * through Callback. A DbxException is kept in error and routed to onError; otherwise onSuccess
 * receives the account.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import android.os.AsyncTask;

import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.DbxException;

class DropboxMetadataTask extends AsyncTask<Void, Void, FullAccount> {
    private final DbxClientV2 client;
    private final Callback callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask orders the two calls, so no
     * locking is used.
     */
    private Exception error;

    public interface Callback {
        void onSuccess(FullAccount result);

        void onError(Exception error);
    }

    DropboxMetadataTask(DbxClientV2 client, Callback callback) {
        this.client = client;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(FullAccount result) {
        super.onPostExecute(result);
        if (error != null) {
            callback.onError(error);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected FullAccount doInBackground(Void... params) {
        FullAccount result = null;
        try {
            result = client.users().getCurrentAccount();
        } catch (DbxException e) {
            error = e;
        }

        return result;
    }

}

/*
 * Loads a folder listing off the main thread, either for the LoaderManager or for a loader started
 * directly, by delegating to DropboxFileListing.listFiles. Any exception is logged and yields
 * null, the same result a failed listing gives.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class DropboxItemLoader extends android.support.v4.content.AsyncTaskLoader<List<DropboxMediaFile>> {

    private final String path;
    private final String filter;
    DbxClientV2 client;

    // Background load: returns the folder listing.
    @Override
    public List<DropboxMediaFile> loadInBackground() {
        return fetchFiles();
    }

    public DropboxItemLoader(Context context, DbxClientV2 client, String path, String filter) {
        super(context);
        this.path = path;
        this.filter = filter;
        this.client = client;
    }

    public List<DropboxMediaFile> fetchFiles() {
    	List<DropboxMediaFile> result = null;

        try {
            result = DropboxFileListing.listFiles(client, path, filter);
        }
        catch (Exception e) {
            Log.e("DropboxItemLoader", "Failed to fetch media data", e);
        }

        return result;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // No result is cached, so every start, including a restart after the fragment comes back,
        // fetches the listing again.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}

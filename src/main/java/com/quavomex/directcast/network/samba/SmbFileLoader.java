/*
 * Lists an SMB URL on a background thread through SmbShareLister, applying the given filter. Any
 * exception is logged and becomes a null result. Each start forces a fresh listing, and each stop
 * cancels the one in flight.
 */
package com.quavomex.directcast.network.samba;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.List;

public class SmbFileLoader extends AsyncTaskLoader<List<SmbMediaFile>> {

    private final String url;
    private final String filter;

    public SmbFileLoader(Context context, String url, String filter) {
        super(context);
        this.url = url;
        this.filter = filter;
    }

    /**
     * Returns null when the URL is null or the listing throws.
     */
    public List<SmbMediaFile> loadFiles() {
        List<SmbMediaFile> shares = null;
        try {
            shares = SmbShareLister.listShares(url, filter);
        } catch (Exception e) {
            Log.e("FileItemLoader", "Failed to fetch media data", e);
        }
        return shares;
    }

    @Override
    public List<SmbMediaFile> loadInBackground() {
        return loadFiles();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forcing a load on every start means a previous result is never reused.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

}

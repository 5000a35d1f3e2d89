/*
 * Loads one folder listing through OneDriveApi.listFiles on a background thread for the
 * support-library loader framework.
 */
package com.quavomex.directcast.cloud.onedrive;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.util.List;

public class OneDriveLoader extends AsyncTaskLoader<List<OneDriveFile>>
{
    OneDriveApi client;
    String folderId;
    String filter;

    public OneDriveLoader(Context context, OneDriveApi client, String folderId, String filter)
    {
        super(context);
        this.client = client;
        this.folderId = folderId;
        this.filter = filter;
    }

    public List<OneDriveFile> loadFiles()
    {
        return client.listFiles(folderId, filter);
    }

    @Override
    public List<OneDriveFile> loadInBackground()
    {
        return loadFiles();
    }

    @Override
    protected void onStartLoading()
    {
        super.onStartLoading();
        // Forces a load on every start without keeping an earlier result, so each start fetches
        // the listing again.
        forceLoad();
    }

    @Override
    protected void onStopLoading()
    {
        // Cancels any load in progress when the loader is stopped.
        cancelLoad();
    }
}

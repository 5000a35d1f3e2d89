package com.quavomex.directcast.cloud.dropbox;

import android.content.Context;
import android.util.Log;

import java.util.List;

public class DropboxItemLoader extends android.support.v4.content.AsyncTaskLoader {

    private final String path;
    private final String filter;
    com.dropbox.core.e.a_2 client;

    // Background load: returns the folder listing.
    @Override
    public Object d() {
        return fetchFiles();
    }

    public DropboxItemLoader(Context context, com.dropbox.core.e.a_2 client, String path, String filter) {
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
    protected void i() {
        super.i();

        s();
    }

    @Override
    protected void j() {
        r();
    }

}

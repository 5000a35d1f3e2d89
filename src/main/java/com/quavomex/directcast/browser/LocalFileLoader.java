/*
 * Lists one directory on a background thread for LoaderManager, keeping the children that
 * CastFragmentBase.matchesFilter accepts. The result puts all folders before all files. A fresh
 * scan runs on every start because no result is kept between loads.
 */
package com.quavomex.directcast.browser;

import android.content.Context;
import android.util.Log;

import com.quavomex.directcast.common.CastFragmentBase;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class LocalFileLoader extends android.support.v4.content.AsyncTaskLoader<List<LocalFile>> {

    private final String path;
    private final String filter;

    @Override
    public List<LocalFile> loadInBackground() {
        return scanFiles();
    }

    public LocalFileLoader(Context context, String path, String filter) {
        super(context);
        this.path = path;
        this.filter = filter;
    }

    public List<LocalFile> scanFiles() {
        try {
            File appDir = new File(path);
            File[] children = appDir.listFiles();

            // listFiles returns null when the path is not a readable directory; the empty array
            // turns that into an empty list.
            if (children == null) {
                children = new File[0];
            }

            List<LocalFile> files = new LinkedList<LocalFile>();
            List<LocalFile> folders = new LinkedList<LocalFile>();
            for (File child : children) {
                LocalFile file = new LocalFile(child);
                if (CastFragmentBase.matchesFilter(file, filter)) {
                    if (child.isDirectory())
                        folders.add(file);
                    else
                        files.add(file);
                }
            }

            Comparator<LocalFile> c = new Comparator<LocalFile>() {
                @Override
                public int compare(LocalFile arg0, LocalFile arg1) {
                    // Case-insensitive, so apple, Banana, cherry stay in that order instead of
                    // Banana sorting first.
                    return arg0.getDisplayName().compareToIgnoreCase(arg1.getDisplayName());
                }
            };

            // Folders first, each group sorted by name
            Collections.sort(folders, c);
            Collections.sort(files, c);
            folders.addAll(files);
            return folders;
        }
        catch (Exception e) {
            // Any failure is logged and yields null, which the browser's adapter shows as an empty
            // list.
            Log.e("LocalFileLoader", "Failed to fetch media data", e);
        }
        return null;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Forces a new scan on every start, so returning to a folder rereads the disk.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}

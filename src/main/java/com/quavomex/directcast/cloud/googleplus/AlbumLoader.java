/*
 * Background loader that lists either the user's albums or the photos of one album, then drops the
 * entries that fail the filter. The constructor picks the mode: a directory item sets album, and
 * anything else leaves it null so the album list is loaded.
 */
package com.quavomex.directcast.cloud.googleplus;

import android.content.Context;

import com.google.gdata.data.photos.AlbumEntry;
import com.quavomex.directcast.common.CastFragmentBase;

import java.util.Iterator;
import java.util.List;

public class AlbumLoader extends android.support.v4.content.AsyncTaskLoader<List<PicasaItem>> {
    com.google.gdata.client.photos.PicasawebService service;
    String accountName;
    AlbumEntry album;
    String filter;

    @Override
    public List<PicasaItem> loadInBackground() {
        List<PicasaItem> items = loadAlbums();
        if (items != null) {
            // Entries are removed through the iterator so the list can change while it is walked;
            // a null list from a failed fetch is returned as it is.
            for (Iterator<PicasaItem> i = items.iterator(); i.hasNext(); ) {
                if (!CastFragmentBase.matchesFilter(i.next(), filter)) {
                    i.remove();
                }
            }
        }
        return items;
    }

    public AlbumLoader(Context context, com.google.gdata.client.photos.PicasawebService service, String accountName, PicasaItem item) {
        super(context);
        this.service = service;
        this.accountName = accountName;
        if (item != null &&  item.isDirectory()) {
            this.album = item.getAlbumEntry();
        }
        fetcher = new AlbumFetcher(service, accountName);

    }

    AlbumFetcher fetcher;

    public List<PicasaItem> loadAlbums() {
        if(album != null) {
            return fetcher.loadPhotos(album);
        }
        else {
            return  fetcher.loadAlbums();
        }
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Loads afresh every time the loader starts, since no result is cached; onStopLoading
        // cancels a load that is still running.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}

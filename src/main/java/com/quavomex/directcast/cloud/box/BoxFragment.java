/*
 * Supplies the folder browser with Box listings. Each request gets an AsyncTaskLoader that calls
 * BoxApi.listFolder on a background thread. One BoxApi is created lazily from storeInfo and
 * reused, so tokens refreshed during one listing serve the next.
 */
package com.quavomex.directcast.cloud.box;

import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.quavomex.directcast.cloud.CloudFolderFragment;
import com.quavomex.directcast.playable.MediaItem;

import java.util.List;

/**
 * The Box section of a store: its folders through BoxApi.
 */
public class BoxFragment extends CloudFolderFragment
{
    private BoxApi api;

    @Override
    protected Loader<List<MediaItem>> createFolderLoader(final String folderId, final String filter)
    {
        if (api == null)
            api = new BoxApi(storeInfo);
        return new AsyncTaskLoader<List<MediaItem>>(getActivity())
        {
            @Override
            public List<MediaItem> loadInBackground()
            {
                return api.listFolder(folderId, filter);
            }

            @Override
            protected void onStartLoading()
            {
                // Loads afresh on every start with no cached result; this is also what makes the
                // long-press loader run when it is started.
                forceLoad();
            }
        };
    }

    @Override
    public int getProviderType()
    {
        return 103;
    }
}

/*
 * Supplies the folder browser with OneDrive listings through OneDriveLoader, all sharing one
 * OneDriveApi built lazily from storeInfo.
 */
package com.quavomex.directcast.cloud.onedrive;

import android.support.v4.content.Loader;

import com.quavomex.directcast.cloud.CloudFolderFragment;
import com.quavomex.directcast.playable.MediaItem;

import java.util.List;

/**
 * The OneDrive section of a store: its folders through OneDriveLoader and OneDriveApi.
 */
public class OneDriveFragment extends CloudFolderFragment
{

    private OneDriveApi client;

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Loader<List<MediaItem>> createFolderLoader(String folderId, String filter)
    {
        if (client == null)
            client = new OneDriveApi(storeInfo);
        // The raw cast lets OneDriveLoader be returned as the declared loader type; the suppressed
        // warnings cover it.
        return (Loader) new OneDriveLoader(getActivity(), client, folderId, filter);
    }

    @Override
    public int getProviderType()
    {
        return 108;
    }
}

package com.quavomex.directcast.cloud.box;

import android.content.Context;

import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

/**
 * Rebuilds a queued Box file: the store from the item's store id, the file from its Box id.
 */
public class BoxMediaFactory
{
    public static MediaItem fromPlaylistItem(QueueItem item)
    {
        CloudStoreInfo store = DatabaseHelper.getInstance((Context) null).getCloudStore(item.fileSize);
        return store == null ? null : new BoxApi(store).getFile(item.filePath);
    }
}

/*
 * Turns a queue item into a playable UpnpMediaFile, using the item's file path as both path and
 * URL and marking it as a file; the subtitle is copied only when the item has one.
 */
package com.quavomex.directcast.network.upnp;

import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

public class MediaFileFactory {
    public static MediaItem fromPlaylistItem(QueueItem item) {
        UpnpMediaFile mediaFile = new UpnpMediaFile();
        mediaFile.path = item.filePath;
        mediaFile.url = item.filePath;
        mediaFile.title = item.title;
        // container defaults to true in UpnpMediaFile, so it must be cleared here or the item
        // would count as a directory.
        mediaFile.container = false;
        mediaFile.mimeType = item.getMimeType();
        if (item.subtitle != null) {
            mediaFile.subtitleUrl = item.subtitle;
        }
        return mediaFile;
    }
}

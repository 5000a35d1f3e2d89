package com.quavomex.directcast.network.upnp;

import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

public class MediaFileFactory {
    public static MediaItem fromPlaylistItem(QueueItem item) {
        UpnpMediaFile mediaFile = new UpnpMediaFile();
        mediaFile.path = item.filePath;
        mediaFile.url = item.filePath;
        mediaFile.title = item.fileUrl;
        mediaFile.container = false;
        mediaFile.mimeType = item.getMimeType();
        if (item.mimeType != null) {
            mediaFile.parentUrl = item.mimeType;
        }
        return mediaFile;
    }
}

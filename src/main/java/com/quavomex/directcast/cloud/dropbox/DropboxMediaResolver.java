package com.quavomex.directcast.cloud.dropbox;

import android.content.Context;

import com.dropbox.core.e.b.h;
import com.dropbox.core.e.b.x;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playlist.QueueItem;

public class DropboxMediaResolver {
    
    public static DropboxMediaFile resolve(QueueItem queueItem) {
        DropboxMediaFile mediaFile = null;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance((Context) null);
        CloudStoreInfo store = dbHelper.getCloudStore(queueItem.fileSize);
        if (store == null) {
            return mediaFile;
        }
        com.dropbox.core.e.a_2 client = DropboxClientFactory.createClient(store.getConfiguration());
        
        try {
            x metadata = client.a().c(queueItem.filePath);
            if (metadata instanceof h) {
                h fileMetadata = (h) metadata;
                mediaFile = new DropboxMediaFile(client);
                mediaFile.folder = false;
                mediaFile.name = queueItem.fileUrl;
                mediaFile.path = queueItem.filePath;
                mediaFile.size = fileMetadata.b();
                // retrieve parent path
                if (queueItem.mimeType != null) {
                    String[] parts = queueItem.mimeType.split("\\,");
                    if (parts.length == 2) {
                        mediaFile.parentPath = parts[0];
                        mediaFile.parentOffset = Integer.valueOf(parts[1]);
                    }
                }
            }
        } catch (com.dropbox.core.g e) {
            e.printStackTrace();
            mediaFile = null;
        } catch (Exception e) {
            e.printStackTrace();
            mediaFile = null;
        }
        
        return mediaFile;
    }

}

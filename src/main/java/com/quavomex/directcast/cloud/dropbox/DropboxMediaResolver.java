/*
 * Rebuilds a playable DropboxMediaFile from a saved QueueItem. The store is looked up through the
 * item's fileSize field, and a client is built from that store's token. A metadata call then
 * confirms the path still names a file and supplies its current size. Returns null when the store
 * is missing, when the path is a folder or another kind of entry, or when any call or parse fails.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import android.content.Context;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playlist.QueueItem;

public class DropboxMediaResolver {
    
    public static DropboxMediaFile resolve(QueueItem queueItem) {
        DropboxMediaFile mediaFile = null;
        DatabaseHelper dbHelper = DatabaseHelper.getInstance((Context) null);
        // The store is found through fileSize, so a queued Dropbox item must hold the store id in
        // that field.
        CloudStoreInfo store = dbHelper.getCloudStore(queueItem.fileSize);
        if (store == null) {
            return mediaFile;
        }
        DbxClientV2 client = DropboxClientFactory.createClient(store.getConfiguration());
        
        try {
            Metadata metadata = client.files().getMetadata(queueItem.filePath);
            if (metadata instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata) metadata;
                mediaFile = new DropboxMediaFile(client);
                mediaFile.folder = false;
                mediaFile.name = queueItem.title;
                mediaFile.path = queueItem.filePath;
                mediaFile.size = fileMetadata.getSize();
                // retrieve parent path
                if (queueItem.subtitle != null) {
                    // Reverses the path,size form. A path containing a comma splits into more than
                    // two parts, so the pairing is dropped. A size beyond int range throws and
                    // makes the whole result null.
                    String[] parts = queueItem.subtitle.split("\\,");
                    if (parts.length == 2) {
                        mediaFile.parentPath = parts[0];
                        mediaFile.parentOffset = Integer.valueOf(parts[1]);
                    }
                }
            }
        } catch (DbxException e) {
            e.printStackTrace();
            mediaFile = null;
        } catch (Exception e) {
            e.printStackTrace();
            mediaFile = null;
        }
        
        return mediaFile;
    }

}

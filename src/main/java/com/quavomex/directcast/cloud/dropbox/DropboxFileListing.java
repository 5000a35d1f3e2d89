/*
 * Turns one Dropbox folder listing into DropboxMediaFile items, keeping only entries that pass
 * CastFragmentBase.matchesFilter. Folders come first, then files, and each group is sorted by name
 * ignoring case. When automatic subtitle loading is on, .srt entries are paired with files of the
 * same base name through the file's parentPath and parentOffset. Returns null for a null client or
 * path or when the Dropbox call fails, so callers must treat null as failure.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import android.util.Log;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DropboxFileListing {

    public static List<DropboxMediaFile> listFiles(DbxClientV2 client, String path, final String filter) {
        List<DropboxMediaFile> result = null;
        if (path == null || client == null) {
            return result;
        }
        try {
            // Get files and folder metadata of the given path
            List<Metadata> entries = client.files().listFolder(path).getEntries();
            final boolean autoLoadSubtitle = CastApplication.isAutoLoadSubtitle();
            List<DropboxMediaFile> files = new LinkedList<DropboxMediaFile>();
            result = new LinkedList<DropboxMediaFile>();
            List<DropboxMediaFile> subtitles = new ArrayList<DropboxMediaFile>();
            for (Metadata metadata : entries) {
                // Metadata of any other kind leaves the item with default fields; since it is not
                // a folder, it joins the files if it passes the filter.
                DropboxMediaFile item = new DropboxMediaFile(client);
                if (metadata instanceof FileMetadata) {
                    FileMetadata fileMetadata = (FileMetadata) metadata;
                    item.id = fileMetadata.getId();
                    item.folder = false;
                    item.name = fileMetadata.getName();
                    item.path = fileMetadata.getPathLower();
                    item.size = fileMetadata.getSize();
                } else if (metadata instanceof FolderMetadata) {
                    FolderMetadata folderMetadata = (FolderMetadata) metadata;
                    item.id = folderMetadata.getId();
                    item.folder = true;
                    item.name = folderMetadata.getName();
                    item.path = folderMetadata.getPathLower();
                }
                // Subtitles are collected before filtering, so a query that hides an .srt still
                // lets it pair with a matching file.
                if (autoLoadSubtitle && Utils.isSrtFile(item.path)) {
                    subtitles.add(item);
                }

                if (CastFragmentBase.matchesFilter(item, filter)) {
                    if (item.folder) {
                        result.add(item);
                    } else {
                        files.add(item);
                    }
                }
            }

			Comparator<DropboxMediaFile> comparator = new Comparator<DropboxMediaFile>() {
				@Override
				public int compare(DropboxMediaFile lhs, DropboxMediaFile rhs) {
					return lhs.name.compareToIgnoreCase(rhs.name);
				}
			};

			// Pairing runs before sorting, so when two files share a subtitle's base name, the one
			// Dropbox listed first gets it; files already paired are skipped. The subtitle's size
			// goes into parentOffset.
			if (autoLoadSubtitle) {
                for (DropboxMediaFile subtitle : subtitles) {
                    for (DropboxMediaFile item : files) {
                        if (item.parentPath == null && Utils.hasSameBaseName(item.path, subtitle.path)) {
                            item.parentPath = subtitle.path;
                            item.parentOffset = subtitle.size;
                            break;
                        }
                    }
                }
            }

			Collections.sort(files, comparator);
			Collections.sort(result, comparator);

			// Folders, already in result, come before the sorted files.
			result.addAll(files);
        }
        catch (DbxException ex) {
            // Only DbxException is caught here; the whole listing becomes null rather than
            // partial.
            Log.e("DropboxFileListing", ex.getMessage(), ex);
            result = null;
        }
        return result;
    }
}

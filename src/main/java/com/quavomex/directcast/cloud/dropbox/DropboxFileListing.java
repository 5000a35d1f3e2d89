package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.e.b.h;
import com.dropbox.core.e.b.j;
import com.dropbox.core.e.b.x;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DropboxFileListing {

    public static List<DropboxMediaFile> listFiles(com.dropbox.core.e.a_2 client, String path, final String filter) {
        List<DropboxMediaFile> result = null;
        if (path == null || client == null) {
            return result;
        }
        try {
            // Get files and folder metadata of the given path
            List<x> entries = client.a().e(path).a();
            final boolean autoLoadSubtitle = CastApplication.isAutoLoadSubtitle();
            List<DropboxMediaFile> files = new LinkedList<DropboxMediaFile>();
            result = new LinkedList<DropboxMediaFile>();
            List<DropboxMediaFile> subtitles = new ArrayList<DropboxMediaFile>();
            for (x metadata : entries) {
                DropboxMediaFile item = new DropboxMediaFile(client);
                if (metadata instanceof h) {
                    h fileMetadata = (h) metadata;
                    item.id = fileMetadata.a();
                    item.folder = false;
                    item.name = fileMetadata.c();
                    item.path = fileMetadata.d();
                    item.size = fileMetadata.b();
                } else if (metadata instanceof j) {
                    j metadata2 = (j) metadata;
                    item.id = metadata2.a();
                    item.folder = true;
                    item.name = metadata2.c();
                    item.path = metadata2.d();
                }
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

			result.addAll(files);
        }
        catch (com.dropbox.core.g ex) {
            result = null;
        }
        return result;
    }
}

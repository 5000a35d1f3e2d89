/*
 * Represents one Dropbox file or folder for the player and image code: it streams content, fetches
 * thumbnails and carries the subtitle pairing. DropboxFileListing and DropboxMediaResolver fill
 * its fields directly. Each instance keeps the client that created it for later downloads.
 * getSubtitle turns the pairing into the text "path,size", which DropboxMediaResolver parses back.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.DbxException;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.LimitedInputStream;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.io.InputStream;

public class DropboxMediaFile implements ImageItem, MediaItem {

    String id;
    String name;
    String path;
    /**
     * Path of the paired subtitle file; null when there is none.
     */
    String parentPath;
    long size;
    boolean folder = false;
    /**
     * Holds the paired subtitle's size in bytes, which getSubtitleFile uses as that file's size.
     */
    long parentOffset = 0;
    
    DbxClientV2 client;

    DropboxMediaFile(DbxClientV2 client) {
        this.client = client;
    }

    @Override
    public InputStream openStream() throws IOException {
        try {
            InputStream stream = client.files().download(path).getInputStream();
            // Wrapped with the known file size as its limit.
            return new LimitedInputStream(stream, size);
        }
        catch (DbxException ex) {
            Log.e("DropboxMediaFile", ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
    }

    @Override
    public InputStream openStreamAt(long offset) throws IOException {
        try {
            // Range request from offset to the end; the limit is the remaining byte count, so size
            // 1000 at offset 400 gives 600.
            InputStream stream = client.files().downloadBuilder(path).range(offset).start().getInputStream();
            
            return new LimitedInputStream(stream, size - offset);
        }
        catch (DbxException ex) {
            Log.e("DropboxMediaFile", ex.getMessage(), ex);
            throw new IOException(ex.getMessage());
        }
    }

	@Override
	public long getLastModified() {
        return 0;
	}

	@Override
	public String getName() {
		// Returns the lower-case path, not the display name; DropboxBrowseFragment relies on this
		// when it passes a folder's name to a loader.
		return this.path;
	}

	@Override
	public String getDisplayName() {
		return this.name;
	}

	@Override
	public String getTitle() {
        return getDisplayName();
	}

	@Override
	public long getFileSize() {
		return size;
	}

	@Override
	public boolean isDirectory() {
		return folder;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

    @Override
    public String getDetails() {
        return isDirectory() ? "" : Utils.formatSize(size);
    }

    @Override
    public boolean isDirectUrl() {
        return false;
    }

    @Override
    public String getDirectUrl() {
        return null;
    }

	@Override
	public String getMimeType() {
		return MimeTypes.getMimeType(getDisplayName());
	}

	@Override
	public Bitmap getThumbnail() {
		Bitmap bitmap = null;
        try {
            // Requests a 128x128 PNG; any failure, including a decode failure, leaves the result
            // null.
            InputStream stream = client.files().getThumbnailBuilder(path).withSize(ThumbnailSize.W128H128).withFormat(ThumbnailFormat.PNG).start().getInputStream();
            if (stream != null) {
            	bitmap = BitmapFactory.decodeStream(stream);
            	stream.close();
            }
        }
        catch (DbxException e) {
        	// no thumbnail available
        }
        catch (Exception e) {
        	// no thumbnail available
        }
        return bitmap;
	}

    @Override
    public String getImagePath() {
        return path;
    }

    @Override
    public String getSubtitle() {
        // For /a/b.srt of 2048 bytes this yields /a/b.srt,2048.
        return parentPath == null ? null : parentPath + "," + parentOffset;
    }

    @Override
    public MediaItem getSubtitleFile() {
        if (parentPath == null) {
            return null;
        }

        // Builds a small item for the subtitle on the same client, so it can be streamed like any
        // other file.
        DropboxMediaFile parent = new DropboxMediaFile(client);
        parent.path = parentPath;
        parent.size = parentOffset;
        parent.name = Utils.getFileName(parentPath);
        return parent;
    }
}

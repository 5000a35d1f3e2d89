package com.quavomex.directcast.cloud.facebook;

import android.graphics.Bitmap;

import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.WebImageFile;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;

/**
 * A Graph photo, video or album entry. It exposes no stream or size; content is reached through
 * URLs.
 */
public class FacebookItem implements ImageItem, MediaItem {
    String id;
    String thumbnailUrl;
    String sourceUrl;
    Date updatedDate;
    String name;
    String mimeType = "image/jpeg";
    boolean isFolder = false;
    /**
     * Each item holds its own DateFormat instance, so items never share one formatter.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    FacebookClient client;

    public FacebookItem(FacebookClient client) {
        this.client = client;
    }

    /**
     * Always null: this item offers no byte stream, only the URL from getParentPath/getImagePath.
     */
    @Override
    public InputStream openStreamAt(long offset) {
        return null;
    }

    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public String getName() {
        return id;
    }

    @Override
    public String getMimeType() {
        // Falls back to the Graph id when the entry has no name or title.
        return name != null ? name : id;
    }

    @Override
    public String getTitle() {
        return getMimeType();
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public boolean isSeekable() {
        return isFolder;
    }

    public boolean isLocal() {
        return false;
    }

    @Override
    public String getPath() {
        // An empty string, never null, when no update time was parsed.
        return updatedDate == null ? "" : dateFormat.format(updatedDate);
    }

    @Override
    public boolean isAudio() {
        return true;
    }

    /**
     * Returns thumbnailUrl. For photos that is the first "images" source or the top-level
     * "source".
     */
    @Override
    public String getImagePath() {
        return thumbnailUrl;
    }

    /**
     * Built from sourceUrl; a malformed URI gives null instead of an exception.
     */
    @Override
    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        try {
            WebImageFile webImageFile = new WebImageFile(sourceUrl);
            bitmap = webImageFile.getBitmap();
        } catch (URISyntaxException ex) {

        }
        return bitmap;
    }

    @Override
    public String getUri() {
        return mimeType;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public MediaItem getParent() {
        return null;
    }

    @Override
    public String getParentPath() {
        return thumbnailUrl;
    }
}

package com.quavomex.directcast.cloud.facebook;

import android.graphics.Bitmap;

import com.quavomex.directcast.browse.BrowsableItem;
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
public class FacebookItem implements BrowsableItem, MediaItem {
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
     * Always null: this item offers no byte stream, only the URL from getUrl/getContentUrl.
     */
    @Override
    public InputStream openStream(long offset) {
        return null;
    }

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        // Falls back to the Graph id when the entry has no name or title.
        return name != null ? name : id;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public boolean isDirectory() {
        return isFolder;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getDateText() {
        // An empty string, never null, when no update time was parsed.
        return updatedDate == null ? "" : dateFormat.format(updatedDate);
    }

    @Override
    public boolean isRemote() {
        return true;
    }

    /**
     * Returns thumbnailUrl. For photos that is the first "images" source or the top-level
     * "source".
     */
    @Override
    public String getContentUrl() {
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
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public MediaItem getParent() {
        return null;
    }

    @Override
    public String getUrl() {
        return thumbnailUrl;
    }
}

/*
 * Holds one Facebook photo, video or folder as filled in by FacebookClient and exposes it through
 * the image and media interfaces as a remote URL, not a stream. getDirectUrl and getImagePath both
 * return mediaUrl, getThumbnail downloads thumbnailUrl on each call, and size and modification
 * time are reported as zero.
 */
package com.quavomex.directcast.cloud.facebook;

import android.graphics.Bitmap;

import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.WebImageFile;

import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;

public class FacebookItem implements ImageItem, MediaItem {
    String id;
    String mediaUrl;
    String thumbnailUrl;
    Date updatedDate;
    String name;
    /**
     * Default kept by photos and folders; toVideoItem overwrites it with video/mp4.
     */
    String mimeType = "image/jpeg";
    boolean isFolder = false;
    /**
     * Long date and time format in the default locale, used by getDetails; each item creates its
     * own instance.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    FacebookClient client;

    public FacebookItem(FacebookClient client) {
        this.client = client;
    }

    /**
     * Always null: this item offers no byte stream, only the URL from getDirectUrl/getImagePath.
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
    public long getFileSize() {
        return 0;
    }

    /**
     * Returns the Graph id, not the display name; for the root folders that is "photo_root" or
     * "video_root".
     */
    @Override
    public String getName() {
        return id;
    }

    /**
     * Falls back to the id when the node had no name, as with an untitled photo.
     */
    @Override
    public String getDisplayName() {
        return name != null ? name : id;
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public boolean isDirectory() {
        return isFolder;
    }

    public boolean isLocal() {
        return false;
    }

    /**
     * Gives an empty string, not null, when no updated time was set, as for folders.
     */
    @Override
    public String getDetails() {
        return updatedDate == null ? "" : dateFormat.format(updatedDate);
    }

    /**
     * True for every item, matching the null streams above.
     */
    @Override
    public boolean isDirectUrl() {
        return true;
    }

    /**
     * Returns mediaUrl. For photos that is the first "images" source or the top-level
     * "source".
     */
    @Override
    public String getImagePath() {
        return mediaUrl;
    }

    /**
     * Built from thumbnailUrl; a malformed URI gives null instead of an exception.
     */
    @Override
    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        try {
            WebImageFile webImageFile = new WebImageFile(thumbnailUrl);
            bitmap = webImageFile.getBitmap();
        } catch (URISyntaxException ex) {

        }
        return bitmap;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public String getDescription() {
        return null;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public MediaItem getSubtitleFile() {
        return null;
    }

    @Override
    public String getDirectUrl() {
        return mediaUrl;
    }
}

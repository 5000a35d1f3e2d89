/*
 * Represents one OneDrive entry as both an image item and a media item. OneDriveApi.parseFile
 * fills its package-private fields directly. Content streams through a WebSubtitleFile over
 * downloadUrl, which is created on first use. A linked subtitle is fetched through the owning
 * client only when it is first requested.
 */
package com.quavomex.directcast.cloud.onedrive;

import android.graphics.Bitmap;

import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.util.WebImageFile;
import com.quavomex.directcast.util.WebSubtitleFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.Date;

public class OneDriveFile implements ImageItem, MediaItem
{
    String name;
    long size = 0;
    /**
     * Stays "image/jpeg" unless parseFile sets a type from the name, which it does only for
     * entries that aren't folders.
     */
    String mimeType = "image/jpeg";
    String id;
    Date updatedDate;
    boolean folder = false;
    String type;
    String thumbnailUrl;
    String downloadUrl;
    WebSubtitleFile streamer;
    String linkedId;
    OneDriveFile linkedFile;
    OneDriveApi client;
    String displayInfo;
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);

    public OneDriveFile(OneDriveApi client)
    {
        this.client = client;
    }

    @Override
    public InputStream openStreamAt(long position) throws IOException
    {
        // Created once and shared by both stream methods, so every stream comes from the same
        // downloadUrl.
        if (streamer == null)
            streamer = new WebSubtitleFile(downloadUrl);

        return streamer.openStreamAt(position);
    }

    @Override
    public InputStream openStream() throws IOException
    {
        if (streamer == null)
            streamer = new WebSubtitleFile(downloadUrl);

        return streamer.openStream();
    }

    @Override
    public long getLastModified()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        // Gives the id, not the display name; getSubtitle likewise reports the linked file by its
        // id.
        return id;
    }

    @Override
    public String getTitle()
    {
        return getDisplayName();
    }

    @Override
    public String getDisplayName()
    {
        return name != null ? name : id;
    }

    @Override
    public long getFileSize()
    {
        return size;
    }

    @Override
    public boolean isDirectory()
    {
        return folder;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    /**
     * Empty for a folder. Otherwise it shows the display info, or the formatted size when there is none.
     */
    @Override
    public String getDetails()
    {
        return isDirectory() ? "" : displayInfo != null ? displayInfo : Utils.formatSize(size);
    }
    @Override
    public boolean isDirectUrl()
    {
        return true;
    }

    @Override
    public String getDirectUrl()
    {
        return downloadUrl;
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }

    @Override
    public String getSubtitle()
    {
        // Goes through getSubtitleFile, so a file that knows only linkedId triggers a network
        // lookup here.
        OneDriveFile parent = (OneDriveFile) getSubtitleFile();
        return parent == null ? null : parent.id;
    }

    @Override
    public MediaItem getSubtitleFile()
    {
        // A fetched subtitle is cached in linkedFile, but a null result isn't, so a failed lookup
        // is tried again on the next call.
        if (linkedFile != null)
            return linkedFile;

        if (linkedId == null)
            return null;

        linkedFile = client.getFile(linkedId);
        return linkedFile;
    }

    @Override
    public Bitmap getThumbnail()
    {
        Bitmap bitmap = null;

        try
        {
            // A null or malformed thumbnailUrl that raises URISyntaxException yields a null
            // bitmap.
            WebImageFile file = new WebImageFile(thumbnailUrl);
            bitmap = file.getBitmap();
        }
        catch (URISyntaxException e)
        {
        }

        return bitmap;
    }

    @Override
    public String getImagePath()
    {
        return downloadUrl;
    }
}

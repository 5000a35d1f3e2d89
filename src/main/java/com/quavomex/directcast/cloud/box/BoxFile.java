/*
 * A Box file or folder, exposed as a MediaItem and an ImageItem, filled in by BoxApi.parseFile; it
 * reads its content and thumbnail back through that same BoxApi. getName returns the Box id, which
 * the folder browser passes back as a folder id, while the display name and title are the Box
 * name. It reports no direct URL, so its bytes always come through openStream.
 */
package com.quavomex.directcast.cloud.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file or folder of a Box store; its bytes are served by the app's HTTP server.
 */
public class BoxFile implements ImageItem, MediaItem
{
    String id;
    String name;
    long size;
    long modified;
    boolean folder;
    /**
     * Shared by every file parsed by the same client, so a token refresh during one file's read
     * also serves the others.
     */
    private final BoxApi api;

    BoxFile(BoxApi api)
    {
        this.api = api;
    }

    @Override
    public String getName()
    {
        // The Box id, not the name, so folder and file lookups go by id.
        return id;
    }

    @Override
    public String getDisplayName()
    {
        return name;
    }

    @Override
    public String getTitle()
    {
        return name;
    }

    @Override
    public String getMimeType()
    {
        // Worked out from the name, so a name without a known extension gives whatever MimeTypes
        // returns for it.
        return MimeTypes.getMimeType(name);
    }

    @Override
    public long getFileSize()
    {
        return size;
    }

    @Override
    public long getLastModified()
    {
        return modified;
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

    @Override
    public String getDetails()
    {
        // Folders show no details line; files show their formatted size.
        return folder ? "" : Utils.formatSize(size);
    }

    @Override
    public boolean isDirectUrl()
    {
        return false;
    }

    @Override
    public String getDirectUrl()
    {
        return null;
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public MediaItem getSubtitleFile()
    {
        return null;
    }

    @Override
    public InputStream openStream() throws IOException
    {
        return openStreamAt(0);
    }

    @Override
    public InputStream openStreamAt(long offset) throws IOException
    {
        // Box's content endpoint; a non-zero offset becomes a Range request.
        return api.openStream("files/" + id + "/content", offset);
    }

    @Override
    public Bitmap getThumbnail()
    {
        try
        {
            // Asks Box for a PNG thumbnail of at least 128 by 128. An I/O failure returns null,
            // and decodeStream also returns null for data it cannot decode.
            InputStream in = api.openStream("files/" + id + "/thumbnail.png?min_height=128&min_width=128", 0);
            try
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    public String getImagePath()
    {
        // An image key of the form "box:" plus the id, for example "box:12345".
        return "box:" + id;
    }
}

/*
 * Presents an HTTP URL as a MediaItem whose content is fetched over a new connection at each open,
 * from any byte offset. Its name is the URL, and its display name, title and MIME type all come
 * from the URL's file name. Size and modification time are 0, and it has no direct URL, subtitle,
 * subtitle file or thumbnail.
 */
package com.quavomex.directcast.util;

import android.graphics.Bitmap;

import com.quavomex.directcast.playable.MediaItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A file behind an HTTP URL, such as a subtitle, read from any byte offset.
 */
public class WebSubtitleFile implements MediaItem
{
    private final String url;

    public WebSubtitleFile(String url)
    {
        this.url = url;
    }

    @Override
    public InputStream openStream() throws IOException
    {
        return openStreamAt(0);
    }

    @Override
    public InputStream openStreamAt(long offset) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only a positive offset asks for a byte range, so openStream's offset 0 is a plain
        // request for the whole body.
        if (offset > 0)
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        InputStream in = connection.getInputStream();
        // A server that ignores Range answers with the whole body instead of 206, so the first
        // offset bytes are skipped here; offset 500 on such a reply discards bytes 0 to 499 before
        // the stream is returned.
        if (offset > 0 && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
            Utils.skipFully(in, offset);
        return in;
    }

    @Override
    public String getName()
    {
        return url;
    }

    @Override
    public String getDisplayName()
    {
        return Utils.getFileName(url);
    }

    @Override
    public String getTitle()
    {
        return getDisplayName();
    }

    @Override
    public String getMimeType()
    {
        return MimeTypes.getMimeType(getDisplayName());
    }

    @Override
    public long getFileSize()
    {
        return 0;
    }

    @Override
    public long getLastModified()
    {
        return 0;
    }

    @Override
    public boolean isDirectory()
    {
        return false;
    }

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
    public String getDetails()
    {
        return "";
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
    public Bitmap getThumbnail()
    {
        return null;
    }
}

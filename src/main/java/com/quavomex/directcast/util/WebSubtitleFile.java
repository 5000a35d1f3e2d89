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
        if (offset > 0)
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        InputStream in = connection.getInputStream();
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
    public String getMimeType()
    {
        return Utils.getFileName(url);
    }

    @Override
    public String getTitle()
    {
        return getMimeType();
    }

    @Override
    public String getUri()
    {
        return MimeTypes.getMimeType(getMimeType());
    }

    @Override
    public long getDuration()
    {
        return 0;
    }

    @Override
    public long getSize()
    {
        return 0;
    }

    @Override
    public boolean isSeekable()
    {
        return false;
    }

    @Override
    public boolean isFolder()
    {
        return false;
    }

    @Override
    public String getPath()
    {
        return "";
    }

    @Override
    public boolean isAudio()
    {
        return false;
    }

    @Override
    public String getParentPath()
    {
        return null;
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public MediaItem getParent()
    {
        return null;
    }

    @Override
    public Bitmap getThumbnail()
    {
        return null;
    }
}

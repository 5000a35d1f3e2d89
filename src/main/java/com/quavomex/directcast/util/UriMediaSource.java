/*
 * Exposes a content or file Uri as a MediaItem by opening it through the application's
 * ContentResolver. Stream, size and MIME type queries each go back to the resolver, while the
 * display name is computed once and cached. The MIME type comes from the resolver, or from the
 * path's extension when the resolver has none. It also sets the display name's extension and
 * decides whether a thumbnail is decoded.
 */
package com.quavomex.directcast.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.image.ImageDecoder;
import com.quavomex.directcast.playable.MediaItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UriMediaSource implements MediaItem
{
    Uri uri;

    public UriMediaSource(Uri uri)
    {
        this.uri = uri;
    }

    @Override
    public InputStream openStreamAt(long offset) throws IOException
    {
        Context context = CastApplication.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        InputStream input = resolver.openInputStream(uri);
        // Each call opens a fresh stream and skips ahead to offset before returning it.
        Utils.skipFully(input, offset);
        return input;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException
    {
        Context context = CastApplication.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        InputStream input = resolver.openInputStream(uri);
        return input;
    }

    @Override
    public long getLastModified()
    {
        return 0;
    }

    @Override
    public String getName()
    {
        return uri.toString();
    }

    private String computeCachePath()
    {
        // For file Uris that can be opened, the path's own file name is used as is; otherwise, or
        // if opening fails, an extension from the MIME type is appended.
        if (uri.getScheme().equals("file"))
        {
            Context context = CastApplication.getAppContext();
            ContentResolver resolver = context.getContentResolver();
            try
            {
                ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
                if (parcelFileDescriptor != null)
                {
                    parcelFileDescriptor.close();
                    return Utils.getFileName(uri.getPath());
                }
            }
            catch (IOException ex)
            {
            }
        }

        // Example: a path /media/42 with a MIME type whose extension is jpg is passed as
        // /media/42.jpg to Utils.getFileName.
        return Utils.getFileName(uri.getPath() + "." + MimeTypes.getExtensionFromMimeType(getMimeType()));
    }

    private String cachePath;

    @Override
    public String getDisplayName()
    {
        // Cached after the first call so the resolver is not queried again for the name.
        if (cachePath != null)
            return cachePath;

        cachePath = computeCachePath();
        return cachePath;
    }

    @Override
    public String getTitle()
    {
        return getDisplayName();
    }

    @Override
    public long getFileSize() throws IOException
    {
        Context context = CastApplication.getAppContext();
        ContentResolver resolver = context.getContentResolver();
        InputStream input = resolver.openInputStream(uri);
        try
        {
            return input.available();
        }
        finally
        {
            input.close();
        }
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
        return getName();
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
    public String getMimeType()
    {
        ContentResolver contentResolver = CastApplication.getAppContext().getContentResolver();
        // The resolver's type wins; the extension lookup runs only when it returns null, and gives
        // application/octet-stream for unknown or missing extensions.
        String mimeType = contentResolver.getType(uri);
        if (mimeType == null)
            mimeType = MimeTypes.getMimeType(uri.getPath());

        return mimeType;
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
        Bitmap thumbnail = null;
        String uri = getMimeType();

        // Only image types are decoded, at a requested size of 512 by 512; any IOException leaves
        // the thumbnail null.
        if (!Utils.isEmpty(uri) && uri.startsWith("image"))
        {
            try
            {
                thumbnail = ImageDecoder.decodeSampledBitmap(openStream(), openStream(), 512, 512, null);
            }
            catch (IOException ex)
            {
            }
        }

        return thumbnail;
    }
}

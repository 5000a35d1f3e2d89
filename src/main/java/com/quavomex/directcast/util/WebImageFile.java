/*
 * Keeps the image's address as a URI; each getBitmap call opens a new stream to it, decodes it
 * with BitmapFactory and closes the stream, and a read error is logged at debug level and gives
 * null.
 */
package com.quavomex.directcast.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * An image on the web, fetched and decoded when asked for.
 */
public class WebImageFile
{
    private final URI uri;

    public WebImageFile(String url) throws URISyntaxException
    {
        // A null URL becomes a URISyntaxException, so callers handle one checked exception for
        // both null and malformed addresses.
        if (url == null)
            throw new URISyntaxException("null", "no image URL");
        uri = new URI(url);
    }

    public Bitmap getBitmap()
    {
        try
        {
            InputStream in = uri.toURL().openStream();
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
            Log.d("WebImageFile", uri + ": " + e);
            return null;
        }
    }
}

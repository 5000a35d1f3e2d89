/*
 * Describes a UPnP media entry reached through a direct URL. openStream and openStreamAt return
 * null, and the size and modification time are zero. A thumbnail is produced only for image MIME
 * types, by downloading the whole resource into memory and decoding it. The subtitle URL, when
 * set, is wrapped as a WebSubtitleFile.
 */
package com.quavomex.directcast.network.upnp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.util.WebSubtitleFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class UpnpMediaFile implements ImageItem, MediaItem {

    String path;
    String url;
    String title;
    /**
     * Entries count as directories unless this is set to false.
     */
    boolean container = true;
    String summary;
    String mimeType;
    String subtitleUrl;
    /**
     * Used only by getThumbnail, which downloads the middle entry instead of url.
     */
    List<String> alternateUrls = new LinkedList<>();


    private static String logTag = "UPnPMediaFile";

    @Override
    public String getDisplayName() {
        return title;
    }

    @Override
    public String getDirectUrl() {
        return url;
    }

    @Override
    public InputStream openStreamAt(long position) {
        return null;
    }

    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    public String getDetails() {
        return summary==null?"":summary;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getName() {
        // The URL doubles as the name, so code that navigates by name gets the URL.
        return url;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public boolean isDirectUrl() {
        return true;
    }

    @Override
    public boolean isDirectory() {
        return container;
    }

    @Override
    public String getMimeType() {
        // When no MIME type is set, it is guessed from the URL.
        return (mimeType != null) ? mimeType : MimeTypes.getMimeType(url);
    }

    @Override
    public String getSubtitle() {
        return subtitleUrl;
    }

    @Override
    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        try {
            String fileMimeType = getMimeType();
            if (Utils.isEmpty(fileMimeType)) return null;

            // Matches any type containing "image", such as "image/jpeg".
            if (!fileMimeType.contains("image")) return null;

            String downloadUrl = url;
            if (alternateUrls != null  && !alternateUrls.isEmpty()) {
                // Take the middle one of the alternate URLs.
                downloadUrl = alternateUrls.get(alternateUrls.size()/2);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole resource is buffered before decoding, and a failed download gives null.
            boolean success = downloadTo(downloadUrl, baos);
            if (!success) {
                return null;
            }
            byte[] buf = baos.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(buf);
            bitmap = BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Copies the response byte by byte through 8 KiB buffers and returns false on an IOException.
     * Closing bout in the finally block flushes its buffer into out before true is returned;
     * without that flush, up to the last 8 KiB would never reach the caller's array.
     */
    private static boolean downloadTo(String urlString, OutputStream out) {
        HttpURLConnection urlConnection = null;
        BufferedInputStream in = null;
        BufferedOutputStream bout = null;

        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream(), 8 * 1024);
            bout = new BufferedOutputStream(out, 8 * 1024);
            int ch;
            while ((ch = in.read()) != -1) {
                bout.write(ch);
            }

        } catch (final IOException e) {
            Log.e(logTag, "Error in downloadBitmap - " + e);
            return false;
        } finally {
            // The connection is released whether the copy succeeded or failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (bout != null) bout.close();
                if (in != null) in.close();
            } catch (final IOException e) {

            }
        }
        return true;
    }

    @Override
    public String getImagePath() {
        return url;
    }

    @Override
    public MediaItem getSubtitleFile() {
        // Returns null when no subtitle URL is set.
        return (subtitleUrl==null)?null:new WebSubtitleFile(subtitleUrl);
    }
}

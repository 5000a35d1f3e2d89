/*
 * Describes a playable entry, file or directory, that reports its names, size, mime type and
 * thumbnail and opens its content as a stream, either from the start or from a given byte offset.
 */
package com.quavomex.directcast.playable;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public interface MediaItem {
    public String getName();
    public boolean isHidden();
    public boolean isDirectUrl();
    public String getSubtitle();
    public String getDetails();
    public long getLastModified();
    public String getDisplayName();
    public MediaItem getSubtitleFile();
    public String getTitle();
    public Bitmap getThumbnail();
    public boolean isDirectory();
    public long getFileSize() throws IOException;
    public String getMimeType();
    public InputStream openStream() throws IOException;
    public InputStream openStreamAt(long byteOffset) throws IOException;

    String getDirectUrl();

}

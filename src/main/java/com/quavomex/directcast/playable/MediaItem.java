package com.quavomex.directcast.playable;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

public interface MediaItem {
    public String getName();
    public boolean isFolder();
    public boolean isAudio();
    public String getSubtitle();
    public String getPath();
    public long getSize();
    public String getMimeType();
    public MediaItem getParent();
    public String getTitle();
    public Bitmap getThumbnail();
    public boolean isSeekable();
    public long getDuration() throws IOException;
    public String getUri();
    public InputStream openStream() throws IOException;
    public InputStream openStreamAt(long time) throws IOException;

    String getParentPath();

}

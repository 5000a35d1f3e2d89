/* Stand-in for Play services' cast MediaMetadata: typed string fields of a MediaInfo. */
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata
{
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String KEY_SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    public static final String KEY_STUDIO = "com.google.android.gms.cast.metadata.STUDIO";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType)
    {
        this.mediaType = mediaType;
    }

    /** The media type: 1 movie, 4 photo. */
    public int getMediaType()
    {
        return mediaType;
    }

    /**
     * Any key is stored, unlike Play services, which throws IllegalArgumentException for a known
     * key of another type.
     */
    public void putString(String key, String value)
    {
        values.putString(key, value);
    }

    public String getString(String key)
    {
        return values.getString(key);
    }

    public Bundle getValues()
    {
        return values;
    }
}

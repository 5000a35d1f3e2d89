/* Stand-in for the Cast companion library's Utils: a MediaInfo to a Bundle and back, for activity extras. */
package com.google.sample.castcompanionlibrary.utils;

import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    public static Bundle fromMediaInfo(MediaInfo info)
    {
        if (info == null)
            return null;
        Bundle bundle = new Bundle();
        bundle.putString("movie-urls", info.getContentId());
        bundle.putString("content-type", info.getContentType());
        bundle.putInt("stream-type", info.getStreamType());
        if (info.getMetadata() != null)
        {
            bundle.putInt("media-type", info.getMetadata().getMediaType());
            bundle.putBundle("metadata", info.getMetadata().getValues());
        }
        if (info.getCustomData() != null)
            bundle.putString("custom-data", info.getCustomData().toString());
        return bundle;
    }

    public static MediaInfo toMediaInfo(Bundle bundle)
    {
        if (bundle == null)
            return null;
        // The saved media type (1 when absent) and every metadata string are restored, where the
        // library rebuilds each item as a movie with only its named fields.
        MediaMetadata metadata = new MediaMetadata(bundle.getInt("media-type", 1));
        Bundle values = bundle.getBundle("metadata");
        if (values != null)
            for (String key : values.keySet())
                metadata.putString(key, values.getString(key));
        JSONObject customData = null;
        try
        {
            if (bundle.getString("custom-data") != null)
                customData = new JSONObject(bundle.getString("custom-data"));
        }
        catch (JSONException e)
        {
        }
        return new MediaInfo.Builder(bundle.getString("movie-urls")).setContentType(bundle.getString("content-type"))
                .setStreamType(bundle.getInt("stream-type")).setMetadata(metadata).setCustomData(customData).build();
    }
}

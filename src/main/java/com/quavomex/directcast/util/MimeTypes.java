/*
 * Maps file paths and extensions to MIME types using the platform's table, with a small fallback
 * table and application/octet-stream as the last resort.
 */
package com.quavomex.directcast.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes
{
    static Map<String, String> mimeOverrides = new HashMap<String, String>();

    static
    {
        mimeOverrides.put("7z", "application/zip");
        mimeOverrides.put("mkv", "video/x-matroska");
    }

    public static String getMimeType(String path)
    {
        if (path == null)
            return "application/octet-stream";

        int lastDot = path.lastIndexOf(".");
        if (lastDot == -1)
            return "application/octet-stream";

        // The text after the last dot is lowercased; movie.MKV gives mkv, which yields
        // video/x-matroska when the platform has no entry.
        String ext = path.substring(lastDot + 1).toLowerCase();
        return getMimeTypeFromExtension(ext);
    }

    public static String getMimeTypeFromExtension(String extension)
    {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null)
        {
            // Overrides apply only when the platform returns null; they never replace a platform
            // answer.
            if (mimeOverrides.containsKey(extension))
                return mimeOverrides.get(extension);
            return "application/octet-stream";
        }

        return mimeType;
    }

    public static String getExtensionFromMimeType(String mimeType)
    {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }
}

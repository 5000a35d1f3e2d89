package com.quavomex.directcast.common;

import android.content.Context;

import java.io.File;

public class FileUtils
{
    /** A folder of the app's own on external storage, or in its private files when there is none. */
    public static File getStorageDir(Context context, String name)
    {
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), name);
    }
}

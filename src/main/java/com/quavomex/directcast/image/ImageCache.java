/*
 * Keeps bitmaps under string keys in an optional in-memory LRU cache sized in kilobytes and an
 * optional disk folder of PNG files named by a hash of the key. addBitmapToCache writes to both,
 * while lookups read memory and disk separately, so a caller checks memory first and falls back to
 * disk. ImageCacheParams carries the sizes, folder and switches, and is read only in the
 * constructor.
 */
package com.quavomex.directcast.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The loader's caches: bitmaps in memory, and as files under the app's cache folder.
 */
public class ImageCache
{
    /**
     * Its size is counted in kilobytes, as sizeOf below measures it.
     */
    private LruCache<String, Bitmap> memoryCache;
    private File diskCacheDir;

    public ImageCache(ImageCacheParams params)
    {
        if (params.memoryCacheEnabled)
        {
            memoryCache = new LruCache<String, Bitmap>(params.memCacheSize)
            {
                @Override
                protected int sizeOf(String key, Bitmap bitmap)
                {
                    // A 128 by 128 ARGB_8888 bitmap has 65536 bytes and counts as 64; anything
                    // under 1 KB still counts as 1.
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };
        }
        if (params.diskCacheEnabled)
        {
            diskCacheDir = params.diskCacheDir;
            // The mkdirs result is not checked; if the folder cannot be made, writes fail and
            // their files are deleted.
            diskCacheDir.mkdirs();
        }
    }

    public Bitmap getBitmapFromMemCache(String key)
    {
        return memoryCache == null ? null : memoryCache.get(key);
    }

    /**
     * Synchronized with addBitmapToCache, so within this object a read does not overlap a write of
     * the same file.
     */
    public synchronized Bitmap getBitmapFromDiskCache(String key)
    {
        if (diskCacheDir == null)
            return null;
        File file = new File(diskCacheDir, hashKey(key));
        // decodeFile returns null for a file it cannot decode.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public synchronized void addBitmapToCache(String key, Bitmap bitmap)
    {
        if (memoryCache != null)
            memoryCache.put(key, bitmap);
        if (diskCacheDir != null)
        {
            File file = new File(diskCacheDir, hashKey(key));
            try
            {
                OutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
            catch (IOException e)
            {
                // Removes a partial file so that a later read does not decode truncated data.
                file.delete();
            }
        }
    }

    public void clearMemory()
    {
        if (memoryCache != null)
            memoryCache.evictAll();
    }

    static String hashKey(String key)
    {
        try
        {
            // The MD5 of the key's bytes in hex; BigInteger drops leading zeros, so a name can be
            // shorter than 32 characters.
            return new BigInteger(1, MessageDigest.getInstance("MD5").digest(key.getBytes())).toString(16);
        }
        catch (NoSuchAlgorithmException e)
        {
            // Falls back to the key's hashCode, which different keys can share.
            return String.valueOf(key.hashCode());
        }
    }

    public static class ImageCacheParams
    {
        /**
         * 5 * 1024 kilobytes, that is 5 MB.
         */
        public int memCacheSize = 5 * 1024;
        public File diskCacheDir;
        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        public ImageCacheParams(Context context, String uniqueName)
        {
            diskCacheDir = new File(context.getCacheDir(), uniqueName);
        }

        /** Sizes the memory cache as a share of the memory the app may use, in kilobytes. */
        public void setMemCacheSizePercent(float percent)
        {
            // The percent is a fraction: 0.25 with a 64 MB maximum (67108864 bytes) gives 16384
            // KB.
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }
}

package com.quavomex.directcast.image;

/**
 * An item the image loader can show: its path is the cache key.
 */
public interface ImageItem
{
    public String getImagePath();
}

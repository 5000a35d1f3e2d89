/*
 * Common view of a list row: title, subtitle and thumbnail bitmap.
 */
package com.quavomex.directcast.network;

import android.graphics.Bitmap;

public interface NetworkItem {

    public String getTitle();
    public String getSubtitle();
    public Bitmap getThumbnail();
}

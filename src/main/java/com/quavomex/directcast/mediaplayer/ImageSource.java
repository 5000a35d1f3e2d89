/*
 * Supplies media items by position for ImagePagerAdapter, plus a current position, a caption
 * switch and a loading flag.
 */
package com.quavomex.directcast.mediaplayer;

import com.quavomex.directcast.playable.MediaItem;

public interface ImageSource {

	public int getCount();

	public MediaItem getItem(int position);

	public int getPosition();

	public MediaItem getItemAt(int position);

	public boolean isCaptionsEnabled();

	boolean isLoading();

}

/*
 * Supplies a ViewPager with one full-screen page per item of an ImageSource. Each page shows the
 * item's thumbnail and, when the source enables captions, its display name. Thumbnails load
 * through an ImageFetcher that asks each MediaItem for its own bitmap, with results cached under
 * the name "thumbs" until destroy closes the cache. The page count is read from the source on
 * every getCount call, so a new source passed to setSource, or a change in the source's size,
 * reaches the pager.
 */
package com.quavomex.directcast.mediaplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavomex.directcast.image.ImageCache.ImageCacheParams;
import com.quavomex.directcast.image.ImageFetcher;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playable.MediaItem;

public class ImagePagerAdapter extends PagerAdapter {

	/**
	 * Last count reported to the pager; getCount compares the source's count with it to notice
	 * changes.
	 */
	int pageCount = 0;

	ImageSource source;

	ImageFetcher loader;


	private final Activity activity;
	private boolean captionsEnabled = false;

	private TouchImageView.TouchImageListener listener;

	public ImagePagerAdapter(FragmentActivity activity,
			ImageSource source, boolean memoryCacheEnabled, TouchImageView.TouchImageListener listener) {
		this.activity = activity;
		setSource(source);
		this.listener = listener;
		// instantiateItem passes a MediaItem to loadImage, so processBitmap casts the data back
		// and lets the item produce its own thumbnail.
		loader = new ImageFetcher(getActivity()){

			@Override
			protected Bitmap processBitmap(Object data) {
				MediaItem item = (MediaItem) data;
				return item.getThumbnail();
			}
			
		};

		ImageCacheParams cacheParams = new ImageCacheParams(getActivity(),
				"thumbs");
		cacheParams.memoryCacheEnabled = memoryCacheEnabled;

		cacheParams.setMemCacheSizePercent(0.25f);
		loader.setLoadingImage(R.drawable.empty_photo);
		loader.addImageCache(activity.getSupportFragmentManager(), cacheParams);

	}

	public void setSource(ImageSource source) {
		this.source = source;
		// A null source keeps the previous caption setting, and the pager is told to refresh in
		// either case.
		if (source == null) {
			notifyDataSetChanged();
		} else {
			captionsEnabled = source.isCaptionsEnabled();
			notifyDataSetChanged();
		}

	}

	public void destroy() {
		if (loader != null) {
			loader.closeCache();
		}
	}


	Activity getActivity() {
		return activity;
	}

	@Override
	public int getCount() {
		int count = getSourceCount();
		// When the source grows or shrinks, the stored count is updated and the pager notified
		// before the new value is returned.
		if (count != pageCount) {
			pageCount = count;
			notifyDataSetChanged();
		}
		return pageCount;
	}

	private int getSourceCount() {
		return source == null ? 0 : source.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.layout_fullscreen_image,
				container, false);

		TouchImageView image = (TouchImageView) viewLayout
				.findViewById(R.id.imgDisplay);
		image.setListener(listener);

		// A null item gives a page that is neither bound nor added to the container, though it is
		// still returned as the page object.
		MediaItem mediaInfo = source.getItem(position);
		if (mediaInfo != null) {
		TextView caption = (TextView) viewLayout
		.findViewById(R.id.textView);
		if (captionsEnabled) {
		caption.setText(mediaInfo.getDisplayName());
		} else {
		caption.setText("");
		}
		loader.loadImage(mediaInfo, image);
		// the activity finds the page shown by its position
		viewLayout.setTag(position);
		container.addView(viewLayout);
		}

		return viewLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		// Page objects are the inflated roots returned by instantiateItem, so they can be removed
		// from the container directly.
		container.removeView((RelativeLayout) view);
	}

}

/*
 * Grid variant of the cast fragment that shows photo thumbnails. onCreate reads the thumbnail
 * dimensions and asks the subclass for an adapter; onCreateView then inflates the gallery layout,
 * attaches that adapter and the click listener, and sizes the columns from the screen width. Each
 * cell is square at the computed column width and gets its thumbnail from the inherited image
 * loader. The scroll listener needs that loader to be non-null.
 */
package com.quavomex.directcast.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavomex.directcast.litex.R;

public abstract class PhotoGalleryFragmentBase extends CastFragmentBase implements
		AdapterView.OnItemClickListener {

	GridView mGridView;

	private int mImageThumbSize;
	private PhotoGridAdapter mAdapter;
	private int mImageThumbSpacing;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		mAdapter = createAdapter(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_photo_gallery, container,
				false);

		mGridView = (GridView) v.findViewById(R.id.gridView);
		mGridView.setAdapter(mAdapter);
		mGridView.setFastScrollEnabled(true);

		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Loading is paused during a fling only below Honeycomb; every other scroll
					// state resumes it.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						imageLoader.setPauseWork(true);
					}
				} else {
					imageLoader.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		configureGrid();

		return v;
	}

	private int columnCount = 3;
	private int columnWidth;

	/**
	 * The column width is the screen width minus one spacing at each edge and one between each
	 * pair of columns, divided by the column count; the padding and spacings set below use the
	 * same value, and NO_STRETCH keeps the width exact.
	 */
	private void configureGrid() {
		// The number of columns comes from the column_count resource
		columnCount = getResources().getInteger(R.integer.column_count);
		// Spacing between thumbnails is 1 dip
		float thumbSpacing = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
						.getDisplayMetrics());

		// Display size is used to precise the size of each thumb
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);

		// Example: 1080 px wide, 3 columns and 3 px spacing give (1080 - 3 * 4) / 3 = 356 px.
		columnWidth = (int) ((metrics.widthPixels - thumbSpacing
				* (columnCount + 1)) / columnCount);

		mGridView.setNumColumns(columnCount);
		mGridView.setColumnWidth((int) columnWidth);
		mGridView.setStretchMode(GridView.NO_STRETCH);
		mGridView.setPadding((int) thumbSpacing, (int) thumbSpacing,
				(int) thumbSpacing, (int) thumbSpacing);
		mGridView.setHorizontalSpacing((int) thumbSpacing);
		mGridView.setVerticalSpacing((int) thumbSpacing);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is notified after super.onResume has cleared the loader's exit-early flag,
		// so the rebuilt cells can load their thumbnails.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Inner adapter that reads the outer fragment's activity, column width and loader; subclasses
	 * provide the count and items and may provide titles. The constructor ignores its context.
	 */
	public abstract class PhotoGridAdapter extends BaseAdapter {

		public PhotoGridAdapter(Context context) {

		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.photo_grid_item, null);
			}

			// Layout params are set on every call, for new and recycled views alike, so each cell
			// stays square at the current columnWidth.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(columnWidth, columnWidth);
			convertView.setLayoutParams(params);

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

			TextView textView = (TextView) convertView
					.findViewById(R.id.textView);
			Object item = getItem(position);
			// A null title makes the label INVISIBLE, which hides it but keeps its space in the
			// layout.
			String match = getItemTitle(item);
			if (match != null) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(match);
			} else
				textView.setVisibility(View.INVISIBLE);

			// The item is the loader's data, so getItem must return objects the loader's
			// processBitmap accepts, which for the default loader means MediaItem.
			imageLoader.loadImage(item, imageView);

			return convertView;
		}

		protected String getItemTitle(Object item) {
			return null;
		}
	}

	/**
	 * Called from onCreate, before onCreateView attaches the adapter to the grid.
	 */
	protected abstract PhotoGridAdapter createAdapter(Context context);

	/**
	 * Item clicks do nothing by default.
	 */
	@TargetApi(16)
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
	}

}

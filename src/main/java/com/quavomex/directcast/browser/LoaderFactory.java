/*
 * Shows the device's external images as a fixed three-column grid of square thumbnails and plays a
 * tapped image through the base browser fragment. A CursorLoader built by createImageLoader
 * queries the MediaStore. onCreateLoader shows the progress bar, onLoadFinished hands the cursor
 * to PhotoAdapter and hides the bar, and onLoaderReset clears the cursor. PhotoAdapter turns each
 * row into a PhotoItem on demand, and the shared ImageFetcher loads that item's MediaStore
 * thumbnail into the cell. The search text is kept in filter, which getCurrentLoaderBundle turns
 * into the loader arguments.
 */
package com.quavomex.directcast.browser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavomex.directcast.image.ImageCache.ImageCacheParams;
import com.quavomex.directcast.image.ImageFetcher;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;

public class LoaderFactory extends BaseBrowserFragment implements AdapterView.OnItemClickListener{

	GridView gridView;
	ProgressBar progressBar;

	private PhotoAdapter adapter;
	private int columnWidth;
	ImageFetcher imageFetcher;
	/**
	 * RGB_565 uses two bytes per pixel, so decoded thumbnails take half the memory of ARGB_8888.
	 */
	private BitmapFactory.Options thumbOptions ;
	/**
	 * Holds the latest search text; an empty value means no selection is applied to the image
	 * query.
	 */
	private String filter="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thumbOptions = new BitmapFactory.Options();
		thumbOptions.inDither = false;
		thumbOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		// The fetcher receives the PhotoItem passed to loadImage and asks the MediaStore for that
		// row's MINI_KIND thumbnail by id, rather than reading the file at path.
		imageFetcher=new ImageFetcher(getActivity()){
			@Override
			protected Bitmap processBitmap(Object obj) {
				PhotoItem item=(PhotoItem)obj;
				return MediaStore.Images.Thumbnails.getThumbnail(getActivity().getContentResolver(), item.id,MediaStore.Images.Thumbnails.MINI_KIND, thumbOptions);
			}};
			ImageCacheParams cacheParams=new ImageCacheParams(getActivity(),"local");
			// Only an in-memory cache is configured, with its size percentage set to 0.25, and it
			// is registered through the activity's fragment manager.
			cacheParams.diskCacheEnabled=false;
			cacheParams.setMemCacheSizePercent(0.25f);
			imageFetcher.setLoadingImage(R.drawable.empty_photo);
			imageFetcher.addImageCache(getActivity().getSupportFragmentManager(),cacheParams);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {        		
		View v= inflater.inflate(R.layout.fragment_photo_gallery, container, false);
		gridView = (GridView)v.findViewById(R.id.gridView);
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);

		setHasOptionsMenu(true);


		adapter=new PhotoAdapter(getActivity());
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		// getView reads columnWidth, which setupGrid sets below before this view is returned and
		// laid out.
		loadWithStoragePermission((Bundle) null);
		setupGrid();
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

	}

	private void setupGrid() {
		// Three columns, separated and surrounded by 1dp
		final float gridPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics());
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Four gaps share the width: left padding, two spacings and right padding. Example: a
		// 1080px screen at density 3 gives gridPadding 3px and columnWidth (1080 - 12) / 3 =
		// 356px.
		columnWidth = (int) ((metrics.widthPixels - (4 * gridPadding)) / 3 );

		gridView.setNumColumns(3);
		gridView.setColumnWidth(columnWidth);
		// NO_STRETCH keeps cells at the computed width, so they stay square like the columnWidth
		// by columnWidth layout params set in getView.
		gridView.setStretchMode(GridView.NO_STRETCH);
		gridView.setPadding((int) gridPadding, (int) gridPadding, (int) gridPadding, (int) gridPadding);
		gridView.setHorizontalSpacing((int) gridPadding);
		gridView.setVerticalSpacing((int) gridPadding);


	}

	/**
	 * Per-row snapshot handed to ImageFetcher as the key object; processBitmap reads id, and
	 * getImagePath exposes path.
	 */
	private class PhotoItem implements ImageItem{
		String path;
		String displayName;
		String description;
		String dateTaken;
		int id;

		@Override
		public String getImagePath() {
			return path;
		}

	}
	private class PhotoAdapter extends BaseAdapter{
		Cursor cursor;
		Context context;

		void setCursor(Cursor c){
			cursor=c;
			notifyDataSetChanged();
		}

		public PhotoAdapter(Context context){
			this.context=context;
		}

		@Override
		public int getCount() {
			// Returns zero before the first load and after onLoaderReset, so the grid stays empty
			// until a cursor arrives.
			return cursor==null?0:cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Each call moves the shared cursor and builds a new PhotoItem. getColumnIndexOrThrow
			// throws for any column missing from the projection, and createImageLoader requests
			// all five columns read here.
			cursor.moveToPosition(position);
			PhotoItem photoItem=new PhotoItem();
			photoItem.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media
					.DATA));
			photoItem.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media
					.DISPLAY_NAME));
			photoItem.description = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media
					.DESCRIPTION));
			photoItem.dateTaken= cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media
					.DATE_TAKEN));
			photoItem.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media
					._ID));

			return photoItem;
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids because rows are read straight from the cursor.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ImageView imageView;
			// A recycled cell is reused; its scale type and size are set again on every call.
			if (view == null) {
				imageView = new ImageView(getActivity());
			} else {
				imageView = (ImageView) view;
			}

			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));

			PhotoItem item=(PhotoItem)getItem(position);


			// Thumbnail loading is handed to the fetcher, with the row's PhotoItem as the key.
			imageFetcher.loadImage(item, imageView);



			return imageView;
		}

		public Cursor getCursor(){
			return cursor;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	@Override
	public void onResume() {
		super.onResume();
		// Counterpart of onPause: the early-exit flag is cleared, and the adapter is refreshed so
		// visible cells call loadImage again.
		imageFetcher.setExitTasksEarly(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		imageFetcher.setPauseWork(false);
		// Work is unpaused and the early-exit flag is set before the memory cache is flushed.
		imageFetcher.setExitTasksEarly(true);

			imageFetcher.flushCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pairs with addImageCache in onCreate.
		imageFetcher.closeCache();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		adapter.setCursor(cursor);
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.setCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The bar stays visible until onLoadFinished hides it.
		progressBar.setVisibility(View.VISIBLE);

		return createImageLoader(getActivity(), bundle);
	}

	/**
	 * Static, so the query can be built with any Context. A selection is added only when args
	 * holds "filter": the text is wrapped in % wildcards and matched against display name,
	 * description and data path, so "cat" gives "%cat%" for each of the three placeholders. Rows
	 * are sorted by data path in descending order.
	 */
	public static Loader<Cursor> createImageLoader(Context context, Bundle
			args){

		String[] projection = new String[]{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.DESCRIPTION
		};

		String whereclause = null;
		String[] filterArgs=null;
		if(args != null && args.containsKey("filter"))
		{
			whereclause =
					String.format("%s like ? or %s like ? or %s like ?",
							MediaStore.Images.Media.DISPLAY_NAME,
							MediaStore.Images.Media.DESCRIPTION,
							MediaStore.Images.Media.DATA);
			String filterArg="%" + args.getString("filter") + "%";
			filterArgs=new String[]{filterArg,filterArg,filterArg};
		} 

		return (new CursorLoader(context,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				projection,
				whereclause,
				filterArgs,
				MediaStore.Images.Media.DATA + " desc"));
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {

	}

	@Override
	protected ImageSource getPhotoItem(int position){
		// Builds the image source from the adapter's current cursor and the tapped position; the
		// cursor is null before the first load.
		return new CursorPhotoProvider(getActivity(), adapter.getCursor(),
				position);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PhotoItem item=(PhotoItem)adapter.getItem(position);
		// The tapped row's file path and display name go to playItem together with its grid
		// position.
		playItem(new LocalFile(item.path,item.displayName),position,true);

	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Stored first because getCurrentLoaderBundle reads filter to build the arguments for the
		// restarted loader.
		filter=query;
		getLoaderManager().restartLoader(0, getCurrentLoaderBundle(),this);
		return true;
	}



	@Override
	public boolean onQueryTextChange(String query) {
		if(getActivity()==null)
			return false;
		filter=query;
		// Typing alone does not requery. Only clearing the text restarts the loader with no
		// arguments, which drops the selection, while onQueryTextSubmit applies non-empty text.
		if(query==null||"".equals(query)){
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}
		return false;
	}

	@Override
	public String getCurrentPath() {
		return "";
	}

	@Override
	public int getProviderType() {
		return 5;
	}

	@Override
	public long getProviderId() {
		return 0;
	}

	/**
	 * Returns null when filter is null or empty, which createImageLoader treats as no selection;
	 * otherwise it returns a bundle with the "filter" key.
	 */
	@Override
	protected Bundle getCurrentLoaderBundle() {
		Bundle filterArgs=null;
		// omit selection if the query is empty
		if(filter!=null&&!"".equals(filter))
		{
			filterArgs=new Bundle();
			filterArgs.putString("filter", filter);
		}
		return filterArgs;
	}


}

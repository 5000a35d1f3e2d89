/*
 * Lists the songs of one album or artist from the MediaStore, chosen by the "playlist_type" and
 * "playlist_key" values in the fragment arguments. openPlaylist replaces those arguments.
 * onActivityCreated loads with them, and searches restart the loader with the same bundle after
 * adding "filter" text to it. onLoadFinished hands the cursor to SongListAdapter, which builds a
 * SongListItem per row. A tap plays the song and a long press queues it.
 */
package com.quavomex.directcast.browser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;

public class SongListFragment extends BaseBrowserFragment implements AdapterView.OnItemLongClickListener{

	private SongListAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setFastScrollEnabled(true);
		lv.setLongClickable(true);
		lv.setOnItemLongClickListener(this);

		adapter=new SongListAdapter(getActivity());
		setEmptyText(getString(R.string.no_media_files_found));
		setListAdapter(adapter);
		// The first query depends on arguments set beforehand, either by openPlaylist or when the
		// fragment was created.
		loadWithStoragePermission(getArguments());
		Log.d("SongListFragment", "onActivityCreated");
	}

	/**
	 * The bundle becomes the arguments, which a search reloads with. With start true, the list
	 * also reloads at once with the new playlist.
	 */
	public void openPlaylist(int playlistType,String key,
			boolean start){
		Bundle b=new Bundle();
		b.putInt("playlist_type", playlistType);
		b.putString("playlist_key", key);
		// Replacing the arguments drops any earlier search, because the new bundle has no "filter"
		// key.
		setArguments(b);
		if(start)
			getLoaderManager().restartLoader(0,b,this);
	}
	@Override
	protected ImageSource getPhotoItem(int position) {
		return null;
	}


	@Override
	public void onLoadFinished(
			Loader<Cursor> loader, Cursor cursor) {
		Log.d("SongListFragment", "onLoadFinished");
		adapter.setCursor(cursor);
		// The list should now be shown.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}



	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.setCursor(null);
	}

	private class SongListRowHolder {
		ImageView artView;
		TextView titleView;
		TextView artistView;
		TextView albumView;
		TextView displayNameView;		
	}
	private class SongListItem{
		String path;
		String displayName;
		String album;
		String artist;
		String title;
		int year;
		long size;
		int id;
		String mimeType;
	}
	private class SongListAdapter extends BaseAdapter{
		Cursor cursor;
		Context context;

		void setCursor(Cursor c){
			cursor=c;
			notifyDataSetChanged();
		}

		public SongListAdapter(Context context){
			this.context=context;
		}

		@Override
		public int getCount() {
			return cursor==null?0:cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			SongListItem songInfo=null;
			// A position at or past the row count yields null instead of moving the cursor.
			if(position<cursor.getCount())
			{
				cursor.moveToPosition(position);
				songInfo=new SongListItem();
				songInfo.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.DATA));
				songInfo.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.DISPLAY_NAME));
				songInfo.album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.ALBUM));
				songInfo.artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.ARTIST));
				songInfo.title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.TITLE));
				songInfo.year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.YEAR));
				songInfo.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.SIZE));
				songInfo.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						._ID));
				songInfo.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media
						.MIME_TYPE));
			}

			return songInfo;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			SongListRowHolder holder = null;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			SongListItem songInfo=(SongListItem)getItem(position);

			// The holder is created only for a newly inflated music_row view and is read back from
			// the tag when a view is recycled.
			if(view == null)
			{view = vi.inflate(R.layout.music_row, null);
			holder = new SongListRowHolder();
			holder.artView = (ImageView)view.findViewById(R.id.imageView1);
			holder.titleView = (TextView)view.findViewById(R.id.textView1);
			holder.artistView = (TextView)view.findViewById(R.id.textView2);
			holder.albumView = (TextView)view.findViewById(R.id.textView3);
			holder.displayNameView=(TextView)view.findViewById(R.id.textView4);
			view.setTag(holder);

			}
			else
			{
				holder=(SongListRowHolder)view.getTag();
			}

			AQuery wrapper=new AQuery(view);
			
			wrapper.id(holder.titleView).text(songInfo.title);
			wrapper.id(holder.artistView).text(songInfo.artist);
			wrapper.id(holder.albumView).text(songInfo.album);
			wrapper.id(holder.displayNameView).text(songInfo.displayName);


			return view;
		}

	}


	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d("SongListFragment", "onCreateLoader");
		String[] projection = new String[]{
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ARTIST_ID,        		
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.YEAR,
				MediaStore.Audio.Media.SIZE

		};
		// playlist type 1 lists an album, 2 an artist
		String whereclause;
		// Any type other than 1 or 2 returns null, so no query is built.
		if(args.getInt("playlist_type")==1)
			whereclause = MediaStore.Audio.Media.ALBUM + "=?";
		else if(args.getInt("playlist_type")==2)
			whereclause = MediaStore.Audio.Media.ARTIST + "=?";
		else
			return null;

		String filter=args.getString("filter");
		// Built before the check, so a missing filter yields "%null%", but that string is used
		// only when the filter is non-empty.
		String filterArg="%" + filter + "%";

		String [] selectionArgs;
		// Example: type 1, key "Blue" and filter "love" give "album=? and (title like ? ... data
		// like ?)" with args "Blue" followed by "%love%" five times. The key must stay first to
		// match the first placeholder.
		if(filter!=null&&!filter.equals("")){
			whereclause = whereclause + String.format(" and (%s like ? or %s like ? or %s like ? or %s like ? or %s like ?)",
					MediaStore.Audio.Media.TITLE,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.ARTIST,
					MediaStore.Audio.Media.ALBUM,
					MediaStore.Audio.Media.DATA);
			selectionArgs=new String[]{args.getString("playlist_key"),filterArg,filterArg,filterArg,filterArg,filterArg};
		}
		else
			selectionArgs=new String[]{args.getString("playlist_key")};

		// A null sort order leaves the row order to the provider's default.
		CursorLoader cursorLoader=new CursorLoader(getActivity(), 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				projection, 
				whereclause, 
				selectionArgs,
				null);
		return cursorLoader;

	}

	protected void playSong(int position){
		
		// Only the chosen row's path is passed on for playback.
		SongListItem mi=(SongListItem)adapter.getItem(position);
		LocalFile f=new LocalFile(mi.path);
		playWithConfirmation(f,0);
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		playSong(position);    		    		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		SongListItem mi=(SongListItem)adapter.getItem(position);
		// The pressed row's title, path and MIME type go to the queue. Returning true consumes the
		// press.
		addUrlToQueue(mi.title,mi.path,mi.mimeType,100,0,true);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		Bundle b=getArguments();
		// The filter is written into the arguments bundle itself, so it persists in later reloads
		// until the box is cleared or openPlaylist replaces the bundle.
		b.putString("filter", query);
		getLoaderManager().restartLoader(0,b, this);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		if(getActivity()==null)
			return false;
		// Only clearing the box reloads. The empty or null query is stored as the filter, which
		// onCreateLoader treats as no filter, so the full album or artist list comes back.
		if(query==null||"".equals(query)){
			Bundle b=getArguments();
			b.putString("filter", query);
			getLoaderManager().restartLoader(0,b, SongListFragment.this);
			return true;
		}
		return false;
	}

	@Override
	public int getProviderType() {
		return 100;
	}
}

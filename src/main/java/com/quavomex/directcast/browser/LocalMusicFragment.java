/*
 * Lists external audio files from the MediaStore, leaving out .ogg and .m4a paths, and lets the
 * user search, play or queue them. onActivityCreated sets up the list and adapter and starts the
 * load. onCreateLoader builds the query from an optional "filter" argument and records that text
 * in filter. onLoadFinished swaps the cursor into LocalMusicAdapter and reveals the list. A tap
 * plays the row's path with confirmation, a long press adds it to the queue, a submitted search
 * restarts loader 0 with the text, and clearing the box restarts it without one.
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

public class LocalMusicFragment extends BaseBrowserFragment implements AdapterView.OnItemLongClickListener {

	private LocalMusicAdapter adapter;
	private String filter="";

	@Override
	public void onCreate(Bundle savedInstanceState) {        
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ListView lv = getListView();

		// Fast scrolling and long clicks are switched on here, and long presses go to this
		// fragment's onItemLongClick.
		lv.setFastScrollEnabled(true);

		adapter = new LocalMusicAdapter(getActivity());
		lv.setLongClickable(true);
		lv.setOnItemLongClickListener(this);
		setEmptyText(this.getString(R.string.no_media_files_found));
		setListAdapter(adapter);
		// A null bundle means no filter, so the first query lists every song that passes the
		// extension exclusion.
		loadWithStoragePermission((Bundle)null);

		Log.d("LocalMusicBrowser", "onActivityCreated");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.d("LocalMusicBrowser", "onLoadFinished");

		adapter.setCursor(cursor);
		// The list should now be shown.
		if (isResumed()) {
			// Animating only when resumed means a load that finishes before the fragment resumes
			// shows the list at once.
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// With a null cursor getCount returns 0, so the list stops reading the cursor the loader
		// is releasing.
		adapter.setCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d("LocalMusicBrowser", "onCreateLoader");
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
		// ogg and m4a files are left out
		String whereclause = MediaStore.Audio.Media.DATA + " not like '%.ogg' and " + 
				MediaStore.Audio.Media.DATA + " not like '%.m4a' ";

		String[] filterArgs=null;
		// filter mirrors the arguments of the latest query: it is reset here and set only when a
		// "filter" key is present, which lets onQueryTextChange tell whether a reload is needed.
		filter="";
		if(args != null && args.containsKey("filter"))
		{
			// The search is appended in parentheses so its ORs stay inside the extension
			// exclusion. With "rock", the five placeholders for title, display name, artist, album
			// and path all get "%rock%".
			whereclause = whereclause + 
					String.format(" and (%s like ? or %s like ? or %s like ? or %s like ? or %s like ?)",
							MediaStore.Audio.Media.TITLE,
							MediaStore.Audio.Media.DISPLAY_NAME,
							MediaStore.Audio.Media.ARTIST,
							MediaStore.Audio.Media.ALBUM,
							MediaStore.Audio.Media.DATA);
			filter=args.getString("filter");
			String filterArg="%" + args.getString("filter") + "%";
			filterArgs=new String[]{filterArg,filterArg,filterArg,filterArg,filterArg};
		}

		// A null sort order leaves the row order to the provider's default.
		return (new CursorLoader(getActivity(), 
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				projection, 
				whereclause, 
				filterArgs, 
				null));

	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// Each click builds a fresh LocalSongInfo from the cursor, and its path is played with the
		// list position.
		LocalSongInfo songInfo = (LocalSongInfo) adapter.getItem(position);
		LocalFile f=new LocalFile(songInfo.path);
		playWithConfirmation(new LocalFile(songInfo.path),position);

	}

	@Override
	protected ImageSource getPhotoItem(int position) {
		return null;
	}

	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private class LocalRowHolder {
		ImageView artView;
		TextView titleView;
		TextView artistView;
		TextView albumView;
		TextView displayNameView;		
	}
	private class LocalSongInfo{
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

	/**
	 * Reads each row from the loader's cursor on demand; getCount is 0 while no cursor is set.
	 */
	private class LocalMusicAdapter extends BaseAdapter{
		Cursor cursor;
		Context context;

		void setCursor(Cursor c){
			cursor=c;
			notifyDataSetChanged();
		}

		public LocalMusicAdapter(Context context){
			this.context=context;
		}

		@Override
		public int getCount() {
			return cursor==null?0:cursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			// Each call moves the shared cursor and copies the column values into a new object.
			// getColumnIndexOrThrow throws for any column left out of onCreateLoader's projection.
			cursor.moveToPosition(position);
			LocalSongInfo songInfo=new LocalSongInfo();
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

			return songInfo;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LocalRowHolder holder = null;
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LocalSongInfo songInfo=(LocalSongInfo)getItem(position);

			// The holder is created only for a newly inflated music_row view and is read back from
			// the tag when a view is recycled, so the layout must keep these view ids.
			if(view == null)
			{view = vi.inflate(R.layout.music_row, null);
			holder = new LocalRowHolder();
			holder.artView = (ImageView)view.findViewById(R.id.imageView1);
			holder.titleView = (TextView)view.findViewById(R.id.textView1);
			holder.artistView = (TextView)view.findViewById(R.id.textView2);
			holder.albumView = (TextView)view.findViewById(R.id.textView3);
			holder.displayNameView=(TextView)view.findViewById(R.id.textView4);
			view.setTag(holder);

			}
			else
			{
				holder=(LocalRowHolder)view.getTag();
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
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position,
			long id) {

		LocalSongInfo songInfo=(LocalSongInfo)adapter.getItem(position);
		// The pressed row's title, path and MIME type go to the queue. Returning true consumes the
		// press, so no click follows.
		addUrlToQueue(songInfo.title,songInfo.path,songInfo.mimeType, 100,0, true);
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submit always restarts loader 0 with the text, even when it is empty, and
		// onCreateLoader then records it in filter.
		Bundle filterArgs=new Bundle();
		filterArgs.putString("filter", query);
		getLoaderManager().restartLoader(0,filterArgs, this);
		return true;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		if(getActivity()==null)
			return false;
		// Only an emptied box can reload. When filter is already "" and query is "", false is
		// returned and nothing reloads. A null query never equals filter, so it always reloads.
		if(query==null||"".equals(query)){
			if(filter.equals(query))
				return false;
			getLoaderManager().restartLoader(0,null, LocalMusicFragment.this);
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
		return 4;
	}

	@Override
	public long getProviderId() {
		return 0;
	}

}

/*
 * Shows the media store's artists with their album and track counts, and lets the user open or
 * queue an artist's songs. onActivityCreated sets up the list, adapter and long-press handling,
 * then starts loading. onCreateLoader queries the artists table, matching the name against the
 * search text when one is given, and the finished cursor goes to ArtistAdapter, which builds each
 * row from it on demand. Tapping opens a SongListFragment for the artist, and a long press runs a
 * separate media query that pushes each matching song onto the play queue.
 */
package com.quavomex.directcast.browser;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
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

import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.util.Utils;

public class ArtistFragment extends BaseBrowserFragment implements AdapterView.OnItemLongClickListener
{
	/**
	 * Created in onActivityCreated; the loader callbacks and clicks rely on it existing by then.
	 */
	private ArtistAdapter adapter;
	/**
	 * Search text used by the most recent onCreateLoader, empty for the full list;
	 * onQueryTextChange checks it before reloading.
	 */
	private String filter = "";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{	
	    super.onActivityCreated(savedInstanceState);

	    ListView lv = getListView();
	    lv.setFastScrollEnabled(true);
	    lv.setLongClickable(true);
	    // Long presses queue the artist's songs through onItemLongClick.
	    lv.setOnItemLongClickListener(this);

        adapter = new ArtistAdapter(getActivity());
	    setEmptyText(getString(R.string.no_media_files_found));
	    setListAdapter(adapter);
	    
	    
		// Begins loading through the base class with a null bundle, so no filter is applied.
		loadWithStoragePermission(null);
		Log.d("LocalArtistBrowser","onActivityCreated");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		Log.d("LocalArtistBrowser","onLoadFinished");
		
        // The adapter reads this cursor lazily in getView, so it has to stay open until
        // onLoaderReset swaps it out.
        adapter.setCursor(cursor);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Releases the cursor the loader is about to close; with a null cursor getCount returns 0.
		adapter.setCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.d("LocalArtistBrowser","onCreateLoader");
		
		// ARTIST_KEY is requested but never read by the adapter.
		String[] proj = 
			{Audio.Artists._ID, 
			Audio.Artists.ARTIST_KEY, 
			Audio.Artists.ARTIST,
			Audio.Artists.NUMBER_OF_ALBUMS,
			Audio.Artists.NUMBER_OF_TRACKS};
		
		String select = null;
		String[] selectionArgs = null;
		// Cleared first so an unfiltered reload records an empty filter.
		filter = "";
		
		if (args != null && args.containsKey("filter")) {
			// A single placeholder on the artist name: filter "ann" becomes "%ann%" and matches
			// any artist whose name contains it.
			select = String.format("%s like ?",Audio.Artists.ARTIST);
			
			filter = args.getString("filter");
			String filtmp = "%" + args.getString("filter") + "%"; 
			selectionArgs = new String[] { filtmp };
		}

		// No sort order is given, so rows follow the provider's default order.
		CursorLoader loader = new CursorLoader(getActivity(), Audio.Artists.EXTERNAL_CONTENT_URI, proj, select, selectionArgs, null);
		
		return loader;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		ArtistItem item = (ArtistItem) adapter.getItem(position);
				
		SongListFragment newFragment = new SongListFragment();
		// Type 2 matches getProviderType, and the artist name selects the songs.
		newFragment.openPlaylist(2, item.artist, false); 
		((MainActivity)getActivity()).showFragment(newFragment);
	}
	
	/**
	 * Queues every song whose ARTIST column equals name exactly; no screen is opened.
	 */
	void queueArtist(String name)
	{
        String[] mediacols = new String[]{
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
        final String selection = MediaStore.Audio.Media.ARTIST + "=?";
        final String[] selectionArgs = {
                name
        };
        
        // deliverResult gets the loaded cursor and queues each row.
        CursorLoader cl = new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,mediacols,selection,selectionArgs,null)
        {


			// Called with the query result: rows are queued in cursor order until addUrlToQueue
			// returns false, and the remaining rows are skipped.
			@Override
	        public void deliverResult(Cursor c)
	        {

	    		boolean added = true;
	    		
	    		// With no matching rows the loop never runs and added stays true, so the toast
	    		// still appears.
	    		while (c.moveToNext() && added)
	    		{
		            String url = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
		            String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		            String mime = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

	                added = addUrlToQueue(title, url, mime, 100, 0, false);
	    		}
	    		
	    		// Nothing else manages this loader, so it closes its own cursor and resets itself
	    		// after this one delivery.
	    		c.close();
	    		reset();
	    		// The confirmation appears only if no add failed.
	    		if (added)
	    			Utils.showShortToastRes(getActivity(), R.string.added_to_queue);
	        }
        };
		
		// Kicks off the one-off query; the results come back through deliverResult.
		cl.startLoading();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		
		ArtistItem item = (ArtistItem) adapter.getItem(position);
			
		queueArtist(item.artist);

		// Returning true consumes the long press so it does not also count as a click.
		return true;
	}

	
	/**
	 * Snapshot of one artist row, made anew on each getItem call.
	 */
	private class ArtistItem
	{
        int id;
        String artist;
        int albumCount;
        int trackCount;
    }
    
    private class ArtistAdapter extends BaseAdapter 
    {
    	Context context;
    	Cursor cursor;
    	
    	/**
    	 * Used by the loader callbacks; notifyDataSetChanged makes the list redraw from the new
    	 * cursor.
    	 */
    	void setCursor(Cursor c)
    	{
    		this.cursor = c;
    		notifyDataSetChanged();
    	}
    	
        public ArtistAdapter(Context ctx)
        {
            context = ctx;
        }
    	
        @Override
        public int getCount()
        {
            return (cursor==null) ? 0 : cursor.getCount();
        }

        @Override
        public Object getItem(int position) 
        {
        	// Repositions the shared cursor, so position has to be below getCount.
        	cursor.moveToPosition(position);
        	ArtistItem my = new ArtistItem();
        	
        	my.artist = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Artists.ARTIST));
        	my.id = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Artists._ID));
        	my.albumCount = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Artists.NUMBER_OF_ALBUMS));
        	my.trackCount = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Artists.NUMBER_OF_TRACKS));
        	
            return my;
        }

        @Override
        public long getItemId(int position)
        {
            // The position is returned as the id, so ids change whenever the cursor does.
            return position;
        }
        
        private class ArtistViewHolder
        {
        	ImageView cover;
        	TextView name;
        	TextView tracks;
        	TextView albums;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LayoutInflater layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View row = convertView;
	       	ArtistViewHolder holder;
             // The item is read before the row is chosen, so each call repositions the cursor.
             final ArtistItem item = (ArtistItem) getItem(position);

       		// Only new rows are inflated and searched for their children; recycled rows bring
       		// their holder in the tag.
       		if (convertView == null)
        	{
                row = layoutInflater.inflate(R.layout.artist_row, null);
           		holder = new ArtistViewHolder();
                holder.cover = (ImageView) row.findViewById(R.id.imageView1);
           		holder.name = (TextView) row.findViewById(R.id.textView1);
           		holder.tracks = (TextView) row.findViewById(R.id.textView2);
           		holder.albums = (TextView) row.findViewById(R.id.textView3);

           		row.setTag(holder);
        	}
        	else
        	{
           		holder = (ArtistViewHolder) row.getTag();
        	}
        	
            com.androidquery.AQuery wrapper = new com.androidquery.AQuery(row); 

           	wrapper.id(holder.name).text(item.artist);

           	// Counts are joined with localized labels; e.g. 12 tracks shows as "12 " followed by
           	// the songs string.
           	wrapper.id(holder.tracks).text(item.trackCount + " " + getString(R.string.songs));

        	wrapper.id(holder.albums).text(item.albumCount + " " + getString(R.string.albums));

        	
            return row;
        }
    }


	@Override
	protected ImageSource getPhotoItem(int index) 
	{
		// Artists provide no photo source.
		return null;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		// A submitted search reloads loader 0 with the query as the filter argument.
		Bundle args = new Bundle();
		args.putString("filter", query);
		
		getLoaderManager().restartLoader(0, args, this);

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		boolean handled = false;
		
		// Reload without a filter only once the box is emptied while a filter is active. E.g.
		// after searching "ann", clearing the box restarts with null args and filter becomes "",
		// so a second clear does nothing.
		if (getActivity() != null && ((newText == null) || "".equals(newText)) && !filter.equals(newText))
		{
			getLoaderManager().restartLoader(0, null, this);
			
			handled = true;
		}
		
		return handled;
	}

	@Override
	public String getCurrentPath() 
	{
		// Artists are not folders, so there is no path.
		return "";
	}

	@Override
	public int getProviderType() 
	{
		// Type 2 matches the value used with openPlaylist for artists.
		return 2;
	}

	@Override
	public long getProviderId() 
	{
		return 0;
	}

	
}

/*
 * Lists the audio albums in the media store in a fast-scrolling list and lets the user open or
 * queue them. onActivityCreated wires up the list and adapter, then starts loading through the
 * base class. onCreateLoader builds the album query, filtered by the search text when one is
 * given, and onLoadFinished hands the cursor to AlbumAdapter, which reads rows on demand. A tap
 * opens the album's songs in a SongListFragment, while a long press runs a one-off song query
 * whose rows are added to the play queue.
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

public class AlbumFragment extends BaseBrowserFragment implements AdapterView.OnItemLongClickListener
{
	/**
	 * Set in onActivityCreated; every loader callback and click handler uses it, so they rely on
	 * that having run first.
	 */
	private AlbumAdapter adapter;
	/**
	 * Last filter text given to onCreateLoader, empty when unfiltered; onQueryTextChange compares
	 * against it before reloading.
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
	    // Long presses come back to onItemLongClick, which queues the whole album instead of
	    // opening it.
	    lv.setOnItemLongClickListener(this);

        adapter = new AlbumAdapter(getActivity());
	    setEmptyText(getString(R.string.no_media_files_found));
	    setListAdapter(adapter);
	    
		// Starts loading via the base class with a null bundle, meaning no filter.
		loadWithStoragePermission(null);
		Log.d("LocalAlbumBrowser","onActivityCreated");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		Log.d("LocalAlbumBrowser","onLoadFinished");
		
        // The adapter keeps this cursor and reads from it on every getView, so it has to stay open
        // until onLoaderReset replaces it.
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
		// Drops the cursor the loader is about to close; getCount then reports 0, so the list
		// shows nothing.
		adapter.setCursor(null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Log.d("LocalAlbumBrowser","onCreateLoader");
		
		// NUMBER_OF_SONGS is read into AlbumItem, though getView shows only album and artist.
		String[] proj = 
			{Audio.Albums._ID, 
			Audio.Albums.ALBUM, 
			Audio.Albums.ARTIST,
			Audio.Albums.NUMBER_OF_SONGS};
		
		String select = null;
		String[] selectionArgs = null;
		// Reset first so a reload without args records the unfiltered state.
		filter = "";
		
		if (args != null && args.containsKey("filter")) {
			// Both placeholders get the same pattern, so an album matches when either its artist
			// or its title contains the text; e.g. filter "blue" gives "%blue%" twice.
			select = String.format("%s like ? or %s like ?",Audio.Albums.ARTIST,Audio.Albums.ALBUM);
			
			filter = args.getString("filter");
			String filtmp = "%" + args.getString("filter") + "%"; 
			selectionArgs = new String[] { filtmp, filtmp};
		}

		// No sort order is passed, so rows come in the provider's default order.
		CursorLoader loader = new CursorLoader(getActivity(), Audio.Albums.EXTERNAL_CONTENT_URI, proj, select, selectionArgs, null);
		
		return loader;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		AlbumItem item = (AlbumItem) adapter.getItem(position);
				
		SongListFragment newFragment = new SongListFragment();
		// Type 1 is the same value getProviderType returns for this browser; the album title
		// selects the songs.
		newFragment.openPlaylist(1, item.album, false);
		((MainActivity)getActivity()).showFragment(newFragment);
	}
	
	/**
	 * Queues every song whose ALBUM column equals name exactly, without opening any screen.
	 */
	void queueAlbum(String name)
	{
        String[] mediacols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.YEAR,
                MediaStore.Audio.Media.SIZE
        };
        final String selection = MediaStore.Audio.Media.ALBUM + "=?";
        final String[] selectionArgs = {
                name
        };

        // deliverResult gets the loaded cursor and queues each row.
        CursorLoader cl = new CursorLoader(getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,mediacols,selection,selectionArgs,null)
        {


			// Runs when the query result arrives: rows are queued in cursor order, and the loop
			// stops at the first row addUrlToQueue refuses, so later rows are skipped.
			@Override
	        public void deliverResult(Cursor c)
	        {

	    		boolean added = true;
	    		
	    		// If the query returns no rows the loop never runs, added stays true and the toast
	    		// still shows.
	    		while (c.moveToNext() && added)
	    		{
		            // DATA holds the file path that is passed as the queue URL.
		            String url = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
		            String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
		            String mime = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE));

	                added = addUrlToQueue(title, url, mime, 100, 0, false);
	    		}
	    		
	    		// This loader is not managed by the LoaderManager, so it closes its own cursor and
	    		// resets itself once the rows are read.
	    		c.close();
	    		reset();
	    		// The confirmation appears only when no add failed.
	    		if (added)
	    			Utils.showShortToastRes(getActivity(), R.string.added_to_queue);
	        }
        };
		
		// Starting the loader directly runs the query once; the result comes back through
		// deliverResult above.
		cl.startLoading();
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long id) 
	{
		
		AlbumItem item = (AlbumItem) adapter.getItem(position);
					
		queueAlbum(item.album);
		
		// Returning true consumes the long press so it does not also count as a click.
		return true;
	}

	
	/**
	 * Snapshot of one album row, built fresh by AlbumAdapter.getItem on each call.
	 */
	private class AlbumItem
	{
        String album;
        String artist;
        int songCount;
    }
    
    /**
     * Reads albums straight from the current cursor and keeps no copy of the rows.
     */
    private class AlbumAdapter extends BaseAdapter 
    {
    	Context context;
    	Cursor cursor;
    	
    	/**
    	 * Called by the loader callbacks; notifyDataSetChanged makes the list query getCount and
    	 * getView again.
    	 */
    	void setCursor(Cursor c)
    	{
    		this.cursor = c;
    		notifyDataSetChanged();
    	}
    	
        public AlbumAdapter(Context ctx)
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
        	// Moves the shared cursor, so position must be below getCount.
        	cursor.moveToPosition(position);
        	AlbumItem my = new AlbumItem();
        	
        	my.album = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Albums.ALBUM));
        	my.artist = cursor.getString(cursor.getColumnIndexOrThrow(Audio.Albums.ARTIST));
        	my.songCount = cursor.getInt(cursor.getColumnIndexOrThrow(Audio.Albums.NUMBER_OF_SONGS));
        	
            return my;
        }

        @Override
        public long getItemId(int position)
        {
            // The position is returned as the id, so ids hold only for the current cursor.
            return position;
        }
        
        private class AlbumViewHolder
        {
        	ImageView cover;
        	TextView title;
        	TextView subtitle;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LayoutInflater layoutInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View row = convertView;
	       	AlbumViewHolder holder;
            com.androidquery.AQuery wrapper;

             // The item is read before the row view is chosen, so every call repositions the
             // cursor.
             final AlbumItem item = (AlbumItem) getItem(position);

       		// Only new rows are inflated and searched for children; recycled rows reuse the holder
       		// stored in their tag.
       		if (convertView == null)
        	{
                row = layoutInflater.inflate(R.layout.album_row, null);               
           		holder = new AlbumViewHolder();
                holder.cover = (ImageView) row.findViewById(R.id.imageView1);
           		holder.title = (TextView) row.findViewById(R.id.textView1);
           		holder.subtitle = (TextView) row.findViewById(R.id.textView2);

           		row.setTag(holder);
        	}
        	else
        	{
           		holder = (AlbumViewHolder) row.getTag();
        	}
        		
      		// AQuery wraps the row so text can be set on the holder's views.
      		wrapper = new com.androidquery.AQuery(row);
         		
        	wrapper.id(holder.subtitle).text(item.artist);

        	wrapper.id(holder.title).text(item.album);

            return row;
        }
    }


	@Override
	protected ImageSource getPhotoItem(int index) 
	{
		// Albums supply no photo source; the base class gets null.
		return null;
	}
	
	@Override
	public boolean onQueryTextSubmit(String query) 
	{
		// Submitting a search reloads loader 0 with the query as the filter argument, replacing
		// the current cursor.
		Bundle args = new Bundle();
		args.putString("filter", query);
		
		getLoaderManager().restartLoader(0, args, this);

		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) 
	{
		boolean handled = false;
		
		// Reload unfiltered only when the box has been cleared and a filter is active; typing
		// alone changes nothing until submit. E.g. after searching "blue", clearing the box
		// restarts with null args, which sets filter back to "", so a second clear does nothing.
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
		// Albums are not browsed by folder, so the path is empty.
		return "";
	}

	@Override
	public int getProviderType() 
	{
		// Type 1 matches the value passed to openPlaylist for albums.
		return 1;
	}

	@Override
	public long getProviderId() 
	{
		return 0;
	}

	
}

/*
 * Exposes the rows of a media store cursor as an image source, turning each row's DATA path and
 * _ID into a LocalFile on request. A null or closed cursor reads as empty and still loading.
 */
package com.quavomex.directcast.browser;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.playable.MediaItem;

public class CursorPhotoProvider implements ImageSource {

	Activity activity;
	Cursor cursor;
	int type;
	
	public CursorPhotoProvider(Activity activity, Cursor c, int type)
	{
		this.activity = activity;
		this.cursor = c;
		this.type = type;
	}
	
	@Override
	public int getCount() 
	{
		if (cursor == null || cursor.isClosed())
			return 0;
		else
			return cursor.getCount();
	}

	@Override
	public MediaItem getItem(int position) 
	{
		LocalFile item = null;
		// A missing or closed cursor, or a position at or past the count, yields null instead of
		// an item.
		if (cursor != null && !cursor.isClosed() && position < cursor.getCount())
		{
			cursor.moveToPosition(position);
			String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
			int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
			item = new LocalFile(path, id);
		}
		
		return item;
	}

	@Override
	public MediaItem getItemAt(int position) 
	{
		// Returns the item after position; e.g. 4 yields row 5.
		return getItem(position+1);
	}
	
	@Override
	public int getPosition() 
	{
		// Reports the type given to the constructor as the position.
		return type;
	}

	@Override
	public boolean isCaptionsEnabled() 
	{
		return true;
	}

	@Override
	public boolean isLoading() 
	{
		// Counts as loading until a cursor is present, and again once that cursor is closed.
		return (cursor == null) ? true : cursor.isClosed();
	}

}

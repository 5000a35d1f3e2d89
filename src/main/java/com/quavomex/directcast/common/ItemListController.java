package com.quavomex.directcast.common;

import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.playable.MediaItem;

import java.util.ArrayList;
import java.util.List;

// Common provider for a list of items
public class ItemListController implements ImageSource {

    protected List<MediaItem> items;
    protected int totalCount;
    
	/**
	 * Leaves items null, so getCount, getItem and isLoading need items set before they are called.
	 */
	public ItemListController() 
	{
		
	}
    
	/**
	 * Keeps only items that are not seekable and whose URI starts with "image". count is the
	 * position of the chosen item in list; totalCount is its position among the kept items.
	 */
	public ItemListController(List<? extends MediaItem> list, int count)
    {
    	List<MediaItem> renderlist = new ArrayList<MediaItem>();
    	int remove = 0;
    	int index = 0;
    	
    	for (MediaItem item : list)
    	{
    		if (!item.isDirectory() && item.getMimeType().startsWith("image")) // only still images
    			renderlist.add(item);
    		else if (index < count)
    			remove++;
    		index++;
    	}
    
        this.items = renderlist;
        this.totalCount = count - remove; // discount hidden items
    }

	/**
	 * With all set, only seekable items are dropped; otherwise this matches the two-argument
	 * constructor.
	 */
	public ItemListController(List<? extends MediaItem> list, int count, boolean all)
    {
    	List<MediaItem> renderlist = new ArrayList<MediaItem>();
    	int remove = 0;
    	int index = 0;
    	
    	for (MediaItem item : list)
    	{
    		if (!item.isDirectory() && (all || item.getMimeType().startsWith("image"))) // images only, unless all items are wanted
    			renderlist.add(item);
    		else if (index < count)
    			remove++;
    		index++;
    	}
    
        this.items = renderlist;
        this.totalCount = count - remove; // discount hidden items
    }
    
	@Override
    public int getCount()
    {
        return items.size();
    }

	@Override
    public int getPosition()
    {
        // Returns the adjusted total, not an index into items.
        return totalCount;
    }

	@Override
    public MediaItem getItem(int position)
    {
    	// Positions at or past the end give null; negative positions reach List.get and throw
    	// IndexOutOfBoundsException.
    	if (position >= items.size())
    		return null;
    		
        return items.get(position);
    }

	@Override
    public MediaItem getItemAt(int position)
    {
        // Looks one ahead: getItemAt(0) returns getItem(1), and the last index gives null.
        return getItem(position+1);
    }

	@Override
	public boolean isCaptionsEnabled()
	{
		return false;
	}
	

	@Override
	public boolean isLoading()
	{
		// An empty filtered list reads as still loading, even when every item was dropped.
		return items.isEmpty();
	}
}

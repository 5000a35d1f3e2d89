/*
 * Shows the saved play lists, lets the user swipe rows away behind a yes or no confirmation, and
 * keeps the id of the queue item now playing on the receiver in the adapter. The adapter reloads
 * from the database on every resume and after each remote play event the id is refreshed. Tapping
 * a row asks the database for that list's queue size and switches the host activity to the play
 * queue section. onCreateView must run before onActivityCreated, since the latter uses the list
 * view it finds.
 */
package com.quavomex.directcast.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.SwipeToDeleteTouchListener;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.util.MediaInfoBuilder;

import java.util.List;

public class PlayListFragment extends CastFragmentBase
{
  /**
   * Set in onCreateView and first used in onActivityCreated.
   */
  private ListView listView;
  private PlayListAdapter adapter;
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(false);
    
    this.listView.setFastScrollEnabled(true);
    
    // The adapter stays empty (count 0) until reload runs in onResume.
    this.adapter = new PlayListAdapter(getActivity());
    setListAdapter(this.adapter);
    Log.d("PlayListFragment", "onActivityCreated");
    // A swipe only reports row positions; nothing is deleted until the user confirms.
    SwipeToDeleteTouchListener touchListener = new SwipeToDeleteTouchListener(this.listView, new SwipeToDeleteTouchListener.OnSwipeDeleteListener()
    {
      @Override
      public void onDismiss(ListView view, int[] positions)
      {
        PlayListFragment.this.confirmDelete(positions);
      }
    });
    touchListener.setEnabled(true);
    this.listView.setOnTouchListener(touchListener);
    this.listView.setOnScrollListener(touchListener.createScrollListener());
    Bundle args = getArguments();
    // An explicit queue item id in the arguments wins. Otherwise the id comes from the receiver
    // unless "shouldStart" is true. A missing "shouldStart" reads as false, so the receiver is
    // queried; null arguments do nothing here.
    if ((args != null) && (args.containsKey("current_play_list_item_id"))) {
      this.adapter.setCurrentItemId(args.getLong("current_play_list_item_id"));
    } else if ((args != null) && (!args.getBoolean("shouldStart")))
    {
      highlightCurrentItem();
    }
  }
  
  void confirmDelete(final int[] positions) {
    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Each removal drops the row from memory and deletes that play list from the database.
        for (int position : positions) {
          PlayListFragment.this.adapter.removeItem(position);
        }
        // One refresh after all removals, not one per row.
        PlayListFragment.this.adapter.notifyDataSetChanged();
      }
    });
    b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {}
    });
    b.setMessage(R.string.delete_confirm);
    b.create().show();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // Not attached here; the fragment manager adds the returned view to the container.
    View root = inflater.inflate(R.layout.layout_play_list, container, false);
    
    this.listView = ((ListView)root.findViewById(android.R.id.list));
    return root;
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    // Reloading on each resume picks up lists created or deleted while this screen was hidden.
    this.adapter.reload();
    highlightCurrentItem();
  }
  
  @Override
  protected void onRemotePlaying()
  {
    highlightCurrentItem();
  }
  
  // Marks the item the receiver is currently playing, if it comes from a play list.
  public void highlightCurrentItem() {
    // Does nothing when there is no remote media info, when it carries no queue item, or before
    // the adapter exists.
    MediaInfo mediaInfo = getRemoteMediaInfo();
    if (mediaInfo != null) {
      QueueItem item = MediaInfoBuilder.extractPlayQueueItem(mediaInfo);
      if ((item != null) && (this.adapter != null)) {
        // Uses the queue item's position field as the stored id.
        this.adapter.setCurrentItemId(item.position);
      }
    }
  }
  
  @Override
  protected ImageSource getPhotoItem(int position)
  {
    return null;
  }
  
  /**
   * Looks up the tapped list, queries its queue size (the result is not used), then switches
   * sections; this needs the host activity to be MainActivity.
   */
  protected void playItemAt(int position)
  {
    PlayListItem item = (PlayListItem)this.adapter.getItem(position);
    
    DatabaseHelper.getInstance(getActivity()).getPlayQueueSizeForList(item);
    
    ((MainActivity)getActivity()).selectSection(R.string.title_play_queue);
  }
  
  @Override
  public void onListItemClick(ListView listView, View convertView, int position, long l)
  {
    playItemAt(position);
  }
  
  /**
   * items is null until the first reload; getCount and getItem treat that as empty.
   */
  private class PlayListAdapter extends BaseAdapter { long currentItemId = 0L;
    Context context;
    List<PlayListItem> items;
    
    public PlayListAdapter(Context context) { this.context = context; }
    
    public void reload()
    {
      this.items = DatabaseHelper.getInstance(this.context).getPlayLists();
      notifyDataSetChanged();
    }
    
    public void removeItem(int position) {
      PlayListItem item = (PlayListItem)this.items.remove(position);
      DatabaseHelper.getInstance(this.context).deletePlayList(item.id);
    }
    
    public void setCurrentItemId(long itemId) {
      Log.d("PlayListFragment", "set current playing: " + itemId);
      this.currentItemId = itemId;
      notifyDataSetChanged();
    }
    
    @Override
    public int getCount()
    {
      return this.items == null ? 0 : this.items.size();
    }
    
    @Override
    public Object getItem(int position)
    {
      // Returns null for positions past the end instead of throwing.
      return (this.items != null) && (position < this.items.size()) ? this.items.get(position) : null;
    }
    
    @Override
    public long getItemId(int position)
    {
      // Row ids are positions, not database ids.
      return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService("layout_inflater");
      PlayListItem item = (PlayListItem)getItem(position);
      
      // Reuses a recycled row view when the list offers one.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.play_list_row, null);
      }
      TextView title = (TextView)convertView.findViewById(R.id.textView1);
      title.setText(item.name);
      
      TextView subtitle = (TextView)convertView.findViewById(R.id.textView2);
      // Counts above 1 use the plural string; 1 and 0 both use the singular one.
      subtitle.setText(PlayListFragment.this.getString(item.itemCount > 1 ? R.string.items : R.string.item, new Object[] { Integer.valueOf(item.itemCount) }));
      return convertView;
    }
  }
}

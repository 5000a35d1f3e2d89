/*
 * Shows the persisted play queue as a list, marks the item now playing and lets the user play,
 * swipe-delete, shuffle, clear or save the queue as a named play list. Items are loaded into
 * PlayQueueAdapter from DatabaseHelper, and each edit changes both the in-memory list and the
 * database. The playing marker comes from two sources: the bound PlayQueueService binder's current
 * media, and local broadcasts carrying an item id. Binding and receiver registration are paired in
 * onStart and onStop, and optionsEnabled must be set before the view is created because
 * onCreateView reads it.
 */
package com.quavomex.directcast.playlist;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.SwipeToDeleteTouchListener;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.DirectCastMediaPlayerActivity;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.util.MediaInfoBuilder;
import com.quavomex.directcast.util.Utils;

import java.util.LinkedList;
import java.util.List;

public class PlayQueueFragment extends CastFragmentBase
		implements PlayListChooserDialog.PlayListChooserListener {

	/**
	 * Assigned in onCreateView, which runs before onActivityCreated, so it is non-null when the
	 * list is configured.
	 */
	private ListView listView;
	private PlayQueueAdapter adapter;
	/**
	 * When true, the actions live in the options menu and the bottom pane starts hidden. When
	 * false, the pane keeps its layout visibility and its buttons carry the same three actions.
	 */
	private boolean optionsEnabled = true;
	private View bottomPane;

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		listView.setFastScrollEnabled(true);
		adapter = new PlayQueueAdapter(getActivity());
		setListAdapter(adapter);

		Log.d("PlayQueueFragment", "onActivityCreated");
		// On a swipe, each dismissed row is removed from the list and the database, and the list
		// is redrawn once afterwards. The bottom pane is hidden once nothing is left.
		SwipeToDeleteTouchListener touchListener =
				new SwipeToDeleteTouchListener(
						listView,
						new SwipeToDeleteTouchListener.OnSwipeDeleteListener(){
							@Override
							public void onDismiss(ListView listView, int[] positions) {
								for (int position: positions) {
									adapter.removeItem(position);
								}
								adapter.notifyDataSetChanged();
								if (adapter.getCount() == 0) {
									bottomPane.setVisibility(View.GONE);
								}
							}
						});
		touchListener.setEnabled(true);
		listView.setOnTouchListener(touchListener);
		listView.setOnScrollListener(touchListener.createScrollListener());

		// An explicit item id in the arguments marks that row directly. Otherwise, unless
		// shouldStart is true (getBoolean gives false when the key is absent), the current media
		// is looked up from the service, which only has an effect once it is bound.
		Bundle args = getArguments();
		if (args != null && args.containsKey("current_play_list_item_id")) {
			adapter.setCurrentItemId(args.getLong("current_play_list_item_id"));
		} else if (args != null && !args.getBoolean("shouldStart")) {
			playPendingMedia();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_play_queue, container,
				false);
		listView = (ListView) view.findViewById(android.R.id.list);
		bottomPane = view.findViewById(R.id.bottomPane);
		// setHasOptionsMenu decides whether onCreateOptionsMenu is called at all. The options
		// check there repeats this one.
		if (optionsEnabled) {
			setHasOptionsMenu(true);
			bottomPane.setVisibility(View.GONE);
		} else {
			setHasOptionsMenu(false);
		}

		View clear = view.findViewById(R.id.emptyQueue);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmClear();
			}
		});
		View shuffle = view.findViewById(R.id.shuffle);
		shuffle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmShuffle();
			}
		});
		View savePlayList = view.findViewById(R.id.save);
		savePlayList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showPlayListChooser();
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (optionsEnabled) {
			inflater.inflate(R.menu.play_queue, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_shuffle:
			confirmShuffle();
			break;
		case R.id.action_save:
			showPlayListChooser();
			break;
		case R.id.action_delete:
			confirmClear();
			break;
		default:
			handled = false;
		}
		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();
		Intent intent = new Intent(getActivity(), PlayQueueService.class);
		// BIND_AUTO_CREATE starts the service if needed. The binder arrives later in
		// onServiceConnected, so service stays null until then.
		getActivity().bindService(intent, playQueueConnection, Context.BIND_AUTO_CREATE);
		// Listens only for local broadcasts with this action; queueReceiver reads the current item
		// id from them.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(queueReceiver, new IntentFilter("PlayQueueService.notification"));
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unbindService(playQueueConnection);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(queueReceiver);
	}

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected. playPendingMedia and
	 * playPlaylistItem return early while it is null.
	 */
	private PlayQueueService.PlayQueueBinder service;
	private ServiceConnection playQueueConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
			Log.d("PlayQueueFragment", "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder _service) {
			Log.d("PlayQueueFragment", "onServiceConnected");
			service = (PlayQueueService.PlayQueueBinder) _service;
			// The first moment the binder is usable, so the playing marker is synced here as well
			// as in onResume and onRemotePlaying.
			playPendingMedia();
		}

	};

	@Override
	public void onResume() {
		super.onResume();
		// Reloads from the database on every resume, so changes made while the fragment was paused
		// show up.
		adapter.reloadAll();
		if (adapter.getCount() == 0) {
			bottomPane.setVisibility(View.GONE);
		}
		playPendingMedia();
	}

	@Override
	protected void onRemotePlaying() {
		playPendingMedia();
	}

	/**
	 * Maps the service's current MediaInfo back to a queue item and marks it by its position
	 * field. For example, if the media maps to an item with position 7, only the row whose
	 * item.position is 7 shows the playing icon.
	 */
	public void playPendingMedia() {
		if (service == null) return;
		MediaInfo mediaInfo = service.getCurrentMediaInfo();
		if (mediaInfo != null) {
			QueueItem QueueItem = MediaInfoBuilder.extractPlayQueueItem(mediaInfo);
			if (QueueItem != null && adapter != null) {
				adapter.setCurrentItemId(QueueItem.position);
			}
		}
	}

	private BroadcastReceiver queueReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The 0 default is never used, because the extra is checked first.
			if (intent.hasExtra("current_play_list_item_id")) {
				adapter.setCurrentItemId(
						intent.getLongExtra("current_play_list_item_id",0));
			}
		}
	};

	@Override
	protected ImageSource getPhotoItem(int index) {
		return null;
	}

	/**
	 * getItem returns null past the end of the list, and playPlaylistItem ignores a null item.
	 */
	protected void playItemAt(int position) {
		playPlaylistItem((QueueItem) adapter.getItem(position));
	}

	public void setOptionsEnabled(boolean optionsEnabled) {
		this.optionsEnabled = optionsEnabled;
	}

	@Override
	protected void playPlaylistItem(QueueItem item) {
		// Hands the item to the service. When options are enabled it also opens the player
		// activity with show_now_playing set; when they are disabled it only starts playback.
		if (item == null || service == null) return;
		service.playItem(item);
		if (optionsEnabled) {
			Intent intent = new Intent(getActivity(), DirectCastMediaPlayerActivity.class);
			intent.putExtra("show_now_playing", true);
			startActivity(intent);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		playItemAt(position);
	}

	void confirmShuffle() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Asks the database to shuffle the queue around the current item. A null result
				// leaves the list as it was.
				adapter.reloadFromCurrent();
			}
		});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.setMessage(R.string.shuffle_play_queue);
		AlertDialog alertDialog = b.create();
		alertDialog.show();
	}

	void confirmClear() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Empties both the in-memory list and the stored queue, so nothing comes back on
				// the next reloadAll.
				adapter.clearQueue();
				bottomPane.setVisibility(View.GONE);
			}
		});
		b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		b.setMessage(R.string.empty_list_confirmation);
		AlertDialog alertDialog = b.create();
		alertDialog.show();
	}

	@Override
	public void onNewPlayListRequested() {
		showNewPlayListDialog();
	}

	@Override
	public void onPlayListChosen(String listName) {
		DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());
		// The count is whatever savePlayQueueToPlayList returns. It is formatted together with the
		// list name into the toast.
		int count = helper.savePlayQueueToPlayList(listName);
		Utils.showShortToast(getActivity(),
				getString(R.string.added_to_play_list, count, listName));
	}

	void showPlayListChooser() {
		PlayListChooserDialog chooserDialog = new PlayListChooserDialog();
		// The target fragment lets the chooser call back onPlayListChosen or
		// onNewPlayListRequested on this instance.
		chooserDialog.setTargetFragment(this, 0);
		chooserDialog.show(getFragmentManager(), PlayListChooserDialog.class.getSimpleName());
	}

	void showNewPlayListDialog() {
		final EditText editText = new EditText(getActivity());
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.new_play_list)
				.setMessage(R.string.enter_play_list_name)
				.setView(editText)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Editable name = editText.getText();
						// A blank name closes the dialog without saving and without any message.
						if (name != null && !name.toString().isEmpty()) {
							String listName = name.toString();
							DatabaseHelper helper = DatabaseHelper.getInstance(getActivity());
							int count = helper.savePlayQueueToPlayList(listName);
							Utils.showShortToast(getActivity(),
									getString(R.string.added_to_play_list, count, listName));
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
	}

	/**
	 * Holds the queue rows and the id of the item that is playing. items is null until the first
	 * reloadAll, so getCount and getItem treat null as an empty list.
	 */
	private class PlayQueueAdapter extends BaseAdapter {

		List<QueueItem> items;
		Context context;
		/**
		 * Compared with QueueItem.position rather than a row index. At 0, any item whose position
		 * is 0 is marked as playing.
		 */
		long currentItemId = 0;

		public PlayQueueAdapter(Context context) {
			this.context = context;
		}

		public void reloadFromCurrent() {
			LinkedList<QueueItem> newItems = DatabaseHelper
					.getInstance(context).shuffleQueue(currentItemId);
			if (newItems != null) {
				items = newItems;
				notifyDataSetChanged();
			}
		}

		public void reloadAll() {
			items = DatabaseHelper.getInstance(context).getPlayQueue();
			notifyDataSetChanged();
		}

		/**
		 * Deletes the database row by the item's position field. The caller must call
		 * notifyDataSetChanged, as onDismiss does.
		 */
		public void removeItem(int position) {
			QueueItem toRemove = items.remove(position);
			DatabaseHelper.getInstance(context).deleteQueueItem(toRemove.position);
		}

		public void clearQueue() {
			items.clear();
			DatabaseHelper.getInstance(context).clearQueue();
			notifyDataSetChanged();
		}

		public void setCurrentItemId(long id) {
			Log.d("PlayQueueFragment", "set current playing: " + id);
			currentItemId = id;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null || position >= items.size() ?
					null : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plain indexes, so they change when items are removed or shuffled.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			QueueItem item = (QueueItem) getItem(position);

			// Reuses the recycled row when there is one. Visibility and icon are set on every
			// call, so a reused row never keeps stale state.
			if (view == null)
				view = inflater.inflate(R.layout.play_queue_row, null);
			ImageView playing = (ImageView) view.findViewById(R.id.playing);
			if (item.position == currentItemId) {
				playing.setVisibility(View.VISIBLE);
			} else {
				playing.setVisibility(View.INVISIBLE);
			}

			ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
			String type = item.getMimeType();
			// Chooses the icon by MIME prefix, for example "video/mp4" gives the video icon. Any
			// type not starting with video, image or audio gets the generic file icon.
			if (type.startsWith("video")) {
				imageView.setImageResource(R.drawable.video_small);
			} else if (type.startsWith("image")) {
				imageView.setImageResource(R.drawable.photo_small);
			} else if (type.startsWith("audio")) {
				imageView.setImageResource(R.drawable.music_small);
			} else {
				imageView.setImageResource(R.drawable.file_small);
			}

			TextView textView = (TextView) view.findViewById(R.id.textView);
			textView.setText(item.title);
			return view;
		}

	}

}

/*
 * Base list fragment that sends local media to a Cast receiver and adds media to a play queue.
 * onStart binds a local HTTP service and creates a cast listener; onResume registers that listener
 * with the cast manager, onPause removes it, and onStop clears both references again. To play an
 * item, it builds a MediaInfo on a background AsyncTask from either the item's direct URL or a URL
 * served by the bound HTTP service, then opens the photo player or the video player activity.
 * Media handed in from outside is kept in the application, retried when the service binds, the
 * receiver connects or the fragment resumes, and cleared once a player activity starts. Queue
 * additions go to a database and stop at five entries in the lite build.
 */
package com.quavomex.directcast.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.media.MediaRouter;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.androidquery.AQuery;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.image.ImageFetcher;
import com.quavomex.directcast.image.ImageCache.ImageCacheParams;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.DirectCastMediaPlayerActivity;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.mediaplayer.PhotoPlayerActivity;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;
import com.quavomex.directcast.promotion.RedeemCodeHelper;
import com.quavomex.directcast.service.HttpService;
import com.quavomex.directcast.util.MediaInfoBuilder;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

public abstract class CastFragmentBase extends ListFragment implements SearchView.OnQueryTextListener {

	/**
	 * Set from the application in onStart and onResume, or lazily when the options menu is built,
	 * and set to null in onStop.
	 */
	private VideoCastManager castManager;
	/**
	 * A new instance is created in each onStart and registered in onResume; onPause removes this
	 * same instance, so it must not be replaced between resume and pause.
	 */
	private VideoCastConsumerImpl castListener;

	protected ImageFetcher imageLoader;

	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected; while it is null,
	 * getStreamUrl returns null, so only items with a direct URL can play.
	 */
	private HttpService.LocalBinder httpService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			httpService = null;
			Log.d("CastFragmentBase", "onServiceDisconnected");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("CastFragmentBase", "onServiceConnected");
			httpService = (HttpService.LocalBinder) service;
			// media shared before the server was bound plays now
			playPendingMedia();

		}
	};

	/**
	 * These flags are static, so all instances share them, and onActivityCreated reloads them from
	 * the default shared preferences, which overwrites anything set through the setters.
	 */
	private static boolean showHiddenFiles = false;
	private static boolean showMediaFilesOnly = false;

	public static void setShowHiddenFiles(boolean showHiddenFiles) {
		CastFragmentBase.showHiddenFiles = showHiddenFiles;
	}

	public static void setShowMediaFilesOnly(boolean showMediaFilesOnly) {
		CastFragmentBase.showMediaFilesOnly = showMediaFilesOnly;
	}

	/**
	 * Saved under cast_back_stack in onSaveInstanceState and restored in onActivityCreated.
	 */
	protected Stack<String> backStack = new Stack<String>();

	/**
	 * The returned fetcher casts each data object to MediaItem and takes its bitmap from
	 * getThumbnail, so loadImage must only be given MediaItem instances; a subclass may return
	 * null, and onCreate, onResume, onPause and onDestroyView all allow for that.
	 */
	protected ImageFetcher createImageLoader(Context context) {
		return new ImageFetcher(context) {
			@Override
			protected Bitmap processBitmap(Object data) {
				return ((MediaItem) data).getThumbnail();
			}

			@Override
			protected void setImageDrawable(ImageView imageView, Drawable drawable) {
				// Each thumbnail is center-cropped, and after the drawable is set the view is
				// resized to 62 by 62 through AQuery.
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setImageDrawable(drawable);

				((AQuery) new AQuery(imageView).width(62)).height(62);
			}

		};
	}

	/**
	 * Called from onCreate after the memory cache percent is set to 0.25 and before the cache is
	 * attached, so an override can change any cache parameter.
	 */
	protected void configureImageCache(ImageCacheParams cacheParams) {
		// Override to customize
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = createImageLoader(getActivity());
		if (imageLoader != null) {
			ImageCacheParams cacheParams = new ImageCacheParams(getActivity(),
					"thumbs");
			cacheParams.setMemCacheSizePercent(0.25f);
			configureImageCache(cacheParams);

			imageLoader.setLoadingImage(CastApplication.getLoadingImage());

			// The cache is attached through the activity's support fragment manager, so the
			// fragment must already have an activity here.
			imageLoader.addImageCache(getActivity().getSupportFragmentManager(),
					cacheParams);
			imageLoader.setImageFadeIn(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences sharedPrefrences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// When the preferences are absent, hidden files stay hidden and media-only filtering is
		// on.
		showHiddenFiles = sharedPrefrences.getBoolean("show_hidden_files",
				false);
		showMediaFilesOnly = sharedPrefrences.getBoolean(
				"show_media_files_only", true);
		setHasOptionsMenu(true);

		// The saved stack comes back as a Serializable and is converted with Utils.toStack;
		// without the key, the empty stack from the field initializer remains.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("cast_back_stack"))
				backStack = Utils.toStack(savedInstanceState
						.getSerializable("cast_back_stack"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("cast_back_stack", backStack);
	}

	/**
	 * Hidden items fail unless hidden files are shown. With media-only filtering on, a
	 * non-directory passes only if its MIME type starts with video, image or audio, and
	 * directories skip that check. A null or empty filter then accepts the item; otherwise the
	 * display name must contain the filter, ignoring case, so filter Cat matches Concatenate.mp4.
	 */
	public static boolean matchesFilter(MediaItem item, String filter) {
		if (!showHiddenFiles && item.isHidden()) {
			return false;
		}

		if (showMediaFilesOnly && !item.isDirectory()) {
			String mimeType = item.getMimeType();
			if (!(mimeType.startsWith("video") || mimeType.startsWith("image") || mimeType
					.startsWith("audio"))) {
				return false;
			}
		}

		return filter == null || "".equals(filter)
				|| item.getDisplayName().toLowerCase().contains(filter.toLowerCase());
	}

	/**
	 * Hook called from onRemoteStatusChanged when the receiver reports playing; it does nothing by
	 * default.
	 */
	protected void onRemotePlaying() {

	}

	/**
	 * Hook called only when the receiver goes idle with reason finished; idle with any other
	 * reason does not call it.
	 */
	protected void onRemoteFinished() {

	}

	/**
	 * Decides both whether the search action is visible and whether this fragment is set as its
	 * query listener.
	 */
	protected boolean canSearch() {
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Clearing the menu first means repeated calls do not stack duplicate items on top of the
		// inflated menu.
		menu.clear();

		inflater.inflate(R.menu.media_list_fragment, menu);
		// The manager is fetched here if it is not set yet, because addMediaRouterButton needs it.
		if (castManager == null)
			castManager = CastApplication.getCastManager(getActivity());
		castManager
				.addMediaRouterButton(menu, R.id.direct_cast_media_route_menu_item);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		searchItem.setVisible(canSearch());

		if (canSearch()) {
			((SearchView) MenuItemCompat.getActionView(searchItem))
					.setOnQueryTextListener(this);
		}
	}

	/**
	 * Returns null when there is no manager or when the library throws a transient-disconnect or
	 * no-connection exception, so a null result covers both no connection and nothing loaded.
	 */
	protected MediaInfo getRemoteMediaInfo() {
		MediaInfo mediaInfo = null;
		if (castManager != null) {
			try {
				mediaInfo = castManager.getRemoteMediaInformation();
			} catch (TransientNetworkDisconnectionException
					| NoConnectionException e1) {
			}
		}
		return mediaInfo;
	}

	/**
	 * Buffering, playing and paused count as active; any other state, or a null manager, gives
	 * false. playWithConfirmation uses this to decide whether to ask before replacing the remote
	 * media.
	 */
	protected boolean isRemotePlaybackActive() {
		if (castManager != null) {
			int status = castManager.getPlaybackStatus();
			return status == MediaStatus.PLAYER_STATE_BUFFERING
					|| status == MediaStatus.PLAYER_STATE_PLAYING
					|| status == MediaStatus.PLAYER_STATE_PAUSED;
		}

		return false;
	}

	/**
	 * Called from the cast listener on each remote status update, so it runs only while the
	 * listener is registered between onResume and onPause. Only a playing state and idle with
	 * reason finished reach the hooks; idle with reason canceled is only logged, and every other
	 * case is ignored.
	 */
	void onRemoteStatusChanged() {
		int playerState = castManager.getPlaybackStatus();
		Log.d("CastFragmentBase",
				"onRemoteMediaPlayerStatusUpdated(), status: " + playerState);

		switch (playerState) {
		case MediaStatus.PLAYER_STATE_IDLE:
			int idleReason = castManager.getIdleReason();
			switch (idleReason) {
			case MediaStatus.IDLE_REASON_FINISHED:
				onRemoteFinished();
				break;
			case MediaStatus.IDLE_REASON_CANCELED:
				Log.d("CastFragmentBase", "Reason 2");
				break;
			}
			break;
		case MediaStatus.PLAYER_STATE_PLAYING:
			onRemotePlaying();
			break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// BIND_AUTO_CREATE starts the HTTP service if it is not running; the binder arrives later
		// in onServiceConnected.
		Intent intent = new Intent(getActivity(), HttpService.class);
		getActivity().bindService(intent, serviceConnection,
				Context.BIND_AUTO_CREATE);

		castManager = CastApplication.getCastManager(getActivity());
		// The listener is only created here; the manager does not call it until onResume registers
		// it.
		castListener = new VideoCastConsumerImpl()
		{

			@Override
			public void onConnected() {
				Toast.makeText(
						getActivity(),
						getString(R.string.connected),
						Toast.LENGTH_SHORT).show();
				// Pending media is sent as soon as the receiver connects.
				playPendingMedia();
			}

			@Override
			public void onDisconnected() {
				super.onDisconnected();
			}

			@Override
			public void onFailed(int reason, int errorCode) {

			}

			@Override
			public void onConnectionSuspended(int cause) {
				Log.d("CastFragmentBase",
						"onConnectionSuspended() was called with cause: "
								+ cause);
				Utils.showAlert(getActivity(),
						R.string.connection_temp_lost);
			}

			@Override
			public void onConnectivityRecovered() {
				Utils.showAlert(getActivity(),
						R.string.connection_recovered);
			}

			@Override
			public void onCastDeviceDetected(MediaRouter.RouteInfo route) {
			}

			@Override
			public void onRemoteMediaPlayerStatusUpdated() {
				onRemoteStatusChanged();
			}

		};

	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinding pairs with the bind in onStart, so every start must be matched by this stop.
		getActivity().unbindService(serviceConnection);

		// onStart and onResume set both references again.
		castManager = null;
		castListener = null;
	}

	@Override
	public void onResume() {
		com.google.sample.castcompanionlibrary.utils.LogUtils.LOGD("CastFragmentBase", "onResume() was called");
		try {
			// If getInstance throws a CastException, the assignment does not happen and
			// castManager keeps the instance set in onStart.
			castManager = VideoCastManager.getInstance(getActivity());
			if (null != castManager) {
				castManager.addVideoCastConsumer(castListener);
				// onPause decrements this counter, so each resume must be followed by a pause to
				// keep the count balanced.
				castManager.incrementUiCounter();

			}
		} catch (CastException e) {
			// ignore this exception here
		}
		if (imageLoader != null) {
			// Turns off the exit-early flag that onPause set, so thumbnail loading can work again.
			imageLoader.setExitTasksEarly(false);
		}
		playPendingMedia();
		super.onResume();
	}

	@Override
	public void onPause() {
		castManager.decrementUiCounter();
		castManager.removeVideoCastConsumer(castListener);

		if (imageLoader != null) {
			// Unpausing first lets loader tasks that are waiting on the pause flag continue and
			// then stop because of exit-early; after that, the cache is flushed.
			imageLoader.setPauseWork(false);
			imageLoader.setExitTasksEarly(true);

			imageLoader.flushCache();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (imageLoader != null)
			imageLoader.closeCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread of playOnRemote's task. Returns null if the item is null, if the
	 * service is not bound, or if serveRequest throws an IOException; in that last case the
	 * exception message is shown as an alert.
	 */
	protected String getStreamUrl(MediaItem item, QueueItem queueItem) {
		String url = null;

		if (item != null && httpService != null)
			try {
				url = httpService.serveRequest(item, queueItem);
			} catch (final IOException e) {
				e.printStackTrace();
				// called from a worker thread: the alert shows on the UI thread
				final Activity activity = getActivity();
				if (activity != null)
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Utils.showAlert(activity, e.getMessage());
						}
					});
			}

		return url;
	}

	/**
	 * Returns null for directories and when no URL can be obtained. Items with a direct URL use it
	 * as is, and all others are served through the HTTP service. When subtitle auto-loading is on,
	 * the item found by MediaInfoBuilder.resolveSource is also served, and if that fails the
	 * subtitle URL stays null.
	 */
	protected MediaInfo buildMediaInfo(MediaItem item, int startPoint,
			QueueItem queueItem) {
		MediaInfo mediaInfo = null;

		if (!item.isDirectory()) {
			String url = null;
			if (item.isDirectUrl()) {
				url = item.getDirectUrl();
			} else
				url = getStreamUrl(item, queueItem);

			if (url != null) {
				String subtitleUrl = null;
				if (CastApplication.isAutoLoadSubtitle()) {
					MediaItem subtitle = MediaInfoBuilder
							.resolveSource(item);
					if (subtitle != null) {
						subtitleUrl = getStreamUrl(subtitle, null);
					}
				}

				Log.d("CastFragmentBase",
						"url: " + url);
				mediaInfo = MediaInfoBuilder.buildMediaInfo(url,
						item, startPoint, queueItem, null, subtitleUrl);
			}
		}

		return mediaInfo;

	}

	protected void playItem(final MediaItem item, final int startPoint,
			boolean directPlay) {

		// directPlay skips the confirmation step; otherwise the dialog appears only while remote
		// playback is active.
		if (directPlay)
			playMedia(item, startPoint, null);
		else
			playWithConfirmation(item, startPoint);

	}

	protected void playWithConfirmation(final MediaItem item,
			final int startPoint) {
		if (isRemotePlaybackActive()) {
			PlayOnRemoteDialog playOnRemoteDlg = new PlayOnRemoteDialog();
			playOnRemoteDlg
					.setListener(new PlayOnRemoteDialog.ChoiceListener() {

						@Override
						public void onChoiceSelected(int index,
								String title) {
							// Index 0 is the first entry, which replaces the remote media; index 1
							// appends the item to the queue with this fragment's provider type and
							// id.
							switch (index) {
							case 0:
								playMedia(item, startPoint, null);
								break;
							case 1:
								addItemToQueue(item, getProviderType(),
										getProviderId());
								break;
							}
						}
					});
			playOnRemoteDlg.show(getActivity().getSupportFragmentManager(),
					"play_on_remote_confirmation");
		} else
			playMedia(item, startPoint, null);
	}

	/**
	 * Two-choice dialog that passes the tapped index and its label to the listener. The listener
	 * is kept only in a field, so taps are ignored when no listener is set.
	 */
	public static class PlayOnRemoteDialog extends DialogFragment {

		private ChoiceListener listener;

		public interface ChoiceListener {
			void onChoiceSelected(int index, String title);
		}

		public void setListener(ChoiceListener listener) {
			this.listener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			final String[] items = { getString(R.string.play_it),
					getString(R.string.append_to_queue) };

			builder.setTitle(R.string.play_on_remote_confirmation).setItems(
					items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							if (listener != null)
								listener.onChoiceSelected(which, items[which]);
						}
					});

			return builder.create();
		}
	}

	/**
	 * Defaults for subclasses without a provider: an empty path, type 0 and id 0; playOnRemote
	 * puts these into the photo player intent, and the queue methods store them.
	 */
	public String getCurrentPath() {
		return "";
	}

	public int getProviderType() {
		return 0;
	}

	public long getProviderId() {
		return 0;
	}

	/**
	 * Stores the item as pending media in the application and plays it at once only if a manager
	 * is held; otherwise a later connect, bind or resume picks it up.
	 */
	public void setCurrentMediaSource(MediaItem item) {
		CastApplication.setReceivedMedia(item);
		if (castManager != null)
			playPendingMedia();
	}

	/**
	 * Plays the pending item from 0, and the completion callback clears it only after a player
	 * activity has started. If the receiver is not connected, playOnRemote only shows an alert and
	 * the item stays pending for the next retry.
	 */
	private void playPendingMedia() {
		if (CastApplication.getReceivedMedia() != null) {
			Log.d("CastFragmentBase",
					"Play received media: " + CastApplication.getReceivedMedia());
			playOnRemote(CastApplication.getReceivedMedia(), 0, null, new Runnable() {

				@Override
				public void run() {
					Log.d("CastFragmentBase", "clear received media");
					CastApplication.setReceivedMedia((MediaItem) null);

				}
			});
		}
	}

	protected void playMedia(final MediaItem item, final int startPoint,
			final QueueItem queueItem) {
		playOnRemote(item, startPoint, queueItem, null);

	}

	/**
	 * With no connected manager, this only shows an alert. Otherwise it builds the MediaInfo off
	 * the UI thread, and back on that thread it does nothing if the fragment has lost its activity
	 * or the MediaInfo is null. Non-queue photos open the photo player; anything else stops the
	 * photo player through a local broadcast and opens the video player. onComplete runs only
	 * after one of these activities has started.
	 */
	public void playOnRemote(final MediaItem item, final int startPoint,
			final QueueItem queueItem, final Runnable onComplete) {
		Log.d("CastFragmentBase", "playOnRemote: " + item.getName());

		if (castManager == null || !castManager.isConnected()) {
			Utils.showAlert(getActivity(),
					R.string.connect_chromecast_first);
		} else
			new AsyncTask<Void, Void, MediaInfo>() {
				@Override
				protected MediaInfo doInBackground(Void... params) {
					return buildMediaInfo(item, startPoint, queueItem);
				}

				@Override
				protected void onPostExecute(final MediaInfo result) {
					if (getActivity() != null && result != null) {
						// media type 4 is a photo
						if (queueItem == null
								&& result.getMetadata().getMediaType() == 4) {
							Intent i = new Intent(getActivity(),
									PhotoPlayerActivity.class);
							i.putExtra("should_start_playing", true);
							i.putExtra("provider_type", getProviderType());
							i.putExtra("provider_id", getProviderId());
							i.putExtra("initial_index", startPoint);
							i.putExtra("current_path", getCurrentPath());
							i.putExtra("current_loader_bundle",
                                    getCurrentLoaderBundle());

							// Provider type 5 shares no source. For other types, an ordinary play
							// with no onComplete shares the source that getPhotoItem returns for
							// startPoint, while pending media, which comes with onComplete and
							// startPoint 0, shares a one-item list starting at index 0, which
							// matches initial_index.
							if (getProviderType() != 5) {
								if (onComplete == null) {
									ImageSource source = getPhotoItem(startPoint);
									PhotoPlayerActivity.setSharedProvider(source);

								} else {
									List<MediaItem> items = new LinkedList<MediaItem>();
									items.add(item);
									ItemListController mediaList = new ItemListController(
											items, 0);
									PhotoPlayerActivity
											.setSharedProvider(mediaList);

								}
							} else {
								PhotoPlayerActivity.setSharedProvider((ImageSource) null);
							}

							getActivity().startActivity(i);
						} else {
							stopPhotoPlayer();
							startMediaPlayerActivity(getActivity(), result, 0, true,
									queueItem);
						}

						if (onComplete != null)
							onComplete.run();
					}
				}
			}.execute();
	}

    /**
     * Value for the photo player's current_loader_bundle extra; null by default.
     */
    protected Bundle getCurrentLoaderBundle() {
        return null;
    }

    /**
     * Needs castManager to be set, as it is between onStart and onStop. A null queue item does
     * nothing. Otherwise the queue entry is turned back into a MediaItem on a worker thread, and
     * the result is played from 0 with the queue item attached; an IOException gives null, which
     * shows an operation-failed alert.
     */
    protected void playPlaylistItem(final QueueItem item) {
		if (item != null) {
			if (!castManager.isConnected()) {
				Utils.showAlert(
						getActivity(),
						R.string.connect_chromecast_first);
			} else {
				new AsyncTask<QueueItem, Void, MediaItem>() {
					@Override
					protected MediaItem doInBackground(QueueItem... data) {
						MediaItem mediaItem = null;
						try {
							mediaItem = MediaInfoBuilder
									.createMediaSource(data[0]);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return mediaItem;
					}

					@Override
					protected void onPostExecute(MediaItem result) {
						playLoadedMedia(result);
					}

					protected void playLoadedMedia(final MediaItem result) {
						if (result != null) {
							playMedia(result, 0, item);
						} else
							Utils.showAlert(getActivity(), R.string.operation_failed);
					}

				}.execute(item);

			}
		}
	}

	void stopPhotoPlayer() {
		// A local broadcast with this action reaches only receivers registered for it inside this
		// process.
		Intent i = new Intent("photoplayerservice.stop");
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
	}

	/**
	 * Provides the source that the photo player receives for an ordinary, non-pending photo play.
	 */
	protected abstract ImageSource getPhotoItem(int startPoint);

	protected void startMediaPlayerActivity(Context context, MediaInfo info,
			int startPoint, boolean shouldStartPlayback, QueueItem queueItem) {
		// The MediaInfo is converted to a Bundle with the companion library so it can travel as an
		// intent extra; when a queue item is given, its position and playlist item id are added as
		// extras as well.
		Bundle mediaBundle = com.google.sample.castcompanionlibrary.utils.Utils
				.fromMediaInfo(info);
		Intent intent = new Intent(context,
				DirectCastMediaPlayerActivity.class);
		intent.putExtra("media", mediaBundle);
		intent.putExtra("startPoint", startPoint);
		intent.putExtra("shouldStart", shouldStartPlayback);

		if (queueItem != null) {
			intent.putExtra("current_play_list_item_id", queueItem.position);
			intent.putExtra("current_play_list_item_order",
					queueItem.playListItemId);
		}
		context.startActivity(intent);
	}

	/**
	 * Returns false and adds nothing when the lite build already holds 5 or more queue entries;
	 * otherwise it stores the URL with a null subtitle, returns true, and shows a toast if
	 * showSummary is set.
	 */
	protected boolean addUrlToQueue(String name, String url, String mimeType,
			int providerType, long providerId, boolean showSummary) {
		DatabaseHelper db = DatabaseHelper
				.getInstance(getActivity());
		boolean result = true;
		// the lite version keeps at most 5 items in the queue
		if (RedeemCodeHelper.isLiteVersion(getActivity())
				&& db.getPlayQueueSize() >= 5) {

			Utils.showAlert(getActivity(),
					R.string.lite_playlist_prompt);
			result = false;
		} else {
			db.addToQueue(name, url, null, mimeType, providerType, providerId);

			if (showSummary) {
				Utils.showShortToastRes(
						getActivity(), R.string.added_to_queue);
			}
		}

		return result;
	}

	protected boolean addItemToQueue(MediaItem item, int providerType, long providerId) {
		return addItemToQueueWithFeedback(item, providerType, providerId, true);

	}

	/**
	 * Uses the same lite limit as addUrlToQueue; the item's name goes into the argument position
	 * where addUrlToQueue passes the URL.
	 */
	protected boolean addItemToQueueWithFeedback(MediaItem item, int providerType,
			long providerId, boolean showSummary) {
		DatabaseHelper db = DatabaseHelper
				.getInstance(getActivity());
		boolean result = true;
		if (RedeemCodeHelper.isLiteVersion(getActivity())
				&& db.getPlayQueueSize() >= 5) {

			Utils.showAlert(getActivity(),
					R.string.lite_playlist_prompt);
			result = false;
		} else {
			db.addToQueue(item.getTitle(), item.getName(), item.getSubtitle(),
					item.getMimeType(), providerType, providerId);

			if (showSummary) {
				Utils.showShortToastRes(
						getActivity(), R.string.added_to_queue);
			}
		}

		return result;
	}

	/**
	 * Adds non-directory items in list order until max is reached. max is the list size, or in the
	 * lite build the room left below 5. Example: with 3 entries already queued in the lite build,
	 * max is 2, so only the first two files are added, and a directory between them is skipped
	 * without being counted. The toast reports several items, one item, or none, and an empty list
	 * gives the none message.
	 */
	protected void addAllToQueue(List<? extends MediaItem> items, int providerType,
			long providerId) {
		if (items != null) {
			DatabaseHelper db = DatabaseHelper
					.getInstance(getActivity());
			int added = 0;
			int max = items.size();

			if (RedeemCodeHelper.isLiteVersion(getActivity())) {
				int count = db.getPlayQueueSize();

				if (count >= 5) {
					Utils.showAlert(
							getActivity(),
							R.string.lite_playlist_prompt);
					return;
				} else
					max = 5 - count;
			}

			for (MediaItem item : items) {
				if (item.isDirectory())
					continue;
				db.addToQueue(item.getTitle(), item.getName(), item.getSubtitle(),
						item.getMimeType(), providerType, providerId);

				added++;
				if (added >= max)
					break;
			}

			if (added > 1) {
				Utils.showShortToast(
						getActivity(),
						getString(R.string.items_added_to_queue, added));
			} else if (added == 1) {
				Utils.showShortToastRes(
						getActivity(), R.string.added_to_queue);
			} else
				Utils.showShortToastRes(
						getActivity(),
						R.string.no_media_files_added_to_queue);
		}
	}

	/**
	 * Returning false leaves the SearchView to its default handling of the query.
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {

		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

}

/*
 * Drives a photo slide show on a cast receiver from a bound service. A client binds and hands over
 * an ImageSource and a PlayerListener through PlayerBinder. It then seeks to a slide or starts the
 * show. Each slide's URL is either its direct URL or one served by the bound HttpService, and it
 * is loaded on the receiver with the slide delay as custom data. The show advances on receiver
 * status events, not on a local timer: when the receiver reports idle with a finished reason while
 * the show is running, the next slide is loaded. Slide delay and auto-loop are static, so all
 * instances share them, and each onCreate overwrites them from preferences.
 */
package com.quavomex.directcast.mediaplayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;
import com.quavomex.directcast.service.HttpService;
import com.quavomex.directcast.util.MediaInfoBuilder;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class PhotoPlayService extends Service {

	/**
	 * Sent to the receiver in every load's custom data; being static, a setSlideShowDelay call
	 * affects any later load until onCreate reads the stored preference again.
	 */
	private static int slideShowDelay = 10;
    /**
     * When set, running past the end wraps to index 0 instead of stopping, but only if the
     * provider has finished loading.
     */
    private static boolean autoLoop = false;

	private PlayerBinder binder = new PlayerBinder();
	private HttpService.LocalBinder httpBinder;

	/**
	 * playNextSlide increments this before reading, so starting a show from slide i plays i+1
	 * first instead of replaying i.
	 */
	private int currentIndex = 0;

	private VideoCastManager castManager;
	private VideoCastConsumerImpl castConsumer;

	/**
	 * Only gates the automatic advance in onPlaybackFinished; seekToIndex plays a slide whether or
	 * not this is set.
	 */
	private boolean slideShowRunning = false;

	//
	// Public interfaces
	//
	public class PlayerBinder extends Binder {

		public void setListener(PlayerListener listener) {
			PhotoPlayService.this.listener = listener;
		}

		/**
		 * The index is recorded even when no provider is set and false is returned, so
		 * onServiceConnected can replay it later. Otherwise it plays that slide and returns true
		 * even if the item is null or the load fails, because playSlide reports failures through
		 * the listener.
		 */
		public boolean seekToIndex(int index) {
			boolean success = false;
			currentIndex = index;
			if(photoProvider == null)
				return false;

			playSlide(photoProvider.getItem(index), photoProvider.getItemAt(index));
			success = true;

			return success;
		}

		public void setPhotoProvider(ImageSource provider) {
			photoProvider = provider;
		}

		/**
		 * Advances one slide at once; later slides follow only from finished-playback events in
		 * onRemoteMediaPlayerStatusUpdated.
		 */
		public void startSlideShow() {
            slideShowRunning = true;
			playNextSlide();
		}

		/**
		 * Used for a user stop, the stop broadcast, the end of the list and load errors alike; the
		 * listener is told before the flag is cleared.
		 */
		public void stopSlideShow() {
			if(listener != null) {
				listener.onPlaybackStopped();
			}
			slideShowRunning = false;
		}

        public boolean isSlideShowRunning() {
			return slideShowRunning;
		}

        public void toggleSlideShow() {
            if (slideShowRunning)
                stopSlideShow();
            else
                startSlideShow();
        }

        public int getCurrentIndex() {
            return currentIndex;
        }
    }

	/**
	 * Changes the value for every instance until the next onCreate reloads preferences.
	 */
	public static void setSlideShowDelay(int delay) {
		PhotoPlayService.slideShowDelay = delay;
	}

    public static void setAutoLoop(boolean autoLoop) { PhotoPlayService.autoLoop = autoLoop; }

	//
	// Listener
	//
	public static interface PlayerListener {
		/**
		 * showLoading and hideLoading follow the receiver's buffering and playing states.
		 */
		public void showLoading();
		public void hideLoading();
		public void showError(String error);
		public void onPlaybackStopped();
        public void onSlideChanged(int index);
	}

	private PlayerListener listener = null;

	//
	// Service methods
	//
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize CastManager
		castManager = CastApplication.getCastManager(this);
		// Receiver status changes are forwarded to this service; data messages are parsed as JSON
		// and passed to checkStatus.
		castConsumer = new VideoCastConsumerImpl() {
			@Override
			public void onRemoteMediaPlayerStatusUpdated() {
				PhotoPlayService.this.onRemoteMediaPlayerStatusUpdated();
			}

			@Override
			public void onDataMessageReceived(String status) {
				org.json.simple.JSONObject root = (org.json.simple.JSONObject) JSONValue.parse(status);
				checkStatus(root);
			}
		};

		// Bind to the HTTP service.
		bindService(new Intent(this, HttpService.class), serviceConnection, BIND_AUTO_CREATE);

		// Register for CastManager
		castManager = CastApplication.getCastManager(this);
		// The consumer is registered only when a cast manager exists.
		if( castManager != null ) {
			castManager.addVideoCastConsumer(castConsumer);
		}

		// Read slide show settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A stored value of another type makes its getter throw; the exception is swallowed, so
		// whichever read failed keeps its prior static value (10 and false on first start).
		try {
			slideShowDelay = prefs.getInt("slide_show_delay_int", 10);
            autoLoop = prefs.getBoolean("auto_loop", false);
		} catch (java.lang.ClassCastException e) {
		} catch (java.lang.Exception e) {
		}

		// Register stop slide show
		LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, new IntentFilter("photoplayerservice.stop"));
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");

		// Unregister for stop slide show
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);

		unbindService(serviceConnection);

		castManager.removeVideoCastConsumer(castConsumer);
		castManager = null;
		castConsumer = null;
	}

	//
	// Implementations
	//
	private static final String TAG = "PhotoPlayService";

	private ImageSource photoProvider;

	/**
	 * Playing hides the loading indicator and buffering shows it. Idle with a finished reason
	 * advances the show; paused and the other idle reasons only log.
	 */
	void onRemoteMediaPlayerStatusUpdated() {

		int status = castManager.getPlaybackStatus();
        Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: " + status);
		switch(status) {
			case MediaStatus.PLAYER_STATE_PLAYING:
				Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: PLAYER_STATE_PLAYING");
				notifyPlaying();
				break;
			case MediaStatus.PLAYER_STATE_PAUSED:
				Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: PLAYER_STATE_PAUSED");
				break;
			case MediaStatus.PLAYER_STATE_BUFFERING:
				Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: PLAYER_STATE_BUFFERING");
				notifyBuffering();
				break;
			case MediaStatus.PLAYER_STATE_IDLE:
				int reason = castManager.getIdleReason();
                Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: PLAYER_STATE_IDLE " + reason);
				switch (reason) {
					case MediaStatus.IDLE_REASON_CANCELED:
						Log.d(TAG, "Reason: IDLE_REASON_CANCELED");
						break;
					case MediaStatus.IDLE_REASON_FINISHED:
						Log.d(TAG, "Reason: IDLE_REASON_FINISHED");
						onPlaybackFinished();
						break;
				}
				break;
		}
	}

	private void checkStatus(org.json.simple.JSONObject root) {

		org.json.simple.JSONObject object = (org.json.simple.JSONObject)root.get("status");
		if (object == null)
			return;
	}

	private void notifyPlaying() {
		if(listener != null) {
			listener.hideLoading();
		}
	}
	private void notifyBuffering() {
		if(listener != null)
			listener.showLoading();
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			// With the binder cleared, resolveUrl returns null for items that have no direct URL.
			httpBinder = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			httpBinder = (HttpService.LocalBinder)service;
			// a photo asked for before the server was bound is cast now
			if (photoProvider != null)
				binder.seekToIndex(currentIndex);
		}
	};

	/**
	 * Any local broadcast with action photoplayerservice.stop ends the show the same way as the
	 * binder call.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			binder.stopSlideShow();
		}
	};

	/**
	 * Returns null when the HTTP service is not bound or serving throws IOException;
	 * buildMediaInfo treats null as no URL.
	 */
	protected String resolveUrl(MediaItem item, QueueItem queueItem) {
		String url = null;
		try {
			if(httpBinder != null) {
				url = httpBinder.serveRequest(item, queueItem);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return url;
	}

	private void onPlaybackFinished() {
		if(slideShowRunning) {
			playNextSlide();
		}
	}

	/**
	 * A null item from getItem is taken as the end of the list. Example: at index 4 of five items,
	 * index 5 gives null. With autoLoop on and loading done, the show wraps to 0; otherwise it
	 * stops. While the provider is still loading, it stops even with autoLoop on.
	 */
	private void playNextSlide() {
		if (photoProvider == null) {
			return;
		}

		currentIndex++;
		MediaItem item = photoProvider.getItem(currentIndex);
		if (item == null) {
			if (autoLoop) {
				if (!photoProvider.isLoading()) {
					currentIndex = 0;
					item = photoProvider.getItem(currentIndex);
				} else {
					binder.stopSlideShow();
					return;
				}
			} else {
				binder.stopSlideShow();
				return;
			}
		}

		// The listener hears the new index before the load is sent, so the page moves even if the
		// load then fails.
		if(listener != null) {
			listener.onSlideChanged(currentIndex);
		}

		playSlide(item, photoProvider.getItemAt(currentIndex));
	}

	protected void playSlide(MediaItem item, MediaItem next) {

		// A null item is ignored without telling the listener.
		if(item == null)
			return;

		MediaInfo info = buildMediaInfo(item, 0, null, next);

		// Loads with autoplay from position 0. Any of the three failures shows its message and
		// stops the show, so one failed slide ends it.
		try {
			org.json.JSONObject customData = new org.json.JSONObject();
			customData.put("slideShowDelay", slideShowDelay);
			castManager.loadMedia(info, true, 0, customData);
		} catch (TransientNetworkDisconnectionException e) {
			if(listener != null) {
				listener.showError(e.getMessage());
			}
			binder.stopSlideShow();
		} catch (NoConnectionException e) {
			if(listener != null) {
				listener.showError(e.getMessage());
			}
			binder.stopSlideShow();
		} catch (org.json.JSONException e) {
			if(listener != null) {
				listener.showError(e.getMessage());
			}
			binder.stopSlideShow();
		}
	}

	/**
	 * Returns null for a directory or when no URL can be found. The next item's URL is resolved
	 * the same way but without a queue item, and a null next item gives a null next URL.
	 */
	protected MediaInfo buildMediaInfo(MediaItem item, int extraType, QueueItem queueItem, MediaItem next) {
		if(item.isDirectory())
			return null;

		String url;

		if(item.isDirectUrl()) {
			url = item.getDirectUrl();
		} else {
            url = resolveUrl(item, queueItem);
		}

		if(url == null)
			return null;

		String nextUrl;
		if(next == null) {
			nextUrl = null;
		} else {
			if(next.isDirectUrl()) {
				nextUrl = next.getDirectUrl();
			} else {
                nextUrl = resolveUrl(next, null);
			}
		}
		return MediaInfoBuilder.buildMediaInfo(url, item, extraType, queueItem, nextUrl, null);
	}
}

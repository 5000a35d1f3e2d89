/*
 * Bound service that plays a queue of items on a Cast receiver and advances through it on its own.
 * It binds to HttpService to serve items that have no direct URL, and it listens to the cast
 * manager for status updates and custom data messages. When the receiver goes idle because an item
 * finished, auto play is on and the current media is not a standalone photo, it loads the queue
 * item after currentPosition from the database. currentPosition is updated whenever the receiver
 * reports playing an item from the queue. Clients use PlayQueueBinder to play an item, skip ahead
 * or stop auto play.
 */
package com.quavomex.directcast.playlist;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.service.HttpService;
import com.quavomex.directcast.util.MediaInfoBuilder;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayQueueService extends Service
{
  private VideoCastManager castManager;
  private VideoCastConsumerImpl castListener;
  /**
   * Static, so one value holds for every instance; read from preferences in onCreate, replaceable
   * through setSlideShowDelay, and sent to the receiver with each load.
   */
  private static int slideShowDelay = 10;
  
  private HttpService.LocalBinder httpService;
  
  private PlayQueueBinder binder = new PlayQueueBinder();
  /**
   * The playListItemId of the queue item last seen playing; playNext asks the database for the
   * item after it, starting from 0.
   */
  private int currentPosition = 0;
  /**
   * Starts true, so nothing advances until an item is played through this service or the receiver
   * reports PLAYING.
   */
  private boolean autoPlayStopped = true;
  
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
      // While unbound, getStreamUrl returns null, and items without a direct URL fail with a
      // toast.
      PlayQueueService.this.httpService = null;
      Log.d("PlayQueueService", "onServiceDisconnected");
    }
    
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder)
    {
      Log.d("PlayQueueService", "onServiceConnected");
      PlayQueueService.this.httpService = ((HttpService.LocalBinder)iBinder);
    }
  };
  
  @Override
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    
    this.castManager = CastApplication.getCastManager(this);
    
    this.castListener = new VideoCastConsumerImpl()
    {
      @Override
      public void onRemoteMediaPlayerStatusUpdated()
      {
        Log.d("PlayQueueService", "onRemoteMediaPlayerStatusUpdated()");
        
        PlayQueueService.this.onRemoteStatusUpdated();
      }
      
      @Override
      public void onDataMessageReceived(String message)
      {
        org.json.simple.JSONObject json = (org.json.simple.JSONObject)org.json.simple.JSONValue.parse(message);
        PlayQueueService.this.handleStatus(json);
      }
    };
    // Flag 1 is Context.BIND_AUTO_CREATE. Binding is asynchronous, so httpService stays null until
    // onServiceConnected runs.
    bindService(new Intent(this, HttpService.class), this.serviceConnection, 1);
    this.castManager = CastApplication.getCastManager(this);
    if (this.castManager != null) {
      this.castManager.addVideoCastConsumer(this.castListener);
    }
    
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    try {
      // A stored value of another type throws ClassCastException and leaves the delay as it was,
      // 10 on a fresh start.
      slideShowDelay = sp.getInt("slide_show_delay_int", 10);
    } catch (ClassCastException e) {
    } catch (Exception e) {}
  }
  
  public static void setSlideShowDelay(int delay)
  {
    slideShowDelay = delay;
  }
  
  private void handleStatus(org.json.simple.JSONObject json)
  {
    // Only a message shaped like {"status":{"playerState":"ERROR"}} has an effect: an error
    // broadcast. Other messages are ignored.
    org.json.simple.JSONObject status = (org.json.simple.JSONObject)json.get("status");
    if (status != null) {
      String playerState = (String)status.get("playerState");
      if ((playerState != null) && (playerState.equals("ERROR"))) {
        showPlayerError();
      }
    }
  }
  
  @Override
  public void onDestroy()
  {
    // Unregisters the listener so status updates stop reaching this service once it is destroyed.
    unbindService(this.serviceConnection);
    this.castManager.removeVideoCastConsumer(this.castListener);
    this.castManager = null;
    this.castListener = null;
  }
  
  void onRemoteStatusUpdated()
  {
    int playerState = this.castManager.getPlaybackStatus();
    Log.d("PlayQueueService", "onRemoteMediaPlayerStatusUpdated(), status: " + playerState);
    // Only IDLE with reason FINISHED can advance the queue; CANCELED is only logged; PLAYING
    // records the position; all other states are ignored.
    switch (playerState)
    {
    case MediaStatus.PLAYER_STATE_IDLE:
      switch (this.castManager.getIdleReason())
      {
      case MediaStatus.IDLE_REASON_FINISHED:
        playNextIfReady();
        break;
      case MediaStatus.IDLE_REASON_CANCELED:
        Log.d("PlayQueueService", "Reason 2");
      }
      break;
    case MediaStatus.PLAYER_STATE_PLAYING:
      onPlaying();
      break;
    }
  }
  
  protected String getStreamUrl(MediaItem item, QueueItem queueItem) {
    String url = null;
    if ((item != null) && (this.httpService != null)) {
      try {
        // An IOException from the HTTP service yields a null URL, which buildMediaInfo turns into
        // a null result.
        url = this.httpService.serveRequest(item, queueItem);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return url;
  }
  
  private void onPlaying() {
    updateCurrentPosition();
    // Any PLAYING report turns auto play back on, even for media that carries no queue item.
    this.autoPlayStopped = false;
  }
  
  private void showPlayerError()
  {
    // Sent as a local broadcast, so only receivers inside this app get the error flag.
    Intent notificationIntent = new Intent("PlayQueueService.notification");
    notificationIntent.putExtra("PlayQueueService.state.error", true);
    LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
  }
  
  private boolean isPhotoPlaying() {
    if (this.castManager != null) {
      try {
        MediaInfo mediaInfo = this.castManager.getRemoteMediaInformation();
        if (mediaInfo != null) {
          MediaMetadata mm = mediaInfo.getMetadata();
          // Media type 4 is MediaMetadata.MEDIA_TYPE_PHOTO. A photo cast without a queue item
          // counts as a standalone photo and blocks auto-advance; a photo from the queue does not.
          if ((mm != null) && (mm.getMediaType() == 4) && 
            (MediaInfoBuilder.extractPlayQueueItem(mediaInfo) == null)) {
            return true;
          }
        }
      }
      catch (TransientNetworkDisconnectionException e) {
        e.printStackTrace();
      } catch (NoConnectionException e) {
        e.printStackTrace();
      }
    }
    
    return false;
  }
  
  private void playNextIfReady() {
    // Advances only when auto play is on and no standalone photo is showing.
    if (!this.autoPlayStopped) {
      boolean photoPlaying = isPhotoPlaying();
      if (!photoPlaying) {
        playNext();
      }
    }
  }
  
  protected void playNext() {
    // At the end of the queue the database returns null and playback just stops.
    QueueItem next = DatabaseHelper.getInstance(this).getQueueItemAfter(this.currentPosition);
    if (next != null) {
      playQueueItem(next);
    }
  }
  
  protected void playQueueItem(final QueueItem queueItem)
  {
    if (queueItem != null) {
      // Without a connection the user gets a toast and the auto play flag is left unchanged.
      if (!this.castManager.isConnected()) {
        Utils.showLongToastRes(this, R.string.connect_chromecast_first);
      } else {
        // Set before the async load, so an item started through the binder turns auto play on.
        this.autoPlayStopped = false;
        
        // Builds the media source on a background thread; onPostExecute then loads it from the
        // main thread.
        new AsyncTask<QueueItem, Void, MediaItem>() {
          @Override
          protected MediaItem doInBackground(QueueItem... params) {
            MediaItem mediaItem = null;
            try {
              // An IOException leaves mediaItem null, which startPlayback reports as a failed
              // operation.
              mediaItem = MediaInfoBuilder.createMediaSource(params[0]);
            } catch (IOException e) {
              e.printStackTrace();
            }
            return mediaItem;
          }
          
          @Override
          protected void onPostExecute(MediaItem mediaItem) {
            startPlayback(mediaItem);
          }
          
          protected void startPlayback(final MediaItem mediaItem) {
            // an item that can't be loaded or served is not sent, and the user is told
            MediaInfo mediaInfo = mediaItem == null ? null : PlayQueueService.this.buildMediaInfo(mediaItem, 0, queueItem);
            if (mediaInfo == null) {
              Utils.showLongToastRes(PlayQueueService.this, R.string.operation_failed);
            } else {
              try {
                // Sends the current slide show delay as custom data, with autoplay on and a start
                // position of 0.
                JSONObject customData = new JSONObject();
                customData.put("slideShowDelay", PlayQueueService.slideShowDelay);
                PlayQueueService.this.castManager.loadMedia(mediaInfo, true, 0, customData);
                Intent intent = new Intent("PlayQueueService.notification");
                Log.d("PlayQueueService", "Broadcasting CURRENT_PLAY_LIST_ITEM_ID: " + queueItem.position);
                // Broadcasts the queue item's position so listeners can mark the item now playing.
                intent.putExtra("current_play_list_item_id", queueItem.position);
                LocalBroadcastManager.getInstance(PlayQueueService.this).sendBroadcast(intent);
              } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
              } catch (NoConnectionException e) {
                e.printStackTrace();
              } catch (JSONException e) {
                e.printStackTrace();
              }
            }
          }
        }
          .execute(queueItem);
      }
    }
  }
  
  /**
   * Uses the item's direct URL when it has one, otherwise a URL from the HTTP service. A subtitle
   * URL is served only when auto-load is on and a subtitle source resolves. Returns null when no
   * stream URL can be made.
   */
  protected MediaInfo buildMediaInfo(MediaItem item, int rotation, QueueItem queueItem) {
    String streamUrl = null;
    if (item.isDirectUrl()) {
      streamUrl = item.getDirectUrl();
    } else {
      streamUrl = getStreamUrl(item, queueItem);
    }
    if (streamUrl != null) {
      Log.d("PlayQueueService", "url: " + streamUrl);
      String subtitleUrl = null;
      if (CastApplication.isAutoLoadSubtitle()) {
        MediaItem subtitleItem = MediaInfoBuilder.resolveSource(item);
        if (subtitleItem != null) {
          subtitleUrl = getStreamUrl(subtitleItem, null);
        }
      }
      return MediaInfoBuilder.buildMediaInfo(streamUrl, item, rotation, queueItem, null, subtitleUrl);
    }
    return null;
  }
  
  private void updateCurrentPosition() {
    if (this.castManager != null) {
      try {
        MediaInfo mediaInfo = this.castManager.getRemoteMediaInformation();
        if (mediaInfo != null) {
          QueueItem queueItem = MediaInfoBuilder.extractPlayQueueItem(mediaInfo);
          if (queueItem != null) {
            // Stores playListItemId, the value playNext later passes to getQueueItemAfter.
            this.currentPosition = queueItem.playListItemId;
          }
        }
      }
      catch (TransientNetworkDisconnectionException e) {
        e.printStackTrace();
      } catch (NoConnectionException e) {
        e.printStackTrace();
      }
    }
  }
  
  public class PlayQueueBinder extends Binder
  {
    public PlayQueueBinder() {}
    
    /**
     * Skips even when auto play is stopped, and goes through playQueueItem, which turns auto play
     * back on.
     */
    public void skipToNext()
    {
      PlayQueueService.this.playNext();
    }
    
    /**
     * Blocks only automatic advance; skipToNext and playItem still work and turn auto play back
     * on.
     */
    public void stopAutoPlay() {
      PlayQueueService.this.autoPlayStopped = true;
    }
    
    public boolean isAutoPlaying() {
      return !PlayQueueService.this.autoPlayStopped;
    }
    
    /**
     * Returns null when the cast connection is down or lost.
     */
    public MediaInfo getCurrentMediaInfo() {
      try {
        return PlayQueueService.this.castManager.getRemoteMediaInformation();
      } catch (TransientNetworkDisconnectionException e) {
        e.printStackTrace();
      } catch (NoConnectionException e) {
        e.printStackTrace();
      }
      return null;
    }
    
    public void playItem(QueueItem queueItem)
    {
      PlayQueueService.this.playQueueItem(queueItem);
    }
  }
}

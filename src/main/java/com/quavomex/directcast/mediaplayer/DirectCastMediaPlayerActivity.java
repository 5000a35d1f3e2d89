/*
 * Now-playing screen built on the cast manager and the bound play-queue service. onCreate wires
 * the views and binds the queue service. On a fresh start it also loads the media passed in the
 * extras and adds the queue fragment. The buttons call the cast manager or the queue binder.
 * showState is the one place that refreshes the title, the state text and which buttons show. It
 * runs when the binder connects, on resume, after Stop, and on each remote status update while the
 * screen is resumed. playQueue is null until the service connects, so each use of it is guarded.
 */
package com.quavomex.directcast.mediaplayer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.PlayQueueFragment;
import com.quavomex.directcast.playlist.PlayQueueService;
import com.quavomex.directcast.util.Utils;

/**
 * The now-playing screen: what the receiver plays and its state, play/pause, stop and next
 * (through the play queue), the play queue below, and the subtitle controls. Started with
 * "media" and "shouldStart", it loads that media first.
 */
public class DirectCastMediaPlayerActivity extends AppCompatActivity
{
    private VideoCastManager castManager;
    private MediaInfo mediaInfo;
    private TextView titleView;
    private TextView stateView;
    private Button playPauseButton;
    private Button stopButton;
    private Button nextButton;
    /**
     * Null before onServiceConnected and again after onServiceDisconnected.
     */
    private PlayQueueService.PlayQueueBinder playQueue;

    private final ServiceConnection playQueueConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            playQueue = (PlayQueueService.PlayQueueBinder) service;
            // Refreshes at once because the Next and Stop buttons depend on whether the queue is
            // auto-playing, which cannot be known before the binder arrives.
            showState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            playQueue = null;
        }
    };

    private final VideoCastConsumerImpl castConsumer = new VideoCastConsumerImpl()
    {
        @Override
        public void onRemoteMediaPlayerStatusUpdated()
        {
            showState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_player);
        titleView = (TextView) findViewById(R.id.mediaTitle);
        stateView = (TextView) findViewById(R.id.mediaState);
        playPauseButton = (Button) findViewById(R.id.playPause);
        stopButton = (Button) findViewById(R.id.stop);
        nextButton = (Button) findViewById(R.id.next);
        castManager = CastApplication.getCastManager(this);
        bindService(new Intent(this, PlayQueueService.class), playQueueConnection, BIND_AUTO_CREATE);

        // An activity started without extras gets an empty Bundle, so each lookup below returns
        // its default: no media, shouldStart false and start point 0.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mediaInfo = com.google.sample.castcompanionlibrary.utils.Utils.toMediaInfo(extras.getBundle("media"));
        // Runs only on a first creation. After a restore, the fragment manager brings back the
        // queue fragment itself, so doing this again would load the media a second time and add a
        // second fragment.
        if (savedInstanceState == null)
        {
            if (extras.getBoolean("shouldStart") && mediaInfo != null)
            {
                try
                {
                    castManager.loadMedia(mediaInfo, true, extras.getInt("startPoint"), null);
                }
                catch (TransientNetworkDisconnectionException | NoConnectionException e)
                {
                    Utils.showShortToastRes(this, R.string.connection_error);
                }
            }
            PlayQueueFragment queue = new PlayQueueFragment();
            queue.setOptionsEnabled(false);
            // The fragment gets a copy of the extras, so it sees the same media bundle without
            // sharing the intent's Bundle.
            queue.setArguments(new Bundle(extras));
            getSupportFragmentManager().beginTransaction().add(R.id.queue, queue).commit();
        }

        findViewById(R.id.subtitles).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(DirectCastMediaPlayerActivity.this, SubtitleActivity.class);
                // The subtitle screen receives the title currently shown, which showState may have
                // replaced with the title the receiver reports.
                intent.putExtra("current_media_title", titleView.getText().toString());
                startActivity(intent);
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // Any state other than paused is treated as a pause request; the button is
                    // shown only while playing or paused.
                    if (castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_PAUSED)
                        castManager.play();
                    else
                        castManager.pause();
                }
                catch (TransientNetworkDisconnectionException | NoConnectionException e)
                {
                    Utils.showShortToastRes(DirectCastMediaPlayerActivity.this, R.string.connection_error);
                }
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stops the queue's auto-play before stopping the receiver, then refreshes at once
                // instead of waiting for the next status update.
                if (playQueue != null)
                    playQueue.stopAutoPlay();
                try
                {
                    castManager.stop();
                }
                catch (TransientNetworkDisconnectionException | NoConnectionException e)
                {
                    Utils.showShortToastRes(DirectCastMediaPlayerActivity.this, R.string.connection_error);
                }
                showState();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (playQueue != null)
                    playQueue.skipToNext();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the bindService call in onCreate.
        unbindService(playQueueConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Listens for status updates and counts as visible UI only between onResume and onPause;
        // onPause undoes both calls.
        castManager.addVideoCastConsumer(castConsumer);
        castManager.incrementUiCounter();
        showState();
    }

    @Override
    protected void onPause()
    {
        castManager.removeVideoCastConsumer(castConsumer);
        castManager.decrementUiCounter();
        super.onPause();
    }

    void showState()
    {
        try
        {
            // Prefers the media the receiver reports as playing. With no connection, or nothing
            // playing remotely, it keeps the media taken from the extras.
            MediaInfo playing = castManager.getRemoteMediaInformation();
            if (playing != null)
                mediaInfo = playing;
        }
        catch (TransientNetworkDisconnectionException | NoConnectionException e)
        {
        }
        titleView.setText(mediaInfo != null && mediaInfo.getMetadata() != null ? mediaInfo.getMetadata().getString(MediaMetadata.KEY_TITLE) : "");
        int state = castManager.getPlaybackStatus();
        switch (state)
        {
            case MediaStatus.PLAYER_STATE_PLAYING:
                stateView.setText(R.string.state_playing);
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                stateView.setText(R.string.state_paused);
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                stateView.setText(R.string.state_buffering);
                break;
            default:
                stateView.setText(R.string.state_idle);
        }
        boolean autoPlaying = playQueue != null && playQueue.isAutoPlaying();
        // Play/pause shows only while playing or paused, labelled play when paused. Stop shows
        // when the receiver is not idle or the queue is auto-playing. Next shows only while
        // auto-playing. For example, buffering without auto-play shows Stop alone.
        playPauseButton.setText(state == MediaStatus.PLAYER_STATE_PAUSED ? R.string.play : R.string.pause);
        playPauseButton.setVisibility(state == MediaStatus.PLAYER_STATE_PLAYING || state == MediaStatus.PLAYER_STATE_PAUSED ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(state != MediaStatus.PLAYER_STATE_IDLE || autoPlaying ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(autoPlaying ? View.VISIBLE : View.GONE);
    }
}

package com.quavomex.directcast.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.PlayQueueFragment;
import com.quavomex.directcast.util.Utils;

/**
 * The now-playing screen: what the receiver plays and its state, the play queue below, and
 * the subtitle controls. Started with "media" and "shouldStart", it loads that media first.
 */
public class DirectCastMediaPlayerActivity extends AppCompatActivity
{
    private VideoCastManager castManager;
    private MediaInfo mediaInfo;
    private TextView titleView;
    private TextView stateView;

    private final com.google.sample.castcompanionlibrary.cast.a.d castConsumer = new com.google.sample.castcompanionlibrary.cast.a.d()
    {
        @Override
        public void e()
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
        castManager = CastApplication.getCastManager(this);

        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        mediaInfo = com.google.sample.castcompanionlibrary.a.b_2.a(extras.getBundle("media"));
        if (savedInstanceState == null)
        {
            if (extras.getBoolean("shouldStart") && mediaInfo != null)
            {
                try
                {
                    castManager.a(mediaInfo, true, extras.getInt("startPoint"), null);
                }
                catch (com.google.sample.castcompanionlibrary.cast.c.d | com.google.sample.castcompanionlibrary.cast.c.b_2 e)
                {
                    Utils.showShortToastRes(this, R.string.connection_error);
                }
            }
            PlayQueueFragment queue = new PlayQueueFragment();
            queue.setOptionsEnabled(false);
            queue.setArguments(new Bundle(extras));
            getSupportFragmentManager().beginTransaction().add(R.id.queue, queue).commit();
        }

        findViewById(R.id.subtitles).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(DirectCastMediaPlayerActivity.this, SubtitleActivity.class);
                intent.putExtra("current_media_title", titleView.getText().toString());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        castManager.a(castConsumer);
        castManager.d();
        showState();
    }

    @Override
    protected void onPause()
    {
        castManager.b(castConsumer);
        castManager.e();
        super.onPause();
    }

    void showState()
    {
        try
        {
            MediaInfo playing = castManager.x();
            if (playing != null)
                mediaInfo = playing;
        }
        catch (com.google.sample.castcompanionlibrary.cast.c.d | com.google.sample.castcompanionlibrary.cast.c.b_2 e)
        {
        }
        titleView.setText(mediaInfo != null && mediaInfo.e() != null ? mediaInfo.e().getString(MediaMetadata.KEY_TITLE) : "");
        switch (castManager.G())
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
    }
}

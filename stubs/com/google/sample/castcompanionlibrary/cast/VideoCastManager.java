/*
 * Stand-in for the Cast companion library's VideoCastManager, with the TV receiver on this machine:
 * loading media fetches its URL over HTTP the way a receiver does, at a steady rate as it plays,
 * and reports BUFFERING, PLAYING and, when the stream ends (a photo: after its slide show delay),
 * IDLE/FINISHED; a failed fetch ends IDLE with an error status message. Pause holds the stream
 * (PAUSED), play goes on, stop ends it (IDLE/CANCELED). The subtitle named by the loaded media,
 * and data messages, set the subtitle state it keeps, and "query_subtitle" answers a
 * SUBTITLE_STATUS from it. It logs what it loaded and fetched.
 */
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.CastException;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;
import com.google.sample.castcompanionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoCastManager extends BaseCastManager
{
    private static VideoCastManager instance;
    private static final int BYTES_PER_MILLISECOND = 1000;

    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private MediaInfo media;
    private int state = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private volatile int loads;
    private boolean paused;
    private String subtitleUrl = "";
    private String subtitleCharset = "auto";
    private boolean subtitleVisible;

    private VideoCastManager(Context context)
    {
        super(context);
    }

    /**
     * The instance is made on first use, and a fresh one without consumers or state whenever the
     * application context differs, where the library throws CastException until it has been
     * initialized.
     */
    public static synchronized VideoCastManager getInstance(Context context) throws CastException
    {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new VideoCastManager(context.getApplicationContext());
        return instance;
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer)
    {
        consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer)
    {
        consumers.remove(consumer);
    }

    /** The media loaded on the receiver. */
    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException
    {
        checkConnectivity();
        return media;
    }

    /** The player state. */
    public int getPlaybackStatus()
    {
        return state;
    }

    /** Why the player is idle. */
    public int getIdleReason()
    {
        return idleReason;
    }

    /** What the receiver loaded and fetched, a line each. */
    public List<String> getLog()
    {
        return new ArrayList<String>(log);
    }

    /** Loads media: the receiver fetches its URL. */
    public void loadMedia(final MediaInfo info, boolean autoPlay, int position, JSONObject customData)
            throws TransientNetworkDisconnectionException, NoConnectionException
    {
        // autoPlay and position are ignored: every load buffers and then plays from the start,
        // unlike the library, which passes both to the receiver.
        checkConnectivity();
        if (info == null)
            return;
        final int load;
        synchronized (this)
        {
            // Each load and each stop bumps loads, so the receiver thread of an older load leaves
            // its read loop, and setState drops that load's late states.
            load = ++loads;
            media = info;
            paused = false;
        }
        JSONObject subtitle = customData(info).optJSONObject("subtitleOptions");
        subtitleUrl = subtitle != null ? subtitle.optString("url") : "";
        subtitleCharset = subtitle != null ? subtitle.optString("charset", subtitleCharset) : subtitleCharset;
        subtitleVisible = !subtitleUrl.isEmpty();
        final long slideDelay = 1000L * (customData != null ? customData.optInt("slideShowDelay", 10) : 10);
        log.add("load " + info.getContentId() + " (" + info.getContentType() + ")");
        setState(load, MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.IDLE_REASON_NONE);
        new Thread("receiver")
        {
            @Override
            public void run()
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(info.getContentId()).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    if (connection.getResponseCode() >= 400)
                        throw new IOException("HTTP " + connection.getResponseCode());
                    String type = connection.getContentType();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[16384];
                    long bytes = 0;
                    int read;
                    setState(load, MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
                    while (load == loads && (read = in.read(buffer)) > 0)
                    {
                        bytes += read;
                        // plays at 1 MB/s; a pause holds the stream where it is
                        Thread.sleep(read / BYTES_PER_MILLISECOND);
                        synchronized (VideoCastManager.this)
                        {
                            while (paused && load == loads)
                                VideoCastManager.this.wait();
                        }
                    }
                    in.close();
                    log.add("fetched " + info.getContentId() + " " + type + " " + bytes + " bytes");
                    if (info.getMetadata() != null && info.getMetadata().getMediaType() == 4)
                        Thread.sleep(slideDelay);
                    setState(load, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
                }
                catch (Exception e)
                {
                    log.add("failed " + info.getContentId() + ": " + e);
                    if (setState(load, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR))
                        sendToConsumers("{\"status\":{\"playerState\":\"ERROR\"}}");
                }
            }
        }.start();
    }

    private static JSONObject customData(MediaInfo info)
    {
        return info.getCustomData() != null ? info.getCustomData() : new JSONObject();
    }

    /** Holds what plays where it is. */
    public synchronized void pause() throws TransientNetworkDisconnectionException, NoConnectionException
    {
        checkConnectivity();
        paused = true;
        log.add("pause");
        setState(loads, MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
    }

    /** Goes on playing what was paused. */
    public synchronized void play() throws TransientNetworkDisconnectionException, NoConnectionException
    {
        checkConnectivity();
        paused = false;
        notifyAll();
        log.add("play");
        setState(loads, MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
    }

    /** Ends what plays. */
    public void stop() throws TransientNetworkDisconnectionException, NoConnectionException
    {
        checkConnectivity();
        log.add("stop");
        onStopApplication();
    }

    @Override
    protected void onStopApplication()
    {
        int load;
        synchronized (this)
        {
            media = null;
            load = ++loads;
            notifyAll();
        }
        setState(load, MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
    }

    /** Announces the state of this load, if it is still the current one; false when it is not. */
    private boolean setState(final int load, final int newState, final int reason)
    {
        if (load != loads)
            return false;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (VideoCastManager.this)
                {
                    if (load != loads)
                        return;
                    state = newState;
                    idleReason = reason;
                }
                for (VideoCastConsumerImpl consumer : consumers)
                    consumer.onRemoteMediaPlayerStatusUpdated();
            }
        });
        return true;
    }

    /** Sends a data message ({"operation":..., "params":{...}}) to the receiver. */
    public void sendDataMessage(String message) throws TransientNetworkDisconnectionException, NoConnectionException
    {
        checkConnectivity();
        log.add("message " + message);
        try
        {
            // The message is parsed here as the receiver would parse it, so text that is not JSON
            // is only logged, unlike the library, which sends the string as it is on its data
            // namespace.
            JSONObject json = new JSONObject(message);
            JSONObject params = json.optJSONObject("params");
            String operation = json.optString("operation");
            if ("subtitle".equals(operation))
            {
                subtitleUrl = params.optString("url");
                subtitleCharset = params.optString("charset", subtitleCharset);
            }
            else if ("subtitle_charset".equals(operation))
                subtitleCharset = params.optString("charset", subtitleCharset);
            else if ("show_subtitle".equals(operation))
                subtitleVisible = true;
            else if ("hide_subtitle".equals(operation))
                subtitleVisible = false;
            else if ("query_subtitle".equals(operation))
            {
                JSONObject status = new JSONObject().put("url", subtitleUrl).put("visible", subtitleVisible)
                        .put("offset", 0).put("fontSize", 100).put("color", "rgba(255,255,255,1.0)")
                        .put("bkColor", "rgba(0,0,0,0.0)").put("charset", subtitleCharset);
                sendToConsumers(new JSONObject().put("type", "SUBTITLE_STATUS").put("status", status).toString());
            }
        }
        catch (JSONException e)
        {
            log.add("bad message: " + e.getMessage());
        }
    }

    private void sendToConsumers(final String message)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (VideoCastConsumerImpl consumer : consumers)
                    consumer.onDataMessageReceived(message);
            }
        });
    }
}

/*
 * Stand-in for the Cast companion library's BaseCastManager, as a device on this machine:
 * it has one route, the TV receiver, chosen (or left) from the cast menu item.
 */
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.sample.castcompanionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.sample.castcompanionlibrary.cast.exceptions.NoConnectionException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseCastManager
{
    protected final Context context;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final List<VideoCastConsumerImpl> consumers =
            new CopyOnWriteArrayList<VideoCastConsumerImpl>();
    private boolean connected;
    private boolean stopOnDisconnect;

    protected BaseCastManager(Context context)
    {
        this.context = context;
    }

    /** A screen of the app became visible. */
    public void incrementUiCounter()
    {
    }

    /** A screen of the app was hidden. */
    public void decrementUiCounter()
    {
    }

    /** Whether the receiver stops playing when the app disconnects. */
    public void setStopOnDisconnect(boolean stopAppOnExit)
    {
        stopOnDisconnect = stopAppOnExit;
    }

    /** Connected to the receiver. */
    public boolean isConnected()
    {
        return connected;
    }

    /** The cast item of the menu: choosing it connects to the receiver, or disconnects. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId)
    {
        final MenuItem item = menu.findItem(menuResourceId);
        item.setTitle(connected ? "Disconnect" : "Cast");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                if (connected)
                    disconnect();
                else
                    connect();
                item.setTitle(connected ? "Disconnect" : "Cast");
                return true;
            }
        });
        return item;
    }

    public void connect()
    {
        connected = true;
        for (VideoCastConsumerImpl consumer : consumers)
        {
            consumer.onConnected();
            consumer.onApplicationConnected(new ApplicationMetadata(), "session-1", true);
        }
    }

    public void disconnect()
    {
        connected = false;
        if (stopOnDisconnect)
            onStopApplication();
        for (VideoCastConsumerImpl consumer : consumers)
            consumer.onDisconnected();
    }

    protected abstract void onStopApplication();

    protected void checkConnectivity() throws NoConnectionException
    {
        if (!connected)
            throw new NoConnectionException("Not connected to the receiver");
    }
}

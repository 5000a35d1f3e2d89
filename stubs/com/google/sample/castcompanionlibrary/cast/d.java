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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class d
{
    protected final Context context;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final List<com.google.sample.castcompanionlibrary.cast.a.d> consumers =
            new CopyOnWriteArrayList<com.google.sample.castcompanionlibrary.cast.a.d>();
    private boolean connected;
    private boolean stopOnDisconnect;

    protected d(Context context)
    {
        this.context = context;
    }

    /** A screen of the app became visible. */
    public void d()
    {
    }

    /** A screen of the app was hidden. */
    public void e()
    {
    }

    /** Whether the receiver stops playing when the app disconnects. */
    public void c(boolean stopAppOnExit)
    {
        stopOnDisconnect = stopAppOnExit;
    }

    /** Connected to the receiver. */
    public boolean f()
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
        for (com.google.sample.castcompanionlibrary.cast.a.d consumer : consumers)
        {
            consumer.a();
            consumer.a(new ApplicationMetadata(), "session-1", true);
        }
    }

    public void disconnect()
    {
        connected = false;
        if (stopOnDisconnect)
            onStopApplication();
        for (com.google.sample.castcompanionlibrary.cast.a.d consumer : consumers)
            consumer.b();
    }

    protected abstract void onStopApplication();

    protected void checkConnectivity() throws com.google.sample.castcompanionlibrary.cast.c.b_2
    {
        if (!connected)
            throw new com.google.sample.castcompanionlibrary.cast.c.b_2("Not connected to the receiver");
    }
}

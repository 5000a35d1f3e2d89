/* Stand-in for the Cast companion library's VideoCastConsumerImpl: callbacks from the TV receiver, each a no-op to override. */
package com.google.sample.castcompanionlibrary.cast.a;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public class d
{
    /** Connected to the receiver. */
    public void a()
    {
    }

    /** Disconnected from the receiver. */
    public void b()
    {
    }

    /** Connection failed. */
    public void a(int resource, int statusCode)
    {
    }

    /** Connection suspended. */
    public void a(int cause)
    {
    }

    /** Connection recovered. */
    public void c()
    {
    }

    /** A route was selected. */
    public void a(MediaRouter.RouteInfo route)
    {
    }

    /** The remote player's status changed. */
    public void e()
    {
    }

    /** A data message came from the receiver. */
    public void b(String message)
    {
    }

    /** The receiver application connected. */
    public void a(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched)
    {
    }
}

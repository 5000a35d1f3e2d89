/* Stand-in for the Cast companion library's VideoCastConsumerImpl: callbacks from the TV receiver, each a no-op to override. */
package com.google.sample.castcompanionlibrary.cast.callbacks;

import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;

public class VideoCastConsumerImpl
{
    /** Connected to the receiver. */
    public void onConnected()
    {
    }

    /** Disconnected from the receiver. */
    public void onDisconnected()
    {
    }

    /** Connection failed. */
    public void onFailed(int resourceId, int statusCode)
    {
    }

    /** Connection suspended. */
    public void onConnectionSuspended(int cause)
    {
    }

    /** Connection recovered. */
    public void onConnectivityRecovered()
    {
    }

    /** A route was selected. */
    public void onCastDeviceDetected(MediaRouter.RouteInfo route)
    {
    }

    /** The remote player's status changed. */
    public void onRemoteMediaPlayerStatusUpdated()
    {
    }

    /** A data message came from the receiver. */
    public void onDataMessageReceived(String message)
    {
    }

    /** The receiver application connected. */
    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched)
    {
    }
}

/*
 * Bound service that owns one HttpServer and hands out URLs for media items. Clients bind, get the
 * LocalBinder and call serveRequest, which starts the server on first use. startServer builds the
 * server for the address from Utils.getLocalIpAddress(true) and tries ports upward from 13170
 * until one starts. The server lives until the service is destroyed, when onDestroy stops it.
 */
package com.quavomex.directcast.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quavomex.directcast.playable.HttpServer;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.playlist.QueueItem;

import java.io.IOException;

public class HttpService extends Service {

	/**
	 * Null until the first successful start, and null again after a start fails on every port;
	 * serveRequest uses null to decide whether it must start the server.
	 */
	private HttpServer server = null;
	private LocalBinder binder = new LocalBinder();
	
	public HttpService() {
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("HttpService", "onCreate() executed");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("HttpService", "onStartCommand() executed");
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (server != null)
			server.stop();
		Log.d("HttpService", "onDestroy() executed");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	
	public class LocalBinder extends Binder {

	    public void startServer() throws IOException {
	    	Log.d("HttpService", "startServer() executed");
	    	
	    	if(server == null) {
		    	String ipAddr = Utils.getLocalIpAddress(true);
		    	server = new HttpServer(ipAddr, 13170);
	    	}

			// try the next port until the server starts; past a hundred ports the failure is
			// not the port (such as an address this device lacks), and the next request tries anew
			int cntr = 13170;
	    	// Worked case: if 13170 and 13171 are taken, the first failure moves the server to
	    	// 13171, the second to 13172, and it starts there. Ports 13170 through 13270 are
	    	// tried, 101 in all. When 13270 fails, cntr becomes 13271 and the error is rethrown.
	    	while(true) {
		    	try {
					server.start();
					break;
				} catch (IOException e) {
					Log.d("HttpService", e.getMessage());
					cntr++;
					if (cntr > 13170 + 100) {
						server = null;
						throw e;
					}
					server.setPort(cntr);
				}
	    	}
	    	
	    }
	    
	    /**
	     * Returns the URL the server builds for this media and queue item. If every port fails,
	     * the IOException from startServer reaches the caller and no URL is returned.
	     */
	    public String serveRequest(MediaItem mediaItem, QueueItem queueItem) throws IOException {
	    	// if server currently not running
	    	
	    	if(server == null) {
	    		startServer();
	    	}
	    	
	    	return server.getUrl(mediaItem, queueItem);
	    	
	    }
	  }
	
	
}

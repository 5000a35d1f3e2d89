/*
 * Reads a user's Picasa Web Albums data through a PicasawebService and turns each feed entry into
 * a PicasaItem. fetchFeed issues the request, and fetchAlbums and fetchPhotos build item lists
 * from the user feed or from an album's feed. loadAlbums and loadPhotos wrap those two for callers
 * that want a null result instead of an exception. The service and user id given to the
 * constructor are shared by all these calls.
 */
package com.quavomex.directcast.cloud.googleplus;

import android.util.Log;

import com.google.gdata.util.ServiceException;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.GphotoFeed;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.data.photos.UserFeed;
import com.quavomex.directcast.util.HostSettings;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AlbumFetcher {
    private final static String TAG = com.google.sample.castcompanionlibrary.utils.LogUtils.makeLogTag(AlbumFetcher.class);

    com.google.gdata.client.photos.PicasawebService service;
    String userId;


    public AlbumFetcher(com.google.gdata.client.photos.PicasawebService service, String userId) {
        this.service = service;
        this.userId = userId;
    }

    /**
     * The service result is cast to the requested feed class without a check. With no service, no
     * request is made and null is returned, which fetchAlbums passes on as a null list.
     */
    public <T extends GphotoFeed> T fetchFeed(
            String feedUrl, Class<T> feedClass)
            throws ServiceException, IOException {
        return service == null ? null : (T) service.getFeed(new URL(feedUrl), feedClass);
    }

    public List<PicasaItem> fetchAlbums(String userId) throws ServiceException, IOException {
        // The host comes from HostSettings under the key "picasa", with the public Picasa address
        // as the default, so the URL is that host followed by /data/feed/api/user/ and the user
        // id.
        UserFeed userFeed = fetchFeed(HostSettings.get("picasa", "https://picasaweb.google.com") + "/data/feed/api/user/" + userId, UserFeed.class);
        if (userFeed == null) {
            return null;
        }
        List<GphotoEntry> entries = userFeed.getEntries();
        List<PicasaItem> items = new ArrayList<PicasaItem>();
        for (GphotoEntry entry : entries) {
            // Each user feed entry is re-wrapped as an AlbumEntry so that the item reports itself
            // as a directory; albums get an empty parent path.
            items.add(new PicasaItem(new AlbumEntry(entry), "", service));
        }
        return items;
    }

    public List<PicasaItem> fetchPhotos(String userId, AlbumEntry album) throws ServiceException, IOException {
        AlbumFeed albumFeed = album.getFeed();
        List<PicasaItem> items = new ArrayList<PicasaItem>();
        for (GphotoEntry entry : albumFeed.getEntries()) {
            // Each photo carries the album name as its parent path, which PicasaItem returns from
            // getDetails and uses in getImagePath.
            items.add(new PicasaItem(new PhotoEntry(entry), album.getName(), service));
        }
        return items;
    }

    public List<PicasaItem> loadAlbums() {
        try {
            return fetchAlbums(userId);
        } catch (AuthenticationException e) {
            // This catch must come before the ServiceException one because AuthenticationException
            // is a subclass of it; every failure ends in a null return.
            Log.e(TAG, "Token expired, invalidating");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException error) {
            error.printStackTrace();
        }
        return null;
    }

    public List<PicasaItem> loadPhotos(AlbumEntry album) {
        try {
            return fetchPhotos(userId, album);
        } catch (AuthenticationException e) {
            Log.e(TAG, "Token expired, invalidating");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ServiceException error) {
            error.printStackTrace();
        }
        return null;
    }


}

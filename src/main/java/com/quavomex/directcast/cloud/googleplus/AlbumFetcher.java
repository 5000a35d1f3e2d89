package com.quavomex.directcast.cloud.googleplus;

import android.util.Log;

import com.google.gdata.b.u;
import com.google.gdata.b.w;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.AlbumFeed;
import com.google.gdata.data.photos.GphotoEntry;
import com.google.gdata.data.photos.GphotoFeed;
import com.google.gdata.data.photos.PhotoEntry;
import com.google.gdata.data.photos.UserFeed;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AlbumFetcher {
    private final static String TAG = com.google.sample.castcompanionlibrary.utils.LogUtils.makeLogTag(AlbumFetcher.class);

    com.google.gdata.a.d.a_2 service;
    String userId;


    public AlbumFetcher(com.google.gdata.a.d.a_2 service, String userId) {
        this.service = service;
        this.userId = userId;
    }

    public <T extends GphotoFeed> T fetchFeed(
            String feedUrl, Class<T> feedClass)
            throws u, IOException {
        return service == null ? null : (T) service.a(new URL(feedUrl), feedClass);
    }

    public List<PicasaItem> fetchAlbums(String userId) throws u, IOException {
        UserFeed userFeed = fetchFeed("https://picasaweb.google.com/data/feed/api/user/" + userId, UserFeed.class);
        if (userFeed == null) {
            return null;
        }
        List<GphotoEntry> entries = userFeed.f();
        List<PicasaItem> items = new ArrayList<PicasaItem>();
        for (GphotoEntry entry : entries) {
            items.add(new PicasaItem(new AlbumEntry(entry), "", service));
        }
        return items;
    }

    public List<PicasaItem> fetchPhotos(String userId, AlbumEntry album) throws u, IOException {
        AlbumFeed albumFeed = album.a();
        List<PicasaItem> items = new ArrayList<PicasaItem>();
        for (GphotoEntry entry : albumFeed.f()) {
            items.add(new PicasaItem(new PhotoEntry(entry), album.l(), service));
        }
        return items;
    }

    public List<PicasaItem> loadAlbums() {
        try {
            return fetchAlbums(userId);
        } catch (w e) {
            Log.e(TAG, "Token expired, invalidating");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (u error) {
            error.printStackTrace();
        }
        return null;
    }

    public List<PicasaItem> loadPhotos(AlbumEntry album) {
        try {
            return fetchPhotos(userId, album);
        } catch (w e) {
            Log.e(TAG, "Token expired, invalidating");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (u error) {
            error.printStackTrace();
        }
        return null;
    }


}

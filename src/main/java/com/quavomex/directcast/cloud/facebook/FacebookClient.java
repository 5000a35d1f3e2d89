/*
 * Lists and resolves Facebook albums, photos and videos through the Graph API, turning JSON
 * responses into FacebookItem entries that each keep a reference back to this client. The album,
 * photo and video list calls build a first-page URL with a page size of 25. They hand it to
 * fetchPage or fetchMedia, which parse the "data" array and overwrite the shared nextPageUrl and
 * previousPageUrl from the "paging" object. The loadNext methods replay that one stored next URL,
 * so they continue whichever listing succeeded last. fetchItem and the static resolveItem rebuild
 * a single photo or video from its id, and fetchUserInfo reads the profile with its own
 * short-lived HTTP client.
 */
package com.quavomex.directcast.cloud.facebook;

import android.content.Context;
import android.util.Log;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playlist.QueueItem;
import com.quavomex.directcast.util.DateParser;
import com.quavomex.directcast.util.HostSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FacebookClient {
    private CloudStoreInfo cloudStoreInfo;
    private String accessToken;
    /**
     * Every instance request method runs on this one client; the copy constructor opens a new
     * client instead of taking the other's.
     */
    private HttpClient httpClient;
    private String previousPageUrl;
    /**
     * Paging cursors from the last parsed response's "paging" object, where null means no page in
     * that direction; both are cleared before each parse, so a response without "paging" ends the
     * listing.
     */
    private String nextPageUrl;

    public FacebookClient(CloudStoreInfo cloudStoreInfo) {
        this.cloudStoreInfo = cloudStoreInfo;
        // The token is read from the store's parsed configuration under "access_token" and is
        // interpolated as is into every request URL this instance builds.
        this.accessToken = (String) cloudStoreInfo.parseConfiguration().get("access_token");
        httpClient = new DefaultHttpClient();
    }

    /**
     * Carries over the token, store and both paging cursors so the copy can continue the same
     * listing from where the other left off.
     */
    public FacebookClient(FacebookClient other) {
        this.cloudStoreInfo = other.cloudStoreInfo;
        this.accessToken = other.accessToken;
        httpClient = new DefaultHttpClient();
        this.previousPageUrl = other.previousPageUrl;
        this.nextPageUrl = other.nextPageUrl;
    }

    /**
     * True only after a parsed response supplied "paging.next"; clearPaging or a later parsed
     * response without it makes this false.
     */
    public boolean hasNextPage() {
        return nextPageUrl != null;
    }

    public CloudStoreInfo getStoreInfo() {
        return cloudStoreInfo;
    }

    public JSONObject getUserInfo() {
        return fetchUserInfo(accessToken);
    }

    /**
     * Static so it works from a bare token without a client instance. It returns the parsed
     * profile for status 200 or 206, and null for any other status or an I/O failure.
     */
    public static JSONObject fetchUserInfo(String accessToken) {
        String url = String.format(HostSettings.get("facebook_graph", "https://graph.facebook.com") + "/v2.8/me?access_token=%s", accessToken);
        HttpGet request = new HttpGet(url);
        JSONObject json = null;
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse httpResponse = httpClient.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                json = (JSONObject) JSONValue.parse(new InputStreamReader(inputStream));
            }
            // The body is drained whatever the status, then the connection manager is shut down
            // because this client exists only for this call.
            consumeBody(httpResponse);
            httpClient.getConnectionManager().shutdown();
        } catch (IOException ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
        }
        return json;
    }

    /** Reads the rest of the body, or a refused request's body, so the connection is freed. */
    private static void consumeBody(HttpResponse httpResponse) throws IOException {
        if (httpResponse.getEntity() != null)
            httpResponse.getEntity().consumeContent();
    }

    /**
     * First page of the user's albums, 25 per page; a parsed response replaces the shared cursors
     * with this listing's.
     */
    List<FacebookItem> listAlbums() {
        String url = String.format(HostSettings.get("facebook_graph", "https://graph.facebook.com") + "/v2.8/me/albums?limit=%d&access_token=%s", 25, accessToken);
        return fetchPage(url);
    }

    /**
     * Returns null when no next URL is stored, the same value a failed fetch returns.
     */
    List<FacebookItem> loadNextAlbums() {
        if (nextPageUrl == null)
            return null;
        return fetchPage(nextPageUrl);
    }

    /**
     * Fetches one page and maps each non-null "data" entry to a folder item carrying only id and
     * name. Returns null for a status other than 200 or 206, an unparsed body, a missing "data"
     * array or any exception. An empty "data" array gives an empty list.
     */
    List<FacebookItem> fetchPage(String url) {
        HttpGet request = new HttpGet(url);
        List<FacebookItem> entries = null;
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                JSONObject json = (JSONObject) JSONValue.parse(new InputStreamReader(inputStream));
                if (json != null) {
                    // Cursors are reset only once a body has parsed, so a rejected or failed
                    // request leaves the earlier cursors in place.
                    previousPageUrl = null;
                    nextPageUrl = null;

                    JSONObject paging = (JSONObject) json.get("paging");
                    if (paging != null) {
                        previousPageUrl = (String) paging.get("previous");
                        nextPageUrl = (String) paging.get("next");
                    }

                    JSONArray albums = (JSONArray) json.get("data");
                    if (albums != null) {
                        entries = new LinkedList<>();

                        for (int i = 0; i < albums.size(); i++) {
                            JSONObject albumJson = (JSONObject) albums.get(i);
                            if (albumJson != null) {
                                FacebookItem item = new FacebookItem(this);
                                item.id = (String) albumJson.get("id");
                                item.name = (String) albumJson.get("name");
                                item.isFolder = true;
                                entries.add(item);
                            }
                        }
                    }
                }
            }
            // Draining the entity frees the connection on the shared client; it runs for any
            // status but is skipped when an exception jumps to a handler.
            consumeBody(httpResponse);
        } catch (IOException ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
            entries = null;
        } catch (Exception ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
            entries = null;
        }
        return entries;
    }

    /**
     * Uses the shared cursor, which belongs to whichever listing last parsed, and maps that page
     * as photos.
     */
    List<FacebookItem> loadNextPhotos() {
        if (nextPageUrl == null) {
            return null;
        }
        return fetchMedia(nextPageUrl, true);
    }

    /**
     * After this, hasNextPage and the loadNext methods report no further page until a fetch parses
     * a "paging.next".
     */
    void clearPaging() {
        previousPageUrl = null;
        nextPageUrl = null;
    }

    /**
     * First page of one album's photos; the field list asks for images and source, which
     * toPhotoItem needs for mediaUrl and thumbnail.
     */
    List<FacebookItem> listPhotos(String albumId) {
        String url = String.format(HostSettings.get("facebook_graph", "https://graph.facebook.com") + "/v2.8/%s/photos?limit=%d&access_token=%s&fields=name,id,images,source,updated_time", albumId, 25, accessToken);
        return fetchMedia(url, true);
    }

    List<FacebookItem> loadNextVideos() {
        if (nextPageUrl == null)
            return null;
        return fetchMedia(nextPageUrl, false);
    }

    /**
     * First page of the user's uploaded videos; picture and source become the thumbnail and media
     * URL in toVideoItem.
     */
    List<FacebookItem> listVideos() {
        String url = String.format(HostSettings.get("facebook_graph", "https://graph.facebook.com") + "/v2.8/me/videos/uploaded?limit=%d&access_token=%s&fields=id,picture,source,title,updated_time", 25, accessToken);
        return fetchMedia(url, false);
    }

    /**
     * Same request, cursor updates and failure results as fetchPage, but each entry goes through
     * toPhotoItem or toVideoItem as chosen by images. An entry that fails to convert is dropped
     * without failing the page.
     */
    private List<FacebookItem> fetchMedia(String url, boolean images) {
        HttpGet request = new HttpGet(url);
        List<FacebookItem> entries = null;
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                JSONObject json = (JSONObject) JSONValue.parse(new InputStreamReader(inputStream));
                if (json != null) {
                    previousPageUrl = null;
                    nextPageUrl = null;

                    JSONObject paging = (JSONObject) json.get("paging");
                    if (paging != null) {
                        previousPageUrl = (String) paging.get("previous");
                        nextPageUrl = (String) paging.get("next");
                    }

                    JSONArray photos = (JSONArray) json.get("data");
                    if (photos != null) {
                        entries = new LinkedList<>();

                        for (int i = 0; i < photos.size(); i++) {
                            JSONObject photoNode = (JSONObject) photos.get(i);
                            if (photoNode != null) {
                                FacebookItem item = images ? toPhotoItem(photoNode) : toVideoItem(photoNode);
                                if (item != null)
                                    entries.add(item);
                            }
                        }
                    }
                }
            }
            consumeBody(httpResponse);
        } catch (IOException ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
            entries = null;
        } catch (Exception ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
            entries = null;
        }
        return entries;
    }

    /**
     * Maps a photo node: thumbnailUrl is the top-level "source" and mediaUrl prefers the first
     * "images" entry. Any exception while mapping, such as a field with an unexpected JSON type
     * failing its String cast, yields null.
     */
    private FacebookItem toPhotoItem(JSONObject photoJson) {
        if (photoJson == null)
            return null;
        FacebookItem item;
        try {
            item = new FacebookItem(this);
            item.id = (String) photoJson.get("id");
            item.name = (String) photoJson.get("name");
            item.updatedDate = DateParser.parse((String) photoJson.get("updated_time"));
            item.thumbnailUrl = (String) photoJson.get("source");
            JSONArray images = (JSONArray) photoJson.get("images");
            // The first entry of "images" supplies mediaUrl. If "images" is missing or empty,
            // or its first entry has no source, the top-level "source" is used instead.
            if (images != null && images.size() > 0) {
                JSONObject image = (JSONObject) images.get(0);
                if (image != null)
                    item.mediaUrl = (String) image.get("source");
            }
            if (item.mediaUrl == null)
                item.mediaUrl = (String) photoJson.get("source");
            item.isFolder = false;
        } catch (Exception ex) {
            item = null;
        }
        return item;
    }

    /**
     * Maps a video node: name from "title", thumbnail from "picture", media URL from "source",
     * with mimeType fixed to video/mp4 whatever the source. Any exception while mapping yields
     * null.
     */
    private FacebookItem toVideoItem(JSONObject videoJson) {
        if (videoJson == null)
            return null;
        FacebookItem item;
        try {
            item = new FacebookItem(this);
            item.id = (String) videoJson.get("id");
            item.name = (String) videoJson.get("title");
            item.updatedDate = DateParser.parse((String) videoJson.get("updated_time"));
            item.thumbnailUrl = (String) videoJson.get("picture");
            item.mediaUrl = (String) videoJson.get("source");
            item.mimeType = "video/mp4";
            item.isFolder = false;
        } catch (Exception ex) {
            item = null;
        }
        return item;
    }

    /**
     * Builds the two fixed top-level folders without a network call; their ids "photo_root" and
     * "video_root" are fixed strings, not Graph ids, and their names come from app string
     * resources.
     */
    public List<FacebookItem> listRoots() {
        List<FacebookItem> roots = new LinkedList<>();
        FacebookItem photoRootItem = new FacebookItem(this);
        photoRootItem.id = "photo_root";
        photoRootItem.name = CastApplication.getAppContext().getString(R.string.title_photos);
        photoRootItem.isFolder = true;
        roots.add(photoRootItem);
        FacebookItem videoRootItem = new FacebookItem(this);
        videoRootItem.id = "video_root";
        videoRootItem.name = CastApplication.getAppContext().getString(R.string.title_videos);
        videoRootItem.isFolder = true;
        roots.add(videoRootItem);
        return roots;
    }

    /**
     * Fetches one object by Graph id with the field list for its kind, then maps it as a list
     * entry would be. Returns null on any failure and leaves the paging cursors untouched.
     */
    private FacebookItem fetchItem(String itemId, boolean isImage) {
        String url = String.format(HostSettings.get("facebook_graph", "https://graph.facebook.com") + "/v2.8/%s?access_token=%s&fields=%s", itemId, accessToken,
                isImage ? "name,id,images,source,updated_time" : "id,picture,source,title,updated_time");
        HttpGet request = new HttpGet(url);
        FacebookItem item = null;
        try {
            HttpResponse httpResponse = httpClient.execute(request);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
                InputStream inputStream = httpResponse.getEntity().getContent();
                JSONObject json = (JSONObject) JSONValue.parse(new InputStreamReader(inputStream));
                if (json != null) {
                    item = isImage ? toPhotoItem(json) : toVideoItem(json);
                }
            }
            consumeBody(httpResponse);
        } catch (IOException ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
        } catch (Exception ex) {
            Log.e("FacebookClient", ex.getMessage(), ex);
        }
        return item;
    }

    /**
     * Rebuilds a FacebookItem from a queued entry. The store is looked up by queueItem.fileSize,
     * the Graph id is taken from queueItem.filePath, and a MIME type starting with "image" selects
     * photo parsing.
     */
    public static FacebookItem resolveItem(QueueItem queueItem) {
        FacebookItem resolvedItem = null;
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance((Context) null);
        CloudStoreInfo storeInfo = databaseHelper.getCloudStore(queueItem.fileSize);
        // Without a MIME type the photo or video parser cannot be chosen, so nothing is fetched.
        if (storeInfo != null && queueItem.mimeType != null) {
            try {
                // A store without configuration is skipped before the client constructor parses
                // it.
                if (storeInfo.getConfiguration() != null) {
                    FacebookClient facebookClient = new FacebookClient(storeInfo);
                    resolvedItem = facebookClient.fetchItem(queueItem.filePath, queueItem.mimeType.startsWith("image"));
                }
            } catch (Exception ex) {
            }
        }
        // Null covers a missing store, a missing MIME type, a missing configuration, a swallowed
        // exception and a failed fetch.
        return resolvedItem;
    }
}

/*
 * Calls the Box REST API over HttpURLConnection with bearer tokens, and a relay endpoint for the
 * code exchange and token refresh. A store's tokens come from its saved configuration. callApi and
 * openStream refresh the access token once after a failed call and retry it, and
 * refreshAccessToken writes the new tokens back to the store's configuration and database row.
 * listFolder and getFile turn JSON entries into BoxFile objects through parseFile, and each
 * BoxFile reads its bytes back through openStream.
 */
package com.quavomex.directcast.cloud.box;

import android.util.Log;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.DateParser;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.util.Utils;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for Box's REST API (2.0) with the store's OAuth tokens; codes and refreshes go
 * through the app's relay, as OneDrive's do.
 */
public class BoxApi
{
    /**
     * The fields requested from Box for each item; parseFile reads these.
     */
    private static final String FILE_FIELDS = "id,type,name,size,modified_at";

    /**
     * Null when the client is built from a code, so a refresh then updates the tokens in memory
     * only.
     */
    private CloudStoreInfo storeInfo;
    private String accessToken;
    private String refreshToken;

    public BoxApi(CloudStoreInfo info)
    {
        storeInfo = info;
        // A token missing from the configuration stays null; callApi then tries a refresh before
        // its first request.
        accessToken = (String) info.parseConfiguration().get("access_token");
        refreshToken = (String) info.parseConfiguration().get("refresh_token");
    }

    /** Exchanges an authorization code for tokens through the relay; both stay null when it fails. */
    public BoxApi(String code)
    {
        // This relay call carries no bearer token; the code travels URL-encoded as a query
        // parameter.
        JSONObject json = fetchJson(relayUrl("access_token?code=" + Utils.urlEncode(code)), null);
        if (json != null)
        {
            accessToken = (String) json.get("access_token");
            refreshToken = (String) json.get("refresh_token");
        }
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    private static String relayUrl(String path)
    {
        return HostSettings.get("box_relay", "https://direct-cast-player.appspot.com") + "/oauth/box/" + path;
    }

    static String apiUrl(String path)
    {
        return HostSettings.get("box_api", "https://api.box.com") + "/2.0/" + path;
    }

    public JSONObject getProfile()
    {
        return callApi(apiUrl("users/me"));
    }

    /** The items of a folder, folders first, filtered as the other stores are; "0" or null is the root. */
    public List<MediaItem> listFolder(String folderId, String filter)
    {
        // Box names the root folder "0"; the browser's null or empty root maps to it.
        String id = folderId == null || folderId.isEmpty() ? "0" : folderId;
        // Asks for a single page of at most 1000 entries; no further pages are fetched.
        JSONObject json = callApi(apiUrl("folders/" + id + "/items?limit=1000&fields=" + FILE_FIELDS));
        // Null tells the loader the listing failed, and the browser shows it as empty.
        if (json == null || !(json.get("entries") instanceof JSONArray))
            return null;
        List<MediaItem> folders = new ArrayList<MediaItem>();
        List<MediaItem> files = new ArrayList<MediaItem>();
        for (Object entry : (JSONArray) json.get("entries"))
        {
            BoxFile file = parseFile((JSONObject) entry);
            // Entries without an id or name are skipped, as are those the shared filter rejects.
            if (file != null && CastFragmentBase.matchesFilter(file, filter))
                (file.folder ? folders : files).add(file);
        }
        // Files go after folders and each group keeps Box's order, so [a.mp4, Music, b.jpg]
        // becomes [Music, a.mp4, b.jpg].
        folders.addAll(files);
        return folders;
    }

    public BoxFile getFile(String fileId)
    {
        return parseFile(callApi(apiUrl("files/" + fileId + "?fields=" + FILE_FIELDS)));
    }

    BoxFile parseFile(JSONObject json)
    {
        // Returns null for a missing or incomplete entry, which also covers a failed getFile call.
        if (json == null || json.get("id") == null || json.get("name") == null)
            return null;
        BoxFile file = new BoxFile(this);
        file.id = (String) json.get("id");
        file.name = (String) json.get("name");
        // Any type other than "folder" is treated as a file.
        file.folder = "folder".equals(json.get("type"));
        // Size stays 0 when it is absent or not a number.
        if (json.get("size") instanceof Number)
            file.size = ((Number) json.get("size")).longValue();
        try
        {
            // A missing or unparsable date leaves modified at 0; the catch covers both the null
            // and the parse error.
            file.modified = DateParser.parse((String) json.get("modified_at")).getTime();
        }
        catch (Exception e)
        {
            file.modified = 0;
        }
        return file;
    }

    /** The bytes of a file or its thumbnail from a byte offset, following Box's redirect to the download. */
    InputStream openStream(String path, long offset) throws IOException
    {
        HttpURLConnection connection = open(apiUrl(path), offset);
        // Here only a 401 leads to a refresh, and the retry uses a second connection with the new
        // token.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED && refreshAccessToken())
            connection = open(apiUrl(path), offset);
        // Any 4xx or 5xx status becomes an IOException that names the status and the path.
        if (connection.getResponseCode() >= 400)
            throw new IOException("Box: HTTP " + connection.getResponseCode() + " for " + path);
        return connection.getInputStream();
    }

    private HttpURLConnection open(String url, long offset) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (offset > 0)
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
        return connection;
    }

    /** Returns null when no token can be had or the request fails; an expired token is refreshed once. */
    private JSONObject callApi(String url)
    {
        // With no access token, a refresh comes first; with no refresh token either, the call
        // returns null without a request.
        if (accessToken == null && !refreshAccessToken())
            return null;
        JSONObject json = fetchJson(url, accessToken);
        // Any failure, not only an expired token, leads to one refresh and retry; a second failure
        // returns null.
        if (json == null && refreshAccessToken())
            json = fetchJson(url, accessToken);
        return json;
    }

    private JSONObject fetchJson(String url, String token)
    {
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (token != null)
                connection.setRequestProperty("Authorization", "Bearer " + token);
            // A non-200 status, an I/O error and a non-object JSON body all give null, so callers
            // cannot tell them apart.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = connection.getInputStream();
            try
            {
                Object json = JSONValue.parse(new InputStreamReader(in, "UTF-8"));
                return json instanceof JSONObject ? (JSONObject) json : null;
            }
            finally
            {
                // The stream is closed even when parsing throws.
                in.close();
            }
        }
        catch (IOException e)
        {
            Log.e("BoxApi", url + ": " + e);
            return null;
        }
    }

    private boolean refreshAccessToken()
    {
        // Without a refresh token nothing can be renewed.
        if (refreshToken == null)
            return false;
        JSONObject json = fetchJson(relayUrl("refresh_token?refresh_token=" + Utils.urlEncode(refreshToken)), null);
        if (json == null || json.get("access_token") == null)
            return false;
        accessToken = (String) json.get("access_token");
        // The old refresh token is kept unless the relay returns a new one.
        if (json.get("refresh_token") != null)
            refreshToken = (String) json.get("refresh_token");
        // The tokens are merged into the store's configuration and its row is updated, so the next
        // BoxApi built from that store starts with them.
        if (storeInfo != null)
        {
            JSONObject config = storeInfo.parseConfiguration();
            config.put("access_token", accessToken);
            config.put("refresh_token", refreshToken);
            storeInfo.setConfiguration(config.toJSONString());
            DatabaseHelper.getInstance(CastApplication.getAppContext()).updateCloudStore(storeInfo);
        }
        return true;
    }
}

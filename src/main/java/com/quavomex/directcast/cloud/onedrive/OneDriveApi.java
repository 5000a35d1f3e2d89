/*
 * Wraps the OneDrive REST endpoints under /v5.0, holding an access token and a refresh token for
 * one account. One constructor reads both tokens from a stored CloudStoreInfo configuration, and
 * the other exchanges an authorization code through a relay service. Every API call goes through
 * callApi, which appends the access token to the URL and fetches JSON with fetchJson. When the
 * server reports an expired token, callApi refreshes it through the relay, saves the new tokens to
 * the database if a store is attached, and retries the call. The JSON listings are turned into
 * OneDriveFile objects, and .srt subtitles are linked to media files with the same base name when
 * auto-loading of subtitles is enabled.
 */
package com.quavomex.directcast.cloud.onedrive;

import android.content.Context;
import android.util.Log;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.playlist.QueueItem;
import com.quavomex.directcast.util.DateParser;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class OneDriveApi
{
    /**
     * Status code of the most recent response seen by fetchJson, or 0 before any response.
     */
    private int lastStatusCode = 0;
    /**
     * Replaced by the pooled client from createHttpClient in both constructors.
     */
    private HttpClient httpClient = new DefaultHttpClient();
    private CloudStoreInfo storeInfo;
    private String refreshToken;
    private String accessToken;

    public OneDriveApi(CloudStoreInfo info)
    {
        this.storeInfo = info;
        // A token missing from the configuration leaves the field null, so the first callApi
        // refreshes before it sends anything.
        accessToken = (String)info.parseConfiguration().get("access_token");
        refreshToken = (String)info.parseConfiguration().get("refresh_token");

        createHttpClient();
    }

    /**
     * Leaves storeInfo null, so later refreshed tokens stay in memory and are never saved; if the
     * exchange fails, both tokens stay null.
     */
    public OneDriveApi(String code)
    {
        createHttpClient();
        // The code is inserted into the query string as given, without URL encoding.
        String url = String.format(HostSettings.get("onedrive_relay", "https://direct-cast-player.appspot.com") + "/oauth/onedrive/access_token?code=%s", code);
        JSONObject json = fetchJson(url);
        if (json != null)
        {
            accessToken = (String)json.get("access_token");
            refreshToken = (String)json.get("refresh_token");
        }
    }

    /**
     * ThreadSafeClientConnManager pools connections, which lets several threads share the one
     * client, for example a loader thread and a lazy subtitle lookup.
     */
    private void createHttpClient()
    {
        HttpParams hParams = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        ClientConnectionManager cm = new ThreadSafeClientConnManager(hParams, schemeRegistry);

        httpClient = new DefaultHttpClient(cm, hParams);
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public JSONObject getProfile()
    {
        return callApi(HostSettings.get("onedrive_api", "https://apis.live.net") + "/v5.0/me");
    }

    /**
     * Returns the parsed JSON of a successful call, or null when there is no usable token, the
     * request or parse fails, or the API answers with an error it can't recover from.
     */
    private JSONObject callApi(String url)
    {
        JSONObject json = null;

        // With no access token, a refresh is tried first; if the refresh fails, the request isn't
        // sent at all.
        if (accessToken == null)
        {
            if (!refreshAccessToken())
                return null;
        }

        String requestUrl = url;
        // For example, ".../v5.0/me" becomes ".../v5.0/me?access_token=T", while a URL that
        // already has a query gets "&access_token=T".
        if (!requestUrl.contains("?"))
            requestUrl += "?";
        else
            requestUrl += "&";

        requestUrl += "access_token=" + accessToken;

        json = fetchJson(requestUrl);
        if (json == null)
            return null;

        // Error bodies arrive here because fetchJson also parses 401 responses; without a refresh
        // token no recovery is possible, so null is returned.
        if (json.containsKey("error"))
        {
            if (refreshToken == null)
            {
                json = null;
            }
            else
            {
                JSONObject error = (JSONObject)json.get("error");
                String code = (String)error.get("code");
                // Retries with the original url rather than requestUrl, so the new token is
                // appended once and not after the old one.
                if (code != null && code.equals("request_token_expired") && refreshAccessToken())
                    return callApi(url);

                Log.e("FacebookClient", json.toJSONString());
                json = null;
            }
        }

        return json;
    }

    /**
     * Issues a GET and parses the body only for status 200, 206 or 401; any other status, a
     * missing body or an IOException yields null.
     */
    private JSONObject fetchJson(String url)
    {
        JSONObject json = null;
        HttpGet httpPost = new HttpGet(url);
        try
        {
            HttpResponse response = httpClient.execute(httpPost);
            lastStatusCode = response.getStatusLine().getStatusCode();
            if (lastStatusCode == 200 || lastStatusCode == 206 || lastStatusCode == 401)
            {
                HttpEntity resEntity = response.getEntity();
                if (resEntity == null)
                    return null;

                InputStream is = resEntity.getContent();
                if (is == null)
                    return null;

                // JSONValue.parse returns null for a body that isn't valid JSON, and callApi
                // treats that null as a failure.
                json = (JSONObject)JSONValue.parse(new InputStreamReader(is));
                is.close();
            }
            // a refused request's body is read so the pooled connection is freed
            else if (response.getEntity() != null)
                response.getEntity().consumeContent();
        }
        catch (IOException e)
        {
            Log.e("FacebookClient", e.getMessage(), e);
        }

        return json;
    }

    /**
     * Clears accessToken before the request, so a failed refresh leaves it null and the next
     * callApi tries to refresh again. The old refresh token is kept when the response carries no
     * new one.
     */
    private boolean refreshAccessToken()
    {
        String url = String.format(HostSettings.get("onedrive_relay", "https://direct-cast-player.appspot.com") + "/oauth/onedrive/refresh_token?refresh_token=%s", refreshToken);

        accessToken = null;
        JSONObject json = fetchJson(url);
        if (json == null)
            return false;

        if (json.containsKey("access_token"))
        {
            accessToken = (String)json.get("access_token");
            if (json.containsKey("refresh_token"))
                refreshToken = (String)json.get("refresh_token");

            if (storeInfo != null)
            {
                Log.d("FacebookClient", "access_token refreshed");
                // Writes both tokens back into the stored configuration and updates the database
                // row, so a later OneDriveApi(CloudStoreInfo) starts with the fresh tokens.
                JSONObject config = storeInfo.parseConfiguration();
                config.put("access_token", accessToken);
                config.put("refresh_token", refreshToken);
                storeInfo.setConfiguration(config.toJSONString());
                DatabaseHelper.getInstance(CastApplication.getAppContext()).updateCloudStore(storeInfo);
            }
            return true;
        }
        return false;
    }

    /**
     * Entries that parseFile rejects are dropped. Subtitles are collected before the filter is
     * applied, so a subtitle can be attached even when it doesn't pass the filter itself.
     */
    private List<OneDriveFile> parseFiles(JSONArray fileArray, String filter)
    {
        List<OneDriveFile> fileList = new ArrayList<OneDriveFile>(fileArray.size());
        ArrayList<OneDriveFile> subtitles = new ArrayList<OneDriveFile>();
        boolean isAutoLoadSubtitle = CastApplication.isAutoLoadSubtitle();

        for (int i = 0; i < fileArray.size(); i++)
        {
            JSONObject element = (JSONObject)fileArray.get(i);
            OneDriveFile file = parseFile(element);
            if (file != null)
            {
                if (isAutoLoadSubtitle && Utils.isSrtFile(file.name))
                {
                    subtitles.add(file);
                }
                if (CastFragmentBase.matchesFilter(file, filter))
                    fileList.add(file);
            }
        }

        if (isAutoLoadSubtitle)
        {
            // attach each subtitle to the first listed file with the same base name that has none yet
            for (OneDriveFile subtitle : subtitles)
            {
                for (OneDriveFile file : fileList)
                {
                    // A file that already has a link is skipped, so when two subtitles match the
                    // same file, the first one in listing order wins.
                    if (file.linkedId != null)
                        continue;

                    if (Utils.hasSameBaseName(file.name, subtitle.name))
                    {
                        file.linkedId = subtitle.id;
                        file.linkedFile = subtitle;
                        break;
                    }
                }
            }
        }
        return fileList;
    }

    /**
     * Returns null when the response is missing or has no "data" array; the caller passes this
     * null on unchanged.
     */
    private List<OneDriveFile> parseFileList(JSONObject json, String filter)
    {
        List<OneDriveFile> result = null;

        if (json != null && json.containsKey("data"))
            result = parseFiles((JSONArray) json.get("data"), filter);

        return result;
    }

    /**
     * Any exception, such as a null json, a missing type or id, or a size that isn't a Long, makes
     * this return null instead of a partly filled file.
     */
    private OneDriveFile parseFile(JSONObject json)
    {
        OneDriveFile file = null;
        try
        {
            file = new OneDriveFile(this);

            file.name = (String)json.get("name");
            if (file.name == null)
                return null;

            file.id = (String)json.get("id");
            file.updatedDate = DateParser.parse((String)json.get("updated_time"));
            if (json.containsKey("size"))
                file.size = (Long)json.get("size");

            file.type = (String)json.get("type");
            // An entry counts as a folder if either its type is "folder" or its id starts with
            // "folder.".
            file.folder = file.type.equals("folder") || file.id.startsWith("folder.");
            if (!file.folder)
            {
                file.downloadUrl = (String)json.get("source");
                if (json.containsKey("images"))
                {
                    JSONArray images = (JSONArray)json.get("images");
                    // Each image overwrites thumbnailUrl, and the loop stops at the first one of
                    // type "thumbnail"; if there is none, the last image's source stays.
                    for(int i = 0; i < images.size(); i++)
                    {
                        JSONObject image = (JSONObject)images.get(i);

                        String type = (String)image.get("type");
                        file.thumbnailUrl = (String)image.get("source");
                        if ("thumbnail".equals(type))
                            break;
                    }
                }
                else if ((json.containsKey("picture")))
                {
                    file.thumbnailUrl = (String)json.get("picture");
                }

                // The mime type comes from the file name. displayInfo becomes, for example, "640 x
                // 480" for an image, or a formatted duration for audio; otherwise it stays null
                // and getDetails shows the size.
                file.mimeType = MimeTypes.getMimeType(file.name);
                if (file.mimeType.startsWith("image"))
                {
                    if (json.containsKey("height") && json.containsKey("width"))
                        file.displayInfo = String.format("%d x %d", (Long)json.get("width"), (Long)json.get("height"));
                }
                else if (file.mimeType.startsWith("audio"))
                {
                    if (json.containsKey("duration"))
                        file.displayInfo = Utils.formatDuration((Long)json.get("duration"));
                }
            }
        }
        catch (Exception e)
        {
            return null;
        }

        return file;
    }

    /**
     * Returns a list with a single element, the root folder, with no filter applied; that element
     * is null if the call or the parse fails.
     */
    List<OneDriveFile> listRootFiles()
    {
        List<OneDriveFile> fileList = new ArrayList<OneDriveFile>(1);
        fileList.add(parseFile(callApi(HostSettings.get("onedrive_api", "https://apis.live.net") + "/v5.0/me/skydrive")));
        return fileList;
    }

    List<OneDriveFile> listFiles(String parentId, String filter)
    {
        // A null or empty parent id means the root, which is listed as the single root folder.
        if (parentId == null || parentId.isEmpty())
            return listRootFiles();

        JSONObject json = callApi(String.format(HostSettings.get("onedrive_api", "https://apis.live.net") + "/v5.0/%s/files", parentId));
        return parseFileList(json, filter);
    }

    OneDriveFile getFile(String fileId)
    {
        if (fileId == null)
            return null;

        // A failed call passes null to parseFile, which catches the resulting exception and
        // returns null.
        JSONObject json = callApi(HostSettings.get("onedrive_api", "https://apis.live.net") + "/v5.0/" + fileId);
        return parseFile(json);
    }

    /**
     * Looks up the store by item.fileSize, the file by item.filePath and the linked file by
     * item.subtitle. Returns null if any lookup fails or any exception is thrown.
     */
    public static OneDriveFile resolveQueueItem(QueueItem item)
    {
        OneDriveFile file = null;

        CloudStoreInfo storeInfo = DatabaseHelper.getInstance((Context) null).getCloudStore(item.fileSize);
        if (storeInfo != null)
        {
            // Items without a mime type are not resolved.
            if (item.mimeType == null)
                return null;

            try
            {
                // Checked before constructing the API object, because that constructor reads both
                // tokens from this configuration.
                JSONObject configuration = storeInfo.parseConfiguration();
                if (configuration == null)
                    return null;

                OneDriveApi api = new OneDriveApi(storeInfo);
                OneDriveFile found = api.getFile(item.filePath);
                if (found == null)
                    return null;

                if (item.subtitle != null)
                {
                    // A subtitle that can't be fetched doesn't fail the lookup; the file is then
                    // returned without a link.
                    OneDriveFile linkedFile = api.getFile(item.subtitle);
                    if (linkedFile != null)
                    {
                        found.linkedId = item.subtitle;
                        found.linkedFile = linkedFile;
                    }
                }
                file = found;
            }
            catch (Exception e)
            {
            }
        }

        return file;
    }
}

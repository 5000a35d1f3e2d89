/*
 * Searches for and downloads subtitle files over XML-RPC from a service whose base address comes
 * from HostSettings. The session token from logIn is kept in a field and sent with each search and
 * download. searchSubtitles logs in on its own when no token is held, while download relies on a
 * token from an earlier call. Replies are nested maps read through getValue, getString and
 * getArray, and checkStatus records each reply's status text. Downloaded content is unpacked and
 * written under the app's subtitles folder, and the saved path is returned.
 */
package com.quavomex.directcast.subtitles;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import android.content.Context;
import android.util.Base64;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.common.FileUtils;
import com.quavomex.directcast.util.HostSettings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SubtitleService
{
    private XMLRPCClient client;

    private String token;

    private String status;

    public SubtitleService()
    {
        try
        {
            client = new XMLRPCClient(new URL(HostSettings.get("opensubtitles", "http://api.opensubtitles.org") + "/xml-rpc"));
        } catch (MalformedURLException e)
        {
        }
    }

    // Walks nested maps by the given keys; values that are not maps are passed through unchanged
    private Object getValue(Object data, String ... values)
    {
        // Example: getValue(reply, "data") returns reply's data entry, and a key missing anywhere
        // along the path gives null.
        for (String value : values)
        {
            if (data instanceof Map)
            {
                Map<String, Object> map = (Map<String, Object>)data;
                if (map.containsKey(value))
                    data = map.get(value);
                else
                    return null;
            }
        }

        return data;
    }

    private String getString(Object data, String ... fields)
    {
        data = getValue(data, fields);

        if (data instanceof String)
            return (String)data;

        return null;
    }

    private Object[] getArray(Object data, String...fields)
    {
        data = getValue(data, fields);
        if (data instanceof  Object[])
            return (Object[])data;

        return null;
    }

    private boolean checkStatus(Object reply)
    {
        String status = getString(reply, "status");
        if (status != null)
        {
            this.status = status;
            // Only the exact text 200 OK counts as success; any other status is still stored.
            return "200 OK".equals(status);
        }

        return false;
    }

    public boolean logIn()
    {
        try
        {
            // LogIn takes user name, password, language and a client identifier; here both
            // credentials are empty strings.
            Object reply = client.call("LogIn", new Object[]
                    {
                            "", "", "en", "Direct Cast v1.27"
                    });

            if (checkStatus(reply))
            {
                token = getString(reply, "token");
                // A 200 OK reply without a token string still counts as a failed login.
                return token != null;
            }
        }
        catch (XMLRPCException e)
        {
        }

        return false;
    }

    public List<SubtitleInfo> search(SubtitleSearchQuery query)
    {
        return searchSubtitles(query.query, query.season, query.episode, query.language);
    }

    private SubtitleInfo parseSubtitle(Object data)
    {
        SubtitleInfo info = new SubtitleInfo();

        info.fileName = getString(data, "SubFileName");
        info.subtitleId = getString(data, "IDSubtitleFile");
        info.movieName = getString(data, "MovieName");

        return info;
    }

    public List<SubtitleInfo> searchSubtitles(String query, int season, int episode, String language)
    {
        // A missing token triggers a login first; if that fails the search returns null without
        // calling the service.
        if (token == null)
            if (!logIn())
                return null;

        try
        {
            HashMap<String, Object> table = new HashMap<String, Object>();
            table.put("query", query);
            // Optional fields are added only when set: -1 for season or episode and a null
            // language leave them out of the table.
            if (season != -1)
                table.put("season", season);
            if (language != null)
                table.put("sublanguageid", language);

            if (episode != -1)
                table.put("episode", episode);

            // The token goes first, then the criteria table wrapped in an array.
            Object reply = client.call("SearchSubtitles", token, new Object[]
                    {
                            table
                    });
            if (checkStatus(reply))
            {
                // Failures return null while a successful search with no hits returns an empty
                // list, so callers can tell them apart.
                List<SubtitleInfo> list = new LinkedList<SubtitleInfo>();
                Object[] results = getArray(reply, "data");
                // no match answers data false rather than an empty array
                for (Object data : results == null ? new Object[0] : results)
                {
                    SubtitleInfo info = parseSubtitle(data);
                    if (info != null)
                        list.add(info);
                }

                return list;
            }
        }
        catch (XMLRPCException e)
        {
        }
        catch (Exception e)
        {
        }

        return null;
    }

    private String getSubtitlePath(String fileName)
    {
        Context context = CastApplication.getAppContext();
        java.io.File folder = FileUtils.getStorageDir(context, "subtitles");

        if (!folder.exists())
            folder.mkdirs();

        // Creates the folder on first use so the returned path can be written directly.
        return folder.getAbsoluteFile() + File.separator + fileName;
    }

    // The subtitle content arrives base64 encoded and gzip compressed
    private String saveSubtitle(Object entry, SubtitleInfo info) throws IOException
    {
        byte[] zipped = Base64.decode(getString(entry, "data").getBytes(), Base64.DEFAULT);
        InputStream in = new ByteArrayInputStream(zipped);
        GZIPInputStream zipStream = new GZIPInputStream(in);

        byte[] buffer = new byte[1024];
        int read = 0;
        String filePath = getSubtitlePath(info.fileName);
        // Both paths are made canonical so .. parts and links are resolved before the containment
        // check; a file name of ../x.srt resolves beside the folder and is rejected.
        File folder = FileUtils.getStorageDir(CastApplication.getAppContext(), "subtitles").getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        // The appended separator stops a sibling folder whose name merely begins with the folder's
        // name from passing.
        if (!target.getPath().startsWith(folder.getPath() + File.separator))
        {
            zipStream.close();
            throw new IOException("Subtitle file name is outside the subtitle folder: " + info.fileName);
        }
        OutputStream out = new FileOutputStream(filePath);
        try
        {
            while((read = zipStream.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
        }
        finally
        {
            out.close();
            zipStream.close();
        }

        return filePath;
    }

    public String download(SubtitleInfo info)
    {
        if (info == null || info.subtitleId == null)
            return null;

        try
        {
            // Uses the token from an earlier login or search; download does not log in by itself.
            Object reply = client.call("DownloadSubtitles", token, new Object[]
                    {
                            info.subtitleId
                    });
            if (checkStatus(reply))
            {
                Object[] data = getArray(reply, "data");
                // Only the first returned entry is saved.
                if (0 < data.length)
                    return saveSubtitle(data[0], info);
            }
        }
        catch (XMLRPCException e)
        {
        }
        catch (IOException e)
        {
        }
        catch (Exception e)
        {
        }

        return null;
    }


}

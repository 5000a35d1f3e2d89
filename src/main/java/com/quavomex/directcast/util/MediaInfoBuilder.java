/*
 * Converts between the app's media items and Cast MediaInfo objects. buildMediaInfo packs an
 * item's metadata and puts a queue item record, subtitle settings and the next item's URL in the
 * custom data. extractPlayQueueItem reads that queue record back, so both methods must use the
 * same JSON keys and field pairing. createMediaSource turns a queue item into a playable source by
 * its media type code. resolveSource finds a subtitle for a source from the item itself, the
 * database or a file lookup.
 */
package com.quavomex.directcast.util;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.browser.LocalFile;
import com.quavomex.directcast.cloud.box.BoxMediaFactory;
import com.quavomex.directcast.cloud.dropbox.DropboxMediaResolver;
import com.quavomex.directcast.cloud.facebook.FacebookClient;
import com.quavomex.directcast.cloud.googledrive.DriveFileResolver;
import com.quavomex.directcast.cloud.onedrive.OneDriveApi;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.mediaplayer.SubtitleActivity;
import com.quavomex.directcast.network.samba.SmbMediaFile;
import com.quavomex.directcast.network.upnp.MediaFileFactory;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.playlist.QueueItem;

import java.io.File;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoBuilder
{
    public static MediaInfo buildMediaInfo(String url, MediaItem mediaItem, int playListItemId, QueueItem providerUri, String nextItemUri, String subtitleUri)
    {
        if (mediaItem == null)
            return null;

        // A null or empty MIME type makes the whole build return null, since the Cast content type
        // comes from it.
        String authority = mediaItem.getMimeType();
        if(authority == null || authority.isEmpty())
            return null;

        // 4 is the Cast photo metadata type and 1 the movie type; image/jpeg gives 4, video/mp4
        // gives 1.
        int mediaType = authority.startsWith("image") ? 4 : 1;
        MediaMetadata movieMetadata = new MediaMetadata(mediaType);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, mediaItem.getDetails());
        movieMetadata.putString(MediaMetadata.KEY_TITLE, mediaItem.getTitle());
        movieMetadata.putString(MediaMetadata.KEY_STUDIO, "");

        movieMetadata.putString("com.quavomex.directcast.queue.id", String.valueOf(123));

        JSONObject customData = new JSONObject();

        if(providerUri != null){
            final String ITEM_ID = "id";
            final String ITEM_ORDER = "order";
            final String ITEM_PROVIDER_ID = "providerId";
            final String ITEM_PROVIDER_TYPE = "providerType";

            JSONObject playQueueItem = new JSONObject();
            try {
                // Fields map to keys as position to id, playListItemId to order, fileSize to
                // providerId and mediaType to providerType; extractPlayQueueItem reverses exactly
                // this pairing.
                playQueueItem.put(ITEM_ID, providerUri.position);
                playQueueItem.put(ITEM_ORDER, providerUri.playListItemId);
                playQueueItem.put(ITEM_PROVIDER_ID, providerUri.fileSize);
                playQueueItem.put(ITEM_PROVIDER_TYPE, providerUri.mediaType);
                customData.put("playQueueItem", playQueueItem);
            } catch (JSONException e) {
            }
        }
        try
        {
            // Subtitle settings are sent even without a subtitle; the url key is added only when a
            // subtitle URI is given.
            JSONObject subtitleOptions = SubtitleActivity.getSubtitleSettings();
            if (subtitleUri != null)
                subtitleOptions.put("url", subtitleUri);

            customData.put("subtitleOptions", subtitleOptions);
        }
        catch (JSONException e) {}

        // Reference to the item that plays next
        if (nextItemUri != null)
        {
            JSONObject next = new JSONObject();
            try
            {
                next.put("url", nextItemUri);
                customData.put("nextItem", next);
            }
            catch (JSONException e) {}
        }
        // Streams are marked buffered, with the item's MIME type as content type.
        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(authority)
                .setMetadata(movieMetadata)
                .setCustomData(customData)
                .build();
    }

    public static QueueItem extractPlayQueueItem(MediaInfo mediaInfo)
    {
        JSONObject customData = mediaInfo != null ? mediaInfo.getCustomData() : null;
        if (customData != null)
        {
            try
            {
                // getJSONObject throws when the key is missing, so custom data without a queue
                // record ends in the catch and returns null.
                JSONObject playQueueItem = customData.getJSONObject("playQueueItem");
                if (playQueueItem != null)
                {
                    QueueItem item = new QueueItem();
                    // Reads back the pairing written by buildMediaInfo; a missing or non-numeric
                    // field also yields null.
                    item.position = playQueueItem.getInt("id");
                    item.playListItemId = playQueueItem.getInt("order");
                    item.fileSize = playQueueItem.getLong("providerId");
                    item.mediaType = playQueueItem.getInt("providerType");

                    return item;
                }
            }
            catch (JSONException ex)
            {
            }
        }

        return null;
    }

    public static MediaItem createMediaSource(QueueItem item) throws MalformedURLException
    {
        // Codes 100 and 1 through 5 are local files, and 101 to 108 pick a network or cloud
        // resolver. For example, mediaType 3 gives a LocalFile and 106 goes to MediaFileFactory,
        // while 104 or any other code matches no branch and returns null.
        if (item.mediaType != 100 && (item.mediaType < 1 || item.mediaType > 5))
        {
            if (item.mediaType == 101)
                return new SmbMediaFile(item.filePath);
            else if (item.mediaType == 102)
                return DropboxMediaResolver.resolve(item);
            else if (item.mediaType == 103)
                return BoxMediaFactory.fromPlaylistItem(item);
            else if (item.mediaType == 105)
                return DriveFileResolver.resolve(item);
            else if (item.mediaType == 106)
                return MediaFileFactory.fromPlaylistItem(item);
            else if (item.mediaType == 107)
                return FacebookClient.resolveItem(item);
            else if (item.mediaType == 108)
                return OneDriveApi.resolveQueueItem(item);
        }
        else
        {
            // LocalFile
            return new LocalFile(item.filePath, item.title);
        }

        return  null;
    }

    public static MediaItem resolveSource(MediaItem source)
    {
        // Lookup order is the source's own subtitle, then a stored database path if that file
        // still exists, then Utils lookups by display name and by name; the result is null when
        // all of these fail.
        MediaItem subtitle = source.getSubtitleFile();

        if (subtitle == null)
        {
            File subtitleFile = null;

            String path = DatabaseHelper.getInstance(CastApplication.getAppContext()).getSubtitleForMedia(source.getDisplayName());
            if(path != null)
                subtitleFile = new File(path);

            if (subtitleFile != null && subtitleFile.exists())
                subtitle = new LocalFile(subtitleFile);
            else
            {
                subtitle = Utils.getSubtitleFile(source.getDisplayName());
                if (subtitle == null)
                    subtitle = Utils.getSubtitleFile(source.getName());
            }
        }

        return subtitle;
    }
}

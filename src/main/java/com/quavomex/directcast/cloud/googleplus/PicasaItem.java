/*
 * Adapts a Picasa MediaData entry, either an album or a photo, to the app's MediaItem and
 * ImageItem interfaces. The constructor copies the URL, MIME type and title out of the entry once,
 * and the getters read those fields. isDirectory tells albums from photos by the type of the
 * entry. getThumbnail reads the wrapped entry directly, and getImagePath combines the title with
 * the parent album name.
 */
package com.quavomex.directcast.cloud.googleplus;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.media.mediarss.MediaContent;
import com.google.gdata.data.media.mediarss.MediaThumbnail;
import com.google.gdata.data.photos.AlbumEntry;
import com.google.gdata.data.photos.MediaData;
import com.google.gdata.data.photos.PhotoEntry;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.util.MimeTypes;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class PicasaItem implements MediaItem, ImageItem {
    String url;
    String mimeType;
    String title;
    com.google.gdata.client.photos.PicasawebService service;
    MediaData mediaData;
    /**
     * Holds the album name for a photo and an empty string for an album; getDetails returns it.
     */
    String parentId;

    public PicasaItem(MediaData entry, String parentPath, com.google.gdata.client.photos.PicasawebService service) {
        mediaData = entry;
        this.service = service;
        this.parentId = parentPath;
        List<MediaContent> contentList = entry.getMediaContents();
        if (!contentList.isEmpty()) {
            // The last media content supplies the URL and type. An entry with no media content
            // keeps title, url and mimeType null, so getDisplayName returns untitled.png.
            MediaContent content = contentList.get(contentList.size() - 1);
            if (content != null) {
                url = content.getUrl();
                mimeType = content.getType();
            }
            if (entry instanceof AlbumEntry) {
                title = ((AlbumEntry) entry).getName();
            } else {
                // Any entry that is not an album must be a PhotoEntry; AlbumFetcher passes only
                // these two types.
                PhotoEntry photoEntry = (PhotoEntry)entry;
                TextConstruct textConstruct = photoEntry.getTitle();
                if (textConstruct != null) {
                    title = textConstruct.getPlainText();
                }
            }
        }
    }

    @Override
    public InputStream openStreamAt(long timecode) {
        return null;
    }

    @Override
    public InputStream openStream() {
        return null;
    }

    @Override
    public long getLastModified() {
        return 0;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getDisplayName() {
        return ((title != null) ? title : ((url != null) ? url.substring(url.lastIndexOf("/") + 1): "untitled.png"));
    }

    @Override
    public String getTitle() {
        return getDisplayName();
    }

    @Override
    public long getFileSize() {
        return 0;
    }

    @Override
    public boolean isDirectory() {
        return  (mediaData instanceof AlbumEntry);
    }

    public AlbumEntry getAlbumEntry() {
        // Valid only when isDirectory is true; for a photo entry the cast fails.
        return (AlbumEntry) mediaData;
    }

    @Override
    public boolean isHidden() {
        return false;
    }

    @Override
    public String getDetails() {
        return parentId;
    }


    @Override
    public boolean isDirectUrl() {
        return true;
    }

    @Override
    public String getDirectUrl() {
        return url;
    }

    @Override
    public String getMimeType() {
        // When the media content gave no type, the type is worked out from the URL through
        // MimeTypes.
        return (mimeType != null)? mimeType: MimeTypes.getMimeType(url);
    }

    @Override
    public Bitmap getThumbnail() {
        int count = mediaData.getMediaThumbnails().size();
        // tries the thumbnails from the last one down until one can be opened
        for (int i = count - 1; i >= 0; --i) {
            try {
                InputStream in = new URL(((MediaThumbnail) mediaData.getMediaThumbnails().get(i)).getUrl())
                        .openConnection().getInputStream();
                try {
                    // The first thumbnail whose stream opens is decoded and returned, even if
                    // decoding gives null; a connection failure moves on to the next lower index,
                    // and null is returned when none opens.
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getImagePath() {
        // Example: the title Beach in the album Trip gives Beach-Trip; an album has an empty
        // parent and gives Beach-, and a null title is joined as the text null.
        return "" + title + "-" + parentId;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public MediaItem getSubtitleFile() {
        return null;
    }
}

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
    com.google.gdata.a.d.a_2 service;
    MediaData mediaData;
    String parentId;

    public PicasaItem(MediaData entry, String parentPath, com.google.gdata.a.d.a_2 service) {
        mediaData = entry;
        this.service = service;
        this.parentId = parentPath;
        List<MediaContent> contentList = entry.m();
        if (!contentList.isEmpty()) {
            MediaContent content = contentList.get(contentList.size() - 1);
            if (content != null) {
                url = content.f();
                mimeType = content.g();
            }
            if (entry instanceof AlbumEntry) {
                title = ((AlbumEntry) entry).l();
            } else {
                PhotoEntry photoEntry = (PhotoEntry)entry;
                TextConstruct textConstruct = photoEntry.g();
                if (textConstruct != null) {
                    title = textConstruct.c();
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
    public long getSize() {
        return 0;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public String getMimeType() {
        return ((title != null) ? title : ((url != null) ? url.substring(url.lastIndexOf("/") + 1): "untitled.png"));
    }

    @Override
    public String getTitle() {
        return getMimeType();
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public boolean isSeekable() {
        return  (mediaData instanceof AlbumEntry);
    }

    public AlbumEntry getAlbumEntry() {
        return (AlbumEntry) mediaData;
    }

    @Override
    public boolean isFolder() {
        return false;
    }

    @Override
    public String getPath() {
        return parentId;
    }


    @Override
    public boolean isAudio() {
        return true;
    }

    @Override
    public String getParentPath() {
        return url;
    }

    @Override
    public String getUri() {
        return (mimeType != null)? mimeType: MimeTypes.guessMimeType(url);
    }

    @Override
    public Bitmap getThumbnail() {
        int count = mediaData.o().size();
        // tries the thumbnails from the last one down until one can be opened
        for (int i = count - 1; i >= 0; --i) {
            try {
                return BitmapFactory.decodeStream(
                        new URL(((MediaThumbnail) mediaData.o().get(i)).f())
                                .openConnection().getInputStream());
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
        return "" + title + "-" + parentId;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public MediaItem getParent() {
        return null;
    }
}

/*
 * Wraps a java.io.File so one object can serve as both an image source and a playable media item.
 * Size, timestamps, streams and names are read straight from the file. getName and getImagePath
 * return the absolute path, which the browser reuses to open directories. A nonzero mediaId
 * switches thumbnails to the MediaStore, and alternateName overrides only the title.
 */
package com.quavomex.directcast.browser;

import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.image.ImageDecoder;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class LocalFile implements ImageItem, MediaItem {
    File file;
    /**
     * MediaStore image id. Every constructor except the (path, mediaId) one leaves it at 0, which
     * means there is none.
     */
    int mediaId;
    /**
     * When this is not null, getTitle shows it in place of the file name.
     */
    String alternateName;

    public LocalFile(File file) {
        mediaId = 0;
        this.file = file;
    }

    public LocalFile(String path) {
        mediaId = 0;
        file = new File(path);
    }

    public LocalFile(String path, int mediaId) {
        file = new File(path);
        this.mediaId = mediaId;
    }

    public LocalFile(String path, String alternateName) {
        mediaId = 0;
        file = new File(path);
        this.alternateName = alternateName;
    }

    @Override
    public long getFileSize() {
        return file.length();
    }

    @Override
    public InputStream openStreamAt(long start) throws IOException {
        // Opens a fresh stream and asks it to skip start bytes before handing it back.
        InputStream ret = openStream();
        ret.skip(start);
        return ret;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(file);
    }

    @Override
    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public String getName() {
        return file.getAbsolutePath();
    }

    @Override
    public boolean isDirectory() {
        return file.isDirectory();
    }

    @Override
    public boolean isHidden() {
        return file.isHidden();
    }

    @Override
    public String getTitle() {
        // For example, a LocalFile built with (path, "Holiday") shows Holiday, while one built
        // without a name shows the file name, such as clip.mp4.
        return alternateName != null ? alternateName : getDisplayName();
    }

    @Override
    public String getDisplayName() {
        return file.getName();
    }

    @Override
    public String getDetails() {
        // Directories get an empty detail line; files show their length formatted by
        // Utils.formatSize.
        return isDirectory() ? "" : Utils.formatSize(getFileSize());
    }

    @Override
    public boolean isDirectUrl() {
        return false;
    }

    @Override
    public String getDirectUrl() {
        return null;
    }

    @Override
    public String getMimeType() {
        // The type is looked up from the file name, not from the file's contents.
        return MimeTypes.getMimeType(getDisplayName());
    }

    @Override
    public Bitmap getThumbnail() {
        Bitmap thumbnail = null;
        // Without a media id, only files whose name maps to an image type are decoded. They get
        // two fresh streams over the file and a 512 by 512 target, and an IOException leaves the
        // result null.
        if (mediaId == 0) {
            if (getMimeType().startsWith("image"))
                try {
                    thumbnail = ImageDecoder.decodeSampledBitmap(openStream(), openStream(), 512, 512, null);
                } catch (IOException e) {
                }
        }
        else
            thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
                    CastApplication.getAppContext().getContentResolver(), mediaId,
                    MediaStore.Images.Thumbnails.MINI_KIND,
                    CastApplication.getThumbnailOptions());
        return thumbnail;
    }

    @Override
    public String getImagePath() {
        return file.getAbsolutePath();
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    // For videos, a .srt file with the same base name next to the video
    @Override
    public MediaItem getSubtitleFile() {
        // The last dot in the whole path is replaced. For example, /sdcard/Movies/trip.mp4 gives
        // /sdcard/Movies/trip.srt, which is returned only if that file exists. Non-video files and
        // paths without a dot give null.
        MediaItem ret = null;
        if (getMimeType().startsWith("video")) {
            String name = file.getAbsolutePath();
            int index = name.lastIndexOf('.');
            if (index != -1) {
                name = name.substring(0, index);
                name += ".srt";
                File srt = new File(name);
                if (srt.exists())
                    ret = new LocalFile(srt);
            }
        }
        return ret;
    }
}

/*
 * Wraps one SMB share file so the app can list it, stream it to a cast receiver and show it as an
 * image. The constructor reads the name, path, directory and hidden flags, length and modification
 * time from the server once and caches them, so the getters make no network calls. Every stream is
 * opened fresh from the file's URL. The MIME type comes from the short display name and decides
 * both thumbnail decoding and the lookup of a matching ".srt" subtitle, which runs once per
 * instance, either during construction or on first request.
 */
package com.quavomex.directcast.network.samba;

import android.graphics.Bitmap;
import android.util.Log;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.image.ImageDecoder;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.LimitedInputStream;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public class SmbMediaFile
  implements ImageItem, MediaItem
{
  /**
   * Static, so setThumbnailsEnabled switches thumbnail decoding on or off for every instance at
   * once.
   */
  private static boolean thumbnailsEnabled = true;
  long lastModified;
  String name;
  String path;
  SmbFile smbFile;
  long size;
  SmbMediaFile subtitleFile;
  boolean subtitleChecked;
  boolean hidden;
  boolean directory;
  
  public SmbMediaFile(SmbFile smbFile)
  {
    // Defaults that stay in place if loadInfo fails partway; for example, an SmbException on
    // isDirectory leaves size and lastModified at 0.
    this.smbFile = null;
    this.size = 0L;
    this.lastModified = 0L;
    this.path = "";
    this.name = "";
    this.directory = false;
    this.hidden = false;
    this.subtitleChecked = false;
    this.smbFile = smbFile;
    loadInfo();
  }
  
  public SmbMediaFile(String url) throws MalformedURLException
  {
    this.smbFile = null;
    this.size = 0L;
    this.lastModified = 0L;
    this.path = "";
    this.name = "";
    this.directory = false;
    this.hidden = false;
    this.subtitleChecked = false;
    this.smbFile = new SmbFile(url);
    loadInfo();
  }
  
  /**
   * Each getter here is a call to the server, made on the caller's thread; any SmbException is
   * logged and ends the read early.
   */
  private void loadInfo() {
    try {
      this.name = this.smbFile.getName();
      this.path = this.smbFile.getPath();
      this.directory = this.smbFile.isDirectory();
      this.hidden = this.smbFile.isHidden();
      this.size = this.smbFile.length();
      this.lastModified = this.smbFile.getLastModified();
      if (CastApplication.isAutoLoadSubtitle()) {
        getSubtitleFile();
      } else {
        // With auto-load off, marking the lookup as done makes getSubtitleFile return null from
        // then on, without any server call.
        this.subtitleChecked = true;
      }
    } catch (SmbException e) {
      Log.e("SmbMediaFile", e.getMessage(), e);
    }
  }
  
  public static void setThumbnailsEnabled(boolean enabled)
  {
    thumbnailsEnabled = enabled;
  }
  
  @Override
  public InputStream openStreamAt(long offset) throws IOException
  {
    Log.d("SmbMediaFile", "getInputStream: " + offset);
    InputStream stream = openStream();
    // Reaches the offset by skipping forward through a new stream, not by seeking; the skip count
    // is not checked.
    stream.skip(offset);
    return stream;
  }
  
  @Override
  public InputStream openStream() throws IOException
  {
    Log.d("SmbMediaFile", "getInputStream");
    // A new SmbFile from the same URL gives each stream its own handle; the length passed to
    // LimitedInputStream is read from the server again, not taken from the cached size.
    SmbFile file = new SmbFile(this.smbFile.getURL());
    return new LimitedInputStream(new SmbFileInputStream(file), this.smbFile.length());
  }
  
  @Override
  public long getLastModified() {
    return this.lastModified;
  }
  
  @Override
  public String getName() {
    // Returns the full SMB path, not the short name; getImagePath returns this value too.
    return this.path;
  }
  
  @Override
  public String getDetails() {
    // Directories show an empty string instead of a size.
    return this.directory ? "" : Utils.formatSize(this.size);
  }
  
  @Override
  public String getDisplayName() {
    return this.name;
  }
  
  @Override
  public String getTitle() {
    return getDisplayName();
  }
  
  @Override
  public long getFileSize() {
    return this.size;
  }
  
  @Override
  public boolean isDirectory() {
    return this.directory;
  }
  
  @Override
  public boolean isHidden() {
    return this.hidden;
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
    return MimeTypes.getMimeType(getDisplayName());
  }
  
  @Override
  public Bitmap getThumbnail()
  {
    // Returns null when thumbnails are off, when the MIME type is empty or not an image type, or
    // on any Throwable. The decoder gets two separate streams of the same file and a 512 by 512
    // target.
    Bitmap bitmap = null;
    try {
      if (!thumbnailsEnabled) {
        return null;
      }
      String mimeType = getMimeType();
      if ((!Utils.isEmpty(mimeType)) && (mimeType.contains("image"))) {
        return ImageDecoder.decodeSampledBitmap(openStream(), openStream(), 512, 512, null);
      }
    }
    catch (Throwable e)
    {
      bitmap = null;
    }
    return bitmap;
  }
  
  @Override
  public String getImagePath()
  {
    return getName();
  }
  
  @Override
  public String getSubtitle()
  {
    return null;
  }
  
  // Looks once for a subtitle next to a video: the same path with an ".srt" extension.
  @Override
  public MediaItem getSubtitleFile()
  {
    if ((this.subtitleFile == null) && (!this.subtitleChecked)) {
      // The flag is set before the lookup, so a failed or empty lookup is not retried; only video
      // MIME types are checked.
      this.subtitleChecked = true;
      if (getMimeType().startsWith("video")) {
        int idx = this.path.lastIndexOf('.');
        if (idx != -1) {
          String subtitlePath = this.path.substring(0, idx) + ".srt";
          try {
            SmbFile subtitleFile = new SmbFile(subtitlePath);
            if (subtitleFile.exists())
              this.subtitleFile = new SmbMediaFile(subtitleFile);
          }
          catch (MalformedURLException|SmbException e)
          {
            // A malformed URL or a server error yields null, and subtitleFile stays null.
            return null;
          }
        }
        return this.subtitleFile;
      }
    }
    return this.subtitleFile;
  }
}

package com.quavomex.directcast.network.samba;

import android.graphics.Bitmap;
import android.util.Log;

import b.d.ax;
import b.d.ay;
import b.d.ba;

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
  private static boolean thumbnailsEnabled = true;
  long lastModified;
  String name;
  String path;
  ay smbFile;
  long size;
  SmbMediaFile subtitleFile;
  boolean subtitleChecked;
  boolean hidden;
  boolean directory;
  
  public SmbMediaFile(ay smbFile)
  {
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
    this.smbFile = new ay(url);
    loadInfo();
  }
  
  private void loadInfo() {
    try {
      this.name = this.smbFile.j();
      this.path = this.smbFile.l();
      this.directory = this.smbFile.r();
      this.hidden = this.smbFile.s();
      this.size = this.smbFile.y();
      this.lastModified = this.smbFile.getLastModified();
      if (CastApplication.isAutoLoadSubtitle()) {
        getSubtitleFile();
      } else {
        this.subtitleChecked = true;
      }
    } catch (ax e) {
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
    stream.skip(offset);
    return stream;
  }
  
  @Override
  public InputStream openStream()
  {
    Log.d("SmbMediaFile", "getInputStream");
    ay file = new ay(this.smbFile.getURL());
    return new LimitedInputStream(new ba(file), this.smbFile.y());
  }
  
  @Override
  public long getLastModified() {
    return this.lastModified;
  }
  
  @Override
  public String getPath() {
    return this.path;
  }
  
  @Override
  public String getSizeText() {
    return this.directory ? "" : Utils.formatSize(this.size);
  }
  
  @Override
  public String getName() {
    return this.name;
  }
  
  @Override
  public String getTitle() {
    return getName();
  }
  
  @Override
  public long getSize() {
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
    return MimeTypes.getMimeType(getName());
  }
  
  @Override
  public Bitmap getThumbnail()
  {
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
    return getPath();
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
      this.subtitleChecked = true;
      if (getMimeType().startsWith("video")) {
        int idx = this.path.lastIndexOf('.');
        if (idx != -1) {
          String subtitlePath = this.path.substring(0, idx) + ".srt";
          try {
            ay subtitleFile = new ay(subtitlePath);
            if (subtitleFile.q())
              this.subtitleFile = new SmbMediaFile(subtitleFile);
          }
          catch (MalformedURLException|ax e)
          {
            return null;
          }
        }
        return this.subtitleFile;
      }
    }
    return this.subtitleFile;
  }
}

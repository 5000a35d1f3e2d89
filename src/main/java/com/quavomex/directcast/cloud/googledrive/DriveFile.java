/*
 * Wraps a Drive file's metadata, the Drive client that fetched it and an OAuth access token, so
 * the item can be listed, played from a URL and shown with a thumbnail. Playback goes through
 * getDirectUrl, which adds the token to the download link. Thumbnails are fetched on demand
 * through the Drive client's request factory. getName and getFileId both return the Drive id, and
 * getTitle and getDisplayName both return the title.
 */
package com.quavomex.directcast.cloud.googledrive;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.io.InputStream;

public class DriveFile implements ImageItem, MediaItem {

	private File file;
	private Drive drive;
	private String accessToken;
	
	public DriveFile(File file, String accessToken, Drive drive) {
		this.accessToken = accessToken;
		this.file = file;
		this.drive = drive;
	}

	@Override
	public InputStream openStreamAt(long position) {
		return null;
	}

	@Override
	public InputStream openStream() {
		return null;
	}

	@Override
	public long getLastModified() {
		return file.getModifiedDate().getValue();
	}

	@Override
	public String getName() {
		return file.getId();
	}

	@Override
	public String getDisplayName() {
		return file.getTitle();
	}
	
	@Override
	public String getTitle() {
		return file.getTitle();
	}

	@Override
	public long getFileSize() {
		// A missing size reads as 0.
		return file.getFileSize() == null ? 0 : file.getFileSize();
	}
	
	@Override
	public boolean isDirectory() {
		// Any MIME type containing "folder", such as application/vnd.google-apps.folder, counts as
		// a directory.
		return file.getMimeType().contains("folder");
	}
	
	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String getDetails() {
		// Empty for folders and for files with no known size; otherwise the size as formatted by
		// Utils.formatSize.
		return isDirectory() ? "" :
			(file != null && file.getFileSize() != null) ? Utils.formatSize(file.getFileSize().longValue()) : "";
	}

	@Override
	public boolean isDirectUrl() {
		return true;
	}

	@Override
	public String getDirectUrl() {
		// Appends the token as an access_token query parameter, joined with '&', to the file's
		// download URL.
		return file.getDownloadUrl() + "&access_token=" + accessToken;
	}

	@Override
	public String getMimeType() {
		return file.getMimeType();
	}
	
	public String getFileId() {
		return file.getId();
	}

	@Override
	public Bitmap getThumbnail() {
		
		// Yields null when there is no thumbnail link, the request fails or decoding throws; the
		// stream is closed after decoding.
		Bitmap bitmap = null;
		try {
			InputStream in = openThumbnailStream(drive, file.getThumbnailLink());
			if (in != null) {
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			}
		} catch (Exception e) {
			// Ignore.
		}
		return bitmap;
	}	
	
	/**
	 * Returns the body of a GET built by the Drive client's request factory, or null for a null or
	 * empty URL or an IOException.
	 */
	private static InputStream openThumbnailStream(Drive drive, String url) {
	    InputStream stream = null;
	    if (url != null && url.length() > 0) {
	      try {
	    	  if (false) throw new IOException();
	    	  
		        HttpRequest request = drive.getRequestFactory().buildGetRequest(new GenericUrl(url));
		        HttpResponse response = request.execute();
		        stream = response.getContent();
	    	  
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	    }
	    return stream;
	  }
	
	@Override
	public String getImagePath() {
		// Joins title and id, e.g. title "beach.jpg" and id "f1" give "beach.jpg-f1".
		return "" + this.getDisplayName() + "-" + this.getFileId();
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

package com.quavomex.directcast.playlist;

import com.quavomex.directcast.util.MimeTypes;

public class QueueItem
{
  public long itemId;
  
  public String fileUrl;
  
  public String filePath;
  
  public String title;
  
  public int mediaType;
  
  public long fileSize;
  
  public int position;
  
  public String mimeType;
  
  public long id = 0L;
  
  // Without a stored MIME type it is guessed from the URL for media types 103 and 105, else from the path.
  public String getMimeType()
  {
    return mimeType != null && !mimeType.isEmpty() ? mimeType : 103 != mediaType && 105 != mediaType ? MimeTypes.getMimeType(filePath) : MimeTypes.getMimeType(fileUrl);
  }
}

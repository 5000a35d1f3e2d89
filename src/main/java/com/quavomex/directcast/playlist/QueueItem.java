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
  
  public long position;
  
  public long playListId;
  
  public int playListItemId;
  
  public String mimeType;
  
  public long id = 0L;
  
  // Without a stored MIME type it is guessed from the URL for media types 103 and 105, else from the path.
  public String getMimeType()
  {
    return title != null && !title.isEmpty() ? title : 103 != mediaType && 105 != mediaType ? MimeTypes.getMimeType(filePath) : MimeTypes.getMimeType(fileUrl);
  }
}

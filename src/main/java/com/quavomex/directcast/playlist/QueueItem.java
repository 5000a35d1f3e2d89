package com.quavomex.directcast.playlist;

import com.quavomex.directcast.util.MimeTypes;

public class QueueItem
{
  public long itemId;
  
  public String title;
  
  public String filePath;
  
  public String mimeType;
  
  public int mediaType;
  
  public long fileSize;
  
  public long position;
  
  public long playListId;
  
  public int playListItemId;
  
  public String subtitle;
  
  public long id = 0L;
  
  // Without a stored MIME type it is guessed from the title for media types 103 and 105, else from the path.
  public String getMimeType()
  {
    return mimeType != null && !mimeType.isEmpty() ? mimeType : 103 != mediaType && 105 != mediaType ? MimeTypes.getMimeType(filePath) : MimeTypes.getMimeType(title);
  }
}

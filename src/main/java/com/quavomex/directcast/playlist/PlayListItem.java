/*
 * Plain holder for one saved play list; toString returns its name for list adapters.
 */
package com.quavomex.directcast.playlist;

public class PlayListItem
{
  public long id;
  public String name;
  public Long createdAt;
  public Long modifiedAt;
  public int itemCount = 0;
  
  @Override
  public String toString()
  {
    return this.name;
  }
}

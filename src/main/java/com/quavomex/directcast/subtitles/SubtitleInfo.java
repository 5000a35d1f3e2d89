/*
 * One subtitle search hit; toString gives the file name for list display.
 */
package com.quavomex.directcast.subtitles;

public class SubtitleInfo
{
    public String subtitleId;
    public String fileName;
    public String movieName;

    public String toString()
    {
        return fileName;
    }
}

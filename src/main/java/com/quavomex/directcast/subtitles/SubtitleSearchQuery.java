/*
 * Search criteria; season and episode of -1 are left out of the request.
 */
package com.quavomex.directcast.subtitles;

public class SubtitleSearchQuery
{
    public String query;
    public int season = -1;
    public int episode = -1;
    public String language = "eng";
}

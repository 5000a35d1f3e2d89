package com.quavomex.directcast.subtitles;

public class SubtitleSearchQuery
{
    public String query;
    public int season = 0;
    public int episode = 0;
    public String language = "eng";
}

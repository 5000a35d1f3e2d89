/* Stand-in for Play services' cast MediaInfo: the media a sender loads on the TV receiver. */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo
{
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private int streamType;
    private String contentType;
    private MediaMetadata metadata;
    private JSONObject customData;

    MediaInfo(String contentId)
    {
        this.contentId = contentId;
    }

    public String getContentId()
    {
        return contentId;
    }

    public int getStreamType()
    {
        return streamType;
    }

    public String getContentType()
    {
        return contentType;
    }

    /** The metadata. */
    public MediaMetadata getMetadata()
    {
        return metadata;
    }

    public JSONObject getCustomData()
    {
        return customData;
    }

    public static class Builder
    {
        private final MediaInfo info;

        /**
         * An empty content ID is accepted here, unlike Play services, whose Builder throws
         * IllegalArgumentException.
         */
        public Builder(String contentId)
        {
            info = new MediaInfo(contentId);
        }

        public Builder setStreamType(int streamType)
        {
            info.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType)
        {
            info.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata)
        {
            info.metadata = metadata;
            return this;
        }

        public Builder setCustomData(JSONObject customData)
        {
            info.customData = customData;
            return this;
        }

        public MediaInfo build()
        {
            return info;
        }
    }
}

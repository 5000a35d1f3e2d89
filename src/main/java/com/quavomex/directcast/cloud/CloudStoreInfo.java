/*
 * Holds one saved cloud-store account: its database id, timestamp, display user, provider type and
 * a JSON configuration string, and carries it between Android components as a Parcelable.
 */
package com.quavomex.directcast.cloud;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CloudStoreInfo implements Parcelable {
    public long storeId = 0;
    public long timestamp = 0;
    public String user;
    public String type;
    private String configuration;

    /**
     * The configuration accessors synchronize on the instance, while the public fields are read
     * and written directly.
     */
    public synchronized void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public synchronized String getConfiguration() {
        return configuration;
    }

    public synchronized JSONObject parseConfiguration() {
        // Parses the stored string with json-simple; the cast throws if the top-level value is not
        // a JSON object.
        return (JSONObject)JSONValue.parse(configuration);
    }

    public static final Parcelable.Creator<CloudStoreInfo> CREATOR
            = new Parcelable.Creator<CloudStoreInfo>() {
        public CloudStoreInfo createFromParcel(Parcel in) {
            return new CloudStoreInfo(in);
        }

        public CloudStoreInfo[] newArray(int size) {
            return new CloudStoreInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads the fields back in this exact order, so the two must change
        // together.
        dest.writeLong(storeId);
        dest.writeString(user);
        dest.writeString(type);
        dest.writeString(configuration);
        dest.writeLong(timestamp);
    }

    public CloudStoreInfo() {
    }

    private CloudStoreInfo(Parcel in) {
        storeId = in.readLong();
        user = in.readString();
        type = in.readString();
        configuration = in.readString();
        timestamp = in.readLong();
    }
}

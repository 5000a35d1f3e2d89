package com.quavomex.directcast.network.samba;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.quavomex.directcast.network.NetworkItem;
import com.quavomex.directcast.util.Utils;

public class SmbHostInfo implements Parcelable, NetworkItem {
    public static final Creator<SmbHostInfo> CREATOR = new Creator<SmbHostInfo>() {
        @Override
        public SmbHostInfo createFromParcel(Parcel in) {
            return new SmbHostInfo(in);
        }

        @Override
        public SmbHostInfo[] newArray(int size) {
            return new SmbHostInfo[size];
        }
    };

    public long lastSeen = 0;
    public String host;
    public String user;
    public String password;
    public String displayName;
    public String domain;
    public String path;

    public SmbHostInfo() {
    }

    /**
     * The reads must follow the write order in writeToParcel exactly, or the fields shift into one
     * another.
     */
    private SmbHostInfo(Parcel in) {
        lastSeen = in.readLong();
        host = in.readString();
        user = in.readString();
        password = in.readString();
        displayName = in.readString();
        domain = in.readString();
        path = in.readString();
    }

    public String getUrl() {
        String url;
        if ((domain!=null) && !domain.isEmpty()) {
            url = String.format("smb://%s;%s:%s@%s/",
                    Utils.urlEncode(domain),
                    Utils.urlEncode(user),
                    Utils.urlEncode(password),
                    host);
        } else {
            if ((user!=null) && !user.isEmpty()) {
                url = String.format("smb://%s:%s@%s/",
                        Utils.urlEncode(user),
                        Utils.urlEncode(password),
                        host);
            } else {
                url = String.format("smb://%s/", host);
            }
        }
        // The path is appended after the trailing slash; a null path adds nothing.
        return url + ((path == null) ? "" : path);
    }

    public String getShareUrl() {
        return String.format("smb://%s/%s",
                host,(path==null)?"":path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the one the Parcel constructor reads back.
        dest.writeLong(lastSeen);
        dest.writeString(host);
        dest.writeString(user);
        dest.writeString(password);
        dest.writeString(displayName);
        dest.writeString(domain);
        dest.writeString(path);
    }

    @Override
    public String getTitle() {
        return displayName;
    }

    @Override
    public String getSubtitle() {
        return getShareUrl();
    }

    @Override
    public Bitmap getThumbnail() {
        return null;
    }
}

package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.quavomex.directcast.util.HostSettings;

public class DropboxClientFactory {
    
    public static DbxClientV2 createClient(String accessToken) {
        // Create Dropbox client
        DbxRequestConfig config = DbxRequestConfig.newBuilder("DirectCast").build();
        DbxHost host = new DbxHost(HostSettings.get("dropbox_api", DbxHost.DEFAULT.getApi()),
                HostSettings.get("dropbox_content", DbxHost.DEFAULT.getContent()),
                HostSettings.get("dropbox_web", DbxHost.DEFAULT.getWeb()),
                HostSettings.get("dropbox_notify", DbxHost.DEFAULT.getNotify()));
        DbxClientV2 client = new DbxClientV2(config, accessToken, host);
        return client;
    }
}

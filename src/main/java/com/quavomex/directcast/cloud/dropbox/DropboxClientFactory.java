package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.i;

public class DropboxClientFactory {
    
    public static com.dropbox.core.e.a_2 createClient(String accessToken) {
        // Create Dropbox client
        i config = new i("DirectCast");
        com.dropbox.core.e.a_2 client = new com.dropbox.core.e.a_2(config, accessToken);
        return client;
    }

}

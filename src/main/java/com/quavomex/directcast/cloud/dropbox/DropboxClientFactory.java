/*
 * Builds Dropbox API clients for a given access token, taking every host and the HTTP transport
 * from HostSettings. Each of the four hosts falls back to the library default when its setting is
 * absent. All requests pass through TransportRequestor, which may send them to another base URL.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.quavomex.directcast.util.HostSettings;

import java.io.IOException;

public class DropboxClientFactory {
    
    public static DbxClientV2 createClient(String accessToken) {
        // Create Dropbox client; its hosts and the transport that reaches them come from the settings
        DbxRequestConfig config = DbxRequestConfig.newBuilder("DirectCast").withHttpRequestor(new TransportRequestor()).build();
        // Each host key is looked up on its own, so one host can be overridden while the rest keep
        // their defaults.
        DbxHost host = new DbxHost(HostSettings.get("dropbox_api", DbxHost.DEFAULT.getApi()),
                HostSettings.get("dropbox_content", DbxHost.DEFAULT.getContent()),
                HostSettings.get("dropbox_web", DbxHost.DEFAULT.getWeb()),
                HostSettings.get("dropbox_notify", DbxHost.DEFAULT.getNotify()));
        DbxClientV2 client = new DbxClientV2(config, accessToken, host);
        return client;
    }

    /**
     * The standard transport; when the setting "dropbox_transport" names a base such as
     * http://127.0.0.1:8080, every request goes there instead of to its host.
     */
    static class TransportRequestor extends HttpRequestor {
        /**
         * Does all of the HTTP work; this class only rewrites the URL before delegating.
         */
        private final StandardHttpRequestor standard = new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE);

        private static String withScheme(String url) {
            String transport = HostSettings.get("dropbox_transport", null);
            return transport == null ? url : transport + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return standard.doGet(withScheme(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return standard.startPost(withScheme(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return standard.startPut(withScheme(url), headers);
        }
    }
}

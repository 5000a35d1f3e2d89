/*
 * Runs the Facebook login dialog in a web view and returns the account configuration to the
 * caller. onCreate clears cookies, onStart loads the dialog URL, and pageStarted watches for the
 * relay's access_token callback. From that URL it reads the token and expiry, fetches the user's
 * profile in AccessTokenUserTask, and finishes with RESULT_OK carrying a "configuration" JSON and
 * a "user" name. A missing token or failed profile fetch finishes with RESULT_CANCELED.
 */
package com.quavomex.directcast.cloud.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import com.quavomex.directcast.cloud.oauth.OAuthWebView;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.promotion.RedeemCodeHelper;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class FacebookOAuthActivity extends Activity implements OAuthWebView.PageListener {
    private ProgressBar progressBar;
    OAuthWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CookieSyncManager.createInstance(this);
        // Removing all cookies means an earlier Facebook session is not reused, so the login form
        // appears each time.
        CookieManager.getInstance().removeAllCookie();
        setContentView(R.layout.oauth2_view);
        webView = (OAuthWebView) findViewById(R.id.oauthview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView.setListener(this);
        if (RedeemCodeHelper.isRedeemed(this))
            setTitle(R.string.title_direct_cast_pro);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page is loaded again every time the activity starts, so login restarts from the
        // dialog after returning to it.
        loadAuthPage();
    }

    private void loadAuthPage() {
        String url = buildAuthUrl();
        Log.d("FacebookOAuthActivity", url);
        webView.loadUrl(url);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Both the dialog host and the relay host come from HostSettings with defaults. The redirect
     * URI points at the relay's /oauth/facebook path, and photo and video read scopes are
     * requested.
     */
    public static String buildAuthUrl() {
        return String
                .format(HostSettings.get("facebook_dialog", "https://www.facebook.com") + "/dialog/oauth?client_id=%s&redirect_uri=%s&scope=user_photos,user_videos",
                        "YOUR_FACEBOOK_APP_ID", HostSettings.get("facebook_relay", "https://oauth-relay.example") + "/oauth/facebook");
    }

    private class AccessTokenUserTask extends AsyncTask<String, Void, org.json.simple.JSONObject> {
        String accessToken;
        String expires;

        public AccessTokenUserTask(String token, String expires) {
            accessToken = token;
            this.expires = expires;
        }

        @Override
        protected org.json.simple.JSONObject doInBackground(String... params) {
            org.json.simple.JSONObject user = FacebookClient.fetchUserInfo(accessToken);
            return user;
        }

        @Override
        protected void onPostExecute(org.json.simple.JSONObject user) {
            // A null profile means the token could not be used, so the login is cancelled without
            // data.
            if (user == null) {
                setResult(RESULT_CANCELED, null);
                finish();
            } else {
                if (Log.isLoggable("FacebookOAuthActivity", Log.DEBUG)) {
                    Log.d("FacebookOAuthActivity", user.toJSONString());
                }
                Intent i = new Intent();
                try {
                    // A name or id that is not a String makes its cast throw; the catch then
                    // cancels with error and error_description extras.
                    org.json.simple.JSONObject json = new org.json.simple.JSONObject();
                    json.put("access_token", accessToken);
                    json.put("expires", expires);
                    json.put("user", (String) user.get("name"));
                    json.put("id", (String) user.get("id"));
                    i.putExtra("configuration", json.toJSONString());
                    i.putExtra("user", (String) user.get("name"));
                    setResult(RESULT_OK, i);
                    finish();
                } catch (Exception e) {
                    i.putExtra("error", "failed");
                    i.putExtra("error_description", e.getMessage());
                    setResult(RESULT_CANCELED, i);
                    finish();
                }
            }
        }

    }

    @Override
    public void pageStarted(String url) {
        // The check runs when a page starts loading, so the relay's callback page can be stopped
        // before it renders.
        if (url.startsWith(HostSettings.get("facebook_relay", "https://oauth-relay.example") + "/oauth/facebook/access_token")) {
            Log.d("FacebookOAuthActivity", "access token callback url found");
            String accessToken = null;
            String expires = null;
            // Query parameters are decoded as UTF-8; if a name repeats, the last value wins.
            List<NameValuePair> params = URLEncodedUtils.parse(URI.create(url), "UTF-8");
            for (NameValuePair param : params) {
                if (param.getName().equals("access_token")) {
                    accessToken = param.getValue();
                } else if (param.getName().equals("expires")) {
                    expires = param.getValue();
                }
            }

            // A callback without a token cancels; a missing expires value is passed on as null.
            if (accessToken == null) {
                setResult(RESULT_CANCELED, null);
                finish();
            } else {
                webView.stopLoading();
                new AccessTokenUserTask(accessToken, expires).execute();
            }
        }
    }

    @Override
    public void pageFinished(String url) {
        // The progress bar is hidden after any page finishes, the callback page included.
        progressBar.setVisibility(View.INVISIBLE);
    }

}

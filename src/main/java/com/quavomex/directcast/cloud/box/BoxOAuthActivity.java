/*
 * Supplies the Box sign-in address and redirect to the shared code-based sign-in activity, and
 * turns the code into a store configuration. exchangeCode trades the code for tokens through
 * BoxApi and checks them by fetching the user profile. It returns the tokens as a JSON
 * configuration along with the account's login.
 */
package com.quavomex.directcast.cloud.box;

import android.content.Intent;

import com.quavomex.directcast.cloud.oauth.OAuthCodeActivity;
import com.quavomex.directcast.util.HostSettings;

import org.json.simple.JSONObject;

/**
 * Links a Box account: Box sign-in, the code exchanged through the relay by BoxApi.
 */
public class BoxOAuthActivity extends OAuthCodeActivity
{
    @Override
    protected String buildAuthUrl()
    {
        return HostSettings.get("box_login", "https://account.box.com")
                + "/api/oauth2/authorize?response_type=code&client_id=YOUR_BOX_CLIENT_ID&redirect_uri=" + getRedirectUrl();
    }

    @Override
    protected String getRedirectUrl()
    {
        // The sign-in activity ends the flow when the web view starts loading this address, so it
        // must match the redirect_uri sent in buildAuthUrl.
        return HostSettings.get("box_relay", "https://direct-cast-player.appspot.com") + "/oauth/box/callback";
    }

    @Override
    protected Intent exchangeCode(String code)
    {
        BoxApi api = new BoxApi(code);
        // The profile is requested only when the exchange returned a token; a null profile ends
        // with no result.
        JSONObject profile = api.getAccessToken() == null ? null : api.getProfile();
        if (profile == null)
            return null;
        JSONObject configuration = new JSONObject();
        configuration.put("access_token", api.getAccessToken());
        configuration.put("refresh_token", api.getRefreshToken());
        return new Intent().putExtra("configuration", configuration.toJSONString()).putExtra("user", (String) profile.get("login"));
    }
}

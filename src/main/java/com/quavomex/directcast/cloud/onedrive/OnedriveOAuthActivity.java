/*
 * Supplies the Live sign-in address and relay redirect to the shared code-based sign-in activity,
 * asking for sign-in, offline-access and drive scopes. exchangeCode trades the code for tokens
 * through OneDriveApi and fetches the profile. It returns the tokens as a JSON configuration with
 * the profile's name as the user.
 */
package com.quavomex.directcast.cloud.onedrive;

import android.content.Intent;

import com.quavomex.directcast.cloud.oauth.OAuthCodeActivity;
import com.quavomex.directcast.util.HostSettings;

import org.json.simple.JSONObject;

/**
 * Links a OneDrive account: Live sign-in, the code exchanged through the relay by OneDriveApi.
 */
public class OnedriveOAuthActivity extends OAuthCodeActivity
{

    @Override
    protected String buildAuthUrl()
    {
        return HostSettings.get("onedrive_login", "https://login.live.com")
                + "/oauth20_authorize.srf?client_id=YOUR_ONEDRIVE_CLIENT_ID&scope=wl.signin%20wl.offline_access%20wl.skydrive&response_type=code&redirect_uri="
                + getRedirectUrl();
    }

    @Override
    protected String getRedirectUrl()
    {
        // Must match the redirect_uri in buildAuthUrl, since the sign-in activity watches for this
        // address to catch the code.
        return HostSettings.get("onedrive_relay", "https://direct-cast-player.appspot.com") + "/oauth/onedrive/callback";
    }

    @Override
    protected Intent exchangeCode(String code)
    {
        OneDriveApi api = new OneDriveApi(code);
        // The profile is requested even if no token came back; the check below then returns null
        // either way.
        JSONObject profile = api.getProfile();
        if (api.getAccessToken() == null || profile == null)
            return null;
        JSONObject configuration = new JSONObject();
        configuration.put("access_token", api.getAccessToken());
        configuration.put("refresh_token", api.getRefreshToken());
        return new Intent().putExtra("configuration", configuration.toJSONString()).putExtra("user", (String) profile.get("name"));
    }
}

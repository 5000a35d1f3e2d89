package com.quavomex.directcast.cloud.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.quavomex.directcast.litex.R;

/**
 * Signs in to a cloud store in a web view: the page redirects with a code, which the
 * subclass exchanges for the store's configuration ("configuration" and "user" extras).
 */
public abstract class OAuthCodeActivity extends Activity implements OAuthWebView.PageListener
{

    OAuthWebView webView;
    ProgressBar progressBar;

    protected abstract String buildAuthUrl();

    protected abstract String getRedirectUrl();

    /** Exchanges the code, off the UI thread; the result extras, or null when it fails. */
    protected abstract Intent exchangeCode(String code);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oauth2_view);
        webView = (OAuthWebView) findViewById(R.id.oauthview);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        webView.setListener(this);
        webView.loadUrl(buildAuthUrl());
    }

    @Override
    public void pageStarted(String url)
    {
        if (!url.startsWith(getRedirectUrl()))
            return;
        webView.stopLoading();
        final String code = Uri.parse(url).getQueryParameter("code");
        if (code == null)
        {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        new AsyncTask<Void, Void, Intent>()
        {
            @Override
            protected Intent doInBackground(Void... params)
            {
                return exchangeCode(code);
            }

            @Override
            protected void onPostExecute(Intent result)
            {
                setResult(result == null ? RESULT_CANCELED : RESULT_OK, result);
                finish();
            }
        }.execute();
    }

    @Override
    public void pageFinished(String url)
    {
        progressBar.setVisibility(View.INVISIBLE);
    }
}

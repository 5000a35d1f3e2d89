package com.quavomex.directcast.cloud.oauth;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view of a sign-in page: it tells its listener each page it starts and finishes,
 * so the activity can catch the redirect that carries the token or code.
 */
public class OAuthWebView extends WebView
{
    public interface PageListener
    {
        void pageStarted(String url);

        void pageFinished(String url);
    }

    private PageListener listener;

    public OAuthWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                if (listener != null)
                    listener.pageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                if (listener != null)
                    listener.pageFinished(url);
            }
        });
    }

    public void setListener(PageListener listener)
    {
        this.listener = listener;
    }
}

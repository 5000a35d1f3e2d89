/* Stand-in for Play services' AdView: a plain view that loads no ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View
{
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void loadAd(AdRequest request)
    {
    }

    /** Pause. */
    public void a()
    {
    }

    /** Resume. */
    public void b()
    {
    }

    /** Destroy. */
    public void c()
    {
    }
}

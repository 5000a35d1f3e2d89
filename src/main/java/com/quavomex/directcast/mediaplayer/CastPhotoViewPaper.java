package com.quavomex.directcast.mediaplayer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The photo player's pager: a zoomed photo pans before the pager turns the page.
 */
public class CastPhotoViewPaper extends ViewPager
{
    public CastPhotoViewPaper(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y)
    {
        if (v instanceof TouchImageView)
            return ((TouchImageView) v).canPan(dx);
        return super.canScroll(v, checkV, dx, x, y);
    }
}

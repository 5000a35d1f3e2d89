/*
 * Image view that draws its drawable through one Matrix. fitImage resets the matrix to fit and
 * centre the image, zoomBy scales it about a focus point within 1x to 4x, and drags translate it.
 * keepInView pulls the image back after each change. scale mirrors the matrix's zoom relative to
 * the fitted size and returns to 1 whenever the drawable or the view size changes. canPan lets the
 * pager ask whether a horizontal drag should move the image first.
 */
package com.quavomex.directcast.mediaplayer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view, zooms by pinch (1x to 4x) and pans by drag when zoomed;
 * it tells its listener the scale and the image point at the view's centre.
 */
public class TouchImageView extends ImageView
{
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    public interface TouchImageListener
    {
        void onImageScaled(float scaleFactor);

        void onImagePanned(PointF center, RectF visibleBounds);
    }

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final PointF last = new PointF();
    /**
     * Zoom relative to the fitted image, kept between MIN_SCALE and MAX_SCALE. It must change
     * together with the matrix, or the ratio applied in zoomBy will be wrong.
     */
    private float scale = 1f;
    private TouchImageListener listener;

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                if (listener != null)
                    listener.onImageScaled(scale);
            }
        });
    }

    public void setListener(TouchImageListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // A new drawable has new bounds, so zoom restarts from the fitted size.
        scale = 1f;
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        scale = 1f;
        fitImage();
    }

    private void fitImage()
    {
        Drawable drawable = getDrawable();
        // Skipped until the view has a width and for drawables with no intrinsic size;
        // onSizeChanged fits the image later.
        if (drawable == null || getWidth() == 0 || drawable.getIntrinsicWidth() <= 0)
            return;
        RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.setRectToRect(image, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(matrix);
    }

    /** Zooms about the view's centre. */
    public void zoomBy(float factor)
    {
        zoomBy(factor, getWidth() / 2f, getHeight() / 2f);
    }

    private void zoomBy(float factor, float focusX, float focusY)
    {
        // Clamps the target, then applies only the ratio, because the matrix already holds the old
        // scale. For example, at 3.5x a pinch factor of 1.5 is clamped to 4x, so the post-scale is
        // 4/3.5, about 1.14.
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        matrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
        scale = newScale;
        keepInView();
    }

    /** Whether the zoomed image can move further in the direction of dx. */
    public boolean canPan(int dx)
    {
        RectF bounds = imageBounds();
        // A positive dx needs image hidden past the left edge; any other dx needs image past the
        // right edge. With no drawable, nothing can pan.
        return bounds != null && (dx > 0 ? bounds.left < 0 : bounds.right > getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event first. A move during a pinch only updates last, so
        // the pan does not jump when the pinch ends.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && scale > MIN_SCALE)
                {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (listener != null && scale > MIN_SCALE)
                    reportPan();
                break;
        }
        return true;
    }

    private RectF imageBounds()
    {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return null;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        matrix.mapRect(bounds);
        return bounds;
    }

    private void keepInView()
    {
        RectF bounds = imageBounds();
        if (bounds == null)
            return;
        // An axis smaller than the view is centred. A larger one is pushed back only as far as
        // needed to leave no gap at either edge. For example, in a view 1000 wide with an image
        // 2000 wide at left 100, max(min(0,-100), 1000-2100) is -100, which moves the left edge to
        // 0.
        float dx = bounds.width() <= getWidth() ? getWidth() / 2f - bounds.centerX()
                : Math.max(Math.min(0, -bounds.left), getWidth() - bounds.right);
        float dy = bounds.height() <= getHeight() ? getHeight() / 2f - bounds.centerY()
                : Math.max(Math.min(0, -bounds.top), getHeight() - bounds.bottom);
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private void reportPan()
    {
        RectF bounds = imageBounds();
        if (bounds == null || bounds.width() == 0 || bounds.height() == 0)
            return;
        // Reports the view centre and the visible rectangle as fractions of the image, running 0
        // to 1 across it. For example, a 2000-wide image at left -500 in a 1000-wide view gives a
        // centre x of (500+500)/2000 = 0.5.
        PointF center = new PointF((getWidth() / 2f - bounds.left) / bounds.width(), (getHeight() / 2f - bounds.top) / bounds.height());
        RectF visible = new RectF(-bounds.left / bounds.width(), -bounds.top / bounds.height(),
                (getWidth() - bounds.left) / bounds.width(), (getHeight() - bounds.top) / bounds.height());
        listener.onImagePanned(center, visible);
    }
}

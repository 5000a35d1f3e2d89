/*
 * Loads bitmaps into ImageViews. loadImage shows a bitmap from the memory cache at once; otherwise
 * it shows a placeholder and starts a BitmapWorkerTask on the thread pool. The task waits while
 * work is paused, tries the disk cache, then calls the subclass's processBitmap and stores the
 * result. Back on the UI thread it shows the bitmap only if it is still the task registered for
 * that view in tasks. The pause flag, exitTasksEarly and the cache reference are shared between
 * the UI thread and the worker threads.
 */
package com.quavomex.directcast.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the UI thread, with a placeholder while they load,
 * through the memory and disk caches. Subclasses make the bitmap for an item.
 */
public abstract class ImageFetcher
{
    private static final int FADE_IN_TIME = 200;

    protected final Resources resources;
    private ImageCache imageCache;
    private Bitmap loadingBitmap;
    private boolean fadeInBitmap = true;
    private boolean exitTasksEarly = false;
    private boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    /**
     * Maps each view to its pending task. The weak keys let a view that is gone drop out.
     * onPostExecute checks this map, so a stale task cannot overwrite a view that was bound to
     * newer data.
     */
    private final Map<ImageView, BitmapWorkerTask> tasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

    public ImageFetcher(Context context)
    {
        resources = context.getResources();
    }

    /** Makes the bitmap for an item; called on a worker thread. */
    protected abstract Bitmap processBitmap(Object data);

    /** Shows a loaded drawable. */
    protected void setImageDrawable(ImageView imageView, Drawable drawable)
    {
        imageView.setImageDrawable(drawable);
    }

    public void loadImage(Object data, ImageView imageView)
    {
        loadImage(data, imageView, loadingBitmap);
    }

    public void loadImage(Object data, ImageView imageView, Bitmap placeholder)
    {
        if (data == null)
            return;
        String key = keyOf(data);
        Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(key);
        BitmapWorkerTask current = tasks.get(imageView);
        // A task already loading the same key for this view is left running, so binding the view
        // again does not restart the load. A different key, or a hit in the memory cache, cancels
        // the task instead.
        if (current != null)
        {
            if (bitmap == null && key.equals(current.key))
                return;
            current.cancel(true);
            tasks.remove(imageView);
        }
        if (bitmap != null)
        {
            imageView.setImageBitmap(bitmap);
            return;
        }
        BitmapWorkerTask task = new BitmapWorkerTask(data, key, imageView);
        tasks.put(imageView, task);
        imageView.setImageBitmap(placeholder);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Two ImageItems with the same path share one cache key, and so one cached bitmap.
     */
    static String keyOf(Object data)
    {
        return data instanceof ImageItem ? ((ImageItem) data).getImagePath() : String.valueOf(data);
    }

    public void setLoadingImage(int resId)
    {
        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams)
    {
        imageCache = new ImageCache(cacheParams);
    }

    public void setImageFadeIn(boolean fadeIn)
    {
        fadeInBitmap = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly)
    {
        this.exitTasksEarly = exitTasksEarly;
        // Also unpauses, so tasks waiting in doInBackground wake up, see exitTasksEarly and return
        // without loading.
        setPauseWork(false);
    }

    public void setPauseWork(boolean pauseWork)
    {
        synchronized (pauseWorkLock)
        {
            this.pauseWork = pauseWork;
            if (!pauseWork)
                pauseWorkLock.notifyAll();
        }
    }

    /** The disk cache writes at once, so there is nothing left to flush. */
    public void flushCache()
    {
    }

    public void closeCache()
    {
        if (imageCache != null)
            imageCache.clearMemory();
        // Loads started after this use no cache at all. A task that has already taken its copy of
        // the reference still uses the old cache.
        imageCache = null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap>
    {
        private final Object data;
        private final String key;
        private final WeakReference<ImageView> imageViewReference;

        BitmapWorkerTask(Object data, String key, ImageView imageView)
        {
            this.data = data;
            this.key = key;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params)
        {
            synchronized (pauseWorkLock)
            {
                // Waits while work is paused. The isCancelled check lets a cancelled task leave
                // once it is woken. An interrupt, as from cancel(true), ends the task with no
                // bitmap.
                while (pauseWork && !isCancelled())
                {
                    try
                    {
                        pauseWorkLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                        return null;
                    }
                }
            }
            // Read once, so a closeCache on another thread cannot make the cache null between the
            // check and its use.
            ImageCache cache = imageCache;
            Bitmap bitmap = null;
            if (cache != null && !isCancelled() && !exitTasksEarly)
                bitmap = cache.getBitmapFromDiskCache(key);
            if (bitmap == null && !isCancelled() && !exitTasksEarly)
            {
                bitmap = processBitmap(data);
                if (bitmap != null && cache != null)
                    cache.addBitmapToCache(key, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            ImageView imageView = imageViewReference.get();
            // Shows nothing if the task was cancelled, the view is gone, or the view now belongs
            // to a newer task. Only the task that is still registered removes its own entry.
            if (isCancelled() || exitTasksEarly || imageView == null || tasks.get(imageView) != this)
                return;
            tasks.remove(imageView);
            if (bitmap == null)
                return;
            Drawable drawable = new BitmapDrawable(resources, bitmap);
            if (fadeInBitmap)
            {
                // Fades from a transparent colour into the bitmap over FADE_IN_TIME milliseconds.
                TransitionDrawable transition = new TransitionDrawable(new Drawable[] { new ColorDrawable(0), drawable });
                setImageDrawable(imageView, transition);
                transition.startTransition(FADE_IN_TIME);
            }
            else
                setImageDrawable(imageView, drawable);
        }
    }
}

/*
 * Lists videos from the MediaStore's external collection, ordered by file path descending, with a
 * thumbnail, name and duration on each row. A CursorLoader started through the storage permission
 * supplies the cursor, and the adapter turns each row into a VideoItem on demand. Thumbnails come
 * from an ImageFetcher that asks the MediaStore for a video mini thumbnail by id. Its work is told
 * to exit early on pause and allowed again on resume; its cache is flushed on pause and closed on
 * destroy. Search narrows the query with a LIKE match on name or path. Taps play the file and long
 * presses queue it.
 */
package com.quavomex.directcast.browser;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.image.ImageCache;
import com.quavomex.directcast.image.ImageFetcher;
import com.quavomex.directcast.image.ImageItem;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;

public class VideoBrowserFragment extends BaseBrowserFragment implements
        OnItemLongClickListener {
    private VideoListAdapter adapter;
    /**
     * RGB_565 without dithering, two bytes per pixel, used for every thumbnail request.
     */
    private BitmapFactory.Options thumbnailOptions;
    ImageFetcher thumbnailLoader;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the ListView
        getListView().setFastScrollEnabled(true);
        getListView().setBackgroundColor(Color.WHITE);

        adapter = new VideoListAdapter(getActivity());

        setEmptyText(getString(R.string.no_video_found));
        setListAdapter(adapter);
        // Null args make onCreateLoader build an unfiltered query.
        loadWithStoragePermission(null);

        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(this);

        thumbnailOptions = new BitmapFactory.Options();
        thumbnailOptions.inDither = false;
        thumbnailOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // processBitmap receives the VideoItem passed to loadImage and looks up the thumbnail by
        // its MediaStore id, not by its path.
        thumbnailLoader = new ImageFetcher(getActivity()) {
            @Override
            protected Bitmap processBitmap(Object data) {
                VideoListAdapter.VideoItem item = (VideoListAdapter.VideoItem) data;
                Bitmap ret = MediaStore.Video.Thumbnails.getThumbnail(
                        VideoBrowserFragment.this.getActivity().getContentResolver(), item.id,
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        thumbnailOptions);
                return ret;
            }

            @Override
            protected void setImageDrawable(ImageView imageView, Drawable drawable) {
                imageView.setImageDrawable(drawable);
                // Resizes the view to 110 by 62 each time a thumbnail is set.
                new com.androidquery.AQuery(imageView).width(110).height(62);
            }
        };
        // The cache is named "local", and memory caching is turned off.
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(getActivity(), "local");
        params.memoryCacheEnabled = false;
        params.setMemCacheSizePercent(.25f);
        thumbnailLoader.setLoadingImage(R.drawable.video_default);
        thumbnailLoader.addImageCache(getActivity().getSupportFragmentManager(), params);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables thumbnail work stopped in onPause and rebinds the rows.
        thumbnailLoader.setExitTasksEarly(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        thumbnailLoader.setPauseWork(false);
        // Lets pending thumbnail work stop early and writes the cache out before the fragment
        // leaves the foreground.
        thumbnailLoader.setExitTasksEarly(true);
        thumbnailLoader.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // thumbnailLoader is created only in onActivityCreated, so it may still be null here.
        if (thumbnailLoader != null)
            thumbnailLoader.closeCache();
    }

    private class VideoListAdapter extends BaseAdapter {
        /**
         * Supplied by the loader; null before the first result and after onLoaderReset, when
         * getCount reports 0.
         */
        Cursor cursor;
        Context context;

        void setCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        private class VideoItem implements ImageItem {
            String path;
            String mimeType;
            String displayName;
            long size;
            int id;
            int duration;

            @Override
            public String getImagePath() {
                return path;
            }
        }

        public VideoListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            // Each call builds a new VideoItem by moving the shared cursor to position and copying
            // six columns. getColumnIndexOrThrow throws if the projection lacks one of them.
            cursor.moveToPosition(position);
            VideoItem item = new VideoItem();
            item.path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
            item.displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DISPLAY_NAME));
            item.size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));
            item.id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns._ID));

            item.mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE));
            item.duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
            return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            VideoItem item = (VideoItem) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.browse_row, null);
                holder = new ViewHolder();
                holder.thumbnailView = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
                holder.durationView = (TextView) convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            com.androidquery.AQuery wrapper = new com.androidquery.AQuery(convertView);
            wrapper.id(holder.nameView).text(item.displayName);

            // DURATION is in milliseconds: 3725000 gives 3725 seconds, shown as 1:02:05.
            int seconds = item.duration / 1000;
            String duration = String.format("%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, (seconds % 60));
            wrapper.id(holder.durationView).text(duration);
            // The VideoItem itself is the key that processBitmap receives.
            thumbnailLoader.loadImage(item, holder.thumbnailView);
            return convertView;
        }

        private class ViewHolder {
            ImageView thumbnailView;
            TextView nameView;
            TextView durationView;
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> arg0, Cursor cursor) {
        adapter.setCursor(cursor);
        // Animates the list in only when resumed; otherwise it is shown without animation.
        if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> arg0) {
        adapter.setCursor(null);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        String selection = null;
        String[] selectionArgs = null;
        // With a filter, both the name and the path are matched. For example, cat becomes %cat%
        // bound to both placeholders, so the text is never pasted into the SQL.
        if (arg1 != null && arg1.containsKey("filter")) {
            selection = String.format("%s like ? or %s like ?", MediaStore.Video.Media.DISPLAY_NAME,
                    MediaStore.Video.Media.DATA);
            String filter = '%' + arg1.getString("filter") + '%';
            selectionArgs = new String[] { filter, filter };
        }
        // The projection must include every column that getItem reads.
        return new android.support.v4.content.CursorLoader(getActivity(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.MIME_TYPE,
                        MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE },
                selection, selectionArgs,
                MediaStore.Video.Media.DATA + " desc");
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        VideoListAdapter.VideoItem item = (VideoListAdapter.VideoItem) adapter.getItem(position);
        // The display name becomes the LocalFile title; mediaId stays 0.
        LocalFile file = new LocalFile(item.path, item.displayName);
        playWithConfirmation(file, position);
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        return null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        VideoListAdapter.VideoItem item = (VideoListAdapter.VideoItem) adapter.getItem(position);
        // Queued by path and MIME type from the MediaStore row, with 100 and 0 as the provider
        // arguments.
        addUrlToQueue(item.displayName, item.path, item.mimeType, 100, 0L, true);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Bundle b = new Bundle();
        // Only the filter key is set, and onCreateLoader tests for it with containsKey.
        b.putString("filter", query);
        getLoaderManager().restartLoader(0, b, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean ret = false;
        // Only a cleared query reloads, with null args so the filter is dropped.
        if (getActivity() != null && (newText == null || "".equals(newText))) {
            getLoaderManager().restartLoader(0, null, this);
            ret = true;
        }

        return ret;
    }

    @Override
    public String getCurrentPath() {
        // Videos come from one flat query, so there is no folder path.
        return "";
    }

    @Override
    public int getProviderType() {
        return 3;
    }

    @Override
    public long getProviderId() {
        return 0;
    }
}

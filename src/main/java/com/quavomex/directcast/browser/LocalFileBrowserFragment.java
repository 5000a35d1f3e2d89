/*
 * Browses device directories as a list, one folder at a time, and plays or queues the files in it.
 * Each folder's contents come from a LocalFileLoader under loader id 0. onCreateLoader pushes the
 * path onto backStack when asked, so directory taps grow the stack, and goBack pops it and reloads
 * the new top without pushing again. Search restarts the same loader on the current path with a
 * filter. A long press queues a file, or for a folder, what a separate loader scans from it.
 */
package com.quavomex.directcast.browser;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.permissions.PermissionHost;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.util.List;

public class LocalFileBrowserFragment extends CastFragmentBase
        implements LoaderManager.LoaderCallbacks<List<LocalFile>>, OnItemLongClickListener, BackHandler {
    /**
     * Starting folder, set by the constructor or restored from saved state; getCurrentPath falls
     * back to it only while backStack is empty.
     */
    String currentPath;
    private FileListAdapter adapter;

    public LocalFileBrowserFragment() {
    }

    public LocalFileBrowserFragment(String path) {
        this.currentPath = path;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Prepare the ListView
        getListView().setFastScrollEnabled(true);
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(this);

        adapter = new FileListAdapter(getActivity());

        setEmptyText(getString(R.string.no_file_found));
        setListAdapter(adapter);
        // Keeps the progress state showing until onLoadFinished delivers a list.
        setListShown(false);

        // A saved path replaces the constructor value only when one was stored.
        if (savedInstanceState != null && savedInstanceState.getString("path") != null) {
            currentPath = savedInstanceState.getString("path");
        }
        ((PermissionHost) getActivity()).requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.permission_storage, new Runnable() {

            @Override
            public void run() {
                // add_to_stack is true, so the starting folder becomes the bottom of backStack.
                // initLoader calls onCreateLoader, and so pushes, only when no loader with id 0
                // exists yet.
                getLoaderManager().initLoader(0, createLoaderArgs(currentPath, true, ""), LocalFileBrowserFragment.this);
            }

        });
        Log.d("LocalFileBrowser", "onActivityCreated");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored under the same "path" key that onActivityCreated reads back.
        savedInstanceState.putString("path", currentPath);
    }

    private class FileListAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Null until the first load finishes and again after onLoaderReset; getCount then reports
         * 0.
         */
        List<LocalFile> items;

        public FileListAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<LocalFile> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        List<LocalFile> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LocalFile file = (LocalFile) getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_row, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView1);
                holder.detailView = (TextView) convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            com.androidquery.AQuery wrapper = new com.androidquery.AQuery(convertView);
            // Icon by kind: folders, audio, and empty or unrecognised types get fixed drawables.
            // Videos and images are loaded through imageLoader with a placeholder bitmap passed
            // along.
            if (file.isDirectory())
                wrapper.id(holder.iconView).image(R.drawable.folder);
            else {
                String mimeType = file.getMimeType();
                if (Utils.isEmpty(mimeType))
                    wrapper.id(holder.iconView).image(R.drawable.file);
                else if (mimeType.startsWith("video"))
                    imageLoader.loadImage(file, holder.iconView, CastApplication.getVideoBitmap());
                else if (mimeType.startsWith("audio"))
                    wrapper.id(holder.iconView).image(R.drawable.music);
                else if (mimeType.startsWith("image"))
                    imageLoader.loadImage(file, holder.iconView, CastApplication.getEmptyPhotoBitmap());
                else
                    wrapper.id(holder.iconView).image(R.drawable.file);
            }
            wrapper.id(holder.nameView).text(file.getDisplayName());
            wrapper.id(holder.detailView).text(file.getDetails());
            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView detailView;
        }
    }

    /**
     * Packs the three keys onCreateLoader reads; plain navigation passes an empty filter.
     */
    private Bundle createLoaderArgs(String path, boolean addStack, String filter) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filter", filter);
        args.putBoolean("add_to_stack", addStack);
        return args;
    }

    @Override
    public boolean goBack() {
        // Example with backStack [root, Music, Rock]: Rock is popped, Music is reloaded with
        // add_to_stack false so it is not pushed twice, and true is returned. With only [root],
        // the pop empties the stack and false is returned.
        if (backStack.empty())
            return false;

        backStack.pop();
        if (backStack.empty())
            return false;

        String path = backStack.peek();
        getLoaderManager().restartLoader(0, createLoaderArgs(path, false, ""), this);
        return true;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<LocalFile>> arg0, List<LocalFile> files) {
        Log.d("LocalFileBrowser", "onLoadFinished");
        adapter.setItems(files);
        // Animates the list in only when the fragment is resumed; otherwise it is shown without
        // animation.
        if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<LocalFile>> arg0) {
        adapter.setItems(null);
    }

    @Override
    public android.support.v4.content.Loader<List<LocalFile>> onCreateLoader(int arg0, Bundle arg1) {
        String path = arg1.getString("path");
        String filter = arg1.getString("filter");
        // This is the only place backStack grows. restartLoader always calls onCreateLoader, so
        // each navigation with add_to_stack true pushes exactly once.
        if (arg1.getBoolean("add_to_stack"))
            backStack.push(path);
        return new LocalFileLoader(getActivity(), path, filter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        LocalFile file = (LocalFile) adapter.getItem(position);
        navigateTo(file, position);
    }

    private void navigateTo(LocalFile file, final int position) {
        Log.d("LocalFileBrowser", "handleNavigation: " + file.getName());

        // Directories are reloaded by their absolute path, which getName returns; files go to
        // playback.
        if (file.isDirectory())
            getLoaderManager().restartLoader(0, createLoaderArgs(file.getName(), true, ""), LocalFileBrowserFragment.this);
        else {
            playWithConfirmation(file, position);
        }
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        // Built from the whole current list and the tapped position, not from a single file.
        return new ItemListController(adapter.getItems(), position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        LocalFile file = (LocalFile) adapter.getItem(position);
        // Folders are queued in full. Single files are queued with the same 100 and 0 that
        // getProviderType and getProviderId return.
        if (file.isDirectory())
            playFolder(file.getName());
        else
            addItemToQueue(file, 100, 0L);
        // Returning true consumes the long press, so onListItemClick does not also fire.
        return true;
    }

    private void playFolder(String name) {
        // A standalone loader that is not registered with the LoaderManager. startLoading triggers
        // forceLoad through onStartLoading, and the overridden deliverResult sends the scanned
        // list to addAllToQueue instead of to this fragment's callbacks.
        LocalFileLoader loader = new LocalFileLoader(getActivity(), name, "") {
            @SuppressWarnings("unchecked")
            @Override
            public void deliverResult(List<LocalFile> data) {
                queueItems((List<LocalFile>) data);
            }

            public void queueItems(List<LocalFile> data) {
                addAllToQueue(data, 100, 0L);
            }
        };
        loader.startLoading();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Filters within the folder now shown, without pushing it onto backStack again.
        Bundle b = createLoaderArgs(getCurrentPath(), false, query);
        getLoaderManager().restartLoader(0, b, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean ret = false;
        // Only a cleared query reloads, which restores the unfiltered list; typed text waits for
        // submit. The activity check skips reloading when the fragment is not attached.
        if (getActivity() != null && (newText == null || "".equals(newText))) {
            Bundle b = createLoaderArgs(getCurrentPath(), false, newText);
            getLoaderManager().restartLoader(0, b, this);
            ret = true;
        }
        return ret;
    }

    @Override
    public String getCurrentPath() {
        // The top of backStack is the folder currently shown.
        return backStack.empty() ? currentPath : backStack.peek();
    }

    @Override
    public int getProviderType() {
        return 100;
    }

    @Override
    public long getProviderId() {
        return 0;
    }
}

/*
 * Lists a cloud store's folders and leaves the listing itself to a subclass's createFolderLoader.
 * Every folder change goes through loader id 0. buildArgs packs the folder id, the filter and
 * whether to push the folder, onCreateLoader pushes that id onto the inherited backStack before
 * asking the subclass for a loader, and onLoadFinished hands the items to the inner adapter. The
 * top of backStack is the current folder, which goBack, getCurrentPath and the search callbacks
 * all read. A long-press queues items through a separate loader that is started by hand and never
 * shown.
 */
package com.quavomex.directcast.cloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.playable.MediaItem;

import java.util.List;

/**
 * Browses the folders of a cloud store given as "store_info", as the Dropbox browser does:
 * tap a folder to open it, a file to play it; long-press to queue a file or a folder's files.
 */
public abstract class CloudFolderFragment extends CastFragmentBase implements
        LoaderManager.LoaderCallbacks<List<MediaItem>>, AdapterView.OnItemLongClickListener, BackHandler {

    /**
     * Subclasses build their API clients from this, so it has to be set before createFolderLoader
     * first runs; onCreate sets it before onActivityCreated starts the loader.
     */
    protected CloudStoreInfo storeInfo;
    protected long storeId;
    private FileAdapter adapter;

    /** A loader of the items of a folder; null or empty is the root. */
    protected abstract Loader<List<MediaItem>> createFolderLoader(String folderId, String filter);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be created with a "store_info" parcelable in its arguments,
        // otherwise the next line fails.
        storeInfo = getArguments().getParcelable("store_info");
        storeId = storeInfo.storeId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setLongClickable(true);
        getListView().setOnItemLongClickListener(this);
        adapter = new FileAdapter(getActivity());
        setEmptyText(getString(R.string.no_file_found));
        setListAdapter(adapter);
        setListShown(false);
        // The saved top is popped here because onCreateLoader pushes the id back when initLoader
        // creates the loader, so the stack does not hold it twice; an empty stack starts at the
        // root, given as the empty string.
        getLoaderManager().initLoader(0, buildArgs(backStack.empty() ? "" : backStack.pop(), true, ""), this);
    }

    /**
     * addToStack is false when the folder is already on top of the stack (going back, searching),
     * so that it is not pushed again.
     */
    private Bundle buildArgs(String folderId, boolean addToStack, String query) {
        Bundle args = new Bundle();
        args.putString("path", folderId);
        args.putString("filter", query);
        args.putBoolean("add_to_stack", addToStack);
        return args;
    }

    @Override
    public Loader<List<MediaItem>> onCreateLoader(int id, Bundle args) {
        // The stack only grows when a loader is actually created for the folder.
        if (args.getBoolean("add_to_stack"))
            backStack.push(args.getString("path"));
        return createFolderLoader(args.getString("path"), args.getString("filter"));
    }

    @Override
    public void onLoadFinished(Loader<List<MediaItem>> loader, List<MediaItem> items) {
        // Items can be null when a listing fails; the adapter then counts zero rows and the empty
        // text shows.
        adapter.setItems(items);
        // The list is shown with animation only while the fragment is visible.
        if (isResumed())
            setListShown(true);
        else
            setListShownNoAnimation(true);
    }

    @Override
    public void onLoaderReset(Loader<List<MediaItem>> loader) {
        // Drops the reference to the loader's data, which is no longer valid.
        adapter.setItems(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // For a folder, getName is the id the subclass's loader expects (for Box, the Box id, not
        // the display name).
        MediaItem item = (MediaItem) adapter.getItem(position);
        if (item.isDirectory())
            getLoaderManager().restartLoader(0, buildArgs(item.getName(), true, ""), this);
        else
            playWithConfirmation(item, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MediaItem item = (MediaItem) adapter.getItem(position);
        if (item.isDirectory()) {
            // A loader outside LoaderManager, so the shown list and the back stack stay as they
            // are; it lists the folder unfiltered.
            Loader<List<MediaItem>> loader = createFolderLoader(item.getName(), "");
            loader.registerListener(0, new Loader.OnLoadCompleteListener<List<MediaItem>>() {
                @Override
                public void onLoadComplete(Loader<List<MediaItem>> loader, List<MediaItem> items) {
                    // Items may be null if the listing failed; they are passed on as they are.
                    addAllToQueue(items, getProviderType(), storeId);
                }
            });
            // Nothing loads until this call; Box's loader forces a load when it starts.
            loader.startLoading();
        } else {
            addItemToQueue(item, getProviderType(), storeId);
        }
        // Returning true consumes the long-press, so no ordinary click follows it.
        return true;
    }

    @Override
    public boolean goBack() {
        // Pops the current folder and reloads the one beneath it without pushing it again. With
        // stack [root, A], A is popped, the root reloads and the method returns true. With stack
        // [root], the root is popped and the method returns false, so the caller handles the back
        // press.
        if (!backStack.empty()) {
            backStack.pop();
            if (!backStack.empty()) {
                getLoaderManager().restartLoader(0, buildArgs(backStack.peek(), false, ""), this);
                return true;
            }
        }
        return false;
    }

    @Override
    public long getProviderId() {
        return storeId;
    }

    @Override
    public String getCurrentPath() {
        // The empty string stands for the root, as it does for createFolderLoader.
        return backStack.empty() ? "" : backStack.peek();
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        // Wraps the adapter's current list so the image viewer can step through it from the tapped
        // position.
        return new ItemListController(adapter.items, position);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Reloads the current folder with the query as filter and leaves the stack unchanged.
        getLoaderManager().restartLoader(0, buildArgs(getCurrentPath(), false, query), this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Only a cleared query reloads, which restores the unfiltered listing; the getActivity
        // check skips calls while the fragment is detached. Other text changes return false and
        // wait for a submit.
        if (getActivity() != null && (query == null || "".equals(query))) {
            getLoaderManager().restartLoader(0, buildArgs(getCurrentPath(), false, query), this);
            return true;
        }
        return false;
    }

    /**
     * Holds the last loaded list; null counts as zero rows.
     */
    private class FileAdapter extends BaseAdapter {
        private final Context context;
        List<MediaItem> items;

        FileAdapter(Context context) {
            this.context = context;
        }

        void setItems(List<MediaItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Called only for positions below getCount, so items is non-null here.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A row view handed back by the list is reused; a new one is inflated only when none
            // is given.
            if (view == null)
                view = LayoutInflater.from(context).inflate(R.layout.file_row, parent, false);
            MediaItem item = items.get(position);
            ImageView icon = (ImageView) view.findViewById(R.id.imageView1);
            String mimeType = item.getMimeType();
            // Order matters: folders are checked first, so their MIME type is never read. Videos
            // and images get a thumbnail through the inherited imageLoader with a placeholder
            // bitmap, audio gets the music icon, and anything else gets the file icon.
            if (item.isDirectory())
                icon.setImageResource(R.drawable.folder);
            else if (mimeType.startsWith("video"))
                imageLoader.loadImage(item, icon, CastApplication.getVideoBitmap());
            else if (mimeType.startsWith("image"))
                imageLoader.loadImage(item, icon, CastApplication.getEmptyPhotoBitmap());
            else
                icon.setImageResource(mimeType.startsWith("audio") ? R.drawable.music : R.drawable.file);
            ((TextView) view.findViewById(R.id.textView1)).setText(item.getDisplayName());
            ((TextView) view.findViewById(R.id.textView2)).setText(item.getDetails());
            return view;
        }
    }
}

/*
 * Lists one Dropbox folder at a time and lets the user open folders, play files, queue files or
 * whole folders, and filter the listing with a search query. Every listing comes from loader 0:
 * navigation, back and search all restart it with a Bundle from buildArgs. onCreateLoader pushes
 * the folder onto the inherited backStack when add_to_stack is set, so the top of the stack is the
 * folder on screen. The token comes from the store_info argument or from saved state and builds
 * the client before the first load.
 */
package com.quavomex.directcast.cloud.dropbox;

import com.dropbox.core.v2.DbxClientV2;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.util.List;

public class DropboxBrowseFragment extends CastFragmentBase implements
        LoaderManager.LoaderCallbacks<List<DropboxMediaFile>>, AdapterView.OnItemLongClickListener, BackHandler {

    DbxClientV2 client;
    /**
     * The start folder and the fallback for getCurrentPath when backStack is empty; navigation
     * does not change it, since the folder on screen lives on backStack.
     */
    String path;
    String accessToken;
    /**
     * Id of the cloud store being browsed; it is passed with every queued item and returned by
     * getProviderId.
     */
    private long storeId;

    private CloudStoreInfo storeInfo;

    /**
     * Every loader created afterwards captures this client, so it must run once accessToken holds
     * its final value.
     */
    private void initClient() {
        client = DropboxClientFactory.createClient(accessToken);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = "";

        Bundle args = getArguments();
        if (args != null) {
            // The store info carries both the token, as its configuration, and the store id;
            // without arguments both stay unset.
            this.storeInfo = args.getParcelable("store_info");
            if (this.storeInfo != null) {
                this.accessToken = this.storeInfo.getConfiguration();
                this.storeId = this.storeInfo.storeId;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ListView listView = getListView();
        listView.setFastScrollEnabled(true);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(this);
        adapter = new ItemAdapter(getActivity());
        setEmptyText(getString(R.string.no_file_found));
        setListAdapter(adapter);
        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);
        
        // Saved values replace the argument values only when present, but store_id is read
        // unconditionally and becomes 0 if it was never saved.
        if (savedInstanceState != null) {
            if (savedInstanceState.getString("path") != null) {
                path = savedInstanceState.getString("path");
            }
            if (savedInstanceState.getString("access_token") != null) {
                accessToken = savedInstanceState.getString("access_token");
            }
            storeId = savedInstanceState.getLong("store_id");
        }
        
        initClient();

        // After recreation initLoader reuses the existing loader 0 without calling onCreateLoader.
        // On a fresh start onCreateLoader runs and pushes the start folder as the bottom of the
        // back stack.
        getLoaderManager().initLoader(0, buildArgs(path, true, ""), this);
        Log.d("DropboxBrowser", "onActivityCreated");
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putString("path", path);
    	outState.putString("access_token", accessToken);
    	outState.putLong("store_id", storeId);
    }

    /**
     * Packs the three values onCreateLoader reads. The flag is true for a new folder to push, and
     * false for a folder already on the stack or a re-filter of it.
     */
    private Bundle buildArgs(String path, boolean backStack, String query) {
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("filter", query);
        args.putBoolean("add_to_stack", backStack);
        return args;
    }

    /**
     * Pops the folder shown and reloads the one beneath it without pushing it again. With stack
     * [root, a] it pops a, reloads root and returns true. With [root] it still pops, leaving the
     * stack empty, and returns false so the caller handles the back press.
     */
    @Override
    public boolean goBack() {
        boolean result = false;
        if (!backStack.empty()) {
            backStack.pop();
            if (!backStack.empty()) {
                String path = backStack.peek();

                getLoaderManager().restartLoader(0, buildArgs(path, false, ""), this);

                result = true;
            }
        }
        return result;
    }

    // Loader callback: the folder listing has been loaded.
    @Override
    public void onLoadFinished(Loader<List<DropboxMediaFile>> loader, List<DropboxMediaFile> items) {
    	Log.d("DropboxBrowser", "onLoadFinished");
        // items is null when the listing failed; the adapter then reports zero rows and the empty
        // text appears.
        adapter.setItems(items);
        if (isResumed()) {
            setListShown(true);
        }
        else {
            setListShownNoAnimation(true);
        }
    }

    // Loader callback: the loader has been reset.
    @Override
    public void onLoaderReset(Loader<List<DropboxMediaFile>> loader) {
        adapter.setItems(null);
    }

    // Loader callback: creates the loader for the folder given in the arguments.
    @Override
    public Loader<List<DropboxMediaFile>> onCreateLoader(int id, Bundle args) {
        String folder = args.getString("path");
        String filter = args.getString("filter");

        // The push happens here, where the loader is created, so only restarts that ask for it add
        // a step; filter changes pass false so the same folder is not stacked twice.
        boolean addToStack = args.getBoolean("add_to_stack");
        if (addToStack) {
            backStack.push(folder);
        }

        // The loader keeps the client it is given here.
        DropboxItemLoader loader = new DropboxItemLoader(getActivity(), client, folder, filter);
        return loader;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        DropboxMediaFile item = (DropboxMediaFile) adapter.getItem(position);
        handleNavigation(item, position);
    }

    /**
     * A folder restarts loader 0 with a push, so it joins the back stack; a file goes to playback
     * together with its list position.
     */
    private void handleNavigation(DropboxMediaFile item, int position) {
    	Log.d("DropboxBrowser", "handleNavigation: " + item.path);
        if (item.folder) {
            getLoaderManager().restartLoader(0, buildArgs(item.path, true, ""), this);
        }
        else {
        	playWithConfirmation((MediaItem) item, position);
        }
    }
    

    /**
     * Holds the current listing by reference; setItems(null) empties it, and getCount then returns
     * 0.
     */
    private class ItemAdapter extends BaseAdapter {

        private final Context context;
        List<DropboxMediaFile> items;

        public ItemAdapter(Context context) {
            this.context = context;
        }

        public void setItems(List<DropboxMediaFile> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }
        
        List<DropboxMediaFile> getItems() {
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
        public View getView(int position, View convertView, ViewGroup convertGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DropboxMediaFile item = (DropboxMediaFile) getItem(position);

            View view = convertView;
            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is offered; its child views are
            // cached in a ViewHolder tag so reuse skips the lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.file_row, null);

                viewHolder = new ViewHolder();
                viewHolder.iconView = (ImageView) view.findViewById(R.id.imageView1);
                viewHolder.nameView = (TextView) view.findViewById(R.id.textView1);
                viewHolder.sizeView = (TextView) view.findViewById(R.id.textView2);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            
            com.androidquery.AQuery wrapper = new com.androidquery.AQuery(view);
            
            if (item.folder) {
              wrapper.id(viewHolder.iconView).image(R.drawable.folder);
            }
            else {
                // The icon is chosen from the MIME type guessed from the file name: video and
                // image rows load a thumbnail through imageLoader with a placeholder bitmap, audio
                // rows get the music icon, and unknown or other types get the generic file icon.
                String mimeType = MimeTypes.getMimeType(item.name);
                if (Utils.isEmpty(mimeType)) {
                  wrapper.id(viewHolder.iconView).image(R.drawable.file);
                }
                else if (mimeType.startsWith("video")) {
                    imageLoader.loadImage(item, viewHolder.iconView, CastApplication.getVideoBitmap());
                }
                else if (mimeType.startsWith("audio")) {
                  wrapper.id(viewHolder.iconView).image(R.drawable.music);
                }
                else if (mimeType.startsWith("image")) {
                    imageLoader.loadImage(item, viewHolder.iconView, CastApplication.getEmptyPhotoBitmap());
                }
                else {
                  wrapper.id(viewHolder.iconView).image(R.drawable.file);
                }
            }
            wrapper.id(viewHolder.nameView).text(item.name);
            wrapper.id(viewHolder.sizeView).text(item.getDetails());

            return view;
        }

        private class ViewHolder {
            TextView nameView;
            TextView sizeView;
            ImageView iconView;
        }
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        // Wraps the adapter's list at call time together with the clicked position.
        ImageSource photoItem = new ItemListController(adapter.getItems(), position);
        return photoItem;
    }

    /**
     * Created in onActivityCreated; every callback that touches it relies on that having run.
     */
    ItemAdapter adapter;

    /**
     * Returns true so the long press is consumed. For a folder, getName returns its lower-case
     * path, which is what the loader in addFolderToPlaylist needs.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DropboxMediaFile item = (DropboxMediaFile) adapter.getItem(position);
        if (item.isDirectory()) {
            addFolderToPlaylist(item.getName());
        }
        else {
            addItemToQueue(item, 102, storeId);
        }
        return true;
    }

    /**
     * Uses a one-off loader that is not registered with the LoaderManager, with deliverResult
     * overridden to queue the listing directly. Only the folder's direct entries are listed, with
     * no recursion, and a failed listing delivers null.
     */
    private void addFolderToPlaylist(String path) {
        DropboxItemLoader loader = new DropboxItemLoader(getActivity(), client, path, "") {
            @Override
            public void deliverResult(List<DropboxMediaFile> data) {
               queueItems((List<DropboxMediaFile>) data);
            }

            public void queueItems(List<DropboxMediaFile> items) {
                addAllToQueue(items, 102, storeId);
            }

        };

        loader.startLoading();
    }

    @Override
    public int getProviderType() {
        // The same provider type that is passed with every queued item in this fragment.
        return 102;
    }

    @Override
    public long getProviderId() {
        return storeId;
    }

    @Override
    public String getCurrentPath() {
        // Before the first push, or after goBack empties the stack, the start folder stands in for
        // the current one.
        return backStack.empty() ? path : backStack.peek();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Reloads the current folder with the query as filter, without pushing it again.
        Bundle args = buildArgs(getCurrentPath(), false, query);
        getLoaderManager().restartLoader(0, args, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        if (getActivity() != null) {
            // Only a cleared query reloads, restoring the unfiltered listing; other text changes
            // wait for submit and return false.
            if (query == null || "".equals(query)) {
                Bundle args = buildArgs(getCurrentPath(), false, query);
                getLoaderManager().restartLoader(0, args, this);
                return true;
            }
        }

        return false;
    }
}

/*
 * Photo grid, built on PhotoGalleryFragmentBase, that browses the signed-in user's Picasa albums
 * and their photos. onCreate restores the token and account name from the store configuration and
 * creates the service. All listing goes through loader id 0, restarted with a Bundle that names
 * the clicked album position or a filter. onCreateLoader turns that Bundle into an AlbumLoader,
 * onLoadFinished fills the adapter, and backStack records album names so goBack can return to the
 * album list. The loading flag blocks clicks while a load runs.
 */
package com.quavomex.directcast.cloud.googleplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quavomex.directcast.cloud.CloudStoreInfo;
import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.common.PhotoGalleryFragmentBase;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.image.ImageFetcher;
import com.quavomex.directcast.mediaplayer.ImageSource;

import java.util.List;

public class GooglePlusFragment extends PhotoGalleryFragmentBase
        implements LoaderManager.LoaderCallbacks<List<PicasaItem>>, AdapterView.OnItemClickListener,
        BackHandler {
    ProgressBar progressBar;
    private String accountName;
    private GridView gridView;
    private int gridPosition = 0;
    private com.google.gdata.client.photos.PicasawebService picasaService;
    private String authToken;
    private ItemAdapter adapter;
    private int lastPosition = 0;
    private boolean loading = true;
    private String filter = "";
    private CloudStoreInfo storeInfo;


    public GooglePlusFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            storeInfo = args.getParcelable("store_info");
            // store_info is expected whenever arguments exist; its configuration is JSON carrying
            // the authToken and accountName keys.
            org.json.simple.JSONObject config = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(storeInfo.getConfiguration());
            authToken = (String) config.get("authToken");
            accountName = (String) config.get("accountName");

            picasaService = new com.google.gdata.client.photos.PicasawebService(getString(R.string.app_name));
            picasaService.setUserToken(authToken);
            // Keeps the fragment instance, with its service, adapter and position fields, across
            // configuration changes.
            setRetainInstance(true);
        }

    }

    @Override
    protected PhotoGridAdapter createAdapter(Context context) {
        adapter = new ItemAdapter(context);
        return adapter;
    }

    @Override
    protected ImageFetcher createImageLoader(Context context) {
        return new ImageFetcher(context) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // Thumbnail bytes are downloaded by PicasaItem.getThumbnail, so each grid cell
                // costs a network request.
                return ((PicasaItem) data).getThumbnail();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        gridView = (GridView) view.findViewById(R.id.gridView);

        setHasOptionsMenu(true);

        // Loader 0 starts with no arguments, so the first load is the album list with no filter.
        getLoaderManager().initLoader(0, null, this);

        if (savedInstanceState != null) {
            gridPosition = savedInstanceState.getInt("grid_position", 0);
        }
        // gridPosition comes from the saved state, or from onPause when the instance was retained,
        // and is 0 otherwise.
        gridView.smoothScrollToPosition(gridPosition);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onLoadFinished(Loader<List<PicasaItem>> loader, List<PicasaItem> data) {
        if (getActivity() != null) {
            adapter.setItems(data);
            // Inside an album the grid scrolls to the top; back at the album list it scrolls to
            // lastPosition, the album that was opened.
            if (!backStack.empty()) {
                gridView.smoothScrollToPosition(0);
            } else {
                gridView.smoothScrollToPosition(lastPosition);
            }
            // Clicks are accepted again only from this point on.
            loading = false;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the first visible cell, which onCreateView restores.
        outState.putInt("grid_position", gridView.getFirstVisiblePosition());
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.smoothScrollToPosition(gridPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        gridPosition = gridView.getFirstVisiblePosition();
    }

    @Override
    public void onLoaderReset(Loader<List<PicasaItem>> loader) {
        adapter.setItems(null);
    }

    @Override
    public Loader<List<PicasaItem>> onCreateLoader(int id, Bundle args) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        loading = true;
        AlbumLoader albumLoader;
        // Without selected_item the loader lists albums. With it, the position is looked up in the
        // current adapter contents, so the adapter must still hold the list the click came from. A
        // selected item that is not an album also falls back to the album list.
        if (args == null || !args.containsKey("selected_item")) {
            albumLoader =
                    new AlbumLoader(getActivity(), picasaService, accountName, null);
        } else {
            int filePos = args.getInt("selected_item");
            PicasaItem item = (PicasaItem) adapter.getItem(filePos);
            if (item.isDirectory()) {
                albumLoader = new AlbumLoader(getActivity(), picasaService, accountName, item);
            } else {
                albumLoader = new AlbumLoader(getActivity(), picasaService, accountName, null);
            }
        }
        // The filter is read only from this Bundle, and album openings pass none, so photo lists
        // inside an album are never filtered.
        albumLoader.filter = args != null ? args.getString("filter") : null;
        return albumLoader;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks made during a load are ignored because the adapter is about to change.
        if (!loading) {
            final PicasaItem item = (PicasaItem) adapter.getItem(position);
            if (item.isDirectory()) {
                // Example: opening the album at position 7 stores 7, restarts the loader with
                // selected_item 7 and pushes the album's display name; goBack later reloads the
                // album list, and onLoadFinished scrolls back to 7.
                lastPosition = position;
                Bundle args = new Bundle();
                args.putInt("selected_item", position);
                getLoaderManager().restartLoader(0, args, this);
                backStack.push(item.getDisplayName());
            } else {
                playItem(item, position, true);
            }
        }
    }

    @Override
    public boolean goBack() {
        boolean processed = false;
        if (!backStack.empty()) {
            backStack.pop();
            // Back goes only one level: popping any entry reloads the full album list with no
            // filter.
            getLoaderManager().restartLoader(0, null, this);
            processed = true;
        }
        return processed;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filter = query;
        // The submitted query is sent without selected_item, so it filters the album list even
        // while an album is open.
        getLoaderManager().restartLoader(0, getCurrentLoaderBundle(), this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean processed = false;
        if (getActivity() != null) {
            filter = newText;
            // Typing only stores the text; the list reloads here only when the query is cleared,
            // which drops the filter, while submitting applies non-empty text.
            if (newText == null || "".equals(newText)) {
                getLoaderManager().restartLoader(0, null, this);
                processed = true;
            }
        }
        return processed;
    }

    @Override
    public String getCurrentPath() {
        return "";
    }

    @Override
    public int getProviderType() {
        return 104;
    }

    @Override
    public long getProviderId() {
        return storeInfo.storeId;
    }

    private class ItemAdapter extends PhotoGridAdapter {
        List<PicasaItem> items;
        Context context;

        void setItems(List<PicasaItem> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        public ItemAdapter(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // A null or empty list yields null; otherwise the position must be within the list.
            return (items == null || items.isEmpty()) ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        protected String getItemTitle(Object item) {

            PicasaItem picasaItem = (PicasaItem) item;
            if (picasaItem.isDirectory()) {
                // Albums show their name; photos use the base class title.
                return picasaItem.getDisplayName();
            } else {
                return super.getItemTitle(item);
            }
        }
    }

    @Override
    protected Bundle getCurrentLoaderBundle() {
        Bundle args = null;
        // A null or empty filter gives null arguments, which onCreateLoader treats as an
        // unfiltered album list.
        if (filter != null && !"".equals(filter)) {
            args = new Bundle();
            args.putString("filter", filter);
        }
        return args;
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        // Passes the adapter's current list and the clicked position to ItemListController.
        return new ItemListController(adapter.items, position, true ) {};
    }
}

/*
 * Browses a Facebook account's videos, albums and photos as a paged list, and hands the chosen
 * items to playback or the cast queue. On activity creation it builds a FacebookClient from the
 * "store_info" argument and shows the root entries. It also checks the user info in the background
 * and opens FacebookOAuthActivity when none comes back; that login's result updates the stored
 * account and replaces the client. navigateTo resets paging and the adapter, then either fills in
 * the roots at once or starts a FolderLoadTask through loadMore. The scroll listener asks loadMore
 * for later pages while the loading flag is clear, and currentPath and filter survive recreation
 * through the saved state.
 */
package com.quavomex.directcast.cloud.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.playable.MediaItem;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class FacebookFragment extends CastFragmentBase implements AdapterView.OnItemLongClickListener, BackHandler {
    private static final String logTag = com.google.sample.castcompanionlibrary.utils.LogUtils.makeLogTag(FacebookFragment.class);
    private FolderAdapter adapter;
    private CloudStoreInfo storeInfo;
    private FacebookClient client;
    /**
     * Null means the root list is showing; otherwise it holds the folder id last navigated to.
     * Each FolderLoadTask compares its own folder id with this field to decide whether its result
     * still applies.
     */
    private String currentPath;
    /**
     * Set by loadMore when a load starts, and cleared when the task for the current path posts or
     * when navigateTo shows the roots; while set, clicks and scroll-triggered loads are ignored.
     */
    private boolean loading = false;
    /**
     * Set by the query callbacks and kept across recreation through the saved state.
     */
    private String filter = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        lv.setFastScrollEnabled(true);
        lv.setLongClickable(true);
        lv.setOnItemLongClickListener(this);
        setEmptyText(getString(R.string.no_file_found));
        adapter = new FolderAdapter(getActivity());
        setListAdapter(adapter);
        
        Bundle args = getArguments();
        if (args != null) {
            storeInfo = args.getParcelable("store_info");
            // Without store info no client is built and no scroll listener is attached, so the
            // list stays empty after the failure toast.
            if (storeInfo == null) {
                Utils.showShortToastRes(getActivity(), R.string.operation_failed);
                return;
            }

            client = new FacebookClient(storeInfo);
            lv.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // Example: with 20 rows loaded and rows 10 to 19 visible, 10 + 10 + 5 = 25 > 20,
                // so a load is requested; loadMore(false) starts one only when the client reports
                // another page.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                        int totalItemCount) {
                    // load the next page when the end of the list comes near
                    if (!loading && firstVisibleItem + visibleItemCount + 5 > totalItemCount) {
                        loadMore(false);
                    }
                }

            });

            // On a first creation currentPath stays null, so the roots are shown.
            if (savedInstanceState != null) {
                if (savedInstanceState.getString("current") != null)
                    currentPath = savedInstanceState.getString("current");
                else
                    currentPath = null;

                if (savedInstanceState.getString("filter") != null) // filter value
                    filter = savedInstanceState.getString("filter");
            }

            // With forward set, a restored folder path is pushed onto backStack unless it is
            // already on top.
            navigateTo(currentPath, true);
            // A null user info is taken to mean there is no usable session, so the login activity
            // is started with request code 2, the code that onActivityResult checks for.
            new AsyncTask<Void, Void, org.json.simple.JSONObject>() {

                @Override
                protected org.json.simple.JSONObject doInBackground(Void... params) {
                    org.json.simple.JSONObject userInfo = client.getUserInfo();
                    return userInfo;
                }

                @Override
                protected void onPostExecute(org.json.simple.JSONObject userInfo) {
                    if (userInfo == null) {
                        Intent intent = new Intent(getActivity(), FacebookOAuthActivity.class);
                        startActivityForResult(intent, 2);
                    }
                }
            }.execute();
        }
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        // The media list copies the adapter's items as they are now; pages added to the adapter
        // afterwards do not reach it, so it fetches its own.
        return new FacebookMediaList(adapter.getItems(), position);
    }

    @Override
    protected boolean canSearch() {
        return false;
    }

    @Override
    public int getProviderType() {
        return 107;
    }

    @Override
    public long getProviderId() {
        return client.getStoreInfo().storeId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current", currentPath);
        outState.putString("filter", filter);//save the text filter
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // A long press queues instead of playing: a directory has its photo listing fetched and
        // queued by loadFolder, while a file is queued alone.
        final FacebookItem facebookItem = (FacebookItem) adapter.getItem(position);
        
        if (facebookItem.isDirectory()) {
            loadFolder(facebookItem.getName());
        } else {
            addItemToQueue(facebookItem, 107, client.getStoreInfo().storeId);
        }
        return true;
    }

    private void loadFolder(final String path) {
        new AsyncTask<Void, Void, List<FacebookItem>>() {

            @Override
            protected List<FacebookItem> doInBackground(Void... params) {
                List<FacebookItem> list = client.listPhotos(path);
                return list;
            }

            @Override
            protected void onPostExecute(List<FacebookItem> items) {
                // A failed listing (null) queues nothing and shows no message.
                if (items != null) {
                    addAllToQueue(items, 107, client.getStoreInfo().storeId);
                }
            }
        }.execute();

    }

    private void setProgressVisible(boolean visible) {
        // Any exception is swallowed, for example when getActivity() returns null after the
        // fragment is detached.
        try{
            getActivity().setProgressBarIndeterminateVisibility(visible);
        }catch(Exception e){}
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the spinner when the fragment stops in the middle of a load; the loading flag
        // itself is left as it is.
        if (loading)
            setProgressVisible(false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long arg3) {
        // Taps during a load are ignored, so the position always refers to a list that is not
        // being rebuilt.
        if (!loading) {
            FacebookItem facebookItem = (FacebookItem) adapter.getItem(position);
            if (facebookItem.isDirectory()) {
                navigateTo(facebookItem.id, true);
            } else {
                playWithConfirmation(facebookItem, position);
            }
        }
    }

    @Override
    public boolean goBack() {
        boolean handled = true;
        if (backStack.empty()) {
            // nothing to handle
            handled = false;
        } else {
            backStack.pop();
            if (backStack.empty()) {
                // back to the root list
                navigateTo(null, false);
            } else {
                navigateTo(backStack.peek(), false);
            }
        }
        return handled;
    }

    /**
     * Rows are only appended by addItems or removed by clearItems, so positions follow arrival
     * order across pages.
     */
    class FolderAdapter extends BaseAdapter {
        List<FacebookItem> items = new LinkedList<FacebookItem>();
        Context context;

        public FolderAdapter(Context context) {
            super();
            this.context = context;
        }

        public void addItems(List<FacebookItem> add) {
            items.addAll(add);
            notifyDataSetChanged();
        }

        public List<FacebookItem> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated only when there is none to reuse, and its
            // child views are cached in the tag.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.file_row, null);
                holder = new ViewHolder();
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageView1);
                holder.title = (TextView) convertView.findViewById(R.id.textView1);
                holder.subtitle = (TextView) convertView.findViewById(R.id.textView2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            com.androidquery.AQuery wrapper = new com.androidquery.AQuery(convertView);
            FacebookItem media = (FacebookItem) getItem(position);
            String path = media.getMimeType();

            // Folders get the fixed folder icon; files get a placeholder chosen by mime type (a
            // "video" prefix takes the video bitmap) while imageLoader fetches the thumbnail.
            if (media.isDirectory()) {
                wrapper.id(holder.thumbnail).image(R.drawable.folder);
            } else {
                if (path.startsWith("video")) {
                    imageLoader.loadImage(media, holder.thumbnail, CastApplication.getVideoBitmap());
                } else {
                    imageLoader.loadImage(media, holder.thumbnail, CastApplication.getEmptyPhotoBitmap());
                }
            }

            holder.title.setText(media.getTitle());
            holder.subtitle.setText(media.getDetails());
            return convertView;
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        private class ViewHolder {
            ImageView thumbnail;
            TextView title;
            TextView subtitle;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // The configuration is the JSON built by FacebookOAuthActivity (access_token,
                // expires, user, id).
                storeInfo.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                // A missing or empty name falls back to "Facebook" as the displayed account user.
                if (user == null || user.equals(""))
                    user = "Facebook";
                storeInfo.user = user;
                storeInfo.type = "Facebook";
                // save to database
                DatabaseHelper.getInstance(getActivity()).updateCloudStore(storeInfo);
                client = new FacebookClient(storeInfo);
            }
        }
    }

    /**
     * A forward move pushes the path unless it already tops backStack, so restoring or re-entering
     * the same folder adds no duplicate. Backward moves and the null root never push.
     */
    private void navigateTo(String path, boolean forward) {
        if (forward && path != null) {
            if (backStack.empty() || !backStack.peek().equals(path))
                backStack.push(path);
        }
        currentPath = path;
        // Before onActivityCreated the adapter is null, so only currentPath is recorded.
        if (adapter != null) {
            // Paging is reset before the first page of the new path, so the previous folder's
            // next-page state is not carried over.
            client.clearPaging();
            adapter.clearItems();
            if (path == null) {
                // the roots need no load: one still running for a folder is left behind
                loading = false;
                setProgressVisible(false);
                adapter.addItems(client.listRoots());
            } else {
                loadMore(true);
            }
        }
    }

    private void loadMore(boolean firstPage) {
        // A first page always loads; later pages load only while the client reports that one more
        // exists.
        if (firstPage || client.hasNextPage()) {
            loading = true;
            setEmptyText(getString(R.string.loading));
            // When detached, the flag stays set and no task starts.
            if (getActivity() == null) {
                return;
            }
            setProgressVisible(true);
            // The task keeps the path that is current now, so its result can be dropped if the
            // user has moved on by the time it finishes.
            new FolderLoadTask(currentPath, firstPage).execute();

        }
    }

    /**
     * The forward flag is loadMore's firstPage. Page one calls the list methods and later pages
     * call the loadNext methods: "video_root" selects videos, "photo_root" selects albums, and any
     * other id selects the photos of that folder.
     */
    class FolderLoadTask extends AsyncTask<Void, Void, List<FacebookItem>> {
        String folderId;
        boolean forward;

        public FolderLoadTask(String folderId, boolean forward) {
            this.folderId = folderId;
            this.forward = forward;
        }

        @Override
        protected List<FacebookItem> doInBackground(Void... params) {
            List<FacebookItem> list;
            if (forward) {
                int type = -1;
                switch (folderId) {
                case "video_root":
                    type = 0;
                    break;
                case "photo_root":
                    type = 1;
                    break;
                }
                switch (type) {
                case 0:
                    list = client.listVideos();
                    break;
                case 1:
                    list = client.listAlbums();
                    break;
                default:
                    // list photos
                    list = client.listPhotos(folderId);
                }
            } else {
                int type = -1;
                switch (folderId) {
                case "video_root":
                    type = 0;
                    break;
                case "photo_root":
                    type = 1;
                    break;
                }
                switch (type) {
                case 0:
                    list = client.loadNextVideos();
                    break;
                case 1:
                    list = client.loadNextAlbums();
                    break;
                default:
                    // list photos
                    list = client.loadNextPhotos();
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<FacebookItem> result) {
            if (result != null) {
                result.size();
            }
            // Results for a path that is no longer current are dropped; loading and the spinner
            // then stay as the newer navigation set them.
            if (folderId != null && folderId.equals(currentPath)) {
                // getString and setListShown throw IllegalStateException when the fragment is no
                // longer attached; the catch drops the result in that case.
                try {
                    if (getActivity() == null) {
                        return;
                    }
                    loading = false;
                    setEmptyText(getString(R.string.no_file_found));
                    if (getActivity() == null) {
                        return;
                    }
                    setProgressVisible(false);
                    // An empty or failed page adds nothing, and the empty text now reads
                    // no-file-found instead of loading.
                    if (result == null || result.isEmpty()) {

                    } else {
                        setListShown(true);
                        adapter.addItems(result);
                    }
                } catch (IllegalStateException e) {
                    // ignore this exception
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query is stored and the current path reloaded without pushing onto backStack.
        filter = query;
        navigateTo(currentPath, false);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (getActivity() != null) {
            filter = newText;

            // Clearing the text reloads the current path; non-empty text is only stored, and false
            // is returned.
            if (newText == null || "".equals(newText)) {
                navigateTo(currentPath, false);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A playback list over a snapshot of the fragment's rows that keeps fetching more photo pages
     * on its own as playback nears the end; totalCount is set to the starting index.
     */
    class FacebookMediaList extends ItemListController {
        boolean loadingMore = false;
        FacebookClient client;

        public FacebookMediaList(List<? extends MediaItem> items, int index) {
            ArrayList<MediaItem> list = new ArrayList<MediaItem>();
            list.addAll(items);
            this.items = list;
            this.totalCount = index;
            // Built from the fragment's client, so this list pages through a client object of its
            // own rather than the fragment's.
            client = new FacebookClient(FacebookFragment.this.client);
        }

        @Override
        public MediaItem getItem(int position) {
            Log.d(logTag, "getMedia, position: " + position + " count: " + items.size());
            // Example: with 30 items, asking for position 26 (26 > 25) starts loadNextPhotos;
            // loadingMore allows only one fetch at a time.
            if (position > items.size() - 5 && client.hasNextPage() && !loadingMore) {
                // more items
                Log.d(logTag, "get next photos");
                loadingMore = true;
                new AsyncTask<Void, Void, List<FacebookItem>>() {
                    @Override
                    protected List<FacebookItem> doInBackground(Void... params) {
                        List<FacebookItem> next = client.loadNextPhotos();
                        return next;
                    }

                    @Override
                    protected void onPostExecute(List<FacebookItem> next) {
                        loadingMore = false;
                        if (next != null) {
                            items.addAll(next);
                            Log.d(logTag, "get next photos, new count: " + items.size());
                        }
                    }
                }.execute();

            }
            // Positions past the loaded items, such as while the next page is still in flight,
            // give null.
            if (position >= items.size()) {
                // out of bound
                return null;
            }
            return items.get(position);
        }
    }
}

/*
 * Browses an SMB location as a list, with each listing produced by an SmbFileLoader that runs
 * under loader id 0. The inherited backStack tracks the directories visited: onCreateLoader pushes
 * the requested URL when the args ask for it, so the top of the stack is the directory being
 * shown. Tapping a directory reloads with its name as the new URL, and tapping a file hands it to
 * playWithConfirmation. Long-press queues a file, or lists a directory separately and queues all
 * of its entries. Search text reloads the current path with a filter and leaves the stack
 * unchanged, while goBack pops the stack and reloads the new top.
 */
package com.quavomex.directcast.network.samba;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavomex.directcast.common.BackHandler;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.common.ItemListController;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.mediaplayer.ImageSource;
import com.quavomex.directcast.util.MimeTypes;
import com.quavomex.directcast.util.Utils;

import java.util.List;

public class SmbFileBrowserFragment extends CastFragmentBase implements LoaderManager.LoaderCallbacks<List<SmbMediaFile>>, AdapterView.OnItemLongClickListener, BackHandler {

    /**
     * Its list also backs getPhotoItem, so photo navigation sees exactly the entries shown.
     */
    private SmbFileAdapter adapter;
    /**
     * Set only in onActivityCreated, so it stays the starting URL during navigation;
     * getCurrentPath falls back to it while backStack is empty, and onSaveInstanceState stores
     * this value rather than the stack top.
     */
    private String currentUrl;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        lv.setFastScrollEnabled(true);
        lv.setLongClickable(true);
        lv.setOnItemLongClickListener(this);

        adapter = new SmbFileAdapter(getActivity());
        setEmptyText(getString(R.string.no_file_found));
        setListAdapter(adapter);
        // Kept hidden until onLoadFinished delivers the first listing.
        setListShown(false);

        Bundle arguments = getArguments();
        if (arguments!=null) {
            currentUrl = arguments.getString("url");
        }
        // Checked after the arguments, so a URL saved in instance state overrides the one passed
        // in.
        if ((savedInstanceState!=null) && (savedInstanceState.getString("url")!=null)) {
            currentUrl = savedInstanceState.getString("url");
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The thumbnail flag is static on SmbMediaFile and is set before the loader starts, so the
        // listing already sees it; it defaults to true when the preference is absent.
        SmbMediaFile.setThumbnailsEnabled(sharedPref.getBoolean("samba_preview", true));

        // add_to_stack is true so the starting URL becomes the first stack entry; if a loader with
        // id 0 already exists, initLoader reuses it, onCreateLoader is not called and nothing is
        // pushed.
        getLoaderManager().initLoader(0, buildArgs(currentUrl, true, ""), this);
        Log.d("SmbFileBrowser", "onActivityCreated");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putString("url", currentUrl);
    }

    /**
     * The keys written here are the ones onCreateLoader reads back.
     */
    private Bundle buildArgs(String currentUrl, boolean addToStack, String currentFilter) {
        Bundle bundle = new Bundle();
        bundle.putString("url", currentUrl);
        bundle.putString("filter", currentFilter);
        bundle.putBoolean("add_to_stack", addToStack);
        return bundle;
    }

    /**
     * Pops the directory being shown and, if one remains, reloads it with add_to_stack false so it
     * is not pushed twice. With stack [root, a] it pops to [root], reloads root and returns true;
     * with [root] it pops to empty and returns false, leaving the back press to the caller.
     */
    @Override
    public boolean goBack() {
        boolean handled = false;

        if (!backStack.empty()) {
            backStack.pop();

            if (!backStack.empty()) {
                handled = true;
                String url = backStack.peek();
                getLoaderManager().restartLoader(0, buildArgs(url, false,""), this);
            }
        }

        return handled;
    }

    @Override
    public void onLoadFinished(Loader<List<SmbMediaFile>> loader, List<SmbMediaFile> data) {

        Log.d("SmbFileBrowser", "onLoadFinished");
        // data is null when the listing failed; the adapter then reports zero rows and the empty
        // text appears.
        adapter.setHosts(data);

        // The list is animated in only when the fragment is resumed; otherwise it is shown
        // immediately.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }

    }

    @Override
    public void onLoaderReset(Loader<List<SmbMediaFile>> loader) {
        // Drops the reference to the loader's data once that data is no longer valid.
        adapter.setHosts(null);
    }

    /**
     * Runs on every initLoader or restartLoader call for a new loader, so the back-stack push
     * happens here rather than at the call sites.
     */
    @Override
    public Loader<List<SmbMediaFile>> onCreateLoader(int i, Bundle bundle) {
        String url = bundle.getString("url");
        if (bundle.getBoolean("add_to_stack")) {
            backStack.push(url);
        }
        String filter = bundle.getString("filter");
        return new SmbFileLoader(getActivity(), url, filter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        SmbMediaFile item = (SmbMediaFile) adapter.getItem(position);
        handleNavigation(item, position);
    }

    private void handleNavigation(SmbMediaFile item, int position) {
        Log.d("SmbFileBrowser", "handleNavigation: " + item.getDisplayName());
        if (item.isDirectory()) {
            // The entry's name serves as the URL of the next listing, and add_to_stack true
            // records it for goBack.
            getLoaderManager().restartLoader(0, buildArgs(item.getName(), true,""), this);
        } else {
            playWithConfirmation(item, position);
        }
    }

    @Override
    protected ImageSource getPhotoItem(int position) {
        // Passes the whole current list and the tapped position, so neighbouring entries can be
        // reached from there.
        return new ItemListController(adapter.getHosts(), position);
    }

    /**
     * Returns true to consume the long-press, so onListItemClick does not also fire.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SmbMediaFile item = (SmbMediaFile) adapter.getItem(position);
        if (item.isDirectory()) {
            loadSubdirectory(item.getName());
        } else {
            // 101 and 0L are the same values that getProviderType and getProviderId return.
            addItemToQueue(item, 101, 0L);
        }
        return true;
    }

    /**
     * Uses a standalone loader that is not registered with the loader manager: startLoading leads
     * to forceLoad and a background listing, and the overridden deliverResult queues the entries
     * instead of showing them. items is null when listing fails.
     */
    private void loadSubdirectory(final String name) {

        new SmbFileLoader(getActivity(), name, "") {
            @Override
            public void deliverResult(List<SmbMediaFile> items) {
                queueResults(items);
            }

            public void queueResults(List<SmbMediaFile> items) {
                addAllToQueue(items, 101, 0L);
            }

        }.startLoading();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The filter is applied to the directory on top of the stack, and add_to_stack is false so
        // searching adds no back-stack entries.
        Bundle bundle = buildArgs(getCurrentPath(), false, query);
        getLoaderManager().restartLoader(0, bundle, this);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled = false;
        if (getActivity() != null) {
            // Only clearing the text reloads, which restores the unfiltered listing; any other
            // change returns false and waits for submit.
            if (newText == null || "".equals(newText)) {
                Bundle bundle = buildArgs(getCurrentPath(), false, newText);
                getLoaderManager().restartLoader(0, bundle, this);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public String getCurrentPath() {
        return (backStack.empty()) ? currentUrl : backStack.peek();
    }

    @Override
    public int getProviderType() {
        return 101;
    }

    @Override
    public long getProviderId() {
        return 0;
    }


    /**
     * Row data for the list; setHosts replaces the whole list and refreshes the view.
     */
    private class SmbFileAdapter extends BaseAdapter {

        private final Context context;
        List<SmbMediaFile> hosts;

        public SmbFileAdapter(Context context) {
            this.context = context;
        }

        public void setHosts(List<SmbMediaFile> hosts) {
            this.hosts = hosts;
            notifyDataSetChanged();
        }

        public List<SmbMediaFile> getHosts() { return hosts;}

        @Override
        public int getCount() {
            return hosts == null ? 0 : hosts.size();
        }

        @Override
        public Object getItem(int position) {
            // The position is not range-checked; it comes from the list view, which asks only for
            // positions below getCount.
            return hosts == null ? null : hosts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SmbMediaFile expObj = (SmbMediaFile) getItem(position);
            View grid;

            ViewHolder holder;
            // Rows are recycled: a new row is inflated only when there is none to reuse, and the
            // ViewHolder stored in its tag saves repeated findViewById lookups.
            if (convertView == null) {
                grid = inflater.inflate(R.layout.file_row, null);
                holder = new ViewHolder();
                holder.iconView = (ImageView) grid.findViewById(R.id.imageView1);
                holder.nameView = (TextView) grid.findViewById(R.id.textView1);
                holder.infoView = (TextView) grid.findViewById(R.id.textView2);
                grid.setTag(holder);
            } else {
                grid = convertView;
                holder = (ViewHolder) grid.getTag();
            }

            com.androidquery.AQuery viewWrapper = new com.androidquery.AQuery(grid);
            if (expObj.isDirectory()) {
                viewWrapper.id(holder.iconView).image(R.drawable.folder);
            } else {
                // The icon is chosen by MIME prefix: for example "video/mp4" gives the video icon,
                // "application/pdf" the generic file icon, and an empty type also gives the file
                // icon.
                String mimeType = expObj.getMimeType();
                if (Utils.isEmpty(mimeType)) {
                    viewWrapper.id(holder.iconView).image(R.drawable.file);
                } else
                    if (mimeType.startsWith("video")) {
                        viewWrapper.id(holder.iconView).image(R.drawable.video);
                    } else
                        if (mimeType.startsWith("audio")) {
                            viewWrapper.id(holder.iconView).image(R.drawable.music);
                        } else
                            if (mimeType.startsWith("image")) {
                                viewWrapper.id(holder.iconView).image(R.drawable.photo);
                            } else {
                                viewWrapper.id(holder.iconView).image(R.drawable.file);
                            }

            }
            viewWrapper.id(holder.nameView).text(expObj.getDisplayName());

            // The second text line shows getDetails of the entry.
            viewWrapper.id(holder.infoView).text(expObj.getDetails());

            return grid;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView nameView;
            TextView infoView;
        }

    }
}

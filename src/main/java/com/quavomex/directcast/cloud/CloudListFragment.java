/*
 * Lists saved cloud-storage accounts in a grid. The user adds one through a provider picker and an
 * auth activity, removes one from a long-press menu, and opens one by tapping it. Adding runs from
 * the options menu through showStorePicker to StoreTypeDialog and back into onStoreTypeSelected,
 * which launches the provider's activity with its own request code. onActivityResult then builds a
 * CloudStoreInfo from the returned extras and inserts it through DatabaseHelper. After each insert
 * or delete the adapter reloads from the database, and every reload switches between the grid and
 * the empty-state text.
 */
package com.quavomex.directcast.cloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavomex.directcast.MainActivity;
import com.quavomex.directcast.cloud.box.BoxOAuthActivity;
import com.quavomex.directcast.cloud.dropbox.DropboxAuthActivity;
import com.quavomex.directcast.cloud.facebook.FacebookOAuthActivity;
import com.quavomex.directcast.cloud.googledrive.GoogleDriveAuth;
import com.quavomex.directcast.cloud.googleplus.GooglePlusAuth;
import com.quavomex.directcast.cloud.onedrive.OnedriveOAuthActivity;
import com.quavomex.directcast.database.DatabaseHelper;
import com.quavomex.directcast.permissions.PermissionHost;
import com.quavomex.directcast.promotion.RedeemCodeHelper;
import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;

import java.util.List;

public class CloudListFragment extends Fragment implements AdapterView.OnItemClickListener,
        StoreTypeDialog.StoreTypeListener {
    /**
     * gridView and emptyView come from the inflated layout and are swapped in and out by
     * setEmptyState; adapter is rebuilt on each onCreateView.
     */
    GridView gridView;
    CloudStoreAdapter adapter;
    TextView emptyView;

    public CloudListFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.cloud_grid, container, false);
        gridView = (GridView)rootView.findViewById(R.id.gridView);
        emptyView = (TextView)rootView.findViewById(R.id.noData);

        // Without this call, onCreateOptionsMenu is never invoked for this fragment, so the add
        // action would not appear.
        setHasOptionsMenu(true);

        // The adapter constructor already calls reload, which calls setEmptyState, so gridView and
        // emptyView must be looked up before this line or that call would hit null views.
        adapter = new CloudStoreAdapter(getActivity());
        gridView.setAdapter(adapter);
        // Long-pressing a grid cell opens the menu built in onCreateContextMenu, and its
        // AdapterContextMenuInfo carries the cell position used for deletion.
        registerForContextMenu(gridView);
        gridView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getActivity().getMenuInflater().inflate(R.menu.cloud_list_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        // The cast to AdapterContextMenuInfo holds because the menu was registered on the
        // GridView, which is an AdapterView; items other than delete go to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.delete:
                confirmDelete(info.position);
                break;
            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The store object is captured when the dialog is built, so the store deleted is the one
     * long-pressed even if the adapter reloads before the user answers. Only a positive button is
     * set, so closing the dialog any other way deletes nothing. Deletion is by storeId, and reload
     * then re-queries the database so the grid and the empty state match.
     */
    private void confirmDelete(final int pos) {
        final CloudStoreInfo store = adapter.getItem(pos);
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(getString(R.string.delete_title));
        alertDialog.setMessage(getString(R.string.delete_confirm));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == AlertDialog.BUTTON_POSITIVE) {
                    DatabaseHelper.getInstance(getActivity()).deleteCloudStore(store.storeId);
                    adapter.reload();
                }
            }
        });
        alertDialog.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only action_add is handled below; any other item returns false so the host activity can
        // process it.
        inflater.inflate(R.menu.samba, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_add:
                showStorePicker();
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    private void showStorePicker() {
        // When RedeemCodeHelper.canUseLevelTwo reports true and at least one store is listed, a
        // toast is shown and no picker opens; otherwise the picker is shown. For example, with one
        // saved store and the helper returning true, getCount() is 1 and the toast appears.
        if (RedeemCodeHelper.canUseLevelTwo(getActivity()) && adapter.getCount() >= 1) {
            Utils.showLongToastRes(getActivity(), R.string.lite_cloud_prompt);
        } else {
            StoreTypeDialog storeTypeDialog = new StoreTypeDialog();
            // The dialog reports its choice through getTargetFragment, so this link is what routes
            // onStoreTypeSelected back to this fragment.
            storeTypeDialog.setTargetFragment(this, 0);
            storeTypeDialog.show(getFragmentManager(), "cloud_store");
        }
    }

    @Override
    public void onStoreTypeSelected(String type) {
        // Each provider name maps to one request code that onActivityResult uses to tell which
        // provider answered: Dropbox 15, Box 10, Google+ 11, Google Drive 12, Facebook 13,
        // OneDrive 14. A name matching none of these does nothing.
        if (type.equals("Dropbox")) {
            Intent intent = new Intent(getActivity(), DropboxAuthActivity.class);
            startActivityForResult(intent, 15);
        } else if (type.equals("Box")) {
            Intent intent = new Intent(getActivity(), BoxOAuthActivity.class);
            startActivityForResult(intent, 10);
        } else if (type.equals("Google+")) {
            // Both Google entries need GET_ACCOUNTS. The host activity must implement
            // PermissionHost or this cast throws, and the auth activity is started inside the
            // Runnable handed to requestPermission rather than directly.
            PermissionHost activity = (PermissionHost)getActivity();
            activity.requestPermission(Manifest.permission.GET_ACCOUNTS, R.string.permission_contacts,
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), GooglePlusAuth.class);
                            startActivityForResult(intent, 11);
                        }
                    });
        } else if (type.equals("Google Drive")) {
            PermissionHost activity = (PermissionHost)getActivity();
            activity.requestPermission(Manifest.permission.GET_ACCOUNTS, R.string.permission_contacts,
                    new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), GoogleDriveAuth.class);
                            startActivityForResult(intent, 12);
                        }
                    });
        } else if (type.equals("Facebook")) {
            Intent intent = new Intent(getActivity(), FacebookOAuthActivity.class);
            startActivityForResult(intent, 13);
        } else if (type.equals("OneDrive")) {
            Intent intent = new Intent(getActivity(), OnedriveOAuthActivity.class);
            startActivityForResult(intent, 14);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All six branches follow the same steps for their provider. On RESULT_OK they store the
        // configuration extra and take the user extra as the display name, falling back to the
        // provider name when it is null or empty. They then set the type, insert the store and
        // reload. For example, a Box result with no user extra is saved with user "Box" and type
        // "Box", so its grid cell is labelled "Box". Any other result code saves nothing.
        if (requestCode == 15) {
            if (resultCode == Activity.RESULT_OK) {
                CloudStoreInfo info = new CloudStoreInfo();
                info.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                if (user == null || user.equals("")) {
                    user = "Dropbox";
                }
                info.user = user;
                // The type written here is what CloudStoreAdapter.getView matches to pick the
                // icon, so it must be spelled exactly as in those checks.
                info.type = "Dropbox";
                DatabaseHelper.getInstance(getActivity()).insertCloudStore(info);
                adapter.reload();
            }
        } else if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                CloudStoreInfo info = new CloudStoreInfo();
                info.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                if (user == null || user.equals("")) {
                    user = "Box";
                }
                info.user = user;
                info.type = "Box";
                DatabaseHelper.getInstance(getActivity()).insertCloudStore(info);
                adapter.reload();
            }
        } else if (requestCode == 11) {
            if (resultCode == Activity.RESULT_OK) {
                CloudStoreInfo info = new CloudStoreInfo();
                info.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                if (user == null || user.equals("")) {
                    user = "Google+";
                }
                info.user = user;
                info.type = "Google+";
                DatabaseHelper.getInstance(getActivity()).insertCloudStore(info);
                adapter.reload();
            }
        } else if (requestCode == 12) {
            if (resultCode == Activity.RESULT_OK) {
                CloudStoreInfo info = new CloudStoreInfo();
                info.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                if (user == null || user.equals("")) {
                    user = "Google Drive";
                }
                info.user = user;
                info.type = "Google Drive";
                DatabaseHelper.getInstance(getActivity()).insertCloudStore(info);
                adapter.reload();
            }
        } else if (requestCode == 13) {
            if (resultCode == Activity.RESULT_OK) {
                CloudStoreInfo info = new CloudStoreInfo();
                info.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                if (user == null || user.equals("")) {
                    user = "Facebook";
                }
                info.user = user;
                info.type = "Facebook";
                DatabaseHelper.getInstance(getActivity()).insertCloudStore(info);
                adapter.reload();
            }
        } else if (requestCode == 14) {
            if (resultCode == Activity.RESULT_OK) {
                CloudStoreInfo info = new CloudStoreInfo();
                info.setConfiguration(data.getStringExtra("configuration"));
                String user = data.getStringExtra("user");
                if (user == null || user.equals("")) {
                    user = "OneDrive";
                }
                info.user = user;
                info.type = "OneDrive";
                DatabaseHelper.getInstance(getActivity()).insertCloudStore(info);
                adapter.reload();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opening the store is left to the host, which this cast requires to be MainActivity.
        CloudStoreInfo info = adapter.getItem(position);
        ((MainActivity)getActivity()).openCloudStore(info);
    }

    /**
     * Shows the empty-state text and hides the grid when there are no stores, and does the reverse
     * otherwise; each adapter reload calls it.
     */
    void setEmptyState(boolean empty) {
        if (empty) {
            emptyView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the stores read from DatabaseHelper and draws each one as an icon chosen by type,
     * labelled with its user name.
     */
    private class CloudStoreAdapter extends ArrayAdapter<CloudStoreInfo>
    {
        Context context;
        public CloudStoreAdapter(Context context) {
            super(context, 0);
            this.context = context;
            reload();
        }

        public void reload() {
            // Clearing first makes a reload replace the list instead of appending duplicates of
            // stores already shown; the empty state comes from the same query result.
            clear();
            List<CloudStoreInfo> stores = DatabaseHelper.getInstance(context).getCloudStores();
            for (CloudStoreInfo store : stores) {
                add(store);
            }
            setEmptyState(stores.isEmpty());
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CloudStoreInfo item = getItem(i);
            ViewHolder viewHolder;
            // A new cell is inflated only when no recycled view is offered, and the ViewHolder
            // kept in the tag spares repeated findViewById calls on recycled cells.
            if (view == null) {
                view = inflater.inflate(R.layout.grid_item, null);
                viewHolder = new ViewHolder();

                viewHolder.icon = (ImageView)view.findViewById(R.id.imageView);
                viewHolder.title = (TextView)view.findViewById(R.id.textView);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }
            
            // AQuery binds the icon resource and the label text to the cached views.
            com.androidquery.AQuery aq = new com.androidquery.AQuery(view);

            // A type matching none of these six leaves whatever icon the cell already showed.
            if (item.type.equals("Dropbox")) {
                aq.id(viewHolder.icon).image(R.drawable.dropbox_icon);
            } else if (item.type.equals("Box")) {
                aq.id(viewHolder.icon).image(R.drawable.box_icon);
            } else if (item.type.equals("Google+")) {
                aq.id(viewHolder.icon).image(R.drawable.google_plus_icon);
            } else if (item.type.equals("Google Drive")) {
                aq.id(viewHolder.icon).image(R.drawable.google_drive_icon);
            } else if (item.type.equals("Facebook")) {
                aq.id(viewHolder.icon).image(R.drawable.facebook_icon);
            } else if (item.type.equals("OneDrive")) {
                aq.id(viewHolder.icon).image(R.drawable.onedrive_icon);
            }

            aq.id(viewHolder.title).text(item.user);
            
            return view;
        }
        
        private class ViewHolder {
            ImageView icon;
            TextView title;
        }
    }
}

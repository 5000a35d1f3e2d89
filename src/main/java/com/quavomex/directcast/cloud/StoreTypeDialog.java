/*
 * Shows a dialog grid of six cloud providers and reports the tapped provider's name to the target
 * fragment through StoreTypeListener, then closes. Each cell's view tag holds the provider name,
 * and onItemClick reads it back. That name is the key the caller matches on, so it must stay
 * spelled as the listener expects.
 */
package com.quavomex.directcast.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.quavomex.directcast.litex.R;

public class StoreTypeDialog extends DialogFragment implements
        AdapterView.OnItemClickListener {
    private class StoreType {
        String name;
        int iconRes;
        StoreType(String text, int icon) {
            name = text;
            iconRes = icon;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.new_cloud_store, null);
        builder.setView(view);

        GridView gridView = (GridView)view.findViewById(R.id.gridView);
        gridView.setAdapter(new StoreTypeAdapter(getActivity(), 0));
        gridView.setOnItemClickListener(this);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Fills itself with the six provider entries in display order. The int argument goes straight
     * to ArrayAdapter as its resource id, but getView inflates its own layout instead.
     */
    private class StoreTypeAdapter extends ArrayAdapter<StoreType> {
        Context context;
        public StoreTypeAdapter(Context context, int i) {
            super(context, i);

            this.context = context;
            add(new StoreType("Dropbox", R.drawable.dropbox));
            add(new StoreType("Box", R.drawable.box));
            add(new StoreType("Google+", R.drawable.google_plus));
            add(new StoreType("Google Drive", R.drawable.google_drive));
            add(new StoreType("Facebook", R.drawable.facebook));
            add(new StoreType("OneDrive", R.drawable.onedrive));
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            StoreType item = getItem(i);

            if (view == null) {
                view = inflater.inflate(R.layout.cloud_store_item, null);
            }

            // The tag is reset on every bind, so a recycled cell always carries the name of the
            // provider now at its position.
            view.setTag(item.name);
            com.androidquery.AQuery aq = new com.androidquery.AQuery(view);
            aq.id(R.id.imageView).width(150).height(150).image(item.iconRes);
            return view;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        // The caller must call setTargetFragment with a fragment that implements
        // StoreTypeListener; otherwise this cast, or the call on its result, throws.
        StoreTypeListener listener = (StoreTypeListener)getTargetFragment();
        listener.onStoreTypeSelected((String)tag);
        // Closing only after the callback means the listener runs while the dialog is still
        // attached.
        dismiss();
    }

    public interface StoreTypeListener {
        public void onStoreTypeSelected(String type);
    }
}

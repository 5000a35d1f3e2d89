/*
 * Gives cursor-based browser fragments one shared way to start their loader with id 0 through the
 * host activity's storage-permission request; subclasses supply the loader callbacks.
 */
package com.quavomex.directcast.browser;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;

import com.quavomex.directcast.permissions.PermissionHost;
import com.quavomex.directcast.common.CastFragmentBase;
import com.quavomex.directcast.litex.R;

public abstract class BaseBrowserFragment extends CastFragmentBase implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host activity must implement PermissionHost, or this cast throws ClassCastException.
     */
    void loadWithStoragePermission(final Bundle args) {
        ((PermissionHost) getActivity()).requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.permission_storage, new Runnable() {

            @Override
            public void run() {
                getLoaderManager().initLoader(0, args, BaseBrowserFragment.this);
            }

        });
    }
}

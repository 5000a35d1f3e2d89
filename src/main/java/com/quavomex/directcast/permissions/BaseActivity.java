/*
 * Activity base that lets subclasses ask for a runtime permission with a callback. It delegates to
 * a PermissionHelper built around itself and sends permission results to that helper first.
 */
package com.quavomex.directcast.permissions;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity implements PermissionHost
{
    PermissionHelper permissionHelper;

    public BaseActivity()
    {
        super();
        permissionHelper = new PermissionHelper(this);
    }

    @Override
    public void requestPermission(String permission, int messageId, Runnable permissionGranted)
    {
        permissionHelper.requestPermission(permission, messageId, permissionGranted);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes the helper did not issue fall through to the superclass handling.
        if (!permissionHelper.handleResult(requestCode, permissions, grantResults))
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

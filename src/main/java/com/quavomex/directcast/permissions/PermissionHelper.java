/*
 * Asks for one runtime permission at a time and runs the caller's Runnable once it is granted.
 * requestPermission runs the callback at once when the permission is already held. Otherwise it
 * stores the callback under a fresh request code and asks the system, sometimes after a rationale
 * dialog. The hosting activity must pass its permission results to handleResult, which matches the
 * code, runs or drops the callback and reports whether the code was its own.
 */
package com.quavomex.directcast.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.quavomex.directcast.util.Utils;
import com.quavomex.directcast.litex.R;

import java.util.concurrent.ConcurrentHashMap;

public class PermissionHelper
{
    private Activity activity;
    /**
     * Callbacks waiting for a system answer, keyed by request code; an entry lives from the
     * request until handleResult sees its code.
     */
    private ConcurrentHashMap<Integer, Runnable> pendingCallbacks = new ConcurrentHashMap<Integer, Runnable>();
    private int nextRequestCode = 1;
    PermissionHelper(Activity activity)
    {
        this.activity = activity;
    }

    public synchronized void requestPermission(final String permission, int messageId, final Runnable permissionGranted)
    {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            permissionGranted.run();
            return;
        }

        // Pre-increment, so the first code issued is 2 and each request gets a distinct code.
        final int requestCode = ++nextRequestCode;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
        {
            // If the user cancels the dialog, nothing is stored or requested and the callback
            // never runs.
            showRationaleDialog(activity.getString(messageId), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    pendingCallbacks.put(requestCode, permissionGranted);
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
        }
        else
        {
            pendingCallbacks.put(requestCode, permissionGranted);
            ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        }
    }

    private void showRationaleDialog(String message, DialogInterface.OnClickListener listener)
    {
        new AlertDialog.Builder(activity)
                .setMessage(
                        message)
                .setPositiveButton(R.string.ok,
                        listener)
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    public boolean handleResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (pendingCallbacks.containsKey(requestCode))
        {
            // Only the first result is read, since each request carries one permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Runnable permissionGranted = pendingCallbacks.get(requestCode);
                if (permissionGranted == null)
                    return false;

                pendingCallbacks.remove(requestCode);
                permissionGranted.run();
            }
            else
            {
                Utils.showShortToastRes(activity, R.string.permission_denied);
                pendingCallbacks.remove(requestCode);
            }

            return true;
        }

        return false;
    }
}

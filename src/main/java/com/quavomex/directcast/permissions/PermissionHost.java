/*
 * Lets code ask its host for a permission, running a callback once it is granted.
 */
package com.quavomex.directcast.permissions;

public interface PermissionHost
{
    void requestPermission(final String permission, int messageId, Runnable permissionGranted);
}

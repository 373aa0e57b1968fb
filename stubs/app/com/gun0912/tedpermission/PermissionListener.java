/*
 * Stand-in for TedPermission 2.x's listener (gun0912/TedPermission), which cannot be had here.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}

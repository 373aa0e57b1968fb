/*
 * Stand-in for TedPermission 2.x (gun0912/TedPermission), which cannot be had here. It keeps the
 * library's builder, TedPermission.with(context).setPermissionListener(..).setDeniedMessage(..)
 * .setPermissions(..).check(), and asks the platform whether each permission is granted: the
 * listener gets onPermissionGranted() when all are, otherwise onPermissionDenied(the denied ones)
 * and the denied message is shown as a toast. It does not ask the user.
 */
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {
    private final Context context;
    private PermissionListener listener;
    private CharSequence deniedMessage;
    private String[] permissions = new String[0];

    private TedPermission(Context context) {
        this.context = context;
    }

    public static TedPermission with(Context context) {
        return new TedPermission(context);
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public TedPermission setDeniedMessage(CharSequence deniedMessage) {
        this.deniedMessage = deniedMessage;
        return this;
    }

    public TedPermission setDeniedMessage(int stringRes) {
        return setDeniedMessage(context.getText(stringRes));
    }

    /**
     * As in the library, a later call replaces the permissions of an earlier one.
     */
    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * With no permissions set this reports all granted, and with no listener only the toast may
     * show; the library throws IllegalArgumentException in both cases.
     */
    public void check() {
        ArrayList<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            if (listener != null) listener.onPermissionGranted();
        } else {
            if (deniedMessage != null) Toast.makeText(context, deniedMessage, Toast.LENGTH_LONG).show();
            if (listener != null) listener.onPermissionDenied(denied);
        }
    }
}

/*
 * Looks for an installed package by name and, if it is found, shows a warning dialog whose OK
 * button opens the system uninstall screen for that package. Nothing is shown when the package is
 * absent.
 */
package com.eltenex.finder500.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.List;

public class OldVersionDetector {

    private Context context;

    /**
     * The context also shows the dialog and starts the uninstall activity, so it must be able to
     * host a dialog, such as an Activity.
     */
    public OldVersionDetector(Context context) {
        this.context = context;
    }

    /**
     * Scans every installed application and compares exact package names, returning true on the
     * first match.
     */
    private boolean isPackageExisted(String targetPackage){
        PackageManager pm=context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(targetPackage))
                return true;
        }
        return false;
    }

    public void uninstallAPK(final String packageName){
        if (isPackageExisted(packageName) ){

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Внимание!")
                    .setMessage("Обнаружена старая версия программы. В следующем окне подтвердите ее удаление.")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new  Intent(Intent.ACTION_DELETE);
                        intent.setData(Uri.parse("package:"+packageName));
                        context.startActivity(intent);
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}

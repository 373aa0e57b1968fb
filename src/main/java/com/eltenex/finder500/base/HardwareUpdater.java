/*
 * Finds firmware images for the device and decides when an upload may start. Images come from the
 * app's bin assets, or in debug mode from drhd.bin in the Downloads folder. Asset names follow
 * drhd_<hardware>_<soft>_<testing>.bin and are split on underscores and dots.
 * checkFirmwareUpdateConditions allows an upload only with enough supply voltage and otherwise
 * shows a blocking dialog. Every outcome goes to one HardwareUpdaterListener, which must be set
 * before these methods are called.
 */
package com.eltenex.finder500.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Environment;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HardwareUpdater {

    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private final Context context;

    private AlertDialog.Builder builder=null;
    private AlertDialog alert;
    private HardwareUpdaterListener listener;

    public void setHardwareUpdaterListener(final HardwareUpdaterListener listener) {
        this.listener = listener;
    }

    public interface HardwareUpdaterListener{
        void onFirmwareUpdateFail(final int errorCode);
        void onFirmwareUploadNeed();
        void onFirmwareUploadCancel();
    }

    static HardwareUpdater createHardwareUpdater(final Context context){
        return new HardwareUpdater(context);
    }

    private HardwareUpdater(Context context) {
        this.context=context;
    }

     /**
      * For example, drhd_134_45_0.bin splits into drhd, 134, 45, 0 and bin. The method returns the
      * highest soft version among matching non-testing images, or -1 when none match or the asset
      * list cannot be read.
      */
     int getSoftVersionForThisHardware(final int hardwareVersion, final boolean isTesting) {
        AssetManager assetManager = context.getResources().getAssets();
        int softVerFound=-1;
        try {
            for (String file : assetManager.list("bin")) {
                String[] nameParts=file.split("[_.]");
                if (   (nameParts[0].toLowerCase().equals("drhd"))
                        &&(Integer.parseInt(nameParts[1])==hardwareVersion)
                        &&(Integer.parseInt(nameParts[3])==0) //isTesting Bit
                        &&(nameParts[4].toLowerCase().equals("bin"))) {
                    try {
                        softVerFound = Math.max(softVerFound, Integer.parseInt(nameParts[2]));
                    }catch (Exception ignored){}
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return softVerFound;
    }

    public void checkFirmwareUpdateConditions(final HardwareInfo hwi){
        boolean canBeUpdated=true;
        // A device that reports both versions as 0 skips the power check and proceeds at once.
        if ((hwi.getHardVersion()+hwi.getSoftVersion())!=0) {
            canBeUpdated=hwi.getPsu10xV()>=90f;
            if (!canBeUpdated){
                // The null check stops repeated calls from stacking dialogs. The dialog stays up
                // until the user cancels or a later call finds a supply of at least 90.
                if (builder==null) {
                    builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.warning)
                            .setMessage(R.string.plug_power_supply)
                            .setCancelable(false)
                            .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                                listener.onFirmwareUploadCancel();
                                dialog.cancel();
                                builder=null;
                            });
                    alert = builder.create();
                    alert.show();
                }
            }
        }
        if (canBeUpdated){
            // Closes any warning left open by an earlier call before the upload starts.
            if (builder!=null) {
                alert.cancel();
                builder=null;
            }
           listener.onFirmwareUploadNeed();
        }
    }

    /**
     * In debug mode a drhd.bin in Downloads takes precedence over the embedded assets. When
     * nothing is found, R.string.unknown_hw is reported as the error and null is returned. The
     * caller owns the returned stream.
     */
    public FileInputStream getNewestSoft(final int hardwareVersion, final  int lastSoftVersion) {
        FileInputStream fileInputStream;
        if (preferenceHelper.isDebugMode()){
            fileInputStream = getDebugDrhdFile();
            if (fileInputStream == null) {
                fileInputStream = getEmbeddedDrhdFile(hardwareVersion, lastSoftVersion);
            }
            if (fileInputStream == null) {
                listener.onFirmwareUpdateFail(R.string.unknown_hw);
            }
        }else {
            fileInputStream = getEmbeddedDrhdFile(hardwareVersion, lastSoftVersion);
            if ( fileInputStream == null) {
                listener.onFirmwareUpdateFail(R.string.unknown_hw);
            }
        }
        return fileInputStream;
    }

    private FileInputStream getDebugDrhdFile() {
        String debugPath=  File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "drhd.bin";
        File debugFile= new File(Environment.getExternalStorageDirectory().getAbsolutePath() + debugPath);
        // The debug file is used as it is, with no name or version check.
        if ((debugFile.exists())&&(debugFile.isFile())){
            try {
                return new FileInputStream(debugFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Chooses the highest non-testing soft version for hardwareVersionToFind that differs from
     * softVersionToAvoid, so the version passed as lastSoftVersion is never offered again. For
     * example, 44_0, 45_0 and 46_1 with 45 to avoid give 44. A file that fails to open, or whose
     * soft version is not numeric, is skipped.
     */
    private FileInputStream getEmbeddedDrhdFile(final int hardwareVersionToFind, final  int softVersionToAvoid) {

        boolean isTesting;
        int hardwareVersion=0,softVersion=-1,newestSoft=-1;
        FileInputStream fileInputStream = null;

        AssetManager assetManager = context.getResources().getAssets();
        try {
            for (String file : assetManager.list("bin")) {
                String[] nameParts=file.split("[_.]");
                if (   (nameParts[0].toLowerCase().equals("drhd"))
                        &&(Integer.parseInt(nameParts[1])==hardwareVersionToFind)
                        &&(nameParts[4].toLowerCase().equals("bin"))) {
                    try {
                        hardwareVersion = Integer.parseInt(nameParts[1]);
                        softVersion = Integer.parseInt(nameParts[2]);
                        isTesting = nameParts[3].equals("1");
                        AssetFileDescriptor afd = assetManager.openFd("bin/" + file);
                        if ((hardwareVersion==hardwareVersionToFind)&&(softVersion!=softVersionToAvoid)&&(!isTesting)&&(softVersion>newestSoft)) {
                            fileInputStream = afd.createInputStream();
                            newestSoft=softVersion;
                        }
                    }catch (Exception ignored){}
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileInputStream;
    }

}

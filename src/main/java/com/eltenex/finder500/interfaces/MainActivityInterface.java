/*
 * Operations an implementing activity exposes to other components: Bluetooth status and connection
 * requests, toasts and error messages, mode and span changes, and transponder, band and report
 * selection. It also hands out shared objects: the beeper, the DrhdDevice, analytics, the current
 * location and the report server helper. startActivityForResult here takes only a request code,
 * unlike the framework method of the same name. Every method is abstract, so each implementer must
 * provide all of them.
 */
package com.eltenex.finder500.interfaces;

import android.location.Location;
import android.os.Bundle;

import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Beeper;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.reports.ReportServerHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public interface MainActivityInterface {
    void showSettingsDialog();

    void setBtStatus(boolean isConnected);

    void requestBt();

    void connectBt();

    void showToast(String message);

    void showToast(int message, int duration);

    void showShortToast(String message);

    Beeper getBeeper();

    void setHardwareInfo(Bundle arguments);

    void dispatchPacket(Bundle data);

    void showManual();

    void setSpectrumPointer();

    void showBandDialog(BaseTransponder selectedTransponder);

    void testDropBt();

    void setLastScaleMode(Constants.ScaleViewMode scaleMode);

    Constants.ScaleViewMode getLastScaleMode();

    void startActivityForResult(int requestCode);

    void restoreSpectrumInfo();

    void setSpan(int span, boolean isSetProgress);

    void scanBarCode();

    void selectTransponder(Constants.WorkMode workMode, int index);

    void selectReport();

    void showErrorMessage(int errorCode, long time);

    void showConstellation();

    void setMode(int programMode);

    DrhdDevice getDrhdDevice();

    void firmwareLoadingComplete(int messageId, boolean isError);

    void setSound(boolean on);

    FirebaseAnalytics getFirebaseAnalytics();

    Location getLocation();

    void updateDevInfo();

    ReportServerHelper getReportServerHelper();

    void showMapPointer();
}

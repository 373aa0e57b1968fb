/*
 * Logs Bluetooth ACL link events and has no other effect on the app.
 */
package com.eltenex.finder500;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the ACL connect and disconnect broadcasts that MainActivity registers for while it is
 * resumed, and logs them with the device address. The link itself is followed by
 * BluetoothService, which sees a lost link as a failed read.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The device extra may be absent, so the address part falls back to an empty string rather
        // than dereferencing null.
        Log.d(TAG, intent.getAction() + " " + (device == null ? "" : device.getAddress()));
    }
}

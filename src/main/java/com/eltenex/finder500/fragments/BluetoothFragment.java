/*
 * Owns the Bluetooth link to the device and turns the service's messages into UI updates. onCreate
 * takes the default adapter, and onViewCreated builds BtHandler before onStart creates
 * BluetoothService with it, so the service can post back. onResume starts an idle service and may
 * reconnect to the saved MAC. Public methods forward sends, uploads, log reads and recording to
 * the service, and several of them call it without a null check, so they need the service to
 * exist. BtHandler updates the action bar subtitle, the progress dialog and the host activity
 * through MainActivityInterface.
 */
package com.eltenex.finder500.fragments;

import android.Manifest;
import android.app.ActionBar;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.eltenex.R;
import com.eltenex.finder500.BluetoothService;
import com.eltenex.finder500.dialogs.ProgressDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class BluetoothFragment extends Fragment {

    // Debugging
    private static final String TAG = "BluetoothXModemFragment";
    /**
     * Static so that the static BtHandler can also store the connected device's MAC.
     */
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    /**
     * Must exist before startBtService runs, because the service is given this reference when it
     * is constructed.
     */
    private BtHandler mHandler;
    /**
     * Created lazily by getProgressDF and reused, and showProgressDialog relies on it already
     * being set.
     */
    private ProgressDialogFragment progressDF;
    MainActivityInterface mainActivityListener;
    /**
     * Both callbacks are empty, so the fragment carries on the same way whether storage permission
     * is granted or denied.
     */
    PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {

        }

        @Override
        public void onPermissionDenied(List<String> deniedPermissions) {

        }
    };



    // Attribute
    private String macAttemptAddress;         // Строка с MAC-адресом
    private BluetoothAdapter mBluetoothAdapter = null;
    // Member object for the Bluetooth service
    private BluetoothService bluetoothService = null;
    /**
     * Guards uploadDrhdBin against a second upload, and BtHandler clears it when the connection is
     * lost.
     */
    public boolean uploadStarted = false;
    private String macAddress;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            FragmentActivity activity = getActivity();
            Toast.makeText(activity, R.string.bt_not_available, Toast.LENGTH_LONG).show();
            activity.finish();
        }

    }



    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The storage permission check runs on every attach.
        TedPermission.with(activity)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage(R.string.denied_permission_log)
                .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();

        try {
            // The host activity must implement MainActivityInterface, otherwise attaching fails
            // with a ClassCastException.
            mainActivityListener = (MainActivityInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mBluetoothAdapter == null) return;

        // If BT is not on, request that it be enabled.
        if (!mBluetoothAdapter.isEnabled()) {
            mainActivityListener.requestBt();

            // Otherwise, setup the session
        } else {
            if (bluetoothService == null) startBtService();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the service only if one was ever created.
        if (bluetoothService != null) stopBtService();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (bluetoothService == null) return;

        // Start the service only when it is idle (state 0)
        if (bluetoothService.getState() == BluetoothService.STATE_NONE) {
            bluetoothService.start();

            // Auto-connect runs only on this fresh start, only when the preference allows it and
            // only when the saved MAC is a well-formed Bluetooth address.
            if (preferenceHelper.getMacAutoConnect()) {
                String attemptedToConnectMac = preferenceHelper.getMacAddress();
                if (BluetoothAdapter.checkBluetoothAddress(attemptedToConnectMac)) {
                    connectDevice(attemptedToConnectMac);
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bluetooth, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The handler holds this fragment only through a weak reference.
        mHandler = new BtHandler(this);
    }


    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void startBtService() {
        bluetoothService = new BluetoothService(mHandler);
    }

    /**
     * Updates the status on the action bar.
     *
     * @param resId a string resource ID
     */
    private void setStatus(int resId) {
        // Both setStatus overloads do nothing when the fragment is detached or the activity has no
        // framework action bar.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setSubtitle(resId);
    }

    /**
     * Updates the status on the action bar.
     *
     * @param subTitle status
     */
    private void setStatus(CharSequence subTitle) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setSubtitle(subTitle);
    }

    public boolean isUploadStarted() {
        return uploadStarted;
    }

    public void setUploadStarted(boolean uploadStarted) {
        this.uploadStarted = uploadStarted;
    }

    /**
     * The first call sends the file, and later calls are ignored until uploadStarted is cleared by
     * setUploadStarted(false), which BtHandler does when the connection is lost.
     */
    public void uploadDrhdBin(final FileInputStream fis) {
        if (uploadStarted) {
            return;
        }
        uploadStarted = true;
        bluetoothService.sendFile(fis);
    }

    /**
     * Packets are silently dropped when there is no service or the service is not connected.
     */
    public void sendPacket(byte[] packet) {
        if (bluetoothService == null) return;

        // Check that we're actually connected (state 3) before trying anything
        if (bluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
            return;
        } else {
            bluetoothService.send_packet(packet);
        }
    }

    public void readFromLog() {
        bluetoothService.readFromLog();
    }

    /**
     * Establish connection with other device
     *
     * @param macAttemptAddress MAC address
     */
    public void connectDevice(final String macAttemptAddress) {
        // Check that the address is valid
        if (BluetoothAdapter.checkBluetoothAddress(macAttemptAddress)) {
            this.macAttemptAddress = macAttemptAddress;
            // Get the BluetoothDevice object
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(macAttemptAddress);
            // Attempt to connect to the device
            if (device != null) bluetoothService.connect(device);
        }
    }

    public void connectInsecure() {


    }

    public void stopBtService() {
        bluetoothService.stop();
    }

    /**
     * Built once with the loading text and then reused for every later upload.
     */
    public ProgressDialogFragment getProgressDF() {
        if (progressDF == null) {
            progressDF = ProgressDialogFragment.newInstance(R.string.loading);
        }
        return progressDF;
    }

    public boolean toggleRecord() {
        return bluetoothService.toggleRecord();
    }

    public String getMacAttemptAddress() {
        return macAttemptAddress;
    }

    /**
     * Static and holding the fragment weakly, so messages still queued do not keep a destroyed
     * fragment in memory. It is created without a Looper, so it binds to the thread that runs
     * onViewCreated.
     */
    private static final class BtHandler extends Handler {
        WeakReference<BluetoothFragment> btXModemFragmentWeakReference;
        /**
         * Remembered between messages: MESSAGE_PROGRESS_START sets it, and the later progress,
         * stop and connection-lost messages use it.
         */
        ProgressDialogFragment dfProgress = null;


        BtHandler(BluetoothFragment btFragment) {
            btXModemFragmentWeakReference = new WeakReference<>(btFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final BluetoothFragment btFragment = btXModemFragmentWeakReference.get();
            // A message that arrives after the fragment is gone has nobody left to tell.
            if (btFragment == null) return;
            MainActivityInterface mainActivityListener = btFragment.mainActivityListener;
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // Connection state changed
                case Constants.MESSAGE_STATE_CHANGE:
                    // For state changes, arg1 carries the service's new state.
                    switch (msg.arg1) {
                        case BluetoothService.STATE_CONNECTED:
                            // On connect the subtitle shows a checking status rather than a plain
                            // connected title.
                            btFragment.setStatus(btFragment.getString(R.string.device_status_checking));
                            mainActivityListener.setBtStatus(true);
                            break;

                        case BluetoothService.STATE_CONNECTING:
                            btFragment.setStatus(R.string.title_connecting);
                            mainActivityListener.setBtStatus(true);
                            break;

                        case BluetoothService.STATE_LISTEN:
                        case BluetoothService.STATE_NONE:
                            btFragment.setStatus(R.string.title_not_connected);
                            mainActivityListener.setBtStatus(false);
                            break;

                        // The end of an XMODEM transfer switches the app to spectrum mode.
                        case BluetoothService.STATE_XMODEM_DONE:
                            mainActivityListener.setMode(Constants.PROGRAM_MODE_SPECTRUM);
                            break;

                        // Connection lost
                        case BluetoothService.STATE_CONNECTION_LOST:
                            // Clearing the upload flag allows a new upload after reconnecting, and
                            // any open progress dialog is closed.
                            mainActivityListener.setBtStatus(false);
                            btFragment.setUploadStarted(false);
                            btFragment.setStatus(R.string.title_not_connected);
                            if (dfProgress != null) {
                                dfProgress.dismiss();
                            }
                            break;
                        // Unable to connect
                        case BluetoothService.STATE_CONNECTION_FAILED:
                            // The toast appears only while this fragment is visible, but the
                            // status is reset either way.
                            if (btFragment.isVisible())
                                mainActivityListener.showShortToast(String.format(Locale.getDefault(), "%s %s", btFragment.getString(R.string.unable_to_connect), btFragment.getMacAttemptAddress()));
                            mainActivityListener.setBtStatus(false);
                            btFragment.setStatus(R.string.title_not_connected);
                            break;
                    }
                    break;
                // Packet received
                case Constants.MESSAGE_BUFFER:
                    // The received packet bundle goes to the activity unchanged.
                    mainActivityListener.dispatchPacket(bundle);
                    break;

                case Constants.MESSAGE_DEVICE_NAME:
                    // save the connected device's address
                    btFragment.setMacAddress(msg.getData().getString("device_mac"));
                    preferenceHelper.setMacAddress(btFragment.getMacAddress());
                    break;
                case Constants.MESSAGE_TOAST:
                    mainActivityListener.showShortToast(msg.getData().getString("toast"));
                    break;

                //Update progress bar
                case Constants.MESSAGE_PROGRESS_CHANGE:
                    // This relies on an earlier MESSAGE_PROGRESS_START having set dfProgress.
                    dfProgress.setProgress(msg.arg1, true);
                    break;

                //Produce handshake
                case Constants.MESSAGE_PROGRESS_START:
                    // Fetches or creates the shared dialog and shows it before any progress
                    // messages arrive.
                    dfProgress = btFragment.getProgressDF();
                    btFragment.showProgressDialog();
                    btFragment.setStatus(btFragment.getString(R.string.connected_to_update));
                    break;
                //Firmware loading complete, stop xmodem protocol, restore original view
                //Show a dialog
                case Constants.MESSAGE_PROGRESS_STOP:
                    if (dfProgress != null) {

                        dfProgress.setProgress(0, false);
                        dfProgress.dismiss();
                    }

                    // arg1 gives the outcome. Values 1 to 4 are failure reasons reported with the
                    // error flag true, for example 3 reports an interrupted transfer. Any other
                    // value, such as 0, counts as success.
                    switch (msg.arg1) {
                        case 3:
                            mainActivityListener.firmwareLoadingComplete(R.string.interrupted, true);
                            break;
                        case 4:
                            mainActivityListener.firmwareLoadingComplete(R.string.transm_canceled, true);
                            break;
                        case 2:
                            mainActivityListener.firmwareLoadingComplete(R.string.transfer_stopped,  true);
                            break;
                        case 1:
                            mainActivityListener.firmwareLoadingComplete(R.string.xmodem_too_many_err, true);
                            break;
                        default:
                            mainActivityListener.firmwareLoadingComplete(R.string.firmware_complete, false);
                            btFragment.setStatus(btFragment.getString(R.string.firmware_updating));
                            break;
                    }
                    // Whatever the outcome, the app returns to the start menu.
                    mainActivityListener.setMode(Constants.PROGRAM_MODE_STARTMENU);
                    break;
                // Hardware info received
                case Constants.MESSAGE_SYSINFO:
                    mainActivityListener.setHardwareInfo(bundle);
                    break;

            }

        }

    }

    /**
     * Removes the bond of every paired device whose name contains the fixed device-name text. A
     * failure on one device is logged and the loop moves on to the next.
     */
    public void clearPairedDevices() {
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.

            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();
                if (deviceName != null && deviceName.contains("Dr.HD 500")){
                try {
                    // removeBond is not part of the public BluetoothDevice API, so it is looked up
                    // and invoked by reflection.
                    device.getClass()
                            .getMethod("removeBond", (Class[]) null).invoke(device);
                } catch (Exception e) {
                    // A failure inside removeBond comes wrapped, with no message of its own.
                    Log.e(TAG, "removeBond", e);
                }
                }
            }
        }
    }

    private void showProgressDialog() {
        // Needs progressDF to have been set through getProgressDF first, as the
        // MESSAGE_PROGRESS_START case does.
        progressDF.show(getFragmentManager(), "progress");
    }
}

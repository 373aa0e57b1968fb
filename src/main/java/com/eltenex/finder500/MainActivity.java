/*
 * Hosts the meter's main screen: it swaps pairs of fragments into a top and a bottom container
 * according to a program mode, relays packets between the Bluetooth fragment and the DrhdDevice
 * model, and opens the editor, converter, unicable, map, help and preference activities. Control
 * flows both ways: menu items, back presses and dialogs call setMode or ask the device to change
 * mode, while the DrhdDeviceListener built in getDrhdDevice turns device events into fragment
 * refreshes, beeper updates, toasts and error messages. The shared state is the mode field, the
 * single drhdDevice and the nullable fragment references, which are created lazily and checked
 * before use. At startup getDrhdDevice runs before the layout is set. Creating the panel menu then
 * fills the menu field and switches to the start menu. Each later setMode updates the menu items,
 * then the fragments, then the info bar.
 */
package com.eltenex.finder500;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltenex.R;
import com.eltenex.bandeditor.ConvertersActivity;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Satellite;
import com.eltenex.finder500.base.Beeper;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.base.InfoMessageManager;
import com.eltenex.finder500.base.OldVersionDetector;
import com.eltenex.finder500.base.SatIdTransponders;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.UpdateDownloader;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.dialogs.ErrorDialogFragment;
import com.eltenex.finder500.dialogs.LanguageDialogFragment;
import com.eltenex.finder500.dialogs.ReportsDialogFragment;
import com.eltenex.finder500.dialogs.SettingsDialogFragment;
import com.eltenex.finder500.fragments.BluetoothFragment;
import com.eltenex.finder500.fragments.ConstellationFragment;
import com.eltenex.finder500.fragments.MeasuresFragment;
import com.eltenex.finder500.fragments.NitSdtInfoFragment;
import com.eltenex.finder500.fragments.SpectrumFragment;
import com.eltenex.finder500.fragments.SpectrumIndicatorFragment;
import com.eltenex.finder500.fragments.StartMenuFragment;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.DrhdDeviceListener;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.manual.HelpActivity;
import com.eltenex.finder500.reports.ReportServerHelper;
import com.eltenex.openstreetmaps.OsmapActivity;
import com.eltenex.sateditor.SateditActivity;
import com.eltenex.unicableeditor.UnicableActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends FragmentActivity implements MainActivityInterface {
    /**
     * True from API 24 on, because the test is strictly greater than API 23 (M); it picks a top
     * weight of 630 instead of 370 whenever measures mode lays out its split screen.
     */
    boolean isApi24OrHigher = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    public static final String TAG = "MainActivity";

    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Time of the previous back press in start-menu mode. It is static and starts at 0, so the
     * first press after launch always falls into the hint branch instead of exiting.
     */
    private static long last_command_time;
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Request codes matched in onActivityResult, which chooses its handler by this value alone, so
     * every code must differ from the others, REQUEST_TRANSPONDER included.
     */
    private static final int REQUEST_ENABLE_BT = 3;
    private static final int REQUEST_SCAN_CODE = 4;
    private static final int REQUEST_UNICABLE_DEVICE = 5;
    private static final int REQUEST_TRANSPONDER = 101;
    /**
     * Current program mode, one of the Constants.PROGRAM_MODE_ values. setMode is its only writer,
     * and setFragments, onBackPressed, selectTransponder and updateDevInfo all branch on it.
     */
    private int mode;
    private Button btInfo;
    /**
     * Rebuilt on every onResume from the latitude and longitude stored in the "settings"
     * preferences; a missing value becomes 0, and getLocation hands the object to callers.
     */
    private Location location;
    /**
     * Starts as SNR in onCreate; fragments read and write it through getLastScaleMode and
     * setLastScaleMode, so the chosen scale lasts while the activity lives.
     */
    private Constants.ScaleViewMode lastScaleMode;
    private Menu menu;
    // member fields
    private SharedPreferences mSettings;
    /**
     * Stays null on builds whose fingerprint contains "generic", which is why most callers test it
     * first. Being static, the reference is shared by every instance of this class.
     */
    private static BluetoothFragment frgBluetooth;
    // fragments of MainActivity
    private StartMenuFragment frgStartMenu;
    private SpectrumFragment frgSpectrumMain;
    private ConstellationFragment frgConstellation;
    private MeasuresFragment frgMeasures;
    private NitSdtInfoFragment frgNitSdtInfo;
    private SpectrumIndicatorFragment frgSpectrumIndicator;
    private InfoMessageManager infoMessageManager;
    private Beeper beeper;
    private SatIdTransponders satIdTransponders;
    private DrhdDevice drhdDevice;
    private UpdateDownloader updateDownloader;
    private BluetoothBroadcastReceiver receiver;
    private FirebaseAnalytics firebaseAnalytics;
    private ReportServerHelper reportServerHelper;
    private BeepManager beepManager;
    private static XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();

    /**
     * Matches only ACL connect and disconnect broadcasts; onResume registers the receiver with
     * this filter and onPause unregisters it, so link changes are heard only while the activity is
     * in front.
     */
    private static IntentFilter makeBtIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        return intentFilter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the font scale is applied before setContentView so the inflated views use
        // it, and the device is built before the info widgets whose listeners call into it.
        super.onCreate(savedInstanceState);
        // on extra-large screens scale fonts up, otherwise use the normal font scale
        final android.content.res.Resources res = getResources();
        final android.content.res.Configuration config = new android.content.res.Configuration(res.getConfiguration());
        // A copy of the configuration is changed, so the scale is 1.32 only on screens of at least
        // extra-large layout size and 1.0 everywhere else, whatever the system font setting is.
        config.fontScale = config.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)? 1.32f : 1.0f;
        res.updateConfiguration(config, res.getDisplayMetrics());
        location = null;
        Log.d(TAG, "checkVersion: " + Util.getVersionInfo(this));
        // getDrhdDevice creates the device and attaches its listener on the first call; later
        // calls return the same object.
        drhdDevice = getDrhdDevice();
        setContentView(R.layout.activity_main);
        infoMessageManager = findViewById(R.id.imm);
        // Any change inside the info message view triggers a full updateDevInfo, so the LNB text
        // and satellite button follow it.
        infoMessageManager.setInfoMessageManagerListener(this::updateDevInfo);
        btInfo = findViewById(R.id.btInfo);
        // The satellite button opens the transponder editor for the device's current working mode,
        // passing -1 as the real mode to selectTransponder.
        btInfo.setOnClickListener((v) -> selectTransponder(drhdDevice.getWorkingMode(), -1));
        // bluetooth connector
        if (!Build.FINGERPRINT.contains("generic")) {
            frgBluetooth = new BluetoothFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.bt_fragment, frgBluetooth)
                    .commit();
        }
        // Runs on every creation and may reset all preferences or request an uninstall, so it
        // comes before the settings, beeper and helpers are set up.
        checkVersion();
        mSettings = getSharedPreferences("settings", MODE_PRIVATE);
        beeper = Beeper.getInstance();
        beepManager = new BeepManager(this);
        satIdTransponders = new SatIdTransponders();
        // The screen is kept on while this window is shown, so readings stay visible during
        // alignment.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (getActionBar() != null) {
            getActionBar().setIcon(ContextCompat.getDrawable(this, R.drawable.ic_batt_none));
        }
        lastScaleMode = Constants.ScaleViewMode.SNR;
        // Only created here; registration happens in onResume so it pairs with the unregister in
        // onPause.
        receiver = new BluetoothBroadcastReceiver();
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        reportServerHelper = new ReportServerHelper(this);
        updateDownloader = new UpdateDownloader(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Whole days since the last update check: the millisecond difference is divided by
        // 86,400,000 and truncated, so 7.9 days gives 7 and no check, while 8.0 days gives 8 and a
        // silent check.
        int diffDays = (int)((System.currentTimeMillis() - preferenceHelper.getLastUpdateCheck()) /
                           (1000 * 60 * 60 * 24));
        if (diffDays > 7) updateDownloader.checkNewVersion(false);
    }

    @Override
    public void firmwareLoadingComplete(int resId, boolean isError) {
        // The Bluetooth service is stopped whether the upload failed or succeeded, before any
        // message is shown.
        if (frgBluetooth != null) {
            frgBluetooth.stopBtService();
        }
        if (isError) {
            // Errors stay on the info bar for 5000 ms. Success goes to showToast with 3500, which
            // is neither 0 nor 1, so the toast is re-shown for about 3.5 s and a beep with
            // vibration plays.
            showErrorMessage(resId, 5000);
        } else {
            showToast(resId, 3500);
        }
    }

    @Override
    public void requestBt() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer comes back to the REQUEST_ENABLE_BT case of onActivityResult, which either
        // starts the service or closes the activity.
        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
    }

    @Override
    public void showErrorMessage(int resourceId, long delay) {
        infoMessageManager.setErrorMessage(resourceId, delay);
    }

    @Override
    public void showMapPointer() {
        Intent osmIntent = new Intent(this, OsmapActivity.class);
        startActivity(osmIntent);
    }

    @Override
    public void showManual() {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
    }

    @Override
    public void testDropBt() {
        frgBluetooth.stopBtService();
    }

    /**
     * Builds one transaction per call for the current mode. Modes with no case here leave the
     * containers and weights untouched, and no transaction is committed for them.
     */
    private void setFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        switch(mode) {
            case Constants.PROGRAM_MODE_SPECTRUM:
                // Leaving the measures and constellation screens drops their references, so new
                // fragments are made the next time those modes are entered. The spectrum fragment
                // is kept and reused.
                if (frgMeasures != null) {
                    frgMeasures = null;
                }
                if (frgConstellation != null) {
                    frgConstellation = null;
                }
                // Weight 500 splits the screen evenly: the top gets 500 of 1000 and the bottom the
                // other 500.
                setMainView(500);
                if (frgSpectrumMain == null) {
                    frgSpectrumMain = SpectrumFragment.newInstance();
                }
                fragmentTransaction.replace(R.id.fragment_container_top, frgSpectrumMain);

                // The indicator fragment is created only here, once, together with its listener;
                // other methods that use it test for null because it does not exist before the
                // first spectrum visit.
                if (frgSpectrumIndicator == null) {
                    createSpectrumIndicatorFragment();
                }
                fragmentTransaction.replace(R.id.fragment_container_bottom, frgSpectrumIndicator)
                        .commit();
                break;

            case Constants.PROGRAM_MODE_MEASURES:
                // The top panel gets 630 of 1000 on API 24 and above and 370 on older releases;
                // the bottom takes the remainder.
                if (isApi24OrHigher) {
                    setMainView(630);
                } else {
                    setMainView(370);
                }
                if (frgSpectrumMain != null) {
                    // The spectrum fragment is removed explicitly, because the measures fragment
                    // replaces the top container and the spectrum view must not stay attached.
                    fragmentTransaction.remove(frgSpectrumMain);
                }
                if (frgMeasures == null) {
                    frgMeasures = new MeasuresFragment();
                }
                fragmentTransaction.replace(R.id.fragment_container_top, frgMeasures);
                if (frgNitSdtInfo == null) {
                    frgNitSdtInfo = new NitSdtInfoFragment();
                }
                // Tapping a descriptor toggles full screen. Leaving full screen restores the split
                // used on entry, while entering it sets the weight to 0, giving the whole height
                // to the bottom panel, and mutes the beeper.
                frgNitSdtInfo.setNitSdtInfoListener(descriptor -> {
                    if (frgNitSdtInfo.isFullScreenMode()) {
                        if (isApi24OrHigher) {
                            setMainView(630);
                        } else {
                            setMainView(370);
                        }
                    } else {
                        setMainView(0);
                        setSound(false);
                    }
                    frgNitSdtInfo.setFullScreenMode(
                            !frgNitSdtInfo.isFullScreenMode());
                });
                // A NIT/SDT fragment that is already showing is not replaced again, so repeated
                // setMode calls in measures mode keep its state.
                if (!frgNitSdtInfo.isVisible()) {
                    fragmentTransaction.replace(R.id.fragment_container_bottom, frgNitSdtInfo);
                }

                fragmentTransaction.commit();
                Log.d(TAG, "setFragments: measures committed");
                break;

            case Constants.PROGRAM_MODE_BLINDSCAN:
                // In blind scan only the bottom container changes; its full-screen toggle switches
                // between an even 500 split and 0, without the sound change used in measures mode.
                setMainView(500);
                if (frgNitSdtInfo == null) {
                    frgNitSdtInfo = new NitSdtInfoFragment();
                }
                frgNitSdtInfo.setNitSdtInfoListener(descriptor -> {
                    if (frgNitSdtInfo.isFullScreenMode()) {
                        setMainView(500);
                    } else {
                        setMainView(0);
                    }
                    frgNitSdtInfo.setFullScreenMode(
                            !frgNitSdtInfo.isFullScreenMode());
                });
                fragmentTransaction.replace(R.id.fragment_container_bottom, frgNitSdtInfo)
                        .commit();
                break;

            case Constants.PROGRAM_MODE_CONSTELLATION:
                if (frgConstellation == null) {
                    frgConstellation = new ConstellationFragment();
                }
                fragmentTransaction.replace(R.id.fragment_container_top, frgConstellation)
                        .commit();
                // Weight 1000 gives the whole height to the top container and none to the bottom.
                setMainView(1000);
                break;

            case Constants.PROGRAM_MODE_STARTMENU:
            case Constants.PROGRAM_MODE_SMT_TEST_OK:
            case Constants.PROGRAM_MODE_FINAL_TEST_OK:
            case Constants.PROGRAM_MODE_CHARGE_OFF:
                // The first time, the start menu is added and put on the back stack under
                // "startMenu". Afterwards the same instance is swapped back in with replace.
                if (frgStartMenu == null) {
                    frgStartMenu = StartMenuFragment.newInstance();
                    fragmentTransaction.add(R.id.fragment_container_top, frgStartMenu);
                    fragmentTransaction.addToBackStack("startMenu");
                } else {
                    fragmentTransaction.replace(R.id.fragment_container_top, frgStartMenu);
                }
                // A commit after the activity state is saved throws IllegalStateException; it is
                // caught and printed, so the mode change still sets the weights below but the
                // fragment swap is lost.
                try {
                    fragmentTransaction.commit();
                } catch(IllegalStateException e) {
                    e.printStackTrace();
                }
                setMainView(1000);
                break;
        }
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // super fills the menu through onCreateOptionsMenu first, so the switch to the start menu
        // finds a non-null menu and sets up items and fragments; setMode returns early while the
        // menu is still null.
        boolean result = super.onCreatePanelMenu(featureId, menu);
        setMode(Constants.PROGRAM_MODE_STARTMENU);
        return result;
    }

    @Override
    protected void onPause() {
        // Mirrors onResume in reverse: the device timer stops and the receiver is unregistered
        // before the activity pauses, so no polling or link events arrive while it is in the
        // background.
        drhdDevice.stopTimer();
        unregisterReceiver(receiver);
        beepManager.close();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh Location is built on each resume, so coordinates saved elsewhere, for example
        // from the map screen, are picked up when the user comes back.
        location = new Location("network");
        location.setLatitude(mSettings.getFloat("latitude", 0));
        location.setLongitude(mSettings.getFloat("longitude", 0));
        // Beep preferences are reloaded before polling restarts, so the first readings after
        // resuming use the current settings.
        beepManager.updatePrefs();
        registerReceiver(receiver, makeBtIntentFilter());
        drhdDevice.startTimer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests are matched only by code; results for codes not listed here are ignored.
        switch (requestCode) {
            case REQUEST_UNICABLE_DEVICE:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (frgSpectrumIndicator != null) {
                        String manufacturer = data.getStringExtra("unicable_manufacturer");
                        String product = data.getStringExtra("unicable_product");
                        frgSpectrumIndicator.setUnicableProduct(manufacturer, product);
                    }
                }
                break;
            case REQUEST_CONNECT_DEVICE_INSECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK && data.hasExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)) {
                    String address = data.getExtras()
                            .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    frgBluetooth.connectDevice(address);
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled. Start connect service
                    frgBluetooth.startBtService();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    showToast(getResources().getString(R.string.bt_not_enabled_leaving));
                    // Refusing Bluetooth closes the activity. The toast above is only shown when
                    // the Bluetooth fragment is visible.
                    finish();
                }
                break;
            case REQUEST_SCAN_CODE:
                // The scanned text is stored with a "scan;" prefix as the test serial whenever
                // data comes back, whatever the result code.
                if (data != null) {
                    String contents = data.getStringExtra("SCAN_RESULT");
                    preferenceHelper.setTestSerial("scan;" + contents);
                }
                break;

            case REQUEST_TRANSPONDER:
                // A cancelled transponder edit clears the start menu's attempt mode by setting it
                // to -1.
                if (resultCode == Activity.RESULT_CANCELED && frgStartMenu != null) {
                    frgStartMenu.setAttemptMode(-1);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        this.menu = menu;
        // The beep icon is taken from the device's sound flag, and setSound keeps it in step
        // afterwards.
        menu.findItem(R.id.beep).setIcon(drhdDevice.isSound()? R.drawable.ic_beep_on : R.drawable.ic_beep_off);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Back moves one level up: spectrum returns to the start menu, constellation to measures,
        // blind scan asks the device to go back to spectrum, and the start menu needs two presses
        // to exit.
        switch(mode) {
            case Constants.PROGRAM_MODE_STARTMENU:
                // Exit needs two presses within 2000 ms: a press at t=0 shows the hint and stores
                // 0, and a press at t=1500 passes the check, sends the task to the back and
                // finishes. A second press at t=2500 only shows the hint again.
                if (last_command_time + 2000 > System.currentTimeMillis()) {
                    moveTaskToBack(true);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), R.string.exit_message, Toast.LENGTH_SHORT)
                            .show();
                }
                last_command_time = System.currentTimeMillis();
                break;
            case Constants.PROGRAM_MODE_SPECTRUM:
                setMode(Constants.PROGRAM_MODE_STARTMENU);
                break;
            case Constants.PROGRAM_MODE_CONSTELLATION:
                setMode(Constants.PROGRAM_MODE_MEASURES);
                break;
            case Constants.PROGRAM_MODE_BLINDSCAN:
                // The mode is not set directly here; the device is asked to switch its sat ID to
                // spectrum, and the change reaches setMode through the listener's
                // onSatIdModeChanged.
                drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);
                break;
            case Constants.PROGRAM_MODE_MEASURES:
                // In full-screen NIT/SDT view, back restores the split layout first; only a second
                // press leaves measures for the start menu.
                if (frgNitSdtInfo.isFullScreenMode()) {
                    if (isApi24OrHigher) {
                        setMainView(630);
                    } else {
                        setMainView(370);
                    }
                    frgNitSdtInfo.setFullScreenMode(!frgNitSdtInfo.isFullScreenMode());
                } else {
                    setMode(Constants.PROGRAM_MODE_STARTMENU);
                }
                break;
            default:
                super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.unicable_test:
                Intent unicableIntent = new Intent(this, UnicableActivity.class);
                // After starting the unicable activity, the switch breaks and the method returns
                // false; the chosen product arrives in the REQUEST_UNICABLE_DEVICE case.
                startActivityForResult(unicableIntent, REQUEST_UNICABLE_DEVICE);
                break;
            case R.id.spectrum:
                setMode(Constants.PROGRAM_MODE_SPECTRUM);
                return true;
            case R.id.measures:
                // The measures item logs an analytics event with the working mode, stores the
                // device settings, and then asks the device to switch its sat ID. Measures mode is
                // entered when the device reports back through onSatIdModeChanged.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT, "menu->Measures");
                bundle.putString(FirebaseAnalytics.Param.ITEM_VARIANT, drhdDevice.getWorkingMode().toString());
                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                drhdDevice.storeToPreferences();
                drhdDevice.setSatId(Constants.PROGRAM_MODE_MEASURES);
                return true;
            case R.id.beep:
                setSound(!drhdDevice.isSound());
                return true;
            case R.id.logger:
                toggleRecord();
                return true;
            case R.id.read_log:
                frgBluetooth.readFromLog();
                return true;
            case R.id.preferences:
                launchPreferenceScreen("LoggingSettingsFragment");
                return true;
        }
        return false;
    }

    @Override
    public void connectBt() {
        if (frgBluetooth != null) {
            connectInsecure();
        }
    }

    /**
     * Repeats the null check of connectBt, so it returns quietly whenever the Bluetooth fragment
     * was never created.
     */
    private void connectInsecure() {
        if (frgBluetooth == null) {
            return;
        }
        // The running service is stopped before the device list opens, so the new connection from
        // the REQUEST_CONNECT_DEVICE_INSECURE result does not compete with an old one.
        frgBluetooth.stopBtService();
        String macAddress = frgBluetooth.getMacAddress();
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        // The device list gets the MAC of the current link, or, when there is none, the one stored
        // in preferences.
        serverIntent.putExtra("mac_address", macAddress == null ? preferenceHelper.getMacAddress() : macAddress);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
    }

    /**
     * Asks for confirmation, then resets locale, preferences, device settings, paired devices,
     * stored XML files and the start menu and indicator fragments. The activity is recreated only
     * if the language actually changed.
     */
    private void showResetPreferencesDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.reset)
                .setMessage(R.string.reset_warning)
                .setNegativeButton(android.R.string.no, (dialog, idx) -> {
                    dialog.cancel();
                })
                .setPositiveButton(android.R.string.yes, (dialog, whichButton) -> {
                    // The language is read before anything is reset, because the comparison at the
                    // end needs the value from before the reset.
                    String lng_before = LocaleHelper.getLanguage(this);
                    String def_locale = Util.getSystemLocale();
                    LocaleHelper.setLocale(this, def_locale);
                    preferenceHelper.resetToDefaults();
                    drhdDevice.resetToDefaults();
                    if (frgBluetooth != null) {
                        frgBluetooth.clearPairedDevices();
                    }
                    xmlResHelper.deleteXmlFiles();
                    if (frgStartMenu != null) {
                        frgStartMenu.setMenuMode();
                    }
                    if (frgSpectrumIndicator != null) {
                        frgSpectrumIndicator.resetToDefaults();
                    }
                    // The system locale is applied again after all resets, so it is the final
                    // value whatever the resets store.
                    LocaleHelper.setLocale(this, def_locale);
                    dialog.cancel();
                    if (!lng_before.equals(def_locale)) {
                        recreate();
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT, "reset");
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                })
                .create()
                .show();
    }

    private void toggleRecord() {
        // The menu title follows the state that the Bluetooth fragment returns, so it shows stop
        // while recording and start otherwise.
        boolean isRecording = frgBluetooth.toggleRecord();
        if (isRecording) {
            menu.findItem(R.id.logger).setTitle(R.string.stop_recording);
        } else {
            menu.findItem(R.id.logger).setTitle(R.string.start_recording);
        }
    }

    private void createSpectrumIndicatorFragment() {
        frgSpectrumIndicator = new SpectrumIndicatorFragment();
        // The listener lets the indicator panel change power mode, open the converter screen for
        // the current transponder, or switch to a unicable2 setup.
        frgSpectrumIndicator.setIndicatorListener(
                new SpectrumIndicatorFragment.IndicatorFragmentListener() {

            @Override
            public void onPowerSelected(int power) {
                drhdDevice.setPowerMode(power);
            }

            @Override
            public void onBandSelected() {
                showBandDialog(drhdDevice.getTransponder());
            }

            @Override
            public void onUnicable2Selected() {
                // The intermediate frequency is read before the new converter is installed and
                // written back after it, so the pointer stays at the same frequency, and then the
                // spectrum is redrawn.
                BasePort port = getDrhdDevice().getBasePort();
                float curFreq = port.getIntermediateFreq();
                Converter converter = Converter.createBandDescriptor(
                        0,
                        0,
                        950, 2150, 0);
                port.setConverter(converter);
                port.setIntermediateFreq(curFreq);
                port.setPowerMode(2);
                frgSpectrumMain.refresh();
            }
        });
    }

    @Override
    public void selectReport() {
        // The reports dialog gets the connected device's MAC, or the text "not connected" when
        // there is no fragment or no address.
        ReportsDialogFragment dlg = ReportsDialogFragment.newInstance(
                frgBluetooth != null && frgBluetooth.getMacAddress() != null ?
                        frgBluetooth.getMacAddress() : "not connected");
        dlg.show(getSupportFragmentManager(), "reports");
    }

    @Override
    public void selectTransponder(Constants.WorkMode workingMode, int realMode) {
        // showMode is a bit set sent to the transponder editor: 1 when satellite is enabled, 2 for
        // terrestrial, and 4 added under the WRL condition.
        int showMode = 0;
        HardwareInfo hi = drhdDevice.getHardwareInfo();
        if (hi.isSatEnable()) {
            showMode += 1;
        }
        if (hi.isTerEnable()) {
            showMode += 2;
        }
        // WRL applies only in start-menu or spectrum mode, and only when the hardware enables it
        // or reports neither satellite nor terrestrial.
        boolean isWorkingInWRLMode = (hi.isWrlEnable() || showMode == 0) &&
                (mode == Constants.PROGRAM_MODE_STARTMENU || mode == Constants.PROGRAM_MODE_SPECTRUM);
        // показывать все режимы для отладки
        if (preferenceHelper.isDebugMode() || showMode == 0) {
            // Debug mode, or hardware that reports neither band, gets both band bits, so 0 becomes
            // 3.
            showMode = 3;
        }
        // For example, hardware with nothing enabled in spectrum mode gives 0, then 3, then 7 with
        // the WRL bit; with realMode equal to PROGRAM_MODE_MEASURES it stays 3.
        if (isWorkingInWRLMode && realMode != Constants.PROGRAM_MODE_MEASURES) {
            showMode += 4;
        }
        if (mode == Constants.PROGRAM_MODE_BLINDSCAN) {
            // From blind scan, the device is first asked to return to spectrum before the editor
            // opens.
            drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);
        }
        Intent intent = new Intent(this, SateditActivity.class);
        intent.putExtra("working_mode", workingMode);
        intent.putExtra("show_modes", showMode);
        startActivityForResult(intent, REQUEST_TRANSPONDER);
    }

    @Override
    public void showConstellation() {
        setMode(Constants.PROGRAM_MODE_CONSTELLATION);
    }

    /**
     * The top and bottom panels share a total weight of 1000: value 630 gives 630 and 370, value 0
     * gives the whole height to the bottom, and 1000 gives it to the top. Both panels must be
     * LinearLayout children for the casts to work.
     */
    public void setMainView(int value) {
        RelativeLayout rlMainTop = findViewById(R.id.rlMainTop);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rlMainTop.getLayoutParams();
        layoutParams.weight = value;
        rlMainTop.setLayoutParams(layoutParams);
        RelativeLayout rlMainBottom = findViewById(R.id.rlMainBottom);
        layoutParams = (LinearLayout.LayoutParams) rlMainBottom.getLayoutParams();
        layoutParams.weight = 1000 - value;
        rlMainBottom.setLayoutParams(layoutParams);
    }

    public void aboutProgram() {
        String msg = String.format(Locale.getDefault(), "%s%s \n\n",
                getString(R.string.device_name),
                Util.getVersionInfo(this));
        // Hardware version 0 shows the "none" string instead of the device's about text.
        msg += drhdDevice.getHardwareInfo().getHardVersion() == 0 ? getString(R.string.none) : drhdDevice.getAboutString();
        new AlertDialog.Builder(this)
                .setTitle(R.string.about)
                .setMessage(msg)
                .create()
                .show();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "about");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void setBtStatus(boolean isActive) {
        // On disconnect the device state is reset and the screen returns to the start menu. In
        // both cases the start menu's Bluetooth button is hidden while a link is active and shown
        // otherwise.
        if (!isActive) {
            drhdDevice.reset(isActive);
            setMode(Constants.PROGRAM_MODE_STARTMENU);
            if (frgStartMenu != null) {
                frgStartMenu.setMenuMode();
            }
        }
        if (frgStartMenu != null) {
            frgStartMenu.setBtButtonHidden(isActive);
        }
    }

    /**
     *
     * @param mode mode of app (ex. settings, multicast, spectrum, measures and etc)
     */
    @Override
    public void setMode(int mode) {
        // Values outside the range from spectrum to charge-off are logged as errors but still
        // applied below.
        if (mode < Constants.PROGRAM_MODE_SPECTRUM || mode > Constants.PROGRAM_MODE_CHARGE_OFF) {
            Log.e(TAG, "error in setMode: " + mode);
        }
        // Leaving spectrum mode turns the sound off; the check uses this.mode, the old value,
        // before it is overwritten.
        if (mode != Constants.PROGRAM_MODE_SPECTRUM && this.mode == Constants.PROGRAM_MODE_SPECTRUM) {
            setSound(false);
        }
        this.mode = mode;
        drhdDevice.setMode(mode);
        // Without a menu the device gets the mode, but the fragments and info bar are not touched
        // until the menu exists; onCreatePanelMenu makes the first full call.
        if (menu == null) {
            return;
        }
        // All mode-dependent items are hidden first and then shown per mode, so an item visible in
        // one mode never carries over into the next.
        menu.findItem(R.id.spectrum).setVisible(false);
        menu.findItem(R.id.beep).setVisible(false);
        menu.findItem(R.id.system_settings).setVisible(false);
        menu.findItem(R.id.logger).setVisible(preferenceHelper.isDebugMode());
        menu.findItem(R.id.read_log).setVisible(preferenceHelper.isDebugMode());
        menu.findItem(R.id.measures).setVisible(false);
        menu.findItem(R.id.unicable_test).setVisible(preferenceHelper.isDebugMode());
        switch (mode) {
            case Constants.PROGRAM_MODE_SPECTRUM:
            case Constants.PROGRAM_MODE_SERVICE:
                menu.findItem(R.id.beep).setVisible(true);
                menu.findItem(R.id.system_settings).setVisible(true);
                // Measures is offered only once the device reports it is ready for lock;
                // updateDevInfo refreshes this on later updates.
                menu.findItem(R.id.measures).setVisible(drhdDevice.isReadyForLock());
                break;

            case Constants.PROGRAM_MODE_BLINDSCAN:
                // Blind scan sets the device's packet counter to 2 each time the mode is entered.
                drhdDevice.setPacketCounter(2);
                break;

            case Constants.PROGRAM_MODE_MEASURES:
                menu.findItem(R.id.beep).setVisible(true);
                menu.findItem(R.id.spectrum).setVisible(true);
                menu.findItem(R.id.beep).setVisible(true);
                menu.findItem(R.id.system_settings).setVisible(true);
                break;

            case Constants.PROGRAM_MODE_CONSTELLATION:
                menu.findItem(R.id.spectrum).setVisible(true);
                break;

            case Constants.PROGRAM_MODE_STARTMENU:
                if (frgBluetooth != null) {
                    // Returning to the start menu clears the upload flag, so sendPacket resumes
                    // sending after a firmware upload.
                    if (frgBluetooth.isUploadStarted()) {
                        frgBluetooth.setUploadStarted(false);
                    }
                }
                break;
        }
        // Fragments change before the info bar, so updateDevInfo sees the new mode and any
        // indicator fragment just created.
        setFragments();
        updateDevInfo();
    }

    @Override
    public void setHardwareInfo(Bundle info) {
        drhdDevice.setHardwareInfo(info);
    }

    @Override
    public void restoreSpectrumInfo() {
        // Resumes the beeper and reloads the transponder markers for the current satellite.
        beeper.resume();
        updateSpectrumFreqList();
    }

    @Override
    public void setSound(boolean on) {
        // Sound state lives in three places, the device, the menu icon and the beeper, and this
        // method keeps all three in step.
        drhdDevice.setSound(on);
        if (menu != null) {
            menu.findItem(R.id.beep).setIcon(on ? R.drawable.ic_beep_on : R.drawable.ic_beep_off);
        }
        if (beeper != null) {
            beeper.setSound(on);
        }
    }

    @Override
    public Beeper getBeeper() {
        return beeper;
    }

    @Override
    public void showShortToast(String msg) {
        // Both string toasts are shown only while the Bluetooth fragment exists and is visible;
        // otherwise the message is dropped.
        if (frgBluetooth != null && frgBluetooth.isVisible()) {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showToast(String msg) {
        if (frgBluetooth != null && frgBluetooth.isVisible()) {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showToast(int resId, int durationMs) {
        // durationMs 0 means a short toast and 1 a long one; any other value is a length in
        // milliseconds for a toast that is re-shown once a second.
        if (durationMs == 0) {
            Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
        } else if (durationMs == 1) {
            Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
        } else {
            final Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
            toast.show();
            // keep re-showing the toast until the given time has passed
            CountDownTimer timer = new CountDownTimer(durationMs, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    toast.cancel();
                }
            };
            timer.start();
            // The beep and vibration play only for the timed form, not for the 0 and 1 shortcuts.
            beepManager.playBeepSoundAndVibrate();
        }
    }

    public void setSpectrumFreqList(Satellite sat) {
        // The satellite is ignored until the spectrum fragment exists, so markers are only loaded
        // once there is a view to show them.
        if (frgSpectrumMain == null) {
            return;
        }
        satIdTransponders.setSatellite(sat);
    }

    public void updateSpectrumFreqList() {
        if (satIdTransponders == null) {
            return;
        }
        // The list is worked out from the stored satellite and the device's current settings; a
        // null list leaves the markers shown now in place.
        ArrayList<Float> transpondersFreqs = satIdTransponders.getFrequencyList(drhdDevice);
        if (transpondersFreqs != null) {
            frgSpectrumMain.setTransponderFreqs(transpondersFreqs);
        }
    }

    @Override
    public void setSpan(int span, boolean isRadioMode) {
        // Radio mode and span are set before the bounds are recomputed, since the bounds depend on
        // both. Only then does the screen switch to spectrum and refresh.
        drhdDevice.setRdaMode(isRadioMode);
        drhdDevice.setSpan(span);
        drhdDevice.updateSpectrumBounds();
        setMode(Constants.PROGRAM_MODE_SPECTRUM);
        if (frgSpectrumMain != null) {
            frgSpectrumMain.toggleFragmentControls();
            frgSpectrumMain.refresh();
        }
        if (frgSpectrumIndicator != null) {
            frgSpectrumIndicator.toggleFragmentControls();
        }
    }

    @Override
    public DrhdDevice getDrhdDevice() {
        // Created on the first call only, with one listener. Every later caller, onCreate
        // included, gets the same device, so its state survives mode changes.
        if (drhdDevice == null) {
            drhdDevice = DrhdDevice.createDrhdDevice(this);
            final DrhdDeviceListener drhdDeviceListener = new DrhdDeviceListener() {
                @Override
                public void onSatIdModeChanged(int mode) {
                    // On a sat ID mode change, the spectrum position is cleared before setMode so
                    // the new screen does not show the old position.
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.clearPosition();
                        frgSpectrumMain.toggleFragmentControls();
                    }
                    setMode(mode);
                    // The lock mark is kept only while in blind scan, and signal info is kept only
                    // for measures; every other mode clears both.
                    if (mode != Constants.PROGRAM_MODE_BLINDSCAN && frgSpectrumMain != null) {
                        frgSpectrumMain.setSatIdLock(false);
                    }
                    if (mode != Constants.PROGRAM_MODE_MEASURES) {
                        SignalInfo signalInfo = drhdDevice.getSignalInfo();
                        signalInfo.reset();
                    }
                    updateDevInfo();
                }

                @Override
                public void onLnbChanged() {
                    // A new LNB changes the frequency mapping, so markers, info text and both the
                    // spectrum and measures screens are refreshed together.
                    updateSpectrumFreqList();
                    updateDevInfo();
                    refreshSpectrumInterface();
                    refreshMeasuresInterface();
                }

                @Override
                public void onIntermediateFrequencyChanged() {
                    // setSpectrumPointer reads the new frequency from the base port and moves both
                    // the spectrum pointer and the indicator.
                    setSpectrumPointer();
                    updateDevInfo();
                }

                @Override
                public void onSdsDescriptorChanged(SignalInfo info) {
                    // The position is drawn on the spectrum only in sat ID operation, while the
                    // NIT/SDT panel gets every descriptor.
                    if (frgSpectrumMain != null && drhdDevice.isSatId()) {
                        updateDevInfo();
                        frgSpectrumMain.showPosition(info);
                    }
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateSdsDescriptor(info);
                    }
                }

                @Override
                public void onSdsDescriptorChanged(Multiplex multiplex) {
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateSdsDescriptor(multiplex);
                    }
                }

                @Override
                public void onNitInfoUpdated() {
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateNitDescriptor();
                    }
                }

                @Override
                public void onCarrierLock(boolean success) {
                    if (success) {
                        if (frgSpectrumMain != null) {
                            // Lock is shown only when the frequency offset is within ±0.5 and sat
                            // ID is active: an offset of 0.3 gives a lock, while -0.6 or a
                            // non-sat-ID state does not.
                            boolean isLock = Math.abs(drhdDevice.getFrequencyOffset()) < 0.5 && drhdDevice.isSatId();
                            frgSpectrumMain.setSatIdLock(isLock);
                        }
                    } else {
                        // A lost carrier clears the lock mark and position, refreshes every
                        // descriptor in the NIT/SDT panel from the device, and resets the
                        // indicator.
                        if (frgSpectrumMain != null) {
                            frgSpectrumMain.setSatIdLock(false);
                            updateDevInfo();
                            frgSpectrumMain.clearPosition();
                        }
                        if (frgNitSdtInfo != null) {
                            frgNitSdtInfo.updateNitDescriptor();
                            frgNitSdtInfo.updateSdsDescriptor(drhdDevice.getSignalInfo());
                            frgNitSdtInfo.updateSdtDescriptors();
                        }
                        if (frgSpectrumIndicator != null) {
                            frgSpectrumIndicator.reset();
                        }
                    }
                }

                @Override
                public void onTransponderUpdated() {
                    updateDevInfo();
                }

                @Override
                public void onNoiseLevelUpdated() {
                    if (frgMeasures != null) {
                        frgMeasures.updateNoiseLevels();
                    }
                }

                @Override
                public void onSdtDescriptorsUpdated() {
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.updateSdtDescriptors();
                    }
                }

                @Override
                public void onConstellationPointsUpdated() {
                    if (frgMeasures != null) {
                        frgMeasures.invalidateConstellationView();
                    }
                    if (frgConstellation != null) {
                        frgConstellation.invalidateConstellationView();
                    }
                }

                @Override
                public void onMaxLevelSpectrum(int freq) {
                    // The frequency with the highest spectrum level sets the beeper's spectrum
                    // tone, and onSnrUpdated sets the signal tone from SNR.
                    beeper.setSpectrumBeeperFrequency(freq);
                }

                @Override
                public void onInfoUpdated() {
                    updateDevInfo();
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.updateView();
                    }
                    if (frgMeasures != null) {
                        frgMeasures.invalidateInterface();
                    }
                    if (frgNitSdtInfo != null) {
                        frgNitSdtInfo.invalidateInterface();
                    }
                }

                @Override
                public void onWorkingModeChanged() {
                    updateDevInfo();
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.setSpectrumViewMode();
                    }
                    if (frgSpectrumIndicator != null) {
                        frgSpectrumIndicator.toggleFragmentControls();
                    }
                    if (frgMeasures != null) {
                        frgMeasures.invalidateInterface();
                    }
                }

                @Override
                public void onSnrUpdated(float snr) {
                    beeper.setSignalFrequency(snr);
                }

                @Override
                public void onRefLevelChanged(int ref, boolean hasMpegTs) {
                    if (frgSpectrumMain != null) {
                        frgSpectrumMain.setRefLevel(ref, hasMpegTs);
                    }
                }

                @Override
                public void onSpanChanged() {
                    // Bounds are recomputed before the redraw, so the spectrum view uses the new
                    // span.
                    drhdDevice.updateSpectrumBounds();
                    refreshSpectrumInterface();
                }

                @Override
                public void onHardwareInfoUpdated(HardwareInfo hardwareInfo) {
                    // Without an action bar nothing is updated, the start menu included.
                    ActionBar actionBar = getActionBar();
                    if (actionBar == null) {
                        return;
                    }
                    actionBar.setSubtitle(hardwareInfo.getSmallInfo(Util.isStartMenuMode(mode)));
                    actionBar.setTitle(drhdDevice.getHardwareInfo().getHardwareName());
                    // The action bar's home view is looked up by its framework id "home", and
                    // tapping it returns to the start menu.
                    int idHome = getResources().getIdentifier("home", "id", "android");
                    findViewById(idHome).setOnClickListener((v) -> setMode(Constants.PROGRAM_MODE_STARTMENU));
                    actionBar.setIcon(ContextCompat.getDrawable(getApplication(), hardwareInfo.getServiceIcon()));
                    if (frgStartMenu != null) {
                        frgStartMenu.setMenuMode();
                    }
                }

                @Override
                public void onFirmwareUploadNeed() {
                    // A firmware update request is handled as a mode of its own, through setMode.
                    setMode(Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST);
                }

                @Override
                public void onFirmwareUploadCancel() {
                    frgBluetooth.stopBtService();
                }

                @Override
                public void onError(int code) {
                    // Each error code shows its message on the info bar for 1000 ms; an LNB
                    // overload also returns to the start menu first, and unknown codes are
                    // ignored.
                    switch (code) {
                        case Constants.ERROR_BATTERY_LOW: // device battery discharged
                            showErrorMessage(R.string.battery_discharged, 1000);
                            break;

                        case Constants.ERROR_LNB_OVERLOAD: // lnb overload
                            setMode(Constants.PROGRAM_MODE_STARTMENU);
                            showErrorMessage(R.string.lnb_overloading, 1000);
                            break;

                        case Constants.ERROR_BATTERY_LOW_OVERLOAD: // battery discharged but with overload
                            showErrorMessage(R.string.battery_discharged_overload, 1000);
                            break;
                    }
                }

                @Override
                public void onSendPacket(byte[] buffer) {
                    // Outgoing packets from the device go through sendPacket, which holds them
                    // back during a firmware upload.
                    sendPacket(buffer);
                }

                @Override
                public void onIncompatibleTransponder(BaseTransponder transponder) {
                    showBandDialog(transponder);
                }

                @Override
                public void onErrorDialog(int resourceId) {
                    // A fatal error shows a dialog with the hardware ID and then stops the
                    // Bluetooth service.
                    showErrorDialog(resourceId);
                    frgBluetooth.stopBtService();
                }

                @Override
                public void onFirmwareUpdate(FileInputStream binStream) {
                    frgBluetooth.uploadDrhdBin(binStream);
                }

                @Override
                public void onFirmwareUpdateFail(int messageId) {
                    // A failed firmware update goes down the same path as a failed load: the
                    // service stops and the error stays on the info bar for 5000 ms.
                    firmwareLoadingComplete(messageId, true);
                }

                @Override
                public void onUpdatedHardwareID(String hardwareID) {
                    // Each new hardware ID is logged to analytics as a "hardware" view item.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "hardware");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, hardwareID);
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
                }
            };
            // The listener is attached once, right after creation, so callbacks come only into
            // this activity.
            drhdDevice.setDrhdDeviceListener(drhdDeviceListener);
        }
        return drhdDevice;
    }

    private void showErrorDialog(int resourceId) {
        // The dialog gets the current hardware ID along with the message.
        ErrorDialogFragment errDlg = ErrorDialogFragment.newInstance(resourceId);
        errDlg.setHardwareId(drhdDevice.getHardwareInfo().getHardwareID());
        FragmentManager manager = getSupportFragmentManager();
        errDlg.show(manager, "errorMsg");
    }

    public void sendPacket(byte[] packet) {
        // Packets are dropped with no Bluetooth fragment, and while an upload is in progress, so
        // commands never mix with firmware data.
        if (frgBluetooth == null) {
            return;
        }
        if (frgBluetooth.isUploadStarted()) {
            return;
        }
        frgBluetooth.sendPacket(packet);
    }

    @Override
    public void updateDevInfo() {
        // The start menu and its related modes hide the info bar and satellite button; other modes
        // show the LNB text and the device's satellite button label.
        if (Util.isStartMenuMode(mode)) {
            infoMessageManager.setVisibility(View.GONE);
            btInfo.setVisibility(View.GONE);
        } else {
            infoMessageManager.setInfoMessage(drhdDevice.getLnbInfoString());
            infoMessageManager.setVisibility(View.VISIBLE);
            btInfo.setVisibility(View.VISIBLE);
            btInfo.setText(drhdDevice.getSatButtonInfo());
            if (frgSpectrumIndicator != null) {
                frgSpectrumIndicator.toggleFragmentControls();
            }
            // Without a menu the info bar is still updated, but the measures item cannot be
            // changed.
            if (menu == null) {
                return;
            }
            // In spectrum, constellation and blind scan modes, the measures item follows the
            // device's ready-for-lock state on each update.
            if (mode == Constants.PROGRAM_MODE_SPECTRUM || mode == Constants.PROGRAM_MODE_CONSTELLATION ||
                    mode == Constants.PROGRAM_MODE_BLINDSCAN) {
                MenuItem item = menu.findItem(R.id.measures);
                if (item != null) {
                    item.setVisible(drhdDevice.isReadyForLock());
                }
            }
        }
    }

    void refreshSpectrumInterface() {
        // The spectrum fragment is redrawn with its controls, and then the indicator's controls
        // and power mode are brought up to date.
        if (frgSpectrumMain != null) {
            frgSpectrumMain.toggleFragmentControls();
            frgSpectrumMain.refresh();
            frgSpectrumIndicator.toggleFragmentControls();
        }
        if (frgSpectrumIndicator != null) {
            frgSpectrumIndicator.updatePowerMode();
        }
    }

    void refreshMeasuresInterface() {
        // Nothing is done when the measures screen has never been created.
        if (frgMeasures == null) {
            return;
        }
        frgMeasures.invalidateInterface();
    }

    @Override
    public void setSpectrumPointer() {
        BasePort bp = drhdDevice.getBasePort();
        // The base port is asked to check for a frequency change before the value is read, so both
        // views get the same current frequency.
        bp.checkFrequencyChange();
        float freqFromBasePort = bp.getIntermediateFreq();
        if (frgSpectrumMain != null) {
            frgSpectrumMain.setPointerFrequency(freqFromBasePort);
        }
        if (frgSpectrumIndicator != null) {
            frgSpectrumIndicator.setIntermediateFrequency(freqFromBasePort);
        }
    }

    /**
     * show the converter settings activity for the device's current transponder
     * @param tp transponder reported by the caller
     */
    @Override
    public void showBandDialog(BaseTransponder tp) {
        // Started without a result code, so nothing returns through onActivityResult when the
        // converter screen closes.
        Intent intent = new Intent(this, ConvertersActivity.class);
        intent.putExtra("transponder", drhdDevice.getTransponder().serialize());
        intent.putExtra("working_mode", drhdDevice.getWorkingMode());
        intent.putExtra("restricted", false);
        startActivity(intent);
    }

    /**
     * pass received data and packet counters to the device
     * @param dataBuffer bundle with keys (buffer: buffer with data, packetCounter: packet counter
     *                   on and err_pc: packet error counter value)
     */
    @Override
    public void dispatchPacket(Bundle dataBuffer) {
        // Each key is handled on its own: a bundle with buffer and packetCounter dispatches the
        // bytes and counts one packet without a UI update, while err_pc alone adds errors and
        // refreshes the info bar.
        if (dataBuffer.containsKey("buffer")) {
            byte[] dataArray = dataBuffer.getByteArray("buffer");
            drhdDevice.dispatchPacket(dataArray);
        }
        if (dataBuffer.containsKey("packetCounter")) {
            drhdDevice.addPacket();
        }
        if (dataBuffer.containsKey("err_pc")) {
            int counter = dataBuffer.getInt("err_pc");
            drhdDevice.addErrorPacket(counter);
            updateDevInfo();
        }
    }

    /**
     * @return last scale mode
     */
    @Override
    public Constants.ScaleViewMode getLastScaleMode() {
        return lastScaleMode;
    }

    @Override
    public void setLastScaleMode(Constants.ScaleViewMode mode) {
        lastScaleMode = mode;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    public void launchPreferenceScreen(String fragmentName) {
        // The preference screen opens 100 ms later through a Handler on the calling thread's
        // looper; the fragment name tells it which page to show.
        new Handler().postDelayed(() -> {
            Intent intent = new Intent(getApplicationContext(), MainPreferenceActivity.class);
            intent.putExtra("preference_fragment", fragmentName);
            startActivity(intent);
        }, 100);
    }

    @Override
    public void showSettingsDialog() {
        FragmentManager manager = getSupportFragmentManager();
        SettingsDialogFragment dlg = new SettingsDialogFragment();
        dlg.setSettingsDialogListener((messageId) -> {
            // The settings dialog is dismissed before any action runs, and message IDs other than
            // 0 to 4 only close it.
            dlg.dismiss();
            switch (messageId) {
                case 0:
                    aboutProgram();
                    break;
                case 1:
                    checkUpdates(true);
                    break;
                case 2:
                    LanguageDialogFragment lng = LanguageDialogFragment.newInstance();
                    // After a language choice, the activity is recreated so the new locale takes
                    // effect.
                    lng.setDialogListener(() -> {
                        lng.dismiss();
                        recreate();
                    });
                    lng.show(getSupportFragmentManager(), "showLng");
                    break;
                case 3:
                    showResetPreferencesDialog();
                    break;
                case 4:
                    launchPreferenceScreen("LoggingSettingsFragment");
                    break;
            }
        });
        dlg.show(manager, "settings");
    }

    private void checkUpdates(boolean showMessage) {
        // Called with true from the settings dialog, so the result is shown; onStart calls the
        // downloader with false for a silent check.
        updateDownloader.checkNewVersion(showMessage);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT, "updateCheck");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    private void checkVersion() {
        String apkVersionFromPref = preferenceHelper.getApkVersion();
        String currentVersion = Util.getVersionInfo(this);
        // With no stored version, an uninstall of com.eltenex.finder500 is requested; with a
        // different version, preferences return to defaults. The current version is then stored,
        // so the reset happens once per version change.
        if (apkVersionFromPref == null) {
            new OldVersionDetector(this).uninstallAPK("com.eltenex.finder500");
        } else {
            if (!currentVersion.equals(apkVersionFromPref)) {
                preferenceHelper.resetToDefaults();
            }
        }
        preferenceHelper.setApkVersion(currentVersion);
    }

    /**
     * Returns the mode last set through setMode.
     */
    public int getMode() {
        return mode;
    }

    @Override
    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    @Override
    public void scanBarCode() {
        try {
            // Asks an installed barcode scanner for a one-dimensional scan without history; the
            // text comes back in the REQUEST_SCAN_CODE case.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
            intent.putExtra("SAVE_HISTORY", false);
            startActivityForResult(intent, REQUEST_SCAN_CODE);
        } catch (ActivityNotFoundException anfe) {
            // With no scanner installed, the store page of the scanner app opens instead, and no
            // result comes back.
            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            startActivity(marketIntent);
        }
    }

    @Override
    public ReportServerHelper getReportServerHelper() {
        return reportServerHelper;
    }

    @Override
    public void startActivityForResult(int requestCode) {
        // Only ACTIVITY_UNICABLE_SELECT is handled and any other code is ignored; the unicable
        // result comes back as REQUEST_UNICABLE_DEVICE.
        switch (requestCode) {
            case Constants.ACTIVITY_UNICABLE_SELECT:
                Intent unicableIntent = new Intent(MainActivity.this, UnicableActivity.class);
                startActivityForResult(unicableIntent, REQUEST_UNICABLE_DEVICE);
                break;
        }
    }
}

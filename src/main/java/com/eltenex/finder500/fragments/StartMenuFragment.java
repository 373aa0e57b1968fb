/*
 * Builds the start menu of the finder app. It inflates a grid of square buttons, forwards each tap
 * to the hosting activity through MainActivityInterface, and shows, hides or relabels buttons from
 * the debug flag, the stored working mode and the device's hardware info. onAttach caches the
 * activity, hardware info and analytics before any view work. onResume reloads the working mode
 * and redraws the menu. The attemptMode field carries a measures request across a transponder
 * selection: toMeasuresMode records it when no transponder is stored, and onResume retries it when
 * the fragment comes back.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.base.ports.SatLnb;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.SquareButton;
import com.google.firebase.analytics.FirebaseAnalytics;

public class StartMenuFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "StartMenu";
    /**
     * Shared by every instance and fetched once when the class loads, so all reads and writes here
     * go to the same preference store.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    private MainActivityInterface mainActivityInterface;
    private HardwareInfo hardwareInfo;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Stays null until the first onResume reads it from preferences. updateButtons treats null as
     * not ready and shows the fallback layout.
     */
    private Constants.WorkMode workingMode;

    private Button btConnect;
    private LinearLayout llSettings;
    private LinearLayout llMapPointer;
    private LinearLayout llInstruction;
    private LinearLayout llDishPointer;
    private LinearLayout llSatSetup;
    private LinearLayout llSatSpectrum;
    private LinearLayout llSatSignal;
    private LinearLayout llReports;
    private TextView tvSatSetup;
    private SquareButton sbtSatSetup;
    private SquareButton sbtSatSpectrum;
    private SquareButton sbtSatSignal;

    /**
     * -1 means no request is pending. PROGRAM_MODE_MEASURES means a measures request is waiting
     * for the user to pick a transponder.
     */
    private int attemptMode = -1;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public StartMenuFragment() {
    }

    public static StartMenuFragment newInstance() {
        return new StartMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.fragment_startmenu, container, false);

        llSettings = view.findViewById(R.id.ll_settings);
        SquareButton sbtSettings = view.findViewById(R.id.sqbt_settings);
        sbtSettings.setOnClickListener(this);

        llMapPointer = view.findViewById(R.id.ll_map_pointer);
        SquareButton sbtMapPointer = view.findViewById(R.id.sqbt_map_pointer);
        sbtMapPointer.setOnClickListener(this);

        llReports = view.findViewById(R.id.ll_reports);
        SquareButton sbtReports = view.findViewById(R.id.sqbt_reports);
        sbtReports.setOnClickListener(this);

        llSatSetup = view.findViewById(R.id.ll_sat_setup);
        tvSatSetup = view.findViewById(R.id.tv_sat_setup);
        sbtSatSetup = view.findViewById(R.id.sqbt_sat_setup);
        sbtSatSetup.setOnClickListener(this);

        llSatSpectrum = view.findViewById(R.id.ll_sat_spectrum);
        sbtSatSpectrum = view.findViewById(R.id.sqbt_sat_spectrum);
        sbtSatSpectrum.setOnClickListener(this);

        llSatSignal = view.findViewById(R.id.ll_sat_signal);
        sbtSatSignal = view.findViewById(R.id.sqbt_sat_signal);
        sbtSatSignal.setOnClickListener(this);

        llInstruction = view.findViewById(R.id.ll_instruction);
        SquareButton sbtInstruction = view.findViewById(R.id.sqbt_instruction);
        sbtInstruction.setOnClickListener(this);

        llDishPointer = view.findViewById(R.id.ll_dish_pointer);
        SquareButton sbtDishPointer = view.findViewById(R.id.sqbt_dish_pointer);
        sbtDishPointer.setOnClickListener(this);

        btConnect = view.findViewById(R.id.btconnect);
        btConnect.setOnClickListener(this);

        // On first creation onResume has not run yet, so workingMode is still null and
        // updateButtons shows the not-ready layout until onResume redraws it.
        setMenuMode();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mainActivityInterface = (MainActivityInterface) context;
            // The hardware info is read once here. setMenuMode and updateButtons use this cached
            // reference.
            hardwareInfo = mainActivityInterface.getDrhdDevice().getHardwareInfo();
            firebaseAnalytics = mainActivityInterface.getFirebaseAnalytics();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btconnect:
                mainActivityInterface.connectBt();
                break;
            case R.id.sqbt_settings:
                mainActivityInterface.showSettingsDialog();
                break;
            case R.id.sqbt_map_pointer:
                mainActivityInterface.showMapPointer();
                break;
            case R.id.sqbt_reports:
                mainActivityInterface.selectReport();
                break;
            case R.id.sqbt_sat_setup:
                // Passes -1, the no-pending value, so picking a transponder from here does not
                // lead on to measures, unlike toMeasuresMode.
                mainActivityInterface.selectTransponder(workingMode, -1);
                break;
            case R.id.sqbt_sat_spectrum:
                // Saves the current working mode before switching, so the spectrum mode reads the
                // same mode the menu shows.
                preferenceHelper.setWorkingMode(workingMode);
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_SPECTRUM);
                break;
            case R.id.sqbt_sat_signal:
                toMeasuresMode();
                break;
            case R.id.sqbt_instruction:
                mainActivityInterface.showManual();
                break;
            case R.id.sqbt_dish_pointer:
                mainActivityInterface.showErrorMessage(R.string.mode_not_implemented, 5000L);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Must run before setMenuMode, because updateButtons switches on this value.
        workingMode = preferenceHelper.getWorkingMode();
        setMenuMode();

        // resume a measures request that was waiting for a transponder selection
        if (attemptMode == Constants.PROGRAM_MODE_MEASURES) {
            // toMeasuresMode either finds a stored transponder, clears the pending flag and enters
            // measures, or sets the flag again and reopens the selection.
            toMeasuresMode();
        }
    }

    public void setMenuMode() {

        // Keeps only the low 8 bits, so 0x0103 gives 3 and 0x0100 gives 0. A null hardwareInfo
        // also gives 0, which shows the connect button.
        int hardVersion = hardwareInfo != null ? hardwareInfo.getHardVersion() & 0xFF : 0;

        // The views do not exist before onCreateView. Returning here makes earlier calls do
        // nothing, and the cached hardwareInfo is not touched.
        if (btConnect == null) return;

        // The connect button is shown only when the low byte of the hardware version is 0.
        btConnect.setVisibility(hardVersion == 0 ? View.VISIBLE : View.INVISIBLE);

        boolean debugMode = preferenceHelper.isDebugMode();
        // In normal mode the reports, setup, spectrum and signal rows are not set here.
        // updateButtons decides them, and the dish pointer is hidden.
        if (!debugMode) {
            llSettings.setVisibility(View.VISIBLE);
            llMapPointer.setVisibility(View.VISIBLE);
            llInstruction.setVisibility(View.VISIBLE);
            llDishPointer.setVisibility(View.INVISIBLE);
        } else { //debug_mode == TRUE
            llReports.setVisibility(View.VISIBLE);
            llSatSetup.setVisibility(View.VISIBLE);
            llSatSpectrum.setVisibility(View.VISIBLE);
            llSatSignal.setVisibility(View.VISIBLE);
            llInstruction.setVisibility(View.VISIBLE);
            llMapPointer.setVisibility(View.VISIBLE);
            llDishPointer.setVisibility(View.VISIBLE);
        }

        updateButtons();
    }

    private void updateButtons() {

        // The device counts as connected if any one of the satellite, terrestrial or wireless
        // inputs is enabled.
        boolean deviceConnected = hardwareInfo.isSatEnable() || hardwareInfo.isTerEnable() || hardwareInfo.isWrlEnable();
        boolean debugMode = preferenceHelper.isDebugMode();
        // Device connected, a known mode and a workable device are all needed for the
        // mode-specific layout. Any missing one falls to the database loader layout.
        if (deviceConnected && workingMode != null && hardwareInfo.isWorkable()) {
            switch (workingMode) {
                case WM_SAT: {
                    tvSatSetup.setText(R.string.transponders);
                    sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_sat_setup);
                    sbtSatSpectrum.setBackgroundResource(R.drawable.ic_selector_sat_spectrum);
                    sbtSatSignal.setBackgroundResource(R.drawable.ic_selector_sat_signal);
                    llSatSpectrum.setVisibility(View.VISIBLE);
                    llSatSignal.setVisibility(View.VISIBLE);
                    // Reports appear only when the satellite input is enabled, not just because
                    // satellite is the selected mode. This branch never hides reports, so it keeps
                    // whatever visibility earlier calls left.
                    if (hardwareInfo.isSatEnable())
                        llReports.setVisibility(View.VISIBLE);
                    break;
                }
                case WM_TER: {
                    tvSatSetup.setText(R.string.multiplexes);
                    sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_ter_setup);
                    sbtSatSpectrum.setBackgroundResource(R.drawable.ic_selector_ter_spectrum);
                    sbtSatSignal.setBackgroundResource(R.drawable.ic_selector_ter_signal);
                    llSatSpectrum.setVisibility(View.VISIBLE);
                    llSatSignal.setVisibility(View.VISIBLE);
                    if (hardwareInfo.isTerEnable())
                        llReports.setVisibility(View.VISIBLE);
                    break;
                }
                case WM_WRL: {
                    tvSatSetup.setText(R.string.bands);
                    sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_gsm_setup);
                    sbtSatSpectrum.setBackgroundResource(R.drawable.ic_selector_gsm_spectrum);
                    sbtSatSignal.setBackgroundResource(R.drawable.ic_selector_gsm_signal);
                    llSatSpectrum.setVisibility(View.VISIBLE);
                    // In wireless mode the signal row is hidden, while spectrum stays available.
                    llSatSignal.setVisibility(View.INVISIBLE);
                    break;
                }
                default:
                    break;
            }
        } else {
            // Not-ready layout: the setup button becomes the database loader. For example, debug
            // on with mode WM_TER shows both spectrum and signal; debug off hides both.
            tvSatSetup.setText(R.string.database_loader);
            sbtSatSetup.setBackgroundResource(R.drawable.ic_selector_editor);
            llSatSpectrum.setVisibility(debugMode ? View.VISIBLE : View.INVISIBLE);
            llSatSignal.setVisibility(!debugMode || workingMode == Constants.WorkMode.WM_WRL ? View.INVISIBLE : View.VISIBLE);
            llReports.setVisibility(View.INVISIBLE);
        }

        // Asks the three rows to redraw after their text, backgrounds or visibility changed.
        llSatSetup.invalidate();
        llSatSpectrum.invalidate();
        llSatSignal.invalidate();
    }

    private void toMeasuresMode() {
        // An analytics event is logged on every call, including retries from onResume, so one user
        // request can log more than once.
        Bundle bundle = new Bundle();
        bundle.putString("content", "start->Measures");
        bundle.putString("item_variant", workingMode.toString());
        firebaseAnalytics.logEvent("select_content", bundle);

        boolean noTransponder;
        WirelessTransponder wrlTransponder;
        Multiplex terTransponder;

        // There is no default branch, so a mode outside these three neither changes attemptMode
        // nor navigates.
        switch (workingMode) {
            case WM_SAT:
                goSatMeasures();
                break;
            case WM_TER:
                terTransponder = preferenceHelper.getTerTransponder();
                // A null transponder and an empty one are both treated as no selection.
                noTransponder = terTransponder == null || terTransponder.isEmpty();

                if (noTransponder) {
                    // Set before the call so that PROGRAM_MODE_MEASURES is the value passed on and
                    // kept for the onResume retry.
                    setAttemptMode(Constants.PROGRAM_MODE_MEASURES);
                    mainActivityInterface.selectTransponder(workingMode, attemptMode);
                } else {
                    // Clears the pending request so a later onResume does not open measures again.
                    setAttemptMode(-1);
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                }
                break;
            case WM_WRL:
                wrlTransponder = preferenceHelper.getWrlTransponder();
                noTransponder = wrlTransponder == null || wrlTransponder.isEmpty();

                if (noTransponder) {
                    setAttemptMode(Constants.PROGRAM_MODE_MEASURES);
                    mainActivityInterface.selectTransponder(workingMode, attemptMode);
                } else {
                    setAttemptMode(-1);
                    mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
                }
                break;
        }
    }

    private void goSatMeasures() {

        Transponder transponder = preferenceHelper.getSatTransponder();
        // true here means no usable satellite transponder is stored. Later the same variable holds
        // the port compatibility result.
        boolean flag = transponder == null || transponder.isEmpty();

        if (flag) {
            setAttemptMode(Constants.PROGRAM_MODE_MEASURES);
            mainActivityInterface.selectTransponder(Constants.WorkMode.WM_SAT, attemptMode);
        } else {
            // The pending flag is cleared before the compatibility check. An incompatible
            // transponder therefore leaves no retry and no mode change.
            setAttemptMode(-1);
            // A port is created and its converter settings restored before checking whether it can
            // handle the stored transponder.
            SatLnb tunerPort = SatLnb.createPort();
            tunerPort.restoreConverter();
            flag = tunerPort.isCompatible(transponder);
            if (flag) {
                mainActivityInterface.setMode(Constants.PROGRAM_MODE_MEASURES);
            }
        }
    }

    public void setAttemptMode(int attemptMode) {
        this.attemptMode = attemptMode;
    }

    /**
     * Does nothing before the view exists. Otherwise it toggles between INVISIBLE and VISIBLE, and
     * a later setMenuMode call overrides this from the hardware version.
     */
    public void setBtButtonHidden(boolean hidden) {
        if (btConnect == null) return;
        btConnect.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }
}

/*
 * Drives the spectrum screen: a SpectrumView drawn from the device's SpectrumInfo, plus buttons
 * for span, reference level, satellite identification and blind scan. onAttach takes the device,
 * SpectrumInfo and analytics from the host, which must implement MainActivityInterface, and
 * onCreateView routes the view's callbacks back to the device. onResume reloads stored settings
 * and forces spectrum mode, and onPause saves state and turns sound off. The host feeds data in
 * through the public methods, and most of them do nothing while the view is absent. The device's
 * satId flag decides which buttons toggleFragmentControls shows and how they are labelled.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.SpectrumInfo;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.base.ports.TerrestrialPort;
import com.eltenex.finder500.dialogs.ReflevelDialogFragment;
import com.eltenex.finder500.dialogs.SpanDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.SpectrumView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

public class SpectrumFragment extends Fragment {
    private static final String TAG = SpectrumFragment.class.getSimpleName();
    private SpectrumView spectrumView;
    private DrhdDevice drhdDevice;
    private MainActivityInterface mainActivityInterface;
    private SpectrumInfo spectrumInfo;
    /**
     * One shared preference store, read on resume for the display options and the working mode.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    private Button btnRefl;
    private Button btnSatID;
    private Button btnBScan;
    private Button btnSpan;
    private Button btnSpanDb;
    private RelativeLayout mRlPosition;
    private TextView tvPosition;
    private TextView tvEW;
    private FirebaseAnalytics firebaseAnalytics;

    public static SpectrumFragment newInstance() {
        return new SpectrumFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spectrum, container, false);
        spectrumView = view.findViewById(R.id.SpectrumArea);
        spectrumView.setSpectrumViewListener(new SpectrumView.SpectrumViewListener() {
            // Repeated cursor events with the same frequency are dropped, so the device is not
            // retuned needlessly.
            float lastFreqChange=0f;
            @Override
            public void onRefLevelChanged(int newRefLevel) {
                drhdDevice.setRefLevel(newRefLevel);
            }
            @Override
            public void onCursorPositionChanged(float newFreq) {
                if (newFreq==lastFreqChange) return;
                lastFreqChange=newFreq;
                drhdDevice.updateFrequency(newFreq);
                // If identification is running, moving the cursor switches the device back to
                // plain spectrum mode.
                if (drhdDevice.isSatId()) {
                    drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);
                }
            }
            @Override
            public void onRefLevelNormalize() {
                spectrumInfo.setRefLevel(-1);
            }
        });
        // Binds the view to the SpectrumInfo that onAttach took from the device.
        spectrumView.setSpectrumInfo(spectrumInfo);

        mRlPosition = view.findViewById(R.id.rlPosition);
        mRlPosition.setOnClickListener(v -> drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM));
        tvPosition = view.findViewById(R.id.tvPosition);
        tvPosition.setShadowLayer(5, 5, 5, Color.BLACK);
        tvEW = view.findViewById(R.id.tvEW);
        tvEW.setShadowLayer(5, 5, 5, Color.BLACK);
        btnSatID = view.findViewById(R.id.btnSatID);
        btnSatID.setOnClickListener(v -> {
            Bundle params = new Bundle();
            params.putString("content", "satID");
            firebaseAnalytics.logEvent("select_content", params);
            // The cursor is moved to the strongest signal first, and only then is the device put
            // into blind-scan mode.
            spectrumView.gotoMaxSignal();
            drhdDevice.setSatId(Constants.PROGRAM_MODE_BLINDSCAN);
        });
        btnBScan = view.findViewById(R.id.btnBScan);
        // Works as a toggle: while satId is set it returns to spectrum mode, otherwise it starts a
        // blind scan. The analytics event is logged only when starting.
        btnBScan.setOnClickListener(v -> {
            if (!drhdDevice.isSatId()) {
                Bundle params = new Bundle();
                params.putString("content", "blScan");
                firebaseAnalytics.logEvent("select_content", params);
            }
            drhdDevice.setSatId(drhdDevice.isSatId() ? Constants.PROGRAM_MODE_SPECTRUM : Constants.PROGRAM_MODE_BLINDSCAN);
        });
        btnSpan = view.findViewById(R.id.btnSpan);
        btnSpan.setOnClickListener(v -> {
                showSpanSelectDialog();
        });
        btnRefl = view.findViewById(R.id.btnRefl);
        btnRefl.setOnClickListener(v -> {
            showRefSelectDialog();
        });

        return view;
    }
    /**
     * Device state is saved before the dialog opens. The chosen span and auto flag go to the host,
     * not straight to the device.
     */
    private void showSpanSelectDialog() {
        SpanDialogFragment spanDialog = SpanDialogFragment.newInstance(drhdDevice);
        spanDialog.setSpanDialogListener((span, autoSpan) -> mainActivityInterface.setSpan(span, autoSpan));
        drhdDevice.storeToPreferences();
        spanDialog.show(getActivity().getSupportFragmentManager(), "showSpan");
    }
    private void showRefSelectDialog() {
        // The dialog starts from the current level and calibration flag, and the chosen level is
        // applied to the device directly.
        ReflevelDialogFragment reflevelDialog = ReflevelDialogFragment.newInstance(spectrumInfo.getRefLevel(), spectrumInfo.isRefLevelCal());
        reflevelDialog.setReflevelDialogListener( referenceLevel -> {
            drhdDevice.setRefLevel(referenceLevel);
        });
        reflevelDialog.show(getActivity().getSupportFragmentManager(), "showRef");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because setSpectrumViewMode needs both the view and the device, and both are
        // set by now.
        setSpectrumViewMode();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mainActivityInterface = (MainActivityInterface) context;
            drhdDevice = mainActivityInterface.getDrhdDevice();
            spectrumInfo = drhdDevice.getSpectrumInfo();
            firebaseAnalytics = mainActivityInterface.getFirebaseAnalytics();
        } catch (ClassCastException e) {
            // The hosting activity does not implement our listener.
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the background drawable's callback so the drawable no longer points at the
        // destroyed view.
        if (spectrumView.getBackground()!=null) spectrumView.getBackground().setCallback(null);
        System.gc();
    }

    public float getFrequency() {
        return spectrumView.getFrequency();
    }

    @Override
    public void onPause() {
        // With carrier lock during identification, the port frequency is moved back by the rounded
        // offset before saving: 1200 with an offset of 2.6 is stored as 1197.
        if (drhdDevice.isCarrierLock() & drhdDevice.isSatId()) {
            BasePort basePort = drhdDevice.getBasePort();
            basePort.setFrequency(basePort.getFrequency() - Math.round(drhdDevice.getFrequencyOffset()));
        }
        // Sound is turned off and the device saved each time the screen leaves the foreground.
        mainActivityInterface.setSound(false);
        drhdDevice.storeToPreferences();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first so that a stored terrestrial converter is rewritten before the device
        // restores its settings.
        rejectVhf3();
        drhdDevice.resetSpectrumInfo();
        drhdDevice.restoreFromPreferences();
        // The flag goes to both the view and the device, and transponders are loaded only when it
        // is on.
        boolean showTransponders=preferenceHelper.getShowTransponders();
        spectrumView.setShowTransponders(showTransponders);
        drhdDevice.setShowTransponders(showTransponders);
        if (showTransponders) drhdDevice.loadTransponders();
        spectrumView.setCalibrate(preferenceHelper.getRefLevelCal());
        spectrumView.setSpectrumNumPackets(preferenceHelper.getSpectrumNumPackets());
        spectrumView.setShowCN(preferenceHelper.getShowSpectrumCn());
        spectrumView.setShowRipple(preferenceHelper.getShowSpectrumRipple());
        // Resuming always starts in spectrum mode, and toggleFragmentControls below shows the
        // buttons for that mode.
        drhdDevice.setSatId(Constants.PROGRAM_MODE_SPECTRUM);


        mainActivityInterface.restoreSpectrumInfo();

        toggleFragmentControls();
    }

    private void rejectVhf3() {
        // A stored terrestrial converter starting at 40 is replaced by the 250..950 band
        if (preferenceHelper.getWorkingMode() == Constants.WorkMode.WM_TER) {
            BasePort tp = TerrestrialPort.createPort();
            tp.restoreFromPreferences();
            // Only a converter whose minimum is exactly 40 is replaced. The new intermediate
            // frequency is the band middle, (250+950)/2 = 600, and the span is its width, 950-250
            // = 700.
            if (tp.getConverter().getMinFreq()==40) {
                tp.setConverter(Converter.createBandDescriptor(0,
                        0, 250,950,1));
                tp.setSpan(700);
                tp.setIntermediateFreq(600);
                tp.storeToPreferences();
            }
        }
    }

    /**
     * Rebuilds the markers from scratch, so entries the device no longer holds disappear.
     */
    private void refreshTranspondersView() {
        if (spectrumView == null) return;

        spectrumView.clearTranspondersList();
        for (BaseTransponder t : drhdDevice.getTransponders()) spectrumView.addTransponder(t);
    }

    /**
     * Sets the label, for example "Ref.L:-40", and recomputes the view bounds from the device. A
     * toast appears only when the caller reports AGC as working.
     */
    public void setRefLevel(int reference, boolean isAgcWorking) {
        btnRefl.setText(String.format(Locale.getDefault(), "Ref.L:%d", reference));
        spectrumView.setBounds(drhdDevice);
        if (isAgcWorking) mainActivityInterface.showShortToast(getString(R.string.agc_is_working));
    }

    public void updateView() {
        if (spectrumView!=null) spectrumView.invalidate();
    }

    public void setPointerFrequency(float val) {
        if (spectrumView!=null) spectrumView.setPointerFrequency(val);
    }

    public void setTransponderFreqs(ArrayList<Float> transponderFreqs) {
        if (spectrumView != null) spectrumView.setTransponderFreqs(transponderFreqs);
    }

    /**
     * The SatID button shows only in satellite mode while idle. The BScan button shows in
     * satellite mode and reads Stop while running. Span and Ref buttons are hidden while running,
     * and the span label reads, for example, "SP:36MHz".
     */
    public void toggleFragmentControls() {
        if (mainActivityInterface == null) return;
        DrhdDevice drhdDevice = mainActivityInterface.getDrhdDevice();
        boolean isSatMode = (drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT);
        btnSatID.setVisibility((!drhdDevice.isSatId() & isSatMode) ? View.VISIBLE : View.INVISIBLE);
        btnBScan.setVisibility(isSatMode ? View.VISIBLE : View.INVISIBLE);
        btnBScan.setText(drhdDevice.isSatId() ? R.string.stop : R.string.b_scan);
        btnSpan.setVisibility(drhdDevice.isSatId() ? View.INVISIBLE : View.VISIBLE);
        btnSpan.setText(String.format(Locale.getDefault(), "SP:%dMHz", drhdDevice.getSpan()));
        btnRefl.setVisibility(drhdDevice.isSatId() ? View.INVISIBLE : View.VISIBLE);
    }

    public void showPosition(SignalInfo signalInfo) {
        // The overlay appears only for a detected signal; otherwise it is left as it was.
        if (signalInfo.isDetected()) {
            mRlPosition.setVisibility(View.VISIBLE);
            tvPosition.setText(signalInfo.getOrbitalPosition());
            tvEW.setText(signalInfo.getWestEast());
            mRlPosition.setBackgroundColor(Color.parseColor("#88000000"));
        }
    }

    /**
     * Hides the overlay and also clears the FEC lock marker in the view.
     */
    public void clearPosition() {
        mRlPosition.setVisibility(View.GONE);
        mRlPosition.setBackgroundColor(Color.parseColor("#00000000"));
        tvPosition.setText("");
        tvEW.setText("");
        spectrumView.setFecDetected(false);
    }

    /**
     * Does nothing before attach or view creation. Otherwise it recomputes the device bounds,
     * applies them to the view, clears transponders, puts the pointer at the port's intermediate
     * frequency and updates the buttons.
     */
    public void setSpectrumViewMode() {
        if (spectrumView == null || drhdDevice == null) return;
        drhdDevice.updateSpectrumBounds();
        spectrumView.setBounds(drhdDevice);
        spectrumView.clearTranspondersList();
        setPointerFrequency(drhdDevice.getBasePort().getIntermediateFreq());
        toggleFragmentControls();
    }

    public void setSatIdLock(boolean fecDetected) {
        if (spectrumView != null) spectrumView.setFecDetected(fecDetected);
    }

    public void refresh() {
        // Transponders are refreshed first; then bounds and pointer are reapplied from the device,
        // and the view is redrawn.
        refreshTranspondersView();
        if (spectrumView != null) {
            spectrumView.setBounds(drhdDevice);
            spectrumView.setPointerFrequency(drhdDevice.getBasePort().getIntermediateFreq());
            spectrumView.invalidate();
        }
    }

    public void addFrequency(int freqMHz, int power) {
        if (spectrumView != null) {
            spectrumView.addFrequency(freqMHz, power);
        }
    }

    public void clearFrequencyList() {
        if (spectrumView != null) spectrumView.clearFrequencyList();
    }

    public void satIdNext() {
        mainActivityInterface.setMode(4);
    }
}

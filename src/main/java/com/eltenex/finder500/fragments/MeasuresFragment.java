/*
 * Shows live signal measurements from the device as six measurement tiles, a constellation view
 * and a large scale indicator that mirrors one chosen tile (SNR, PWR or MER). onAttach takes the
 * device from the host activity. onResume binds the device's measurement items to the tiles,
 * builds the scale divisions from the working mode and DVB system, and restores the last selected
 * indicator mode; onPause saves that mode and the device settings. After layout, a listener
 * shrinks text step by step until everything fits, then stores the sizes in preferences so later
 * inflations start from them.
 */
package com.eltenex.finder500.fragments;

import static com.eltenex.finder500.interfaces.Constants.ScaleViewMode.MER;
import static com.eltenex.finder500.interfaces.Constants.ScaleViewMode.PWR;
import static com.eltenex.finder500.interfaces.Constants.ScaleViewMode.SNR;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.base.measures.NoiseMeasureItem;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.Constants.ScaleViewMode;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.ConstellationView;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.finder500.views.ScaleView;

public class MeasuresFragment extends Fragment implements View.OnClickListener {
    /**
     * Shared preference store; it holds the text sizes found by the layout fitting in
     * onViewCreated and reapplied in onCreateView.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private DrhdDevice drhdDevice;
    private MainActivityInterface mainActivityListener;
    private SignalInfo signalInfo;
    private NoiseMeasureItem miMER, miSNR;
    private FloatMeasureItem miPWR, miLmCn, miLmMer, miPE;
    private MeasureItemView mivCN, mivPwr, mivMER, mivLMcn, mivLmMer, mivPE;
    private TextView tvIndicatorTitle, tvIndicatorSubtitle, tvIndicatorValue;
    private ScaleView svIndicator;
    private ConstellationView constellationView;
    String TAG = "MeasuresFragment";
    /**
     * Stays 1 until onAttach reads the display metrics; checkMainIndicatorSize divides pixel text
     * sizes by it to get sp.
     */
    private float scaledDensity = 1f;


    public MeasuresFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_measures_2, container, false);

        constellationView = rootView.findViewById(R.id.constellationView3);
        constellationView.setOnClickListener(this);

        mivCN = rootView.findViewById(R.id.miv1);
        mivCN.setOnClickListener(this);
        mivCN.setTitle(getResources().getString(R.string.mf_snr_title));
        // The callback changes the big indicator only while SNR is the selected mode, so updates
        // from other tiles never overwrite its text. miSNR is assigned only in onResume, so this
        // relies on onResume having run first.
        mivCN.setBaseMeasureItemViewListener(measureItemView -> {
            if(svIndicator.getMode() == SNR) {
                svIndicator.setNoiseOk(miSNR.isNoiseOk());
                svIndicator.invalidateView();
                tvIndicatorValue.setText(measureItemView.valueToString());
            }
        });
        mivPwr = rootView.findViewById(R.id.miv2);
        mivPwr.setOnClickListener(this);
        mivPwr.setTitle(getResources().getString(R.string.mf_pwr_title));
        // Power has no noise flag, so only the redraw and the text copy are done here.
        mivPwr.setBaseMeasureItemViewListener(measureItemView -> {
            if(svIndicator.getMode() == PWR) {
                svIndicator.invalidateView();
                tvIndicatorValue.setText(measureItemView.valueToString());
            }
        });
        mivMER = rootView.findViewById(R.id.miv3);
        mivMER.setOnClickListener(this);
        mivMER.setTitle(getResources().getString(R.string.mf_mer_title));
        mivMER.setBaseMeasureItemViewListener(measureItemView -> {
            if(svIndicator.getMode() == MER) {
                svIndicator.setNoiseOk(miMER.isNoiseOk());
                svIndicator.invalidateView();
                tvIndicatorValue.setText(measureItemView.valueToString());
            }
        });
        mivLMcn = rootView.findViewById(R.id.miv4);
        mivLMcn.setTitle("LM c/n, dB");
        mivLmMer = rootView.findViewById(R.id.miv5);
        mivLmMer.setTitle("LM mer, dB");
        mivPE = rootView.findViewById(R.id.miv6);
        mivPE.setTitle("PE");
        // -Float.MAX_VALUE is the no-lock marker set in onResume. A real value gives perOk only
        // when it is exactly 0 (for example 0 gives true, 3 gives false); the marker gives false
        // and also marks the item invalid.
        mivPE.setBaseMeasureItemViewListener(measureItemView -> {
            if(miPE.getValue() != -Float.MAX_VALUE) {
                svIndicator.setPerOk(miPE.getValue() == 0);
            } else {
                svIndicator.setPerOk(false);
                miPE.setValid(false);
            }
        });

        tvIndicatorTitle = rootView.findViewById(R.id.tvMainTitle);
        tvIndicatorTitle.setOnClickListener(this);
        float measuresMivSize = preferenceHelper.getMeasuresMivSize();
        // -1 means no size has been stored yet, so the layout's own sizes are kept; the title
        // follows the tile size.
        if(measuresMivSize != -1) {
            mivPwr.setTextSize(measuresMivSize);
            mivCN.setTextSize(measuresMivSize);
            mivMER.setTextSize(measuresMivSize);
            mivLMcn.setTextSize(measuresMivSize);
            mivLmMer.setTextSize(measuresMivSize);
            mivPE.setTextSize(measuresMivSize);
            tvIndicatorTitle.setTextSize(measuresMivSize);

        }
        tvIndicatorSubtitle = rootView.findViewById(R.id.tvMainSmallTitle);
        tvIndicatorSubtitle.setOnClickListener(this);

        tvIndicatorValue = rootView.findViewById(R.id.tvMainValue);
        tvIndicatorValue.setOnClickListener(this);

        float measuresIndicatorSize = preferenceHelper.getMeasuresIndicatorSize();
        // Same -1 rule as the tile size: with no stored size the layout's default is kept.
        if(measuresIndicatorSize != -1) tvIndicatorValue.setTextSize(measuresIndicatorSize);

        svIndicator = rootView.findViewById(R.id.mainIndicator);
        svIndicator.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mainActivityListener = (MainActivityInterface) context;
            drhdDevice = mainActivityListener.getDrhdDevice();
            scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener runs on every layout pass until both fitting checks pass, then removes
        // itself. measuresSizePassed is computed before the && so both checks advance on the same
        // pass; inside the && the tile check would be skipped whenever the indicator check failed.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // A width of 0 means the view has not been laid out yet, so sizes would be
                    // meaningless.
                    if (view.getWidth()  > 0) {
                        boolean measuresSizePassed = checkMeasuresSize();
                        if(checkMainIndicatorSize() &&  measuresSizePassed) {
                            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }

                private boolean checkMeasuresSize() {
                    MeasureItemView mivTop = view.findViewById(R.id.miv1);
                    MeasureItemView mivBottom = view.findViewById(R.id.miv6);
                    TextView tvTitle = view.findViewById(R.id.tvMainTitle);

                    // Equal heights of the first and last tile are taken as the sign that the text
                    // fits. Otherwise all six tiles shrink one step, the title is matched to the
                    // top tile, and false asks for another layout pass.
                    if (mivTop.getHeight() != mivBottom.getHeight()) {
                        int[] measureItemViewIds = {R.id.miv1, R.id.miv2, R.id.miv3, R.id.miv4, R.id.miv5, R.id.miv6};
                        for (int mivId : measureItemViewIds) {
                            MeasureItemView measureItemView = view.findViewById(mivId);
                            measureItemView.decreaseTextSize();
                        }
                        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mivTop.getSizeSp());
                        return false;
                    }
                    // Saving the fitted size lets the next onCreateView apply it at once instead
                    // of shrinking again.
                    preferenceHelper.setMeasuresMivSize(mivTop.getSizeSp());
                    return true;
                }

                private boolean checkMainIndicatorSize(){
                    TextView tvMainValue = view.findViewById(R.id.tvMainValue);

                    // Example: top -40 and bottom 100 give -0.4, below -0.355, so the text shrinks
                    // by 1 sp and the check repeats; top -30 and bottom 100 give -0.3, and the
                    // size is stored.
                    float topToBottom = (float) tvMainValue.getTop() / tvMainValue.getBottom();
                    // getTextSize returns pixels; for example 96 px at a scaled density of 3 gives
                    // 32 sp.
                    float tsSp = tvMainValue.getTextSize() / scaledDensity;

                    if (topToBottom < -0.355) {
                        float newSize = tsSp - 1;
                        tvMainValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
                        return false;
                    } else {
                        preferenceHelper.setMeasuresIndicatorSize(tsSp);
                        return true;
                    }
                }
            }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Device settings are restored before the signal info and transponder are read below.
        drhdDevice.restoreFromPreferences();
        mainActivityListener.setMode(Constants.PROGRAM_MODE_MEASURES);

        signalInfo = mainActivityListener.getDrhdDevice().getSignalInfo();
        miMER = signalInfo.getMiMER();
        // Without carrier lock the item gets the -Float.MAX_VALUE marker so no stale value shows;
        // the LM items are left as they are.
        if (!drhdDevice.isCarrierLock()) miMER.setValue(-Float.MAX_VALUE);
        mivMER.setItem(miMER);

        miPWR = signalInfo.getMiPWR();
        if (!drhdDevice.isCarrierLock()) miPWR.setValue(-Float.MAX_VALUE);
        mivPwr.setItem(miPWR);

        miSNR = signalInfo.getMiSNR();
        if (!drhdDevice.isCarrierLock()) miSNR.setValue(-Float.MAX_VALUE);
        mivCN.setItem(miSNR);

        miLmCn = signalInfo.getMiLMcn();
        mivLMcn.setItem(miLmCn);

        miLmMer = signalInfo.getMiLMmer();
        mivLmMer.setItem(miLmMer);

        miPE = signalInfo.getMiPE();
        if (!drhdDevice.isCarrierLock()) miPE.setValue(-Float.MAX_VALUE);
        mivPE.setItem(miPE);

        constellationView.setConstellation(signalInfo.getConstellation());

        svIndicator.setContainer(Constants.Container.MEASURES);
        drhdDevice.setLastFecMode(-1);
        // Divisions are built before the main indicator is bound so it draws with the current
        // scale.
        setIndicatorsMode();
        setMainIndicatorMode(mainActivityListener.getLastScaleMode());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sound is turned off and the current scale mode saved, so the next onResume restores the
        // same selection.
        mainActivityListener.setSound(false);
        mainActivityListener.setLastScaleMode(svIndicator.getMode());
        drhdDevice.storeToPreferences();
    }

    private void setMainIndicatorMode(ScaleViewMode mode) {
        // The old tile is deselected before the mode changes, because getCurrentMiv reads the mode
        // from svIndicator; reversing these lines would leave the old tile highlighted.
        getCurrentMiv().setSelected(false);
        svIndicator.setMode(mode);
        MeasureItemView measureItemView = getCurrentMiv();
        measureItemView.setSelected(true);

        svIndicator.setItem(measureItemView);
        tvIndicatorTitle.setText(measureItemView.getTitle());
        tvIndicatorValue.setText(measureItemView.valueToString());
        tvIndicatorSubtitle.setText("");
        if(svIndicator != null) svIndicator.invalidateView();
    }

    /**
     * Any mode other than SNR and PWR maps to the MER tile.
     */
    private MeasureItemView getCurrentMiv() {
        switch (svIndicator.getMode()) {
            case SNR:
                return mivCN;
            case PWR:
                return mivPwr;
            default:
                return mivMER;
        }
    }

    /**
     * Forward order is SNR to MER to PWR and back to SNR; reverse runs the other way. Any other
     * mode leaves the selection unchanged.
     */
    private void selectNextIndicator(boolean reverse) {
        switch (svIndicator.getMode()) {
            case SNR:
                setMainIndicatorMode(reverse ? PWR : MER);
                break;
            case PWR:
                setMainIndicatorMode(reverse ? MER : SNR);
                break;
            case MER:
                setMainIndicatorMode(reverse ? SNR : PWR);
                break;
        }
    }

    private void setIndicatorsMode() {
        // Before onResume has assigned the items this does nothing; miPWR is assigned in the same
        // onResume as these two.
        if(miSNR != null && miMER != null) {

            // Clearing first keeps repeated calls from stacking duplicate divisions.
            miSNR.clear();
            // Satellite mode picks scales by DVB system: S2 gets -5 to 30 dB, other systems 0 to
            // 15 dB; any other working mode gets 0 to 40 dB.
            boolean useFec = (drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT);
            if(useFec) {
                // In satellite mode the device's transponder is cast to Transponder to read its
                // DVB system.
                Transponder transponder = (Transponder) drhdDevice.getTransponder(); // use this for get system
                if(transponder.getSystem() == DvbSystem.S2) {
                    miSNR.addDivision(-5f, "none");
                    miSNR.addDivision(0f, "left");
                    miSNR.addDivision(5f, "none");
                    miSNR.addDivision(10f, "left");
                    miSNR.addDivision(15f, "none");
                    miSNR.addDivision(20f, "left");
                    miSNR.addDivision(25f, "none");
                    miSNR.addDivision(30f, "left");
                } else {
                    miSNR.addDivision(0f, "right");
                    miSNR.addDivision(5f, "left");
                    miSNR.addDivision(10f, "left");
                    miSNR.addDivision(15f, "left");
                }
            } else {
                miSNR.addDivision(0f, "right");
                miSNR.addDivision(5f, "none");
                miSNR.addDivision(15f, "none");
                miSNR.addDivision(25f, "none");
                miSNR.addDivision(35f, "none");

                miSNR.addDivision(10f, "left");
                miSNR.addDivision(20f, "left");
                miSNR.addDivision(30f, "left");
                miSNR.addDivision(40f, "left");
            }

            // MER runs 0 to 30 dB in satellite mode and 0 to 40 dB otherwise, with the same
            // division pattern.
            miMER.clear();
            if(useFec) {

                miMER.addDivision(0f, "right");
                miMER.addDivision(5f, "none");
                miMER.addDivision(15f, "none");
                miMER.addDivision(25f, "none");

                miMER.addDivision(10f, "left");
                miMER.addDivision(20f, "left");
                miMER.addDivision(30f, "left");
            } else {
                miMER.addDivision(0f, "right");
                miMER.addDivision(5f, "none");
                miMER.addDivision(15f, "none");
                miMER.addDivision(25f, "none");
                miMER.addDivision(35f, "none");

                miMER.addDivision(10f, "left");
                miMER.addDivision(20f, "left");
                miMER.addDivision(30f, "left");
                miMER.addDivision(40f, "left");
            }

            // Power runs 10 to 130 in steps of 40 outside satellite mode, and 30 to 110 in steps
            // of 20 in it.
            miPWR.clear();
            if(!useFec) {

                miPWR.addDivision(10f, "right");
                miPWR.addDivision(50f, "left");
                miPWR.addDivision(90f, "left");
                miPWR.addDivision(130f, "left");
            } else {
                miPWR.addDivision(30f, "right");
                miPWR.addDivision(50f, "left");
                miPWR.addDivision(70f, "left");
                miPWR.addDivision(90f, "left");
                miPWR.addDivision(110f, "left");
            }

            if(tvIndicatorSubtitle != null)
                tvIndicatorSubtitle.setText("");
            if(svIndicator != null)
                svIndicator.invalidate();
        }
    }

    /**
     * Rebuilds the scale divisions from the device's current working mode and transponder.
     */
    public void invalidateInterface() {
        setIndicatorsMode();
    }

    /**
     * Only SNR and MER take a noise level; in PWR mode the previous level stays set. The FEC flag
     * is updated in every mode. signalInfo is assigned in onResume, and only svIndicator is
     * null-checked here.
     */
    public void updateNoiseLevels() {
        if(svIndicator == null) return;
        switch (svIndicator.getMode()) {
            case SNR:
                svIndicator.setNoiseLevel(signalInfo.getNoiseLevelCN());
                break;
            case MER:
                svIndicator.setNoiseLevel(signalInfo.getNoiseLevelMER());
                break;
            default: break;
        }
        svIndicator.setFecDetected(drhdDevice.isFecDetected());

    }

    /**
     * Redraws the constellation only once onCreateView has created its view.
     */
    public void invalidateConstellationView() {
        if(constellationView != null) constellationView.invalidate();
    }

    @Override
    public void onClick(View v) {
        // Taps on the main indicator area step forward through the modes, taps on a tile select
        // its mode directly, and the constellation tap opens the full view. The LM and PE tiles
        // have no click listener, so they never reach here.
        switch (v.getId()) {
            case R.id.tvMainTitle:
            case R.id.tvMainValue:
            case R.id.mainIndicator:
            case R.id.tvMainSmallTitle:
                selectNextIndicator(false);
                break;
            case R.id.miv1:
                setMainIndicatorMode(SNR);
                break;
            case R.id.miv2:
                setMainIndicatorMode(PWR);
                break;
            case R.id.miv3:
                setMainIndicatorMode(MER);
                break;
            case R.id.constellationView3:
                mainActivityListener.showConstellation();
                break;
        }
    }
}

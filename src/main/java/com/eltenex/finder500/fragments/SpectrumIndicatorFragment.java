/*
 * Shows one live signal measurement (power or SNR) on a scale view and hosts the LNB power, band
 * and DiSEqC controls for a device taken from the hosting activity. onAttach casts the activity to
 * MainActivityInterface and caches the device and two string arrays. onCreateView then builds
 * seven DiSEqC views inside a ViewAnimator, each sending commands straight to the device. onResume
 * binds the device's measure items, sets their scale divisions, picks the indicator mode and
 * restores the saved DiSEqC type and Unicable entity. A one-off layout listener shrinks the
 * indicator text until the title fits and saves those sizes for later views.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.eltenex.R;
import com.eltenex.base.UnicableProduct;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DiseqcManager;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.SpectrumCalculator;
import com.eltenex.finder500.base.entities.DiseqcUnicableEntity;
import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.dialogs.DiseqcTypeDialogFragment;
import com.eltenex.finder500.dialogs.PowerDialogFragment;
import com.eltenex.finder500.dialogs.ScrSelectDialogFragment;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.DiseqcInterface;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.finder500.views.ScaleView;
import com.eltenex.finder500.views.diseqc.Diseqc10View;
import com.eltenex.finder500.views.diseqc.Diseqc11View;
import com.eltenex.finder500.views.diseqc.Diseqc12ElevationPagerView;
import com.eltenex.finder500.views.diseqc.Diseqc12PagerView;
import com.eltenex.finder500.views.diseqc.DiseqcOffView;
import com.eltenex.finder500.views.diseqc.DiseqcUnicable2View;
import com.eltenex.finder500.views.diseqc.DiseqcUsalsView;
import com.google.gson.Gson;

import java.util.Locale;

/**
 * onAttach must run before onCreateView, because the bound references
 * drhdDevice::sendDiseqcCommand are evaluated when each view is built and would throw
 * NullPointerException on a null device.
 */
public class SpectrumIndicatorFragment extends Fragment {
    public static final String TAG = "SpeIndFrag";

    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    private ScaleView svIndicator;
    private TextView tvIndicatorTitle;
    private TextView tvIndicatorValue;

    private MeasureItemView miView;
    private FloatMeasureItem miPWR;
    private FloatMeasureItem miSN;

    private DrhdDevice drhdDevice;
    private MainActivityInterface mainActivityListener;
    private IndicatorFragmentListener listener;
    private DiseqcManager diseqcManager;
    private Constants.ScaleViewMode mode;

    /**
     * Written by the layout listener in onViewCreated; size checks run only once this is above
     * zero.
     */
    private int fragmentWidth; // need to check for labels sizes
    /**
     * Converts the pixel sizes from TextView.getTextSize into sp units for the saved size
     * preferences.
     */
    private float scaledDensity; // need for checking sizes

    private Button btnDiseqc;
    private Button btnPower;
    private Diseqc10View diseqc10;
    private DiseqcUsalsView diseqcUsals;
    private DiseqcUnicable2View diseqcUnicable2;
    private ViewAnimator diseqcViewAnimator;
    /**
     * Labels from the power_mode array, indexed by the port's power mode to build the power button
     * text.
     */
    private String [] pwrVar;
    /**
     * DiSEqC type labels; an index into this array is what setDiseqc takes and what the preference
     * stores.
     */
    private String [] variants;

    /**
     * The power and band buttons call this listener without a null check, so it must be set before
     * they can be clicked; only setDiseqc checks it.
     */
    public void setIndicatorListener(IndicatorFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        diseqcManager = new DiseqcManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spectrum_indicator, container, false);

        ConstraintLayout clMainIndicator; // main revolving indicator
        Button btnLnb;

        btnPower = view.findViewById(R.id.btnPower);
        // The dialog starts from the device's working mode and current power mode. A choice is
        // passed to the listener and the dialog is then dismissed; the port is not updated here.
        btnPower.setOnClickListener(v -> {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            PowerDialogFragment dialog = PowerDialogFragment.newInstance(
                    drhdDevice.getWorkingMode(), drhdDevice.getBasePort().getPowerMode());
            dialog.setPowerDialogListener(powerMode -> {
                listener.onPowerSelected(powerMode);
                dialog.dismiss();
            });
            dialog.show(fm, "power_dialog");
        });


        btnLnb = view.findViewById(R.id.btnLnb);
        btnLnb.setOnClickListener(v -> listener.onBandSelected());

        btnDiseqc = view.findViewById(R.id.btnDiseqc);
        btnDiseqc.setOnClickListener(v -> {
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            DiseqcTypeDialogFragment diseqcDialog = new DiseqcTypeDialogFragment();
            // A chosen type goes through setDiseqc, which updates the button label, the preference
            // and the visible view together.
            diseqcDialog.setDiseqcTypeDialogListener(this::setDiseqc);
            diseqcDialog.setCommandListener(drhdDevice::sendDiseqcCommand);
            diseqcDialog.show(fm,"diseqc");
        });

        diseqcViewAnimator = view.findViewById(R.id.vaDiseqc);

        DiseqcOffView diseqcOffView = new DiseqcOffView(getContext());
        diseqcOffView.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcViewAnimator.addView(diseqcOffView);


        diseqc10 = new Diseqc10View(getContext());
        diseqc10.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcViewAnimator.addView(diseqc10);

        // At this point diseqcUnicable2 is still null, so only diseqc10 receives the power mode
        // here.
        updatePowerMode(); // set PowerMode for Diseqc

        Diseqc11View diseqc11View = new Diseqc11View(getContext());
        diseqc11View.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcViewAnimator.addView(diseqc11View);

        Diseqc12PagerView diseqc12PagerView = new Diseqc12PagerView(getContext());
        diseqc12PagerView.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcViewAnimator.addView(diseqc12PagerView);

        Diseqc12ElevationPagerView diseqc12ElevationPagerView =
                new Diseqc12ElevationPagerView(getContext());
        diseqc12ElevationPagerView.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcViewAnimator.addView(diseqc12ElevationPagerView);

        diseqcUsals = new DiseqcUsalsView(getContext());
        diseqcUsals.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcViewAnimator.addView(diseqcUsals);

        diseqcUnicable2 = new DiseqcUnicable2View(getContext());
        diseqcUnicable2.setDiseqcCommandListener(drhdDevice::sendDiseqcCommand);
        diseqcUnicable2.setDiseqcRequestListener(
                new DiseqcUnicable2View.DialogRequestListener() {
                    @Override
                    public void onDiseqcRequest(int requestType) {
                        // requestType is ignored; every request starts the same activity through
                        // the host.
                        mainActivityListener.startActivityForResult(Constants.ACTIVITY_UNICABLE_SELECT);
                    }
                    @Override
                    public void onScrSelectRequest(DiseqcUnicableEntity entity) {
                        // The dialog gets the entity as serialized text. On selection the view is
                        // updated first and the preference is saved from the view's entity, so the
                        // stored value includes the new selection.
                        ScrSelectDialogFragment dialog = ScrSelectDialogFragment.newInstance(
                                entity.serialize());
                        dialog.setScrSelectionDialogListener((scr, tone,
                                                              port, portD11, pin, isUnicable2) -> {
                            diseqcUnicable2.setSelectedScr(scr, tone, port, portD11, pin,
                                    isUnicable2);
                            preferenceHelper.setEntityUnicable(
                                    diseqcUnicable2.getEntity().serialize() );
                        });
                        dialog.show(getActivity().getSupportFragmentManager(), "showUnc2");
                    }

                    @Override
                    public void onFrequencyChange(int frequency) {
                        // Writes through the device fetched from the host now, not through the
                        // drhdDevice field cached in onAttach.
                        mainActivityListener.getDrhdDevice()
                                .getBasePort().setIntermediateFreq(frequency);
                    }

                });

        diseqcViewAnimator.addView(diseqcUnicable2);

        clMainIndicator = view.findViewById(R.id.clMainIndicator);
        // Tapping the indicator area toggles between power and SNR, see selectNextIndicator.
        clMainIndicator.setOnClickListener(v -> selectNextIndicator());

        tvIndicatorTitle = view.findViewById(R.id.tvMainTitle);
        tvIndicatorValue = view.findViewById(R.id.tvMainValue);
        svIndicator = view.findViewById(R.id.mainIndicator);
        miView = new MeasureItemView(getContext());
        // The measure view calls back on each update to redraw the scale and refresh the value
        // text.
        miView.setBaseMeasureItemViewListener(this::refreshIndicators);

        // -1 marks a size that was never saved. Saved values are in sp, which is the unit
        // setTextSize(float) uses.
        float scale = preferenceHelper.getSpectrumIndicatorSize();
        if (scale != -1) {
            tvIndicatorValue.setTextSize(scale);
        }
        scale = preferenceHelper.getSpectrumMivSize();
        if (scale != -1) {
            tvIndicatorTitle.setTextSize(scale);
        }

        svIndicator.invalidateView();

        return view;
    }

    /**
     * Invalidates the scale before setting the text, so both show the item's current value.
     */
    private void refreshIndicators(MeasureItemView mi) {
        svIndicator.invalidateView();
        tvIndicatorValue.setText(mi.valueToString());
    }

    /**
     * Does nothing until onCreateView has built the Unicable view. The product is parsed from JSON
     * with Gson and the view's resulting entity is saved as the stored Unicable entity.
     */
    public void setUnicableProduct(String entityUnicableFromActivity, String productJson) {
        if (diseqcUnicable2 != null) {
            UnicableProduct product = new Gson().fromJson(
                    productJson, UnicableProduct.class);
            diseqcUnicable2.setUnicableProduct(entityUnicableFromActivity, product);
            preferenceHelper.setEntityUnicable(
                    diseqcUnicable2.getEntity().serialize());
        }
    }

    /**
     * Each view is updated only if it exists, so this is safe before onCreateView, but it needs
     * drhdDevice from onAttach as soon as a view exists.
     */
    public void updatePowerMode() {
        if (diseqc10 != null)
            diseqc10.setLnbPowerMode(drhdDevice.getBasePort().getPowerMode());

        if (diseqcUnicable2 != null)
            diseqcUnicable2.setPowerMode(drhdDevice.getBasePort().getPowerMode());
    }

    public void setIntermediateFrequency(float frequency) {
        if (diseqcUnicable2 != null)
            diseqcUnicable2.setIntermediateFrequency(frequency);
    }

    /**
     * Out-of-range indexes fall back to the last variant. For example, with seven labels, index 9
     * becomes 6 and shows child 0. An empty array leaves everything unchanged.
     */
    private void setDiseqc(int variant) {
        if (variants.length == 0) return;

        if (variant >= variants.length || variant < 0) {
            variant = variants.length - 1;
        }

        btnDiseqc.setText(variants[variant]);
        preferenceHelper.setDiseqcType(variant);

        // view animator children are in reverse order of the diseqc variants
        diseqcViewAnimator.setDisplayedChild(variants.length - 1 - variant);

        // Only labels containing "dCSS" notify the listener, and only when one is set.
        if (variants[variant].contains("dCSS")){
            if (listener != null) listener.onUnicable2Selected();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The view can be gone by the time a layout pass fires after the fragment
                        // is destroyed.
                        if (getView() == null) return;
                        fragmentWidth = getView().getWidth();
                        if (fragmentWidth > 0){
                            // The listener stays registered until the text fits, so each later
                            // layout pass shrinks it by another step.
                            if (checkMeasuresSize()) {
                                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                    private boolean checkMeasuresSize() {

                        TextView tvMiv = view.findViewById(R.id.tvMainTitle);
                        TextView tvIndicatorValue = view.findViewById(R.id.tvMainValue);
                        ConstraintLayout clMainIndicator = view.findViewById(R.id.clMainIndicator);

                        // ratio of title width to main indicator width
                        float titleWidthRatio = (float)tvMiv.getWidth() / clMainIndicator.getWidth();
                        float mivSize = tvMiv.getTextSize() / scaledDensity; // Measured Item Size
                        boolean success;

                        if (titleWidthRatio > 0.342) {
                            mivSize -= 1;
                            tvMiv.setTextSize(TypedValue.COMPLEX_UNIT_SP, mivSize);
                            tvIndicatorValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, mivSize * 1.8f);
                            success = false;
                        } else {
                            // Only sizes that fit are saved. The value text is always 1.8 times
                            // the title size, matching the shrink branch.
                            preferenceHelper.setSpectrumMivSize(mivSize);
                            preferenceHelper.setSpectrumIndicatorSize(mivSize * 1.8f);
                            success = true;
                        }

                        return success;
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Uses a fresh device from the host. isSatMode and isSnrAvailable still read the field
        // cached in onAttach.
        DrhdDevice drhdDevice = mainActivityListener.getDrhdDevice();

        SignalInfo signalInfo = drhdDevice.getSignalInfo();
        SpectrumCalculator spectrumCalculator = drhdDevice.getSpectrumCalculator();

        miPWR = signalInfo.getMiPWR();
        // Negative Float.MAX_VALUE is below every division set in setItemsBounds, so the scale
        // starts empty until a reading arrives.
        miPWR.setValue(-Float.MAX_VALUE);

        miSN = spectrumCalculator.getMiSN();
        miSN.setValue(-Float.MAX_VALUE);

        // Must follow the assignments above, since it clears and refills miPWR and miSN.
        setItemsBounds();


        svIndicator.setContainer(Constants.Container.SPECTRUM);
        svIndicator.setItem(miView);

        // set main indicator mode
        BasePort basePort = drhdDevice.getBasePort();
        Constants.ScaleViewMode scaleViewMode = Constants.ScaleViewMode.PWR;

        // A SI_KA port that is ready for lock always gets SNR. Otherwise SNR is used only if it
        // was the last saved choice and isSnrAvailable still holds.
        if (basePort.getType() == Converter.Type.SI_KA && basePort.isReadyForLock()) {
            scaleViewMode = Constants.ScaleViewMode.SN;
        } else if (preferenceHelper.getMeasuresCnIndicator() && isSnrAvailable()) {
            scaleViewMode = Constants.ScaleViewMode.SN;
        }

        setMainIndicatorMode(scaleViewMode);

        // The animator, the button label and the saved index are restored together; bad saved
        // indexes are clamped in setDiseqc.
        setDiseqc(preferenceHelper.getDiseqcType());
        if (diseqcUsals != null) diseqcUsals.setSatellite(preferenceHelper.getLastSatSelected());

        // init diseqc_unicable2
        if (diseqcUnicable2 != null) {
            String entityJson = preferenceHelper.getEntityUnicable();
            DiseqcUnicableEntity entity =
                    (entityJson == null) ? new DiseqcUnicableEntity() :
                    new Gson().fromJson(entityJson, DiseqcUnicableEntity.class) ;
            diseqcUnicable2.setEntity(entity);
            diseqcUnicable2.setIntermediateFrequency(drhdDevice.getBasePort().getIntermediateFreq());
        }
        // Runs last, so it can force power mode if SNR stopped being available.
        toggleFragmentControls();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mainActivityListener = (MainActivityInterface) context;
            drhdDevice = mainActivityListener.getDrhdDevice() ;
            pwrVar = getResources().getStringArray(R.array.power_mode);
            variants = getResources().getStringArray(R.array.diseqcList);

            scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        } catch (ClassCastException e) {
            // A host that does not implement MainActivityInterface fails at attach time rather
            // than on first use.
            throw new ClassCastException(context.toString() +
                    " must implement onSomeEventListener");
        }
    }

    /**
     * The chosen mode is saved as the CN preference each time, so onResume restores the last mode
     * shown, including a forced switch to power.
     */
    private void setMainIndicatorMode(Constants.ScaleViewMode mode) {
        switch (mode) {
            case SN:
                miView.setItem(miSN);
                tvIndicatorTitle.setText(R.string.mf_snr_title);

                preferenceHelper.setMeasuresCnIndicator(true);

                break;
            case PWR:
                miView.setItem(miPWR);
                tvIndicatorTitle.setText(R.string.mf_pwr_title);

                preferenceHelper.setMeasuresCnIndicator(false);

                break;
            default:
                break;
        }
        // Resetting the item after the mode change lets the scale view redraw with the new measure
        // and bounds.
        svIndicator.setMode(mode);
        svIndicator.setItem(miView);

        refreshIndicators(miView);
    }

    private void setItemsBounds() {

        // Power
        miPWR.clear();
        // Both branches give power the same divisions, from -50 to 140.
        if (isSatMode()) {
            miPWR.addDivision(-50f, "right");
            miPWR.addDivision(10f, "left");
            miPWR.addDivision(50f, "left");
            miPWR.addDivision(90f, "left");
            miPWR.addDivision(140f, "left");
        } else {
            miPWR.addDivision(-50f, "right");
            miPWR.addDivision(10f, "left");
            miPWR.addDivision(50f, "left");
            miPWR.addDivision(90f, "left");
            miPWR.addDivision(140f, "left");
        }

        // SNR
        miSN.clear();
        // Satellite SNR runs from 0 to 30 with a step of 5. Otherwise it runs to 40, with the
        // "none" entries added before the "left" ones.
        if (isSatMode()) {
            miSN.addDivision(0f, "right");

            miSN.addDivision(5f, "none");
            miSN.addDivision(10f, "left");
            miSN.addDivision(15f, "none");
            miSN.addDivision(20f, "left");
            miSN.addDivision(25f, "none");
            miSN.addDivision(30f, "left");
        } else {
            miSN.addDivision(0f, "right");

            miSN.addDivision(5f, "none");
            miSN.addDivision(15f, "none");
            miSN.addDivision(25f, "none");
            miSN.addDivision(35f, "none");
            miSN.addDivision(10f, "left");
            miSN.addDivision(20f, "left");
            miSN.addDivision(30f, "left");
            miSN.addDivision(40f, "left");
        }
    }

    private boolean isSatMode() {
        return drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT;
    }

    /**
     * Exceptions are caught, so this can be called before onResume has assigned the measure items
     * or before the view exists.
     */
    public void reset() {
        try {
            miPWR.setValue(-Float.MAX_VALUE);
            miSN.setValue(-Float.MAX_VALUE);

            svIndicator.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectNextIndicator() {
        // From power, the switch to SNR happens only when SNR is available; otherwise the tap does
        // nothing.
        switch (svIndicator.getMode()) {
            case SN:
                setMainIndicatorMode(Constants.ScaleViewMode.PWR);
                break;
            case PWR:
                if (isSnrAvailable()) {
                    setMainIndicatorMode(Constants.ScaleViewMode.SN);
                }
                break;
            default:
                break;
        }
    }

    private boolean isSnrAvailable() {
        // All four conditions must hold: a device, satellite mode, a port ready for lock and a
        // span above 100. A null device gives false.
        return drhdDevice != null &&
               drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT &&
               drhdDevice.getBasePort().isReadyForLock() &&
               drhdDevice.getBasePort().getSpan() > 100;
    }

    /**
     * Each child must implement DiseqcInterface or the cast throws. setDiseqc(count - 1) shows
     * child 0 when the label count equals the child count.
     */
    public void resetToDefaults() {
        int count = diseqcViewAnimator.getChildCount();
        for (int i = 0; i < count; i++) {
            ((DiseqcInterface)diseqcViewAnimator.getChildAt(i)).resetSelector();
        }
        setDiseqc(count - 1);
    }

    public void toggleFragmentControls() {
        if (btnPower != null) {
            // The power mode must be a valid index into pwrVar, or the format call throws.
            btnPower.setVisibility(!drhdDevice.isSatId() ? View.VISIBLE : View.INVISIBLE
            );
            btnPower.setText(String.format(
                    Locale.getDefault(),
                    "LNB: %s",
                    pwrVar[drhdDevice.getBasePort().getPowerMode()])
            );
        }

        // Before onCreateView the button and animator are null; the resulting exception is caught
        // and logged.
        try {
            btnDiseqc.setVisibility(isSatMode() ? View.VISIBLE : View.INVISIBLE);
            diseqcViewAnimator.setVisibility(isSatMode() ? View.VISIBLE : View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The isResumed check keeps this from running before onResume has set miPWR and miSN.
        if (isResumed() && !isSnrAvailable()) {
            setMainIndicatorMode(Constants.ScaleViewMode.PWR);
        }
    }

    public interface IndicatorFragmentListener {
        void onPowerSelected(int powerSelected);
        void onBandSelected();
        void onUnicable2Selected();
    }
}

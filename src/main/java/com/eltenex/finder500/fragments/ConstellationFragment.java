/*
 * Shows the signal constellation diagram next to seven measurement tiles for the device's current
 * signal. onAttach takes the DrhdDevice from the host activity. onCreateView finds and titles the
 * tiles and applies any saved text size. Each onResume restores the device from preferences and
 * binds every tile and the diagram to the objects held in its SignalInfo.
 * invalidateConstellationView only asks the diagram to redraw with the constellation it was given
 * at the last resume.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.finder500.base.Constellation;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.base.measures.FractionalMeasureItem;
import com.eltenex.finder500.base.measures.NoiseMeasureItem;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.MainActivityInterface;
import com.eltenex.finder500.views.ConstellationView;
import com.eltenex.finder500.views.MeasureItemView;

public class ConstellationFragment extends Fragment {

    String TAG = "ConstellationFragment";
    private MeasureItemView mivPwr;
    private MeasureItemView mivCN;
    private MeasureItemView mivPreBer;
    private ConstellationView mConstellationView = null;
    private MeasureItemView mivMER;
    private MeasureItemView mivLMcn;
    private MeasureItemView mivLMmer;
    private MeasureItemView mivPE;
    private DrhdDevice drhdDevice;
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private MainActivityInterface mainActivityListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_constellation, container, false);
        mConstellationView = view.findViewById(R.id.measures);
        // Tapping the diagram switches the app to measures mode.
        mConstellationView.setOnClickListener(v -> {
            mainActivityListener.setMode(Constants.PROGRAM_MODE_MEASURES);
        });

        mivCN = view.findViewById(R.id.miv1);
        mivCN.setTitle(getResources().getString(R.string.mf_snr_title));
        mivMER = view.findViewById(R.id.miv2);
        mivMER.setTitle(getResources().getString(R.string.mf_mer_title));
        mivLMcn = view.findViewById(R.id.miv3);
        // These titles are fixed text rather than string resources.
        mivLMcn.setTitle("LM c/n, dB");
        mivLMmer = view.findViewById(R.id.miv4);
        mivLMmer.setTitle("LM mer, dB");
        mivPwr = view.findViewById(R.id.miv5);
        mivPwr.setTitle(getResources().getString(R.string.mf_pwr_title));
        mivPreBer = view.findViewById(R.id.miv6);
        mivPreBer.setTitle(getResources().getString(R.string.mf_cber_title));
        mivPE = view.findViewById(R.id.miv7);
        mivPE.setTitle("PE");

        float mivTextSize = preferenceHelper.getMeasuresMivSize();
        // A stored value of -1 leaves the layout's own text sizes in place. Any other value is
        // applied to all seven tiles.
        if (mivTextSize != -1) {
            mivPwr.setTextSize(mivTextSize);
            mivCN.setTextSize(mivTextSize);
            mivMER.setTextSize(mivTextSize);
            mivLMcn.setTextSize(mivTextSize);
            mivPreBer.setTextSize(mivTextSize);
            mivLMmer.setTextSize(mivTextSize);
            mivPE.setTextSize(mivTextSize);
        }

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            mainActivityListener = (MainActivityInterface) activity;
            // The device is fetched once at attach, and onResume depends on it being set here.
            drhdDevice = mainActivityListener.getDrhdDevice();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are restored on every resume, before the signal info is read.
        drhdDevice.restoreFromPreferences();
        final SignalInfo signalInfo = drhdDevice.getSignalInfo();

        // A local of each item type is reused for several tiles that share that type.
        NoiseMeasureItem mi = signalInfo.getMiMER();
        mivMER.setItem(mi);

        FloatMeasureItem mit = signalInfo.getMiPWR();
        mivPwr.setItem(mit);

        mi = signalInfo.getMiSNR();
        mivCN.setItem(mi);

        FractionalMeasureItem fmi = signalInfo.getMiCBER();
        mivPreBer.setItem(fmi);
        // Overrides the title set in onCreateView, showing CBER in satellite mode and VBER in any
        // other mode.
        mivPreBer.setTitle(drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT ? "CBER" : "VBER");

        mit = signalInfo.getMiLMcn();
        mivLMcn.setItem(mit);

        mit = signalInfo.getMiLMmer();
        mivLMmer.setItem(mit);

        mit = signalInfo.getMiPE();
        mivPE.setItem(mit);

        final Constellation constellation = signalInfo.getConstellation();
        mConstellationView.setConstellation(constellation);

    }

    /**
     * Используется для обновления созведия
     */
    public void invalidateConstellationView() {
        // Does nothing until onCreateView has assigned the view.
        if (mConstellationView != null) {
            mConstellationView.invalidate();
        }
    }

}

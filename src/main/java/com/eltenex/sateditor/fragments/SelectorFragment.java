/*
 * Hosts up to three editor tabs (satellite, terrestrial, wireless) in a FragmentTabHost, showing
 * only those whose bit is set in the show-modes mask. It tells a SelectorListener the tag of each
 * tab chosen. newInstance stores the work mode and mask as arguments, onCreate reads them,
 * onCreateView builds the tabs, and onResume selects the tab for the work mode. The helper methods
 * find child editors by tab tag through the child fragment manager, so a tab that was never
 * created yields nothing.
 */
package com.eltenex.sateditor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.finder500.interfaces.Constants.WorkMode;

import java.util.List;

public class SelectorFragment extends Fragment {
	/**
	 * These tags name the tabs, the child fragments looked up later, and the value passed to
	 * onSelected.
	 */
	public static final String SAT = "sat";
	public static final String TER = "ter";
	public static final String GSM = "gsm";

	private final String TAG = getClass().getSimpleName();

	/**
	 * Bit 0 shows the satellite tab, bit 1 the terrestrial tab and bit 2 the wireless tab; 5 shows
	 * satellite and wireless only.
	 */
	private int showModes;
	private SelectorListener listener;
	private FragmentTabHost mTabHost;
	private TextView tvInfo;

	private WorkMode workMode = WorkMode.WM_SAT;

	public void setSelectorListener(SelectorListener listener) {
		this.listener = listener;
	}

	public static SelectorFragment newInstance(WorkMode workMode, int showModes) {
		SelectorFragment fragment = new SelectorFragment();
		Bundle args = new Bundle();
		args.putSerializable("working_mode", workMode);
		args.putInt("show_modes", showModes);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are read on every creation, also when the fragment is recreated from saved
		// state; without them the fields keep their initializers.
		Bundle b = getArguments();
		if (b != null) {
			if (b.containsKey("working_mode"))
				workMode = (WorkMode) b.getSerializable("working_mode");
			if (b.containsKey("show_modes"))
				showModes = b.getInt("show_modes");
		}

		int mode = (1 << getNumber(workMode)) & showModes;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_transp_select, container, false);

		tvInfo = v.findViewById(R.id.tvInfo);

		mTabHost = v.findViewById(android.R.id.tabhost);
		mTabHost.setup(getContext(), getChildFragmentManager(),
				android.R.id.tabcontent);

		// Tab indices follow the order of these adds over the shown tabs only: with mask 6 the
		// terrestrial tab is index 0.
		if((showModes&1) != 0)
			mTabHost.addTab(mTabHost.newTabSpec(SAT).setIndicator(
					getString(R.string.sat)),
					SatelliteEditFragment.class, null);
		if((showModes&2) != 0)
			mTabHost.addTab(mTabHost.newTabSpec(TER).setIndicator(
					getString(R.string.mux)),
					TerrestrialEditFragment.class, null);
		if((showModes&4) != 0)
			mTabHost.addTab(mTabHost.newTabSpec(GSM).setIndicator(
					getString(R.string.gsm)),
					WirelessEditFragment.class, null);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				// The listener is read on each change, so it can be set before or after the view
				// exists.
				if (listener != null)
					listener.onSelected(tabId);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Selected by tag: an index from getNumber would miss when a lower-bit tab is not shown
		// (show_modes 6 opened the wireless tab for WM_TER).
		mTabHost.setCurrentTabByTag(new String[]{SAT, TER, GSM}[getNumber(workMode)]);
	}

	/**
	 * Maps a work mode to its bit position and tag index; any other value falls back to satellite.
	 */
	private int getNumber(WorkMode wm) {
		switch (wm) {
            case WM_SAT:return 0;
            case WM_TER:return 1;
            case WM_WRL:return 2;
        }
        return 0;
    }

	public void StoreToXmlDate() {((SatelliteEditFragment) getEditFragment(SAT)).storeToXmlDate();
	}

	private BaseEditFragment getEditFragment(String tag) {
		return (BaseEditFragment) getChildFragmentManager()
				.findFragmentByTag(tag);
	}

	public void updateInfo(String info) {
		tvInfo.setText(info);
	}

	/**
	 * Does nothing when no child fragment carries that tag.
	 */
	public void setBaseBands(List<BaseBand> bands, String fragmentTag) {
		BaseEditFragment editFragment = (BaseEditFragment) getChildFragmentManager()
				.findFragmentByTag(fragmentTag);
		if (editFragment != null) {
			editFragment.setBaseBands(bands);
		}
	}

	/**
	 * Refreshes only the satellite editor, whichever tab is showing.
	 */
	public void updateListInfo() {
		BaseEditFragment editFragment = (BaseEditFragment) getChildFragmentManager()
				.findFragmentByTag(SAT);
		if (editFragment != null) {
			editFragment.updateInfo();
		}
	}

	/**
	 * Returns a tab position, not a mode bit, so its meaning depends on the mask: with mask 6, 0
	 * means terrestrial.
	 */
	public int getCurrentMode() {
		return this.mTabHost.getCurrentTab();
	}

	public WorkMode getWorkMode() {
		return workMode;
	}

	/**
	 * Changes only the field; the shown tab follows it at the next onResume.
	 */
	public void setWorkMode(WorkMode workMode) {
		this.workMode = workMode;
	}

	public interface SelectorListener {
		void onSelected(String tag);
	}
}

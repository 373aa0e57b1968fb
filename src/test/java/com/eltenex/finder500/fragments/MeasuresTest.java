package com.eltenex.finder500.fragments;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Fec;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Polarization;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.views.MeasureItemView;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasuresTest {
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X ", x));
		return s.toString().trim();
	}

	MainActivity a; StandInMeter meter;
	void run(String name, Constants.WorkMode wm, com.eltenex.base.BaseTransponder t) throws Exception {
		meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper p = PreferenceHelper.getInstance();
		p.setLastUpdateCheck(System.currentTimeMillis());
		p.setWorkingMode(wm);
		DrhdDevice.createBasePort(wm).storeTransponder(t);
		a = AppStart.launch();
		AppStart.connect(a, meter);
		a.findViewById(R.id.sqbt_sat_signal).performClick();
		AppStart.run(4000);
		DrhdDevice d = a.getDrhdDevice();
		List<byte[]> c = meter.getCommands();
		System.out.println(name + " mode=" + d.getMode() + " lock=" + d.isCarrierLock() + " cmd " + hex(c.get(c.size() - 1)));
		for (int id : new int[]{R.id.miv1, R.id.miv2, R.id.miv3, R.id.miv4, R.id.miv5, R.id.miv6}) {
			MeasureItemView m = a.findViewById(id);
			System.out.println("  " + m.getTitle() + " = " + m.valueToString());
		}
		System.out.println("  info " + ((TextView) a.findViewById(R.id.nit_info)).getText() + " | " + ((TextView) a.findViewById(R.id.pos_info)).getText() + ((TextView) a.findViewById(R.id.ew_info)).getText() + " | " + ((TextView) a.findViewById(R.id.services)).getText() + " btInfo=" + ((TextView) a.findViewById(R.id.btInfo)).getText());
		AppStart.screenshot(a, new File("/tmp/spectrum2-m-" + name + ".png"));
		a.findViewById(R.id.constellationView3).performClick();
		AppStart.run(1500);
		AppStart.screenshot(a, new File("/tmp/spectrum2-c-" + name + ".png"));
	}

	@Test
	public void satS2() throws Exception {
		run("s2", Constants.WorkMode.WM_SAT, new Transponder(1318, 27500, Polarization.H, Fec.from(2), DvbSystem.S2));
	}

	@Test
	public void terT() throws Exception {
		run("t", Constants.WorkMode.WM_TER, new Multiplex(602, 37, 0, "DVB-T"));
	}

	@Test
	public void loseLock() throws Exception {
		run("t", Constants.WorkMode.WM_TER, new Multiplex(602, 37, 0, "DVB-T"));
		a.onBackPressed();
		AppStart.run(500);
		a.findViewById(R.id.services).performClick();
		AppStart.run(300);
		AppStart.screenshot(a, new File("/tmp/spectrum2-full.png"));
		meter.setOffAir(602);
		AppStart.run(2000);
		System.out.println("lost lock=" + a.getDrhdDevice().isCarrierLock() + " services=" + ((TextView) a.findViewById(R.id.services)).getText() + " list=" + ((android.widget.ListView) a.findViewById(R.id.sdt_list_view)).getCount()+ " ad=" + ((android.widget.ListView) a.findViewById(R.id.sdt_list_view)).getAdapter().getCount());
		AppStart.screenshot(a, new File("/tmp/spectrum2-lost.png"));
		a.onBackPressed();
		AppStart.run(300);
		AppStart.screenshot(a, new File("/tmp/spectrum2-lost2.png"));
		System.out.println("mode " + a.getDrhdDevice().getMode());
	}

	@Test
	public void terT2() throws Exception {
		run("t2", Constants.WorkMode.WM_TER, new Multiplex(546, 30, 0, "DVB-T2"));
	}
}


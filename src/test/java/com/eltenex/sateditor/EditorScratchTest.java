package com.eltenex.sateditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.standin.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorScratchTest {
	static void longPress(ExpandableListView elv, long packed) throws Exception {
		int flat = elv.getFlatListPosition(packed);
		elv.setSelection(flat);
		AppStart.run(100);
		View row = elv.getChildAt(flat - elv.getFirstVisiblePosition());
		System.out.println("row " + row + " flat " + flat);
		System.out.println("shown " + elv.showContextMenuForChild(row));
		AppStart.run(100);
	}
	static void pick(String title) throws Exception {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d);
		AlertDialog ad = (AlertDialog) d;
		ListView lv = ad.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			System.out.println("  item " + lv.getAdapter().getItem(i));
			if (lv.getAdapter().getItem(i).toString().equals(title)) { lv.performItemClick(null, i, i); AppStart.run(100); return; }
		}
	}
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X ", x));
		return s.toString().trim();
	}
	static void lastCmds(com.eltenex.standin.StandInMeter m, int n) {
		java.util.List<byte[]> c = m.getCommands();
		for (int i = Math.max(0, c.size() - n); i < c.size(); i++) System.out.println("  cmd " + hex(c.get(i)));
	}
	@Test
	public void explore() throws Exception {
		com.eltenex.standin.StandInMeter meter = com.eltenex.standin.StandInMeter.pair();
		AppStart.freshPreferences();
		com.eltenex.finder500.helpers.PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		MainActivity main = AppStart.launch();
		AppStart.connect(main, meter);
		java.lang.reflect.Field cf = org.robolectric.shadows.ShadowActivity.class.getDeclaredField("controller"); cf.setAccessible(true);
		ActivityController<?> mc = (ActivityController<?>) cf.get(shadowOf(main));
		System.out.println("wm " + main.getDrhdDevice().getWorkingMode() + " hw " + main.getDrhdDevice().getHardwareInfo().isSatEnable() + main.getDrhdDevice().getHardwareInfo().isTerEnable());
		main.findViewById(R.id.sqbt_sat_setup).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		mc.pause();
		ActivityController<SateditActivity> c = Robolectric.buildActivity(SateditActivity.class, i).setup();
		SateditActivity a = c.get();
		AppStart.run(200);
		TabHost th = a.findViewById(android.R.id.tabhost);
		th.setCurrentTabByTag("ter");
		AppStart.run(200);
		ExpandableListView elv = a.findViewById(R.id.elvMain);
		elv.expandGroup(1); AppStart.run(100);
		elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		c.pause().stop().destroy();
		shadowOf(main).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		mc.resume();
		AppStart.run(300);
		main.findViewById(R.id.sqbt_sat_signal).performClick();
		AppStart.run(2000);
		System.out.println("mode " + main.getDrhdDevice().getMode() + " tp " + main.getDrhdDevice().getTransponder() + " lock " + main.getDrhdDevice().isCarrierLock());
		shadowOf(main).clickMenuItem(R.id.spectrum);
		AppStart.run(1500);
		AppStart.screenshot(main, new File("/tmp/band-spectrum1.png"));
		System.out.println("mode " + main.getDrhdDevice().getMode() + " conv " + main.getDrhdDevice().getBasePort().getConverter() + " lock " + main.getDrhdDevice().isCarrierLock() + " lnb " + ((TextView) main.findViewById(R.id.btnLnb)).getText());
		main.findViewById(R.id.btnLnb).performClick();
		i = shadowOf(main).getNextStartedActivity();
		System.out.println("extras " + i.getExtras());
		mc.pause();
		ActivityController<com.eltenex.bandeditor.ConvertersActivity> c2 = Robolectric.buildActivity(com.eltenex.bandeditor.ConvertersActivity.class, i).setup();
		com.eltenex.bandeditor.ConvertersActivity a2 = c2.get();
		AppStart.run(200);
		AppStart.screenshot(a2, new File("/tmp/band-list.png"));
		pickConverter(a2.findViewById(R.id.elvConverters), "UHF");
		c2.pause().stop().destroy();
		mc.resume();
		AppStart.run(1500);
		AppStart.screenshot(main, new File("/tmp/band-spectrum2.png"));
		System.out.println("conv " + main.getDrhdDevice().getBasePort().getConverter() + " lock " + main.getDrhdDevice().isCarrierLock() + " lnb " + ((TextView) main.findViewById(R.id.btnLnb)).getText());
		lastCmds(meter, 2);
	}
	static void pickConverter(ExpandableListView elv, String title) {
		android.widget.ExpandableListAdapter ad = elv.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int ch = 0; ch < ad.getChildrenCount(g); ch++)
				if (ad.getChild(g, ch).toString().contains("title=" + title)) {
					elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, ch)), 0);
					return;
				}
		throw new AssertionError(title);
	}
	static void shot(android.app.Dialog d, String f) throws Exception {
		View root = d.getWindow().getDecorView();
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(Math.max(root.getWidth(),1), Math.max(root.getHeight(),1), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bm));
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(f)) { bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, o); }
	}
}

package com.eltenex.finder500.views.diseqc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class DiseqcTest {
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02X ", x));
		return s.toString().trim();
	}
	static void shot(View root, String name) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/diseqc2-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
	static View findByTag(View v, String tag) {
		if (tag.equals(v.getTag()) && v.isShown()) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View r = findByTag(((ViewGroup) v).getChildAt(i), tag);
			if (r != null) return r;
		}
		return null;
	}
	MainActivity activity;
	StandInMeter meter;
	void choose(int which) throws Exception {
		activity.findViewById(R.id.btnDiseqc).performClick();
		AppStart.run(100);
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqc");
		AlertDialog d = (AlertDialog) f.getDialog();
		shot(d.getWindow().getDecorView(), "type");
		d.getListView().performItemClick(d.getListView().getChildAt(which), which, which);
		AppStart.run(100);
	}
	String last() {
		List<byte[]> c = meter.getDiseqcCommands();
		return c.isEmpty() ? "none" : hex(c.get(c.size() - 1));
	}
	void click(View v, String what) throws Exception {
		int n = meter.getDiseqcCommands().size();
		v.performClick();
		AppStart.run(800);
		System.out.println(what + ": " + (meter.getDiseqcCommands().size() > n ? last() : "NOTHING"));
	}

	@Test
	public void explore() throws Exception {
		meter = StandInMeter.pair();
		AppStart.freshPreferences();
		PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
		activity = AppStart.launch();
		AppStart.connect(activity, meter);
		activity.findViewById(R.id.sqbt_sat_spectrum).performClick();
		AppStart.run(1000);
		ViewAnimator va = activity.findViewById(R.id.vaDiseqc);
		String[] names = {"uni", "usals", "elev", "p12", "d11", "d10", "off"};
		for (int w = 6; w >= 0; w--) {
			choose(w);
			AppStart.run(200);
			shot(activity.getWindow().getDecorView(), names[w]);
			View cur = va.getCurrentView();
			System.out.println(names[w] + " -> " + cur.getClass().getSimpleName() + " h=" + va.getHeight());
			switch (w) {
				case 6: click(cur.findViewById(R.id.btnReset), "off reset"); click(cur.findViewById(R.id.btnPowerOn), "off pon"); break;
				case 5: click(cur.findViewById(R.id.btPort2), "d10 B"); break;
				case 4: click(cur.findViewById(R.id.btPort12), "d11 12"); break;
				case 3: case 2: {
					ViewPager vp = cur.findViewById(R.id.container);
					String[] tags = {"[E0 31 69 00]", "[E0 31 68 %02X]", "[E0 31 6B %02X]", "[E0 31 67]", "[E0 31 00]"};
					for (int p = 0; p < 5; p++) {
						vp.setCurrentItem(p); AppStart.run(100);
						shot(activity.getWindow().getDecorView(), names[w] + p);
						View b = findByTag(vp, tags[p]);
						if (b == null) System.out.println("no " + tags[p]); else click(b, names[w] + " page " + p);
					}
					break;
				}
				case 1: click(cur.findViewById(R.id.btnGoto), "usals goto"); break;
			}
		}
		click(activity.findViewById(R.id.btnDiseqc), "none");
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("diseqc");
		click(((AlertDialog) f.getDialog()).getButton(Dialog.BUTTON_NEUTRAL), "reset all");
	}
}

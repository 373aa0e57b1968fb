package com.eltenex.finder500;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

	static void shot(Dialog d, String name) throws Exception {
		View root = d.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/settings2-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static AlertDialog settingsItem(MainActivity activity, int item) {
		activity.findViewById(R.id.sqbt_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
		AlertDialog dialog = (AlertDialog) settings.getDialog();
		shadowOf(dialog).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void exploreLanguage() throws Exception {
		AppStart.freshPreferences();
		android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit().putLong("last_update_check", System.currentTimeMillis()).commit();
		org.robolectric.android.controller.ActivityController<MainActivity> c = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity activity = c.get();
		settingsItem(activity, 2);
		DialogFragment lng = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showLng");
		shadowOf((AlertDialog) lng.getDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity again = c.get();
		System.out.println("recreated: " + (again != activity) + " frags " + again.getSupportFragmentManager().getFragments() + " mode " + again.getMode());
		AppStart.run(500);
		AppStart.screenshot(again, new File("/tmp/settings2-ru.png"));
		System.out.println("top children: " + ((android.view.ViewGroup) again.findViewById(R.id.fragment_container_top)).getChildCount() + " frags " + again.getSupportFragmentManager().getFragments() + " backstack " + again.getSupportFragmentManager().getBackStackEntryCount());
		System.out.println("settings text: " + ((android.widget.TextView) again.findViewById(R.id.sqbt_settings)).getText());
		again.findViewById(R.id.sqbt_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment settings = (DialogFragment) again.getSupportFragmentManager().findFragmentByTag("settings");
		shot(settings.getDialog(), "settings-ru");
		shadowOf((AlertDialog) settings.getDialog()).clickOnItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		shot(reset, "reset-ru");
		reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity third = c.get();
		System.out.println("recreated2: " + (again != third) + " frags " + third.getSupportFragmentManager().getFragments() + " lang " + com.eltenex.finder500.helpers.LocaleHelper.getLanguage(third));
		AppStart.run(500);
		AppStart.screenshot(third, new File("/tmp/settings2-reset.png"));
	}

	@Test
	public void explore() throws Exception {
		StandInServer server = StandInServer.start();
		try {
			MainActivity activity = AppStart.launch();
			AppStart.run(1500);
			AppStart.screenshot(activity, new File("/tmp/settings2-start.png"));
			AlertDialog upd = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("START DIALOG: " + (upd == null ? null : shadowOf(upd).getMessage()));
			if (upd != null) { shot(upd, "update"); upd.dismiss(); }
			activity.findViewById(R.id.sqbt_settings).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment settings = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
			shot(settings.getDialog(), "settings");
			shadowOf((AlertDialog) settings.getDialog()).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("ABOUT: " + shadowOf(about).getMessage());
			shot(about, "about");
			about.dismiss();
			settingsItem(activity, 1);
			AppStart.run(1500);
			System.out.println("UPDATE TOAST: " + ShadowToast.getTextOfLatestToast() + " dialog " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			settingsItem(activity, 2);
			DialogFragment lng = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("showLng");
			shot(lng.getDialog(), "language");
			shadowOf((AlertDialog) lng.getDialog()).clickOnItem(1);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("after lang: " + activity.isFinishing() + " " + activity.isDestroyed());
		} finally {
			server.stop();
		}
	}
}

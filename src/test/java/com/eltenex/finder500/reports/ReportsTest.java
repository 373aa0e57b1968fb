package com.eltenex.finder500.reports;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;
import com.eltenex.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {

	static void shot(Dialog d, String name) throws Exception {
		View root = d.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("/tmp/reports2-" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void explore() throws Exception {
		StandInMeter meter = StandInMeter.pair();
		StandInServer server = StandInServer.start();
		try {
			AppStart.freshPreferences();
			PreferenceHelper.getInstance().setLastUpdateCheck(System.currentTimeMillis());
			PreferenceHelper.getInstance().setSatConverter(com.eltenex.finder500.base.Converter.createBandDescriptor(9750, 10600, 950, 2150, 0));
			MainActivity activity = AppStart.launch();
			AppStart.connect(activity, meter);
			AppStart.screenshot(activity, new File("/tmp/reports2-start.png"));
			System.out.println("reports visible " + activity.findViewById(R.id.sqbt_reports).isShown());
			activity.findViewById(R.id.sqbt_reports).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment reports = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("reports");
			shot(reports.getDialog(), "list");
			ListView lv = reports.getDialog().findViewById(R.id.listView);
			lv.performItemClick(lv.getChildAt(0), 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog tech = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) tech.findViewById(R.id.etTechnician)).setText("Ivan");
			((EditText) tech.findViewById(R.id.etComment)).setText("roof");
			shot(tech, "tech");
			tech.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment q = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("q_report");
			AlertDialog sats = (AlertDialog) q.getDialog();
			shot(sats, "sats");
			shadowOf(sats).clickOnItem(0);
			AppStart.run(2000);
			shot(ShadowAlertDialog.getLatestAlertDialog(), "progress");
			AppStart.run(19000);
			System.out.println("toast " + ShadowToast.getTextOfLatestToast());
			File dl = new File(Environment.getExternalStorageDirectory(), "Download");
			System.out.println("files " + java.util.Arrays.toString(dl.list()));
			System.out.println("received " + server.received());
			if (dl.list() != null) for (File f : dl.listFiles()) Files.copy(f.toPath(), new File("/tmp/reports2-" + f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} finally {
			server.stop();
		}
	}
}

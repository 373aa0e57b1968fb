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
	@Test
	public void explore() throws Exception {
		MainActivity main = AppStart.launch();
		main.findViewById(R.id.sqbt_sat_setup).performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		ActivityController<SateditActivity> c = Robolectric.buildActivity(SateditActivity.class, i).setup();
		SateditActivity a = c.get();
		AppStart.run(200);
		ExpandableListView elv = a.findViewById(R.id.elvMain);
		longPress(elv, ExpandableListView.getPackedPositionForGroup(1));
		AppStart.screenshot(a, new File("/tmp/editor-menu.png"));
		pick("Add satellite");
		DialogFragment df = (DialogFragment) a.getSupportFragmentManager().getFragments().get(a.getSupportFragmentManager().getFragments().size()-1);
		System.out.println("df " + df);
		AppStart.screenshot(a, new File("/tmp/editor-satdlg.png"));
	}
}

/*
 * Launches the app under Robolectric and checks that the start menu's five buttons are visible;
 * every test gets its own AppStart.launch and ends in AppStart.close.
 */
package com.eltenex.finder500;

import static org.junit.Assert.assertEquals;
import android.view.View;

import com.eltenex.R;
import com.eltenex.standin.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void leave() {
		AppStart.close();
	}

	@Test
	public void startShowsTheStartMenu() {
		MainActivity activity = AppStart.launch();
		// Each id must exist in the launched layout: a null from findViewById ends the test with a
		// NullPointerException rather than an assertion failure.
		for (int id : new int[]{R.id.btconnect, R.id.sqbt_settings, R.id.sqbt_map_pointer, R.id.sqbt_sat_setup, R.id.sqbt_instruction})
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
	}
}

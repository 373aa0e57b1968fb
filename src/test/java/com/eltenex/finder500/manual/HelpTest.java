/*
 * Drives the help screens: tabs() clicks the instruction button on the start menu, follows the
 * started intent into a help activity, and reads each pager tab's title together with the URL its
 * web view last loaded. One test compares those URLs against the page names in PAGES for English,
 * then switches the same main activity to Russian and compares them again. The other test opens
 * the single-page manual directly. AppStart.close() after each test tears down what
 * AppStart.launch() started.
 */
package com.eltenex.finder500.manual;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.eltenex.R;
import com.eltenex.finder500.MainActivity;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.standin.AppStart;
import com.eltenex.standin.StandInMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	@After
	public void leave() {
		AppStart.close();
	}
	/**
	 * Page names in tab order, because index i must match tab i; if the pager is reordered, this
	 * array must be reordered with it.
	 */
	private static final String[] PAGES = {"begin", "settings", "maps", "editor", "spectrum", "measures", "reports"};

	/** Instruction on the start menu: each tab of the help screen it starts, as "title address". */
	private static String[] tabs(MainActivity main) {
		main.findViewById(R.id.sqbt_instruction).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		ViewPager pager = help.findViewById(R.id.container);
		String[] tabs = new String[pager.getAdapter().getCount()];
		for (int i = 0; i < tabs.length; i++) {
			// Switching without a smooth scroll and then idling the main looper lets the pager
			// create the fragment for position i before it is looked up below.
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			// The tag is the one FragmentPagerAdapter gives its fragments, built from the pager's
			// id and the position.
			WebView page = help.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + i)
					.getView().findViewById(R.id.webView);
			tabs[i] = pager.getAdapter().getPageTitle(i) + " " + shadowOf(page).getLastLoadedUrl();
		}
		return tabs;
	}

	@Test
	public void instructionTabsLoadThePagesOfTheChosenLanguage() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("last_update_check", System.currentTimeMillis()).commit();
		StandInMeter.pair();
		MainActivity main = AppStart.launch();
		String[] english = tabs(main);
		assertEquals(PAGES.length, english.length);
		assertEquals("Start https://vendor.example/manual_500/en/begin.html", english[0]);
		assertEquals("Reports https://vendor.example/manual_500/en/reports.html", english[6]);

		LocaleHelper.setLocale(main, "ru");
		// tabs() runs on the same main activity, so the help screen it opens now follows the
		// locale just set.
		String[] russian = tabs(main);
		assertEquals("Карты https://vendor.example/manual_500/ru/maps.html", russian[2]);
		for (int i = 0; i < PAGES.length; i++) {
			// The URL is taken after the first space, which only works while every tab title is a
			// single word.
			assertEquals("https://vendor.example/manual_500/en/" + PAGES[i] + ".html", english[i].substring(english[i].indexOf(' ') + 1));
			assertEquals("https://vendor.example/manual_500/ru/" + PAGES[i] + ".html", russian[i].substring(russian[i].indexOf(' ') + 1));
		}
	}

	@Test
	public void singlePageManualLoadsTheEnglishStartPage() {
		// The activity is built with no intent and no locale set, so the English start page is
		// expected.
		ManualActivity manual = Robolectric.buildActivity(ManualActivity.class).setup().get();
		WebView page = manual.findViewById(R.id.webView);
		assertEquals("https://vendor.example/manual_500/en/begin.html", shadowOf(page).getLastLoadedUrl());
	}
}

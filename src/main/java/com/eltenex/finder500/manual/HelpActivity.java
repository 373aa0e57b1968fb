/*
 * Shows the manual as swipeable pages. onCreate builds a fixed list of seven title and page pairs,
 * hands it to a FragmentPagerAdapter attached to a ViewPager, and logs a SELECT_CONTENT analytics
 * event. The adapter makes one PlaceholderFragment per list position and passes it the title and
 * page file name as fragment arguments. The adapter also uses the titles as page titles. Each
 * fragment loads its page into a WebView from the help base address: the Russian version when the
 * app language is "ru" and the English version otherwise.
 */
package com.eltenex.finder500.manual;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eltenex.R;
import com.eltenex.finder500.helpers.LocaleHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        List<HelpItem> helpItems = prepareHelpItems();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Create the adapter that will return a fragment for each help page.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager(), (ArrayList<HelpItem>) helpItems);

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The single "content" entry set to "manual" matches the event ManualActivity logs, so
        // both manual screens report the same way.
        Bundle bundle = new Bundle();
        bundle.putString("content", "manual");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * List order fixes page order: position 0 is the start page, and getCount and getPageTitle
     * read this same list, so adding an item adds a page together with its title.
     */
    private List<HelpItem> prepareHelpItems() {
        // The list is an ArrayList, which the cast in onCreate relies on; returning another List
        // type would throw ClassCastException there.
        List<HelpItem> helpItems = new ArrayList<>();
        helpItems.add(new HelpItem(getResources().getString(R.string.start), "begin.html"));
        helpItems.add(new HelpItem(getResources().getString(R.string.settings), "settings.html"));
        helpItems.add(new HelpItem(getResources().getString(R.string.maps), "maps.html"));
        helpItems.add(new HelpItem(getResources().getString(R.string.editor), "editor.html"));
        helpItems.add(new HelpItem(getResources().getString(R.string.spectrum), "spectrum.html"));
        helpItems.add(new HelpItem(getResources().getString(R.string.measures), "measures.html"));
        helpItems.add(new HelpItem(getResources().getString(R.string.reports), "reports.html"));
        return helpItems;
    }

    /**
     * Holds the tab title and an HTML file name that is resolved inside the language folder.
     */
    class HelpItem implements Serializable {
        private String title;
        private String page;

        HelpItem(String title, String page) {
            this.title = title;
            this.page = page;
        }

        public String getTitle() {
            return title;
        }

        public String getPage() {
            return page;
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * This is the list built in onCreate; its size and order decide how many pages exist and
         * which file each one shows.
         */
        final ArrayList<HelpItem> helpItems;

        SectionsPagerAdapter(FragmentManager fm, ArrayList<HelpItem> helpItems) {
            super(fm);
            this.helpItems = helpItems;
        }

        /**
         * FragmentPagerAdapter reuses a fragment it has already added, so this is normally called
         * once per position while the activity lives.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position, helpItems.get(position));
        }

        @Override
        public int getCount() {
            return helpItems.size();

        }

        /**
         * Titles come from string resources, so they follow the app's language.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return helpItems.get(position).getTitle();
        }
    }

    /**
     * A fragment showing one manual page in a WebView.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * ARG_PAGE carries the file name that onCreateView reads back.
         */
        private static final String ARG_TITLE = "title";
        private static final String ARG_PAGE = "page";
        private WebView webView;

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        static PlaceholderFragment newInstance(int sectionNumber, HelpItem item) {
            // Passing the data as arguments rather than constructor fields lets the framework
            // restore it when it recreates the fragment.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putString(ARG_TITLE, item.getTitle());
            args.putString(ARG_PAGE, item.getPage());
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The framework needs a public no-argument constructor to re-create the fragment after a
         * configuration change or process restart.
         */
        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_help, container, false);
            webView = rootView.findViewById(R.id.webView);
            // Only "ru" keeps its value; any other language, such as "de", reaches the default
            // branch and becomes "en".
            String language = LocaleHelper.getLanguage(getActivity());
            switch (language) {
                case "ru":
                    break;
                default:
                    language = "en";
                    break;
            }
            // HELP_WEB_PATH ends with a slash: for "en" and "settings.html" this yields
            // HELP_WEB_PATH followed by "en/settings.html".
            String path = String.format(Locale.US, "%s%s/%s", Constants.HELP_WEB_PATH, language, getArguments().getString(ARG_PAGE));
            // Pages come from the remote help address, and the page shown depends only on the
            // ARG_PAGE argument and the language.
            webView.loadUrl(path);
            return rootView;
        }
    }
}

/*
 * Hosts the satellite editor's SelectorFragment and runs the flow that loads satellites for a
 * location. onCreate configures the fragment from the intent's working_mode and show_modes extras
 * and wires it to updateInterface, which toggles the load menu item. Choosing that item switches
 * the fragment to WM_SAT and starts LocationActivity. Its result feeds JsonSatParser, whose bands
 * appear in a SatSelectDialogFragment. The selection is handed to the fragment, and a progress
 * dialog stays up until the dialog reports the satellites modified.
 */
package com.eltenex.sateditor;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.JsonSatParser;
import com.eltenex.sateditor.dialogs.SatSelectDialogFragment;
import com.eltenex.sateditor.fragments.SelectorFragment;
import com.eltenex.sateditor.interfaces.SateditEventListener;

import java.util.List;

public class SateditActivity extends FragmentActivity implements SateditEventListener {
    private static final String FRG_SELECTOR = "frgSelector";
    /**
     * Static, so one helper reference is shared by every instance of this activity, fetched once
     * when the class loads.
     */
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private SelectorFragment frgSelector;
    private static final int REQUEST_LOCATION = 1;

    private Menu menu;
    ProgressDialog pd;
    SatSelectDialogFragment selectorDf;
    private Location location;
    private String satellitesSections;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_satedit);

        Intent intent = getIntent();
        Constants.WorkMode workMode = (Constants.WorkMode) intent.getSerializableExtra("working_mode");
        int showModes = intent.getIntExtra("show_modes", 7);
        // The fragment is added only on a first launch; a recreated activity takes back the one
        // restored from its saved state. Either way it gets this activity's listener.
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            frgSelector = SelectorFragment.newInstance(workMode, showModes);
            frgSelector.setSelectorListener(selector -> updateInterface(selector));
            ft.replace(R.id.fragment_container, frgSelector, FRG_SELECTOR);
            ft.commit();
        } else {
            frgSelector = (SelectorFragment) getSupportFragmentManager().findFragmentByTag(FRG_SELECTOR);
            frgSelector.setSelectorListener(selector -> updateInterface(selector));
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_title);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
    }

    private void updateInterface(String selector) {
        // Before onCreateOptionsMenu has run there is no menu and the call is ignored; that method
        // then sets the initial visibility from the work mode instead.
        if (menu == null) return;
        MenuItem item_load = menu.findItem(R.id.load_from_lyngsat);
        // Only "sat" shows the load item; every other selector hides it.
        switch (selector) {
            case "sat":
                item_load.setVisible(true);
                break;
            default:
                item_load.setVisible(false);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.satedit_main, menu);
        this.menu = menu;
        MenuItem item_load = menu.findItem(R.id.load_from_lyngsat);
        // Here visibility follows the fragment's work mode rather than a selector string, so only
        // WM_SAT shows the item.
        switch (frgSelector.getWorkMode()) {
            case WM_SAT:
                item_load.setVisible(true);
                break;
            default:
                item_load.setVisible(false);
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false for every other item lets the framework keep handling it.
        if (item.getItemId() != R.id.load_from_lyngsat) return false;

        // The work mode is switched before the location is asked for, so the fragment is already
        // in satellite mode when the parsed list comes back.
        frgSelector.setWorkMode(Constants.WorkMode.WM_SAT);
        startLocationActivity();
        return true;
    }

    private void startLocationActivity() {
        Intent i = new Intent(this, LocationActivity.class);
        startActivityForResult(i, REQUEST_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK) {
            // If extras are missing, location and satellitesSections keep their values from an
            // earlier result, or stay null on a first one, and the parse still runs.
            if (intent.getExtras() != null) {
                if (intent.hasExtra("location")) {
                    location = intent.getExtras().getParcelable("location");
                }
                if (intent.hasExtra("satSections")) {
                    satellitesSections = intent.getExtras().getString("satSections");
                }
            }

            parseSatellitesJson(location, satellitesSections);
        }
    }

    private void parseSatellitesJson(Location location, String satellitesSections) {
        SateditActivity.this.location = location;
        JsonSatParser parser = new JsonSatParser(SateditActivity.this);
        JsonSatParser.ParserListener listener = new JsonSatParser.ParserListener() {
            @Override
            public void onParsingComplete(List<BaseBand> bands) {
                showSatelliteSelectDialogFragment(bands);
            }

            @Override
            public void onErrorResponse() {
                Toast.makeText(SateditActivity.this.getBaseContext(), R.string.sat_load_error, Toast.LENGTH_LONG).show();
            }
        };
        parser.setParserListener(listener);
        parser.processSatellitesJson(satellitesSections);

        // pd is a field, so the listener on a reused dialog shows and dismisses the progress
        // dialog created by the latest load; it is shown only once the user confirms a selection.
        pd = new ProgressDialog(SateditActivity.this);
        pd.setMessage("Loading info about transponders...");

    }

    private void showSatelliteSelectDialogFragment(List<BaseBand> satellites) {
        FragmentManager fm = getSupportFragmentManager();
        // The dialog and its listener are created once per activity instance and reused for later
        // loads.
        if (selectorDf == null) {
            selectorDf = SatSelectDialogFragment.newInstance();
            selectorDf.setSatSelectorListener(new SatSelectDialogFragment.SatSelectorListener() {
                @Override
                public void onSelected(List<BaseBand> selected) {
                    selectorDf.dismiss();

                    // show selected sat list
                    preferenceHelper.setEditorSelectedSat(-1001);
                    // The chosen bands go to the fragment under the "sat" selector, and the
                    // progress dialog then stays up until onSatellitesModify.
                    frgSelector.setBaseBands(selected, "sat");
                    pd.show();
                }

                @Override
                public void onSatellitesModify() {
                    // Refreshes the fragment's list info and closes the progress dialog opened in
                    // onSelected.
                    frgSelector.updateListInfo();
                    pd.dismiss();
                }
            });
        }

        // The isAdded check avoids showing the same dialog fragment twice. The list is refreshed
        // after showing, whether the dialog is new or reused; a reused one is emptied first, as
        // setSatellites appends (a second load listed every satellite twice).
        if (!selectorDf.isAdded()) selectorDf.show(fm, "fragment_satellite_select");
        selectorDf.clearSatellitesList();
        selectorDf.setSatellites(satellites);
    }

    /**
     * Returns the location from the last result passed to parseSatellitesJson, or null before any.
     */
    public Location getLocation() {
        return location;
    }


    @Override
    public void updateInfo(String info) {
        // Forwards status text from the listener interface straight to the selector fragment.
        frgSelector.updateInfo(info);
    }

    @Override
    public void successTransponderSelect() {
    }

}

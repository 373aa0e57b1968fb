/*
 * Reads the converter list through ConverterXmlParser, keeps only the work mode's converters in
 * the parser callback, and shows the groups in an expandable list whose group and child positions
 * index straight into the converters field. The work mode and the transponder are decoded once in
 * onCreate and shared with selectConverter, which runs on a child tap. That tap saves the
 * converter under the mode's preference, may store the transponder through a BasePort, and ends
 * the activity.
 */
package com.eltenex.bandeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.Converters;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.ConverterXmlParser;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Band editor: lists the converters of the work mode grouped by band type and stores the picked one
 * as that mode's converter. Extras: "working_mode" (WorkMode), "transponder" (its JSON),
 * "restricted" (only converters that receive the transponder) and, from the transponder editor,
 * "transponder_selector" (group * 1000 + child), stored with the transponder and the work mode.
 */
public class ConvertersActivity extends Activity {
    /**
     * Taken once when the class loads; this relies on FinderApplication having set its instance
     * first.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Filled only by the parser listener; its group and child indexes match the list's positions,
     * which the click handler uses directly.
     */
    private final ArrayList<Converters> converters = new ArrayList<>();
    private Constants.WorkMode workMode;
    private BaseTransponder transponder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_converters);
        setTitle(R.string.converters_title);

        Intent intent = getIntent();
        // The caller must always pass this extra; every later step uses it.
        workMode = (Constants.WorkMode) intent.getSerializableExtra("working_mode");
        // The JSON carries no type, so the class follows the work mode.
        Class<? extends BaseTransponder> type = workMode == Constants.WorkMode.WM_SAT ? Transponder.class
                : workMode == Constants.WorkMode.WM_TER ? Multiplex.class : WirelessTransponder.class;
        // Gson returns null for a null string, so without the extra the transponder stays null.
        transponder = new Gson().fromJson(intent.getStringExtra("transponder"), type);

        ConverterXmlParser parser = new ConverterXmlParser(this);
        // Without the flag, every converter of the mode is listed.
        if (intent.getBooleanExtra("restricted", false))
            parser.setRestrictions(workMode, transponder);
        // Keeps only this mode's converters, in groups that are not empty.
        parser.setParserListener(list -> {
            for (Converters group : list) {
                Converters modeGroup = new Converters(group.getType());
                for (Converter converter : group)
                    if (converter.getWorkingMode() == workMode.ordinal()) modeGroup.add(converter);
                // Dropping empty groups keeps every group header backed by at least one child.
                if (!modeGroup.isEmpty()) converters.add(modeGroup);
            }
        });
        // The lists below read converters right after this call, so they show only what the
        // listener added before it returned.
        parser.fetchXml();

        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();
        for (Converters group : converters) {
            // The map keys must match the from arrays given to the adapter below.
            groupData.add(Collections.singletonMap("text", group.toString()));
            List<Map<String, String>> children = new ArrayList<>();
            for (Converter converter : group) {
                Map<String, String> child = new HashMap<>();
                child.put("title", converter.getTitle());
                child.put("subtitle", converter.getSubtitle());
                children.add(child);
            }
            childData.add(children);
        }

        ExpandableListView elvConverters = findViewById(R.id.elvConverters);
        elvConverters.setEmptyView(findViewById(R.id.tvEmpty));
        elvConverters.setAdapter(new SimpleExpandableListAdapter(this,
                groupData, android.R.layout.simple_expandable_list_item_1,
                new String[]{"text"}, new int[]{android.R.id.text1},
                childData, android.R.layout.simple_expandable_list_item_2,
                new String[]{"title", "subtitle"}, new int[]{android.R.id.text1, android.R.id.text2}));
        // All groups start expanded, so every converter is visible without a tap.
        for (int i = 0; i < converters.size(); i++) elvConverters.expandGroup(i);
        elvConverters.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            selectConverter(converters.get(groupPosition).get(childPosition));
            // True marks the click as handled.
            return true;
        });
    }

    /**
     * Stores the converter for the work mode. From the transponder editor it also stores the
     * transponder, its selection and the work mode, as BaseEditFragment does for a fitting
     * converter, so the chosen transponder is the one measured.
     */
    private void selectConverter(Converter converter) {
        switch (workMode) {
            case WM_SAT:
                preferenceHelper.setSatConverter(converter);
                break;
            case WM_TER:
                preferenceHelper.setTerConverter(converter);
                break;
            // Every mode other than satellite and terrestrial saves the wireless converter.
            default:
                preferenceHelper.setWrlConverter(converter);
                break;
        }
        if (getIntent().hasExtra("transponder_selector")) {
            // A port for the chosen work mode stores the selection and the transponder for that
            // mode.
            BasePort basePort = DrhdDevice.createBasePort(workMode);
            // hasExtra was checked above, so the default value is never returned.
            basePort.storeSelectionInfo(getIntent().getIntExtra("transponder_selector", -1001));
            preferenceHelper.setWorkingMode(workMode);
            basePort.storeTransponder(transponder);
        }
        // RESULT_OK tells the caller a converter was saved; leaving with back gives the default
        // RESULT_CANCELED.
        setResult(RESULT_OK);
        finish();
    }
}

/*
 * Builds a DiSEqC command picker from a spinner whose entries come from an XML parser. init
 * inflates the layout, creates the port-to-command map and routes every Button and ImageButton
 * click to this view. Each constructor then calls setupSpinner, which binds an adapter over
 * diseqcCommands and loads the XML. The parser listener fills hmCommands and the spinner list from
 * sections whose version text contains sectionTag. A spinner selection stores the matching command
 * in spCommand, which makeCommand returns.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.eltenex.R;
import com.eltenex.finder500.base.Diseqc;
import com.eltenex.parsers.DiseqcXmlParser;

import java.util.ArrayList;
import java.util.HashMap;

public class DiseqcCustomWithSpinnerView extends DiseqcBaseView implements View.OnClickListener {
    /**
     * Command string for the current spinner selection; it stays null until the spinner reports a
     * selection.
     */
    String spCommand;
    private Spinner spCommands;
    ArrayList<String> diseqcCommands;
    /**
     * Maps each displayed port label to its command. The keys become the spinner items, so each
     * port appears once, and a repeated port keeps the last command read.
     */
    HashMap<String, String> hmCommands;
    ArrayAdapter<String> adapter;
    /**
     * Lower-case text matched against each section's version, set in init; only matching sections
     * feed the spinner.
     */
    String sectionTag;
    public DiseqcCustomWithSpinnerView(Context context) {
        super(context);
        setupSpinner(context);
    }

    public DiseqcCustomWithSpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupSpinner(context);
    }

    public DiseqcCustomWithSpinnerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupSpinner(context);
    }

    private AdapterView.OnItemSelectedListener spinnerClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            String selectedItem = (String) adapterView.getItemAtPosition(position);
            // Looks up the label's command; the placeholder label maps to "[00]".
            spCommand = hmCommands.get(selectedItem);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_custom, this, true);
        hmCommands = new HashMap<>();
        for (View v : view.getTouchables()) {
            if ((v instanceof Button) || (v instanceof ImageButton)) v.setOnClickListener(this);
        }
        sectionTag = "custom";
    }

    @Override
    public void resetSelector() {

    }

    private void setupSpinner(Context context){
        // Needs the layout already inflated into this view, since the spinner is found by id among
        // this view's children.
        spCommands = findViewById(R.id.btnCommand);
        spCommands.setOnItemSelectedListener(spinnerClickListener);
        diseqcCommands = new ArrayList<>();
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, diseqcCommands);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCommands.setAdapter(adapter);
        // Loaded after the adapter is attached, so the listener's notifyDataSetChanged reaches the
        // spinner.
        loadFromXml();
    }

    @Override
    String makeCommand(View view) {
       return spCommand;
    }


    private void loadFromXml() {
        DiseqcXmlParser parser = initParser();
        parser.fetchXml();
        // The retry with a null file name runs only when the list is still empty after the first
        // fetch. It sees entries only if the listener has already run by the time fetchXml
        // returns.
        if (isDiseqcEmpty()) {
            parser = initParser();
            parser.setXmlFilename(null);
            parser.fetchXml();
        }
    }



    private DiseqcXmlParser initParser() {
        DiseqcXmlParser diseqcXmlParser = new DiseqcXmlParser(getContext());
        diseqcXmlParser.setParserListener(diseqcList -> {
                    for (Diseqc diseqc : diseqcList) {
                        // The match ignores case, so a version such as "Custom set" matches the
                        // tag "custom".
                        if(diseqc.getVersion().toLowerCase().contains(sectionTag))
                            for (Diseqc.DiseqcPortCommand dpc : diseqc.getDiseqcCommands()) {
                                hmCommands.put(dpc.getPort(), dpc.getCommand());
                            }
                    }
                    // Appends the map keys in HashMap iteration order, so the spinner order need
                    // not follow the XML order.
                    diseqcCommands.addAll(hmCommands.keySet());
                    // When nothing matched, a single placeholder entry keeps the spinner non-empty
                    // and gives makeCommand a command to return once it is selected.
                    if (isDiseqcEmpty()) {
                        diseqcCommands.add("DISEQC commands are not found");
                        hmCommands.put("DISEQC commands are not found", "[00]");
                    }
                    adapter.notifyDataSetChanged();
                });

        return diseqcXmlParser;
    }

    private boolean isDiseqcEmpty() {
        return diseqcCommands.size() == 0;
    }
}

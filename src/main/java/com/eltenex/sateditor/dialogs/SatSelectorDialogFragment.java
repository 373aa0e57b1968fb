/*
 * Shows a dialog that lists satellites with checkboxes and keeps the title updated with how many
 * are checked. When Next is pressed, it requests transponders for each checked satellite through a
 * JsonTpParser and reports the results through SatSelectorListener. The satellite list comes from
 * setSatellites and is shared by the adapter, the Stop button and the Next handler. Each
 * SatelliteLyng object keeps its own selection state. A listener must be set before Next is
 * pressed, because both the click handler and the parser callback call it directly.
 */
package com.eltenex.sateditor.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.parsers.JsonTpParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SatSelectorDialogFragment extends DialogFragment {
    private static final String TAG = "SatSelectDialogFragment";
    private Context context;
    SatSelectorListener listener;
    ProgressDialog pd;
    /**
     * The adapter takes whatever reference this field holds when onCreateView runs, so
     * setSatellites must be called before the view is created.
     */
    private List<BaseBand> satelliteArrayList = new ArrayList<>();

    public interface SatSelectorListener {
        void onSelected(List<BaseBand> selectedSatellites);
        void onSatellitesModify();
    }

    public SatSelectorDialogFragment() {

    }

    public void setSatSelectorListener(SatSelectorListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_satellite_select, container, false);
        Button buttonNext = rootView.findViewById(R.id.buttonNext);
        getDialog().setTitle(R.string.select_satellites);

        buttonNext.setOnClickListener(v -> {
            dismiss();
            // This same list is passed to onSelected right after the requests are issued.
            // onParsingComplete adds to it as each band is parsed and calls onSatellitesModify
            // each time.
            ArrayList<BaseBand> selectedTPs = new ArrayList<>();
            JsonTpParser jsonTpParser = new JsonTpParser(context);
            jsonTpParser.setParserListener(new JsonTpParser.ParserListener() {
                @Override
                public void onParsingComplete(BaseBand band) {
                    selectedTPs.add(band);
                    listener.onSatellitesModify();
                }

                @Override
                public void onErrorResponse() {

                }
            });
            for (BaseBand satellite : satelliteArrayList) {
                // Every element is cast to SatelliteLyng, so the list must hold only that type or
                // a ClassCastException is thrown.
                SatelliteLyng sat = (SatelliteLyng) satellite;
                if (sat.isSelected()) {
                    jsonTpParser.requestTransponders(sat);
                }
            }
            listener.onSelected(selectedTPs);
        });
        Button btnStop = rootView.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(v -> {
            // Clearing empties the same list object passed to setSatellites, so the caller's list
            // is emptied too.
            satelliteArrayList.clear();
            dismiss();
        });

        ListView listView = rootView.findViewById(R.id.listView);
        ArrayAdapter<BaseBand> adapter = new SatelliteAdapter(context,
                android.R.layout.simple_list_item_1, satelliteArrayList);
        listView.setAdapter(adapter);

        return rootView;
    }

    public static SatSelectorDialogFragment newInstance() {
        return new SatSelectorDialogFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for building the adapter and the JsonTpParser, which both need a Context.
        this.context = context;
    }

    /**
     * The reference is stored as given, so changes to selection are made on the caller's objects.
     */
    public void setSatellites(List<BaseBand> sats) {
        this.satelliteArrayList = sats;
    }

    private class SatelliteAdapter extends ArrayAdapter<BaseBand> {
        private final Context context;
        private final List<BaseBand> list;

        SatelliteAdapter(Context context, int resource, List<BaseBand> objects) {
            super(context, resource, objects);
            this.context = context;
            this.list = objects;
        }

        @NonNull
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                LayoutInflater li = LayoutInflater.from(context);
                view = li.inflate(R.layout.satellite_list_view, null);
                holder = new ViewHolder();
                holder.text = view.findViewById(R.id.group_title);
                holder.checkbox = view.findViewById(R.id.selected);
                // Attached once per inflated row. It reads the satellite from the checkbox tag, so
                // a recycled row updates whichever item it currently shows. The count covers the
                // whole list: with three satellites checked, the title becomes the label followed
                // by ": 3".
                holder.checkbox.setOnCheckedChangeListener((c, b) -> {
                    // c is the checkbox itself; its tag holds the row's satellite
                    SatelliteLyng sat = (SatelliteLyng) c.getTag();
                    sat.setSelected(c.isChecked());
                    int cnt = 0;
                    for (BaseBand band : list) {
                        SatelliteLyng satellite = (SatelliteLyng) band;
                        if (satellite.isSelected())
                            cnt++;
                    }
                    String title = String.format(Locale.getDefault(), "%s: %d", getString(R.string.satellites_selected), cnt);
                    getDialog().setTitle(title);
                });
                view.setTag(holder);
                holder.checkbox.setTag(list.get(position));
            } else {
                holder = (ViewHolder) view.getTag();
                // The tag must point at this row's satellite before setChecked below runs.
                // Otherwise the change listener that setChecked triggers would write the new state
                // into the satellite the row showed before.
                holder.checkbox.setTag(list.get(position));
            }
            holder = (ViewHolder) view.getTag();
            holder.text.setText(list.get(position).toString());
            SatelliteLyng sat = (SatelliteLyng) list.get(position);
            // The checkbox is set from the model, which keeps a reused row from showing the
            // previous item's checked state.
            holder.checkbox.setChecked(sat.isSelected());

            return view;
        }

        class ViewHolder {
            TextView text;
            CheckBox checkbox;
        }
    }
}

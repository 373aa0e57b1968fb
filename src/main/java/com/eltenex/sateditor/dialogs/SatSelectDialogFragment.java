/*
 * Lets the user tick satellites in a checkbox list and then requests transponders for the ticked
 * ones. The host fills the list with setSatellites. Each SatelliteLyng carries its own selected
 * flag, which the row checkboxes read and write while the dialog title counts the ticks. Next
 * dismisses the dialog and hands one shared list to SatSelectorListener.onSelected; each band the
 * parser delivers is added to that list, the list is sorted again, and onSatellitesModify is
 * called. Stop dismisses the dialog and empties the list.
 */
package com.eltenex.sateditor.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.SatelliteLyng;
import com.eltenex.parsers.JsonTpParser;
import com.eltenex.parsers.SatelliteComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SatSelectDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = "SatSelectDialogFragment";

    /**
     * onSelected gets the list that parsed bands are added to, and onSatellitesModify follows each
     * addition to it.
     */
    public interface SatSelectorListener {
        void onSelected(List<BaseBand> satellites);
        void onSatellitesModify();
    }
    private Context context;
    private SatSelectorListener listener;

    /**
     * Every entry must be a SatelliteLyng, since the adapter and doSatSelect cast each one.
     */
    private List<BaseBand> satelliteArrayList = new ArrayList<>();

    ProgressDialog pd;

    public SatSelectDialogFragment() {
        // Required empty public constructor
    }

    public static SatSelectDialogFragment newInstance() {
        return new SatSelectDialogFragment();
    }

    public void setSatSelectorListener(SatSelectorListener listener)
    {
        this.listener=listener;
    }

    private SatelliteAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_satellite_select, container, false);

        getDialog().setTitle(R.string.select_satellites);

        rootView.findViewById(R.id.buttonNext).setOnClickListener(this);
        rootView.findViewById(R.id.btnStop).setOnClickListener(this);


        ListView listView = rootView.findViewById(R.id.listView);
        // The context comes from onAttach, which runs before this method.
        listView.setAdapter(adapter = new SatelliteAdapter(context,android.R.layout.simple_list_item_1,satelliteArrayList));

        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnStop) {
            dismiss();
            // Clearing drops all satellites and their ticks, so setSatellites has to be called
            // again for the list to show anything next time.
            satelliteArrayList.clear();
        } else if (id == R.id.buttonNext) {
            dismiss();
            doSatSelect();
        }
    }


    // download TP's from site
    private void doSatSelect()
    {
        // Starts empty; the parser fills it through onParsingComplete, and onSelected receives
        // this same object.
        List<BaseBand> satellites = new ArrayList<>();

        JsonTpParser jp = new JsonTpParser("http://tp-server.example/manual_500/satellites/") ;
        jp.setParserListener(new JsonTpParser.ParserListener() {
            @Override
            public void onParsingComplete(BaseBand band) {
                satellites.add(band);
                // The whole list is sorted again after each addition, which keeps it in
                // SatelliteComparator order whatever order the bands arrive in.
                Collections.sort(satellites, new SatelliteComparator());
                listener.onSatellitesModify();

            }

            @Override
            public void onErrorResponse() {
            }
        });

        // Only ticked satellites get a transponder request, and onSelected is skipped when none is
        // ticked.
        int count = 0;
        for (BaseBand band : satelliteArrayList)
        {
           SatelliteLyng satellite = (SatelliteLyng)band;
           if (satellite.isSelected())
           {
               count++;
               jp.requestTransponders(satellite);
           }
        }
        if (count>0)
            listener.onSelected( satellites);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

    }

    public void setSatellites (List<BaseBand> satellites) {
        // Appends to the entries already held, then sorts all of them together.
        satelliteArrayList.addAll(satellites);
        Collections.sort(satelliteArrayList, new SatelliteComparator());
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void clearSatellitesList() {
        satelliteArrayList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class SatelliteAdapter extends ArrayAdapter<BaseBand> {

        private final List<BaseBand> list;
        private final Context context;

        SatelliteAdapter(Context context, int resourceId,
                                List<BaseBand> list) {
            super(context, resourceId, list);
            this.context = context;
            this.list = list;
        }

        class ViewHolder {

            CheckBox checkbox;
            TextView text;

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.satellite_list_view, null);
                final ViewHolder viewHolder = new ViewHolder();
                viewHolder.text = convertView.findViewById(R.id.group_title);
                viewHolder.checkbox = convertView
                        .findViewById(R.id.selected);
                viewHolder.checkbox
                        .setOnCheckedChangeListener(
                                (buttonView, isChecked) -> {
                                    // The checkbox tag holds the item its row currently shows, so
                                    // the flag lands on that item.
                                    SatelliteLyng satellite = (SatelliteLyng) viewHolder.checkbox.getTag();
                                    satellite.setSelected(buttonView.isChecked());
                                    // Recounts over the whole list instead of keeping a running
                                    // total, so with 2 of 5 ticked the title reads the
                                    // satellites_selected text followed by ": 2".
                                    int count = 0;
                                    for (BaseBand b : list) {
                                        SatelliteLyng sp = (SatelliteLyng)b;
                                        if (sp.isSelected()) count++;
                                    }
                                   String title = String.format(Locale.getDefault(), "%s: %d",getString(R.string.satellites_selected), count);
                                    getDialog().setTitle(title);
                                });
                convertView.setTag(viewHolder);
                // The tag is set before setChecked below, so if setChecked fires the listener on a
                // reused row, the listener writes to the row's new item and not to the one the row
                // showed before.
                viewHolder.checkbox.setTag(list.get(position));
            } else {
                ((ViewHolder) convertView.getTag()).checkbox.setTag(list.get(position));
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.text.setText(list.get(position).toString());
            SatelliteLyng item = (SatelliteLyng) list.get(position);
            // The box is set from the item's own flag, so any listener call this fires stores the
            // same value back.
            holder.checkbox.setChecked(item.isSelected());
            return convertView;
        }
    }
}

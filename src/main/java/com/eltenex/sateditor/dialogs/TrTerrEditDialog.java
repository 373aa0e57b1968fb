/*
 * Edits a terrestrial multiplex passed in as JSON: channel and frequency in text fields, system
 * and bandwidth in spinners. The system spinner drives the bandwidth list through
 * prepareBandwidth. Whenever a system is chosen, prepareBandwidth rebuilds the shared alBandwidth
 * list from the ar_bandwidth strings. Save checks the frequency and channel, copies all four
 * values into the Multiplex, sends it to the UpdateListener as JSON and closes; on invalid input
 * it marks the fields and stays open.
 */
package com.eltenex.sateditor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.Multiplex;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

public class TrTerrEditDialog extends DialogFragment {

    Multiplex mpx;
    EditText etChannel, etFreq;
    Spinner spSystem, spBandwidth;
    /**
     * Spinner backing lists; alBandwidth is refilled in place so that adapterBandwidth keeps
     * showing it.
     */
    ArrayList<String> alSystem = new ArrayList<>();
    ArrayList<String> alBandwidth = new ArrayList<>();
    ArrayAdapter<String> adapterBandwidth;
    /**
     * All bandwidth labels from resources; prepareBandwidth shows a leading part of them.
     */
    private String bw[];
    private UpdateListener listener;

    SpinnerAdapter adapterSystem;
    private Gson gson;

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public static TrTerrEditDialog newInstance(String trstr) {
        TrTerrEditDialog f = new TrTerrEditDialog();

        Bundle args = new Bundle();
        args.putString("transponder", trstr);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        if (getArguments()!=null) {
            // The JSON is parsed on every creation, also after a restore. A null string, or one
            // that parses to null, gives a fresh multiplex, while a missing key leaves mpx null.
            if (getArguments().containsKey("transponder")) {
                String trstr = getArguments().getString("transponder");
                if (trstr != null) {
                    mpx = gson.fromJson(trstr, Multiplex.class);
                }
                if (mpx == null) mpx =  Multiplex.createMultiplex();
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_tr_settings);

        View rootView = inflater.inflate(R.layout.terr_tr_edit_dialog, null);

        etChannel = rootView.findViewById(R.id.etChannel);
        etChannel.setText(String.format(Locale.getDefault(), "%d", mpx.getChannel()));
        etFreq = rootView.findViewById(R.id.etFrequency);
        etFreq.setText(String.format(Locale.getDefault(), "%d", (int) mpx.getFrequency()));

        spSystem = rootView.findViewById(R.id.spnSystem);
        // The labels come from the dvbt_val array, and the selected position is what Save stores
        // as the system value.
        Collections.addAll(alSystem, getResources().getStringArray(R.array.dvbt_val));
        adapterSystem = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, alSystem);
        spSystem.setAdapter(adapterSystem);

        byte system = mpx.getSystem();
        // Only 0 and 1 are kept, so a stored system of 3 or -1 shows as 0.
        system = (system < 0 || system > 1) ? 0 : system;
        spSystem.setSelection(system);
        spSystem.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking a system rebuilds the bandwidth list, so moving from a five-entry system
                // to system 0 with bandwidth 4 chosen resets the choice to 0.
                prepareBandwidth(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        byte bandwidth = mpx.getBandwidth();
        spBandwidth = rootView.findViewById(R.id.spnBandwidth);
        adapterBandwidth = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, alBandwidth);
        bw = getResources().getStringArray(R.array.ar_bandwidth);
        // The list is filled before the adapter is attached and the selection made, so that
        // bandwidth indexes the list for this system.
        prepareBandwidth(system);
        spBandwidth.setAdapter(adapterBandwidth);
        // The stored bandwidth is used as a list position, so 2 picks the third label of the list
        // built for this system.
        spBandwidth.setSelection(bandwidth);

        Button btnExit = rootView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnOK = rootView.findViewById(R.id.btnSave);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean objIsValid = true;
                int freq = 0;
                try {
                    // Non-numeric text leaves freq at 0, outside the 40-950 range, so it gets the
                    // same error.
                    freq = Integer.parseInt(etFreq.getText().toString());
                } catch (NumberFormatException ignored) {}
                if (!(freq >= 40 && freq <= 950)) {
                    etFreq.setError("40-950");
                    objIsValid = false;
                }
                int chan = 0;
                try {
                    chan = Integer.parseInt(etChannel.getText().toString());
                } catch (NumberFormatException ignored) {}
                // Only 0 is refused here, and text that cannot be parsed also ends as 0.
                if (chan==0) {
                    etChannel.setError(getString(R.string.enter_valid_channel));
                    objIsValid = false;
                }
                if (objIsValid) {

                    mpx.setFrequency(freq);
                    mpx.setChannel(chan);
                    // Bandwidth and system are saved as spinner positions cast to byte, the same
                    // numbering onCreateView reads back.
                    mpx.setBandwidth((byte) spBandwidth.getSelectedItemPosition());
                    mpx.setSystem((byte) spSystem.getSelectedItemPosition());
                    listener.onUpdated(gson.toJson(mpx));
                    dismiss();
                }
            }
        });

        return rootView;
    }


    // system 0 offers the first three bandwidths, any other system the first five
    void prepareBandwidth(int system){
        alBandwidth.clear();
        // lastIndex is the last index kept, so subList takes 3 or 5 entries and bw must hold at
        // least 5.
        int lastIndex =(system==0)?2:4;
        alBandwidth.addAll(Arrays.asList(bw).subList(0, lastIndex + 1));
        // Tells the adapter the list changed so the spinner shows the new entries.
        adapterBandwidth.notifyDataSetChanged();
        // A selection past the new last index would point beyond the shortened list, so it drops
        // to the first entry; with system 0, a chosen position of 3 becomes 0.
        if (spBandwidth.getSelectedItemPosition()>lastIndex)spBandwidth.setSelection(0);
    }
}

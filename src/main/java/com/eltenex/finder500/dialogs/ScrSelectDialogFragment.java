/*
 * Sets up a Unicable user band together with the DiSEqC tone burst, DiSEqC 1.0 port, DiSEqC 1.1
 * port and PIN, starting from a DiseqcUnicableEntity passed as JSON. onCreate parses the entity
 * and copies its values into fields. onCreateView wires the radio groups, spinners and switch,
 * with this fragment handling their events, so the fields follow the user's choices. setUnicable2
 * rebuilds the user band list and switches which option group is visible. OK checks the PIN range
 * and hands every value to the listener.
 */
package com.eltenex.finder500.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.UnicableProduct;
import com.eltenex.finder500.base.entities.DiseqcUnicableEntity;
import com.eltenex.sateditor.adapters.ScrAdapter;
import com.eltenex.sateditor.adapters.ScrItem;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

public class ScrSelectDialogFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    private EditText etPin;
    private ScrSelectDialogListener listener;
    private ArrayList<ScrItem> scrItems;
    private ScrAdapter adapter;
    private Group grDcr, grDCSS;
    private int dTone = 0;
    private int d10port = 0;
    private int d11port = 0;
    private int pin = 0;
    private int selectedScr = 0;
    private UnicableProduct unicableProduct;
    private DiseqcUnicableEntity entity;
    /**
     * Maps DiSEqC 1.0 ports 0 to 3 to their radio buttons, and the reverse lookup in
     * onCheckedChanged uses the same array.
     */
    private int[] diseqcArray = new int[] {R.id.rbd101, R.id.rbd102, R.id.rbd103, R.id.rbd104};
    /**
     * Chooses which option group is visible, which user bands are listed, and the value passed to
     * the listener.
     */
    private boolean isUnicable2;

    /**
     * Set in onAttach, which comes before onCreateView, where the port spinner's adapter uses it.
     */
    private Context context;


    public ScrSelectDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    /**
     * The entity goes in as a JSON string and is read back with Gson in onCreate.
     */
    public static ScrSelectDialogFragment newInstance(String entity) {
        ScrSelectDialogFragment dialog = new ScrSelectDialogFragment();

        Bundle args = new Bundle();
        args.putString("entity", entity);
        dialog.setArguments(args);

        return dialog;
    }

    public void setScrSelectionDialogListener(ScrSelectDialogListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String json = getArguments().getString("entity");
            Gson gson = new Gson();
            this.entity = gson.fromJson(json, DiseqcUnicableEntity.class);
        }
        // The user band adapter wraps this same list, so setUnicable2 refills it in place and only
        // notifies the adapter.
        scrItems = new ArrayList<>();

        // The entity argument has to be present by this point, because every field below is read
        // from it.
        unicableProduct = entity.getUnicableProduct();
        dTone = entity.getDTone();
        d10port = entity.getD10();
        d11port = entity.getD11();
        pin = entity.getPin();
        selectedScr = entity.getSelectedPort();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scrselect_dialog, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle("Select User Band");
        }

        grDcr = view.findViewById(R.id.grDCR);
        grDCSS = view.findViewById(R.id.grDCSS);

        RadioGroup rgToneBurst = view.findViewById(R.id.rgToneBurst);
        RadioGroup rgDiseqc10 = view.findViewById(R.id.rgDiseqc10);

        // The listener is set before check, so the initial check goes through onCheckedChanged and
        // writes back the same value.
        rgToneBurst.setOnCheckedChangeListener(this);
        // A tone value of 0 selects A, and any other value selects B.
        rgToneBurst.check(dTone == 0 ? R.id.rbA : R.id.rbB);

        rgDiseqc10.setOnCheckedChangeListener(this);
        rgDiseqc10.check(diseqcArray[d10port]);

        Switch swUnicable2 = view.findViewById(R.id.swUnicable2);
        swUnicable2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setUnicable2(isChecked);
        });

        Spinner spDiseqc11 = view.findViewById(R.id.spDiseqc11);
        List<String> ports = new ArrayList<>();
        // 16 entries labelled "Port 1" to "Port 16". d11port is the zero-based spinner position.
        for (int i = 0; i < 16; i++) ports.add("Port " + (i + 1));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, ports);
        spDiseqc11.setAdapter(spinnerArrayAdapter);
        spDiseqc11.setOnItemSelectedListener(this);
        spDiseqc11.setSelection(d11port);

        etPin = view.findViewById(R.id.etPin);
        etPin.setText(String.format(Locale.getDefault(), "%d", pin));

        Spinner spUserBand = view.findViewById(R.id.spUserBand);
        adapter = new ScrAdapter(getContext(), R.layout.scr_item_layout, scrItems);
        spUserBand.setAdapter(adapter);
        // Each user band selection updates selectedScr through onItemSelected.
        spUserBand.setOnItemSelectedListener(this);

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btnOk).setOnClickListener(v -> saveAndExit());

        // A negative stored DCSS selection means: use the product default
        final boolean unicable2;
        if (entity.getLastSelectedDCSS() < 0) unicable2 = unicableProduct.isUnicable2();
        else if (entity.getLastSelectedDCSS() > 0) unicable2 = true;
        else unicable2 = false;
        // Fills the user band list before the search below. If setChecked changes the switch, its
        // listener calls setUnicable2 again with the same value.
        setUnicable2(unicable2);
        swUnicable2.setChecked(unicable2);

        // Selects the row whose SCR number equals the stored selection. If no row matches, the
        // spinner keeps its current row.
        for (int i = 0; i < scrItems.size(); i++) {
            if (scrItems.get(i).getScr() == selectedScr){
                spUserBand.setSelection(i);
                break;
            }
        }

        return view;
    }

    private void saveAndExit(){
        boolean isValid = true;
        int pin;
        try {
            pin = Integer.parseInt(etPin.getText().toString());
        } catch (NumberFormatException e) {
            // An empty field is no PIN: it gets the range error below.
            pin = -1;
        }

        // An empty or non-numeric field was set to -1 above, so it fails this check just as 300
        // would.
        if (pin < 0 || pin > 255){
            isValid = false;
            etPin.setError("Range: 0...255");
        }
        if (isValid) {
            if (listener != null) {
                // Both ports are zero-based, and the tone is 0 for A and 1 for B.
                listener.onScrSelected(selectedScr, dTone, d10port, d11port, pin, isUnicable2);
            }
            dismiss();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void setUnicable2(boolean isUnicable2){
        this.isUnicable2 = isUnicable2;
        grDcr.setVisibility(isUnicable2 ? View.GONE : View.VISIBLE);
        grDCSS.setVisibility(this.isUnicable2 ? View.VISIBLE : View.GONE);

        // A selection that is not below the product's number of user bands is reset to 0.
        selectedScr = selectedScr < unicableProduct.getScrs().size() ? selectedScr : 0;

        scrItems.clear();
        HashMap<Integer, Integer> scrs = unicableProduct.getScrs();
        // Sorting the keys ascending makes the break correct. For keys 0 to 31, the list without
        // Unicable 2 holds 0 to 7 and stops at 8, while Unicable 2 lists all 32.
        Set<Integer> sortedScrs = new TreeSet<>(scrs.keySet());
        // Without Unicable 2 only the user bands up to 7 are listed
        for (int i: sortedScrs) {
            if (isUnicable2 || i <= 7) scrItems.add(new ScrItem(i, scrs.get(i)));
            else break;
        }
        // The label shown by each list row: "UB" with Unicable 2, "SCR" without.
        adapter.setMarker(this.isUnicable2 ? "UB" : "SCR");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.rgToneBurst) {
            // B gives tone 1, and any other checked id gives 0.
            dTone = checkedId == R.id.rbB ? 1 : 0;
        } else if (group.getId() == R.id.rgDiseqc10){
            int port;
            // Finds the checked id's index among the four DiSEqC 1.0 buttons. If nothing matches,
            // d10port keeps its old value.
            for (port = 0; port < 4; port++) {
                if (diseqcArray[port] == checkedId) {
                    d10port = port;
                    return;
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this handler, so the view id tells which one fired.
        switch (parent.getId()) {
            case R.id.spUserBand:
                ScrItem scrItem = (ScrItem) parent.getItemAtPosition(position);
                selectedScr = scrItem.getScr();
                break;
            case R.id.spDiseqc11:
                // Zero-based position, so "Port 1" gives 0.
                d11port = position;
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public interface ScrSelectDialogListener{
        void onScrSelected(int scr, int tone, int port, int port_d11, int pin, boolean isUnicable2);
    }
}

/*
 * Edits one satellite transponder passed in as JSON: frequency and symbol rate in text fields,
 * polarization and delivery system as spinner positions. onCreate parses the JSON into a
 * Transponder and onCreateView shows its values. Save checks the numbers, writes them back and
 * sends the transponder to the UpdateListener as JSON before closing. Invalid input marks the
 * field with an error and keeps the dialog open.
 */
package com.eltenex.sateditor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.base.Transponder;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.util.Locale;

public class TrSatEditDialog extends DialogFragment {

    private Transponder tp = null;
    private EditText etFreq, etSymbRate;
    private Spinner spDvb, spPolar;
    private UpdateListener listener;
    private Gson gson;

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public static TrSatEditDialog newInstance(String trstr) {
        TrSatEditDialog f = new TrSatEditDialog();

        Bundle args = new Bundle();
        args.putString("transponder", trstr);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();
        // The JSON is parsed on every creation, also after a restore. A null string, or one that
        // parses to null, gives a fresh transponder, while a missing key leaves tp null.
        if (getArguments()!=null) {
            if (getArguments().containsKey("transponder")) {
                String trstr = getArguments().getString("transponder");
                if (trstr != null) {
                    tp = gson.fromJson(trstr, Transponder.class);
                }
                if (tp == null) tp = Transponder.createTransponder();
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_tr_settings);

        View rootView = inflater.inflate(R.layout.sat_tr_edit_dialog, null);

        etFreq = rootView.findViewById(R.id.etFrequency);
        // The frequency is cast to int for display, so any fraction is dropped.
        etFreq.setText(String.format(Locale.getDefault(), "%d", (int) tp.getFrequency()));
        spPolar = rootView.findViewById(R.id.spnPolar);
        // The spinner position is taken from the enum's value field, and position 0 is used when
        // no polarization is set.
        spPolar.setSelection(tp.getPolarization() == null ? 0 : tp.getPolarization().value);
        etSymbRate = rootView.findViewById(R.id.etSymbRate);
        etSymbRate.setText(String.format(Locale.getDefault(), "%d", tp.getSymbolRate()));
        spDvb = rootView.findViewById(R.id.spnDvb);
        spDvb.setSelection(tp.getSystem() != null ? tp.getSystem().value : 0);

        Button btnExit = rootView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(v -> dismiss());
        Button btnOK = rootView.findViewById(R.id.btnSave);
        btnOK.setOnClickListener(v -> {
            boolean objIsValid = true;
            int freq = 0;
            // Text that is not a whole number leaves freq at 0, which no range accepts, so it is
            // reported like an out-of-range value.
            try {
                freq = Integer.parseInt(etFreq.getText().toString());
            } catch (NumberFormatException ignored) {}
            // The value must fall in one of the four ranges the error text lists, so 11766 passes
            // the 10000-13000 test while 9000 fails all four.
            if (!((freq >= 2000 && freq <= 2500) || (freq >= 3000 && freq <= 5000) || (freq >= 10000 && freq <= 13000) || (freq >= 17000 && freq <= 30000))) {
                etFreq.setError("S:2000-2500\nC:3000-5000\nKu:10k-13k\nKa:17k-30k");
                objIsValid = false;
            }
            int symb = 0;
            try {
                symb = Integer.parseInt(etSymbRate.getText().toString());
            } catch (NumberFormatException ignored) {}
            // Accepts 100 to 150000 inclusive, so 27500 passes and 50 is rejected.
            if (!(symb >= 100 && symb <= 150000)) {
                etSymbRate.setError("100..150000");
                objIsValid = false;
            }
            // Both checks run before this test, so a single Save can flag both fields at once.
            if (objIsValid) {
                tp.setFrequency(freq);
                tp.setSymbolRate(symb);
                // Spinner positions are stored as bytes, so each spinner's entry order must match
                // the value numbering used when the values are read back.
                tp.setPolarization((byte) spPolar.getSelectedItemPosition());
                tp.setSystem((byte) spDvb.getSelectedItemPosition());
                listener.onUpdated(gson.toJson(tp));
                dismiss();
            }
        });

        return rootView;
    }

}

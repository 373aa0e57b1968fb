/*
 * Edits the frequency of one SCR. The arguments carry the zero-based SCR index and the current
 * frequency text, and onCreate turns the index into a one-based number for the title and the
 * result. Save parses the field and checks it lies in 10 to 2150. If it does, the listener gets
 * "scr freq" and the dialog closes. Otherwise an error is shown on the field and the dialog stays
 * open.
 */
package com.eltenex.unicableeditor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.sateditor.interfaces.UpdateListener;

public class UnicableScrEditDialog extends DialogFragment implements View.OnClickListener {

    private EditText etFrequency;
    private UpdateListener listener;
    private int scr = 0;
    private String frequency = "";

    public static UnicableScrEditDialog newInstance(int scr, String frequency) {
        UnicableScrEditDialog f = new UnicableScrEditDialog();

        Bundle args = new Bundle();
        args.putInt("scr", scr);
        args.putString("frequency", frequency);
        f.setArguments(args);

        return f;
    }

    public void setUpdateListener(UpdateListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Converts the index to a one-based number, so index 2 shows as "Edit scr: 3".
            if (getArguments().containsKey("scr")) scr = getArguments().getInt("scr") + 1;
            if (getArguments().containsKey("frequency")) frequency = getArguments().getString("frequency");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) getDialog().setTitle("Edit scr: " + scr);
        View view = inflater.inflate(R.layout.uni_scr_edit_dialog, null);

        etFrequency = view.findViewById(R.id.etFrequency);
        etFrequency.setText(frequency);

        view.findViewById(R.id.btnExit).setOnClickListener(this);
        view.findViewById(R.id.btnSave).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnExit:
                dismiss();
                break;
            case R.id.btnSave:
                boolean exit = true;
                int freq = 0;
                // Empty or non-numeric text leaves freq at 0, which then fails the range check
                // below.
                try {
                    freq = Integer.parseInt(etFrequency.getText().toString());
                } catch (NumberFormatException e) {
                }
                // 950 passes, while 5 or 2200 keep the dialog open and show the error.
                if (freq < 10 || freq > 2150) {
                    etFrequency.setError("range: 10...2150");
                    exit = false;
                }

                if (exit) {
                    // The single space is the separator that Unicable2ProductEditDialog splits on,
                    // and the first field is the one-based SCR number.
                    listener.onUpdated(scr + " " + freq);
                    dismiss();
                }
        }
    }
}

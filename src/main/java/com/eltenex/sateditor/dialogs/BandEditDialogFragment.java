/*
 * Shows a dialog with one text field prefilled with a band name passed through newInstance. OK
 * hands the edited text to the listener set by setUpdateListener and closes the dialog, while Exit
 * closes it without a call. The listener must be set before OK is pressed.
 */
package com.eltenex.sateditor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.sateditor.interfaces.UpdateListener;

public class BandEditDialogFragment extends DialogFragment {

    String name;
    EditText etName;
    private UpdateListener listener;

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * The name travels in the arguments bundle under "band_name", which the fragment keeps when it
     * is re-created.
     */
    public static BandEditDialogFragment newInstance(String band_name) {
        BandEditDialogFragment f = new BandEditDialogFragment();

        Bundle args = new Bundle();
        args.putString("band_name", band_name);
        f.setArguments(args);

        return f;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // name is set only on a fresh creation, so after a restore it stays null.
        if (savedInstanceState==null) {
            if (getArguments()!=null) {
                if (getArguments().containsKey("band_name")) {
                    name = getArguments().getString("band_name");
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_band_settings);

        View rootView = inflater.inflate(R.layout.band_edit_dialog, null);

        // The field text is read straight from the arguments rather than from name, so it is
        // filled after a restore too.
        String bandName = getArguments().getString("band_name");
        etName = rootView.findViewById(R.id.etName);
        etName.setText(bandName);
        etName.setHint(R.string.enter_band_name);

        Button btnExit = rootView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(v -> dismiss());
        Button btnOK = rootView.findViewById(R.id.btnOk);
        btnOK.setOnClickListener(v -> {
            listener.onUpdated(etName.getText().toString());
            dismiss();
        });

        return rootView;
    }
}

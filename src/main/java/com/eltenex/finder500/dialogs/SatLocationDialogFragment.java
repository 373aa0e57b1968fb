/*
 * Edits a satellite's orbital longitude, shown as an unsigned value with an East or West choice,
 * and returns a signed value where negative means West. The dialog cannot be cancelled by the back
 * key or an outside touch, so only its two buttons close it. OK checks that the result lies within
 * -180 to 180 and hands it to the listener.
 */
package com.eltenex.finder500.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;

import java.util.Locale;

public class SatLocationDialogFragment extends DialogFragment {
    private EditText etLongitude;
    private RadioGroup rgLon;
    /**
     * Signed longitude taken from the arguments: negative means West, zero or positive means East.
     */
    private float longitude = 0;
    private SatLocationDialogListener listener;

    public SatLocationDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public static SatLocationDialogFragment newInstance(float longitude) {
        SatLocationDialogFragment dialog = new SatLocationDialogFragment();

        Bundle args = new Bundle();
        args.putFloat("longitude", longitude);
        dialog.setArguments(args);

        return dialog;
    }

    public void setSatLocationDialogListener(SatLocationDialogListener listener){
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            longitude = getArguments().getFloat("longitude");
        }
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sat_location_dialog, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setTitle("Satellite position");
        }

        etLongitude = view.findViewById(R.id.etLongitude);
        // Shows the magnitude only, so -19.2 appears as "19.2" with West checked. Locale.US keeps
        // a dot as the decimal mark, which Float.parseFloat reads back.
        etLongitude.setText(String.format(Locale.US, "%.1f", Math.abs(longitude)));
        rgLon = view.findViewById(R.id.rgLon);
        if (longitude < 0)
            rgLon.check(R.id.rbW);
        else rgLon.check(R.id.rbE);
        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btnOk).setOnClickListener(v -> {

            saveAndExit();
        });

        return view;
    }

    private void saveAndExit(){
        boolean isValid = true;

        float longitude = 0;
        // An empty field counts as 0. Text that is no number, such as a lone ".", counts as out
        // of range, so the field shows its error.
        if (etLongitude.getText().length() > 0){
            try {
                longitude = Float.parseFloat(etLongitude.getText().toString());
            } catch (NumberFormatException e) {
                longitude = Float.MAX_VALUE;
            }
        }

        // The sign comes from the radio choice, so 13 with West checked becomes -13.
        if (rgLon.getCheckedRadioButtonId() == R.id.rbW){
            longitude = longitude * -1;
        }

        // Unparseable text was set to Float.MAX_VALUE above, which fails this check in either
        // direction. 200 entered with East checked fails too.
        if (longitude < -180 || longitude > 180){
            isValid = false;
            etLongitude.setError("Longitude: 0...180");
        }
        // On an error the dialog stays open with the field marked.
        if (isValid){
            if (listener != null) {
                listener.onSatLocationUpdated(longitude);
            }
            dismiss();
        }
    }

    public interface SatLocationDialogListener{
        void onSatLocationUpdated(float longitude);
    }
}

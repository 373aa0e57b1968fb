/*
 * Edits a satellite's name and orbital position in a dialog. The position is held in tenths of a
 * degree with East positive. It is shown as an unsigned decimal in a text field plus an East/West
 * radio choice, and turned back into a signed value when OK is pressed. The result goes to the
 * nested UpdateListener, which must be set before OK, and Exit only closes the dialog.
 */
package com.eltenex.sateditor.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;

import java.util.Locale;

public class SatEditDialogFragment extends DialogFragment {

    /**
     * Receives the edited name and the signed position in tenths of a degree.
     */
    public interface UpdateListener {
        void onUpdated(String name, int position);
    }

    String name;
    EditText etName, etPosition;
    /**
     * Position in tenths of a degree, negative for West.
     */
    int position;
    RadioGroup rgEW;
    private UpdateListener listener;

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public static SatEditDialogFragment newInstance(String sat_name, int sat_location) {
        SatEditDialogFragment f = new SatEditDialogFragment();

        Bundle args = new Bundle();
        // The satellite name is stored under the key "band_name", which onCreate reads back.
        args.putString("band_name", sat_name);
        args.putInt("position",sat_location);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These fields are read on every creation, also after a restore.
        Bundle b = getArguments();
        if (b!=null) {
            if (b.containsKey("band_name")) {
                name = b.getString("band_name");
            }
            if (b.containsKey("position")) {
                position = b.getInt("position");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(R.string.edit_sat_settings);

        View rootView = inflater.inflate(R.layout.satellite_edit_dialog, null);
        etName = rootView.findViewById(R.id.etName);
        etName.setText(name);
        etName.setHint(R.string.edit_sat_name);
        etPosition = rootView.findViewById(R.id.etPosition);
        // Splits the tenths into whole and fractional parts without their sign, so -195 shows as
        // "19.5".
        String sat_location = String.format(Locale.getDefault(), "%d.%d", Math.abs(position / 10), Math.abs(position % 10));
        etPosition.setText(sat_location);
        etPosition.setHint("000.0");
        rgEW = rootView.findViewById(R.id.rgEW);
        // Zero counts as West, since only a value above zero selects East.
        if (position > 0) rgEW.check(R.id.rbE);
        else rgEW.check(R.id.rbW);
        Button btnExit = rootView.findViewById(R.id.btnExit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button btnOK = rootView.findViewById(R.id.btnOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field keeps the position passed in; otherwise 19.5 becomes (int)(19.5 *
                // 10) = 195.
                if (etPosition.getText().length()>0) {
                    float pos = Float.parseFloat(etPosition.getText().toString());
                    position = (int) (pos * 10);
                }
                // West makes the value negative, so 19.5 W gives -195. A kept position already has
                // a sign, so its size is taken first.
                position = Math.abs(position);
                if (rgEW.getCheckedRadioButtonId() == R.id.rbW) position *= -1;
                String name = etName.getText().toString();
                // The name is taken as typed, empty text included.
                listener.onUpdated(name, position);
                dismiss();
            }
        });

        return rootView;
    }
}

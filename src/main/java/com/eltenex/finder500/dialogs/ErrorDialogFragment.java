/*
 * Shows a hardware error alert whose text is built from a bitmask passed as the errorMessage
 * argument. Each tested bit adds one line of text, and a hardware ID is appended when one was set.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;

public class ErrorDialogFragment extends DialogFragment {

    private Context context;
    private int errorCode;
    private String hardwareId;
    StringBuilder sb;

    public static ErrorDialogFragment newInstance(int errorCode) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("errorMessage", errorCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the code stays 0 and the message is empty.
            errorCode = getArguments().getInt("errorMessage");
        }
        sb = new StringBuilder();
        // Each tested bit adds its own line; for example, 0x10C adds the i2c, stress and final
        // lines in that order. Bits not tested here add nothing.
        if ((errorCode & 0x100) == 0x100)
            sb.append(getResources().getString(R.string.error_test_i2c)).append("\n");
        if ((errorCode & 0x02) == 0x02)
            sb.append(getResources().getString(R.string.error_test_smt)).append("\n");
        if ((errorCode & 0x04) == 0x04)
            sb.append(getResources().getString(R.string.error_test_stress)).append("\n");
        if ((errorCode & 0x08) == 0x08)
            sb.append(getResources().getString(R.string.error_test_final)).append("\n");
        // The message is built once here, so setHardwareId must be called before onCreate runs for
        // the ID to appear.
        if (hardwareId != null && !hardwareId.isEmpty()) {
            sb.append("\n").append("HW_ID: ").append(hardwareId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Hardware error")
                .setIcon(R.drawable.ic_error)
                .setMessage(sb.toString())
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> dismiss());
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }
}

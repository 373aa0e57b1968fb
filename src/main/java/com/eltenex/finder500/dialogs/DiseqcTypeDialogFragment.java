/*
 * Shows the DiSEqC modes from a string array as a pick-list and forwards the chosen position to
 * the DiseqcTypeDialogListener. A neutral Reset to All button sends one fixed command, decoded by
 * Util.decodeDiseqcCommand, to the DiseqcCommandListener. Both listeners come from setters and are
 * checked for null, so a choice does nothing unless the matching listener was set before the
 * dialog was shown.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcTypeDialogFragment extends DialogFragment {
    private DiseqcTypeDialogListener listener;
    private DiseqcCommandListener commandListener;

    public interface DiseqcTypeDialogListener {
        void onDiseqcTypeChange(int which);
    }

    public void setDiseqcTypeDialogListener(DiseqcTypeDialogListener diseqcTypeDialogListener) {
        listener = diseqcTypeDialogListener;
    }

    public void setCommandListener(DiseqcCommandListener commandListener) {
        this.commandListener = commandListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] diseqcModes = getResources().getStringArray(R.array.diseqcList);
        builder.setTitle(R.string.diseqc_mode)
                .setNeutralButton("Reset to All", (dialog, which) -> {
                    // A dialog restored after rotation has no listeners; Reset then only closes it.
                    if (commandListener != null) {
                        commandListener.onCommandSelected(Util.decodeDiseqcCommand("[E0 01 00]"));
                    }
                })
                .setItems(diseqcModes, (dialog, which) -> {
                    if (listener != null) {
                        // which is the position in R.array.diseqcList, so the listener must read
                        // it against that same array order.
                        listener.onDiseqcTypeChange(which);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}

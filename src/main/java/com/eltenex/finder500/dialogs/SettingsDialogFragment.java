/*
 * Shows the system settings entries from a string array resource and reports the tapped entry's
 * index to the listener, if one is set. The dialog closes after the tap.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;

public class SettingsDialogFragment extends DialogFragment {
    private SettingsDialogListener listener;

    public SettingsDialogFragment() {
    }

    public void setSettingsDialogListener(SettingsDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] list = getResources().getStringArray(R.array.settingsList);

        builder.setTitle(R.string.system_settings)
                .setItems(list, (dialog, which) -> {
                    // which is the index in settingsList. With no listener set, a tap only closes
                    // the dialog.
                    if (listener != null){
                        listener.onSelected(which);
                    }
                });

        return builder.create();
    }

    public interface SettingsDialogListener {
        void onSelected(int result);
    }
}

/*
 * Dialog that edits a technician name and a free-text comment for a report. The name field is
 * prefilled from PreferenceHelper. OK hides the keyboard, stores the name back in preferences and
 * passes both texts to the listener, and Cancel only dismisses. The caller sets the listener after
 * newInstance, and it is held only in a plain field.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;

public class TechCommentParamDialogFragment extends DialogFragment {
    /**
     * A single shared preferences helper, read when the dialog is built and written when OK is
     * pressed.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private RepParamDialogListener listener;
    /**
     * Captured in onCreateDialog so the OK handler can later look up the input method service.
     */
    private Context mContext;


    /**
     * Используется для передачи измененных параметров в родительской фрагмент
     */
    public interface RepParamDialogListener {
        void onParametersChanged(String technicianName, String comment);
    }

    public static TechCommentParamDialogFragment newInstance() {
        return new TechCommentParamDialogFragment();
    }

    public void setRepParamDialogListener(RepParamDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mContext = getContext();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View tncView = inflater.inflate(R.layout.fragment_dialog_tech_comment, null);
        final EditText etTech = tncView.findViewById(R.id.etTechnician);
        final EditText etComm = tncView.findViewById(R.id.etComment);

        // Only the name is restored, so the comment field starts empty each time the dialog opens.
        etTech.setText(preferenceHelper.getTechnicianName());

        Dialog dlg = new AlertDialog.Builder(getActivity())
                .setView(tncView)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                TechCommentParamDialogFragment.this.dismiss();
                            }
                        })
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Hides the soft keyboard through the comment field's window token
                                // before the dialog closes, so it does not stay open over the
                                // screen below.
                                final InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(etComm.getWindowToken(), 0);
                                // The name is saved before the listener check, so it persists even
                                // when no listener is set.
                                preferenceHelper.setTechnicianName(etTech.getText().toString());
                                if (TechCommentParamDialogFragment.this.listener != null) {
                                    TechCommentParamDialogFragment.this.listener.onParametersChanged(etTech.getText().toString(),
                                            etComm.getText().toString());
                                }
                            }
                        }
                )
                .setTitle(R.string.report_parameters)
                .create();
        // A touch outside no longer cancels the dialog, which leaves the buttons or the back key
        // to close it.
        dlg.setCanceledOnTouchOutside(false);
        return dlg;

    }
}

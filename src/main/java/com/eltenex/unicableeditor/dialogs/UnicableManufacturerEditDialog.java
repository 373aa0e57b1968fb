/*
 * A dialog fragment that shows one text field holding a manufacturer name and hands the edited
 * text back through an UpdateListener. newInstance puts the starting name into the arguments, and
 * onCreate copies it into a field. onCreateView fills the text box from that field and routes both
 * buttons to onClick. Save passes the text to the listener and closes the dialog; Exit closes it
 * without calling the listener.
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

/**
 * Edits the name of a Unicable manufacturer and reports the new name to the listener.
 */
public class UnicableManufacturerEditDialog extends DialogFragment implements View.OnClickListener {

    private EditText etName;
    private UpdateListener listener;
    /**
     * Stays empty when the arguments carry no name, so the field then opens blank.
     */
    private String name = "";

    public static UnicableManufacturerEditDialog newInstance(String name) {
        UnicableManufacturerEditDialog f = new UnicableManufacturerEditDialog();

        Bundle args = new Bundle();
        args.putString("name", name);
        f.setArguments(args);

        return f;
    }

    public void setUpdateListener(UpdateListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read only on a first creation; when saved state is present, the name
        // keeps its empty default.
        if (savedInstanceState == null && getArguments() != null) {
            if (getArguments().containsKey("name")) name = getArguments().getString("name");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) getDialog().setTitle(R.string.edit_unicable_manufacturer);
        View view = inflater.inflate(R.layout.uni_manufacturer_edit_dialog, null);

        etName = view.findViewById(R.id.etName);
        etName.setText(name);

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
                // The listener is called without a null check, so setUpdateListener must have run
                // before Save is tapped. It receives the field's text as typed, which may be
                // empty.
                listener.onUpdated(etName.getText().toString());
                dismiss();
                break;
        }
    }
}

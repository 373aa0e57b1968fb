/*
 * Edits one Unicable product in a dialog. The product arrives as JSON in the fragment arguments
 * and is decoded in onCreate; a new product is created if none is given. Its name, position count,
 * format and SCR frequencies are shown in a text field, two spinners and a grid. Tapping a grid
 * cell opens UnicableScrEditDialog, whose result string writes the new frequency back into the
 * grid adapter. OK builds a product from the widgets and the adapter's SCR map, passes it to the
 * update listener as JSON and closes the dialog, so setUpdateListener has to be called before OK
 * is pressed.
 */
package com.eltenex.unicableeditor.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltenex.R;
import com.eltenex.base.UnicableFormat;
import com.eltenex.base.UnicableProduct;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.eltenex.unicableeditor.ScrRecyclerViewAdapter;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Unicable2ProductEditDialog extends DialogFragment implements View.OnClickListener {
    private Context context;
    private Gson gson;
    /**
     * Set once in onCreate from the product. It chooses 16 or 4 positions, 6 or 4 grid columns,
     * and is also passed to the grid adapter.
     */
    private boolean unicable2;
    private UpdateListener listener;
    private UnicableProduct product = null;
    private EditText etName;
    private Spinner spPosition, spFormat;
    private ArrayAdapter positionsAdapter, formatsAdapter;
    private ScrRecyclerViewAdapter mAdapter;

    public static Unicable2ProductEditDialog newInstance(String productJson) {
        Unicable2ProductEditDialog f = new Unicable2ProductEditDialog();

        Bundle args = new Bundle();
        // The same key is read back in onCreate, so the two strings must match.
        args.putString("transponder", productJson);
        f.setArguments(args);

        return f;
    }

    public void setUpdateListener(UpdateListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gson = new Gson();

        // The product is read from the arguments on every creation, also after a restore.
        if (getArguments() != null && getArguments().containsKey("transponder")) {
            String productJson = getArguments().getString("transponder");
            if (productJson != null) product = gson.fromJson(productJson, UnicableProduct.class);
        }

        // With this fallback, the later lifecycle methods can use product without a null check.
        if (product == null) product = UnicableProduct.createUnicableProduct();

        unicable2 = product.isUnicable2();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null) getDialog().setTitle(R.string.edit_unicable_product);
        View view = inflater.inflate(R.layout.unicable_prod_edit_dialog, null);

        etName = view.findViewById(R.id.etName);

        spPosition = view.findViewById(R.id.spnPosition);
        List<String> positions = new ArrayList<>();
        // Builds the labels "1".."16" for Unicable 2, or "1".."4" otherwise, so a spinner index is
        // always the position count minus one.
        for (int i = 0; i < (unicable2 ? 16 : 4); i++) {
            positions.add(i + 1 + "");
        }
        positionsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, positions);
        spPosition.setAdapter(positionsAdapter);
        // A product with 4 positions selects index 3, the label "4". The count must fit the list
        // built above.
        spPosition.setSelection(product.getPositions() - 1, true);

        spFormat = view.findViewById(R.id.spnFormat);
        formatsAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, UnicableFormat.values());
        spFormat.setAdapter(formatsAdapter);
        // The format's value is used directly as the spinner index, so it has to match that
        // format's place in UnicableFormat.values().
        spFormat.setSelection(product.getFormat().value, true);

        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        view.findViewById(R.id.btnOk).setOnClickListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.rvPorts);
        recyclerView.setLayoutManager(new GridLayoutManager(context, unicable2 ? 6 : 4));
        mAdapter = new ScrRecyclerViewAdapter(context, product.getScrs(), unicable2);
        mAdapter.setClickListener((itemView, position) -> editScr(position));
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    private void editScr(int pos) {
        // pos is the zero-based grid index, and the SCR dialog adds one for its title and result.
        UnicableScrEditDialog dialog = UnicableScrEditDialog.newInstance(pos, mAdapter.getFrequency(pos));

        dialog.setUpdateListener(result -> {
            // The result has the form "scr freq", for example "3 1210". Only the frequency text is
            // stored, at the clicked grid position.
            String[] fields = result.split(" ");
            if (fields.length == 2) {
                mAdapter.setFrequency(pos, fields[1]);
                mAdapter.notifyDataSetChanged();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "uni_scr_edit");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The name is filled in here, once the view tree from onCreateView exists.
        etName.setText(product.getName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnOk:
                saveProductAndExit();
                break;
        }
    }

    private void saveProductAndExit() {
        // Builds a fresh product from the widgets instead of changing the decoded one.
        UnicableProduct p = UnicableProduct.createUnicableProduct();
        p.setName(etName.getText().toString());
        p.setFormat(UnicableFormat.decode(formatsAdapter.getItem(spFormat.getSelectedItemPosition()).toString()));
        // Parses the selected label back into a count, for example "4" becomes 4.
        p.setPositions(Integer.parseInt(positionsAdapter.getItem(spPosition.getSelectedItemPosition()).toString()));

        for (Map.Entry<Integer, Integer> entry : mAdapter.getScrs().entrySet()) {
            int scr = entry.getKey(), freq = entry.getValue();
            // SCRs with frequency 0 are left out of the saved product.
            if (freq != 0) p.addScr(scr, freq);
        }
        listener.onUpdated(gson.toJson(p));

        dismiss();
    }
}

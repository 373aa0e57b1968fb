/*
 * Shows a list dialog of span choices, marks the entry that matches the device's current span, and
 * reports the chosen span to a listener. newInstance copies the working mode, current span, mode
 * flag and IF range from a DrhdDevice into the arguments. onCreate reads them back to build the
 * item list and find the current entry. onCreateDialog binds that list to an adapter, and a tap
 * decodes the item into a magnitude and a sign for the listener. The listener is a plain field set
 * through setSpanDialogListener, so a fragment the system recreates has none until it is set
 * again.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public class SpanDialogFragment extends DialogFragment {
    public static final String IS_SATELLITE = "is_satellite";
    public static final String CURRENT_SPAN = "current_span";
    private static final String IS_RDA = "is_rda";
    private static final String MAX_SPAN = "max_span";
    ArrayList<String> spanItems;
    String currentSpan;
    private SpanDialogListener listener;
    private boolean satMode = true;
    /**
     * Stays 0 when the fragment has no arguments, and Util.prepareSpanList then receives 0.
     */
    private int maxSpan;

    public SpanDialogFragment() {
        // Empty constructor is required for DialogFragment
        // Make sure not to add arguments to the constructor
        // Use `newInstance` instead as shown below
    }

    public interface SpanDialogListener {
        /**
         * Используется для передачи значения диалогом установки span
         *
         * @param span     - устанавливается значение span
         * @param spanSign - true -> span > 0, иначе span <= 0
         */
        void onSpanUpdated(int span, boolean spanSign);
    }

    public static SpanDialogFragment newInstance(DrhdDevice drhdDevice) {
        SpanDialogFragment fragment = new SpanDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_SATELLITE, drhdDevice.getWorkingMode() == Constants.WorkMode.WM_SAT);
        args.putInt(CURRENT_SPAN, drhdDevice.getSpan());
        args.putBoolean(IS_RDA, drhdDevice.isRdaMode());
        // The largest span is the width of the base port's IF range, for example a range of 950 to
        // 2150 gives 1200.
        args.putInt(MAX_SPAN, drhdDevice.getBasePort().getMaxIf() - drhdDevice.getBasePort().getMinIf());
        fragment.setArguments(args);
        return fragment;
    }

    public void setSpanDialogListener(SpanDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When there are no arguments this placeholder stays, so currentSpan remains null unless
        // some item happens to start with it.
        String spanPrefix = "_unknown_";
        if (getArguments() != null) {
            satMode = getArguments().getBoolean(IS_SATELLITE);
            boolean isRda = getArguments().getBoolean(IS_RDA);
            int span = getArguments().getInt(CURRENT_SPAN);
            // In RDA mode a span above 100 gets "SD: " and any other span gets "HD: ", so 120
            // gives "SD: 120" and 36 gives "HD: 36". Outside RDA it is just the number, "36".
            spanPrefix = (isRda ? span > 100 ? "SD: " : "HD: " : "") + span;
            maxSpan = getArguments().getInt(MAX_SPAN);
        }
        spanItems = Util.prepareSpanList(getResources().getStringArray(R.array.span_items), maxSpan, satMode);

        // The first item in list order that starts with the prefix becomes the highlighted entry,
        // so a prefix "36" would also match an item beginning "360" if that item comes first.
        for (String item : spanItems) {
            if (item.startsWith(spanPrefix)) {
                currentSpan = item;
                break;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // currentSpan may still be null here when no item matched.
        OneOrangeArrayAdapter adapter = new OneOrangeArrayAdapter(getContext(), spanItems, currentSpan);
        builder.setTitle(R.string.span_title)
                .setAdapter(adapter, (dialog, which) -> selectSpan(spanItems.get(which)));
        return builder.create();
    }

    private void selectSpan(final String sltdSpanString) {
        // decodeSpan yields a signed value, and the listener receives its magnitude plus a flag
        // for a positive value: -20 gives (20, false), 20 gives (20, true) and 0 gives (0, false).
        // Without a listener the choice is dropped.
        int selectedSpan = Util.decodeSpan(sltdSpanString);
        if (listener != null) {
            listener.onSpanUpdated(Math.abs(selectedSpan), selectedSpan > 0);
        }
    }
}

/*
 * Edits one wireless transponder's name, frequency and bandwidth, which arrives and leaves as a
 * Gson JSON string. newInstance stores the string in the arguments. onCreate parses it, or builds
 * a default transponder when parsing yields null, and onCreateView fills the three fields from it.
 * Save writes the values back only when both numbers parse, then passes the re-serialised JSON to
 * the listener set through setUpdateListener, so that listener must be set before Save is pressed.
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
import com.eltenex.base.WirelessTransponder;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.util.Locale;

public class TrWrlEditDialog extends DialogFragment {
	private EditText etBandwidth, etFreq, etName;
	private Gson gson;
    /**
     * Stays null when there is no "transponder" argument, so the dialog has to be created through
     * newInstance before its view is built.
     */
    private WirelessTransponder wtp = null;
	private UpdateListener listener;
	public void setUpdateListener (UpdateListener listener) { this.listener = listener; }

	public static TrWrlEditDialog newInstance(String trstring) {
		TrWrlEditDialog frag = new TrWrlEditDialog();
		Bundle args = new Bundle();
		args.putString("transponder", trstring);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gson = new Gson();
		// Arguments are parsed on every creation, also when the dialog is recreated from saved
		// state.
		if (getArguments() != null) {
			if (getArguments().containsKey("transponder")) {
				String strwtp = getArguments().getString("transponder");
				if (strwtp != null) {
					wtp = gson.fromJson(strwtp, WirelessTransponder.class);
				}
				if (wtp == null) {
					wtp = WirelessTransponder.createWirelessTransponder();
				}
			}
		}
    }

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		getDialog().setTitle(R.string.edit_tr_settings);
		
		View view = inflater.inflate(R.layout.wrls_tr_edit_dialog, null);
		etName = view.findViewById(R.id.etName);
		String name = String.format(Locale.getDefault(), "%s", wtp.getName());
		etName.setText(name);
            etFreq = view.findViewById(R.id.etFrequency);
		// The cast to int is needed for the %d format, and it narrows whatever getFrequency
		// returns to an int.
		String freq = String.format(Locale.getDefault(), "%d", (int) wtp.getFrequency());
		etFreq.setText(freq);
        etBandwidth = view.findViewById(R.id.etBandwidth);
		String bw = String.format(Locale.getDefault(), "%d", wtp.getBandwidth());
		etBandwidth.setText(bw);

        Button mExit = view.findViewById(R.id.btnExit);
        mExit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                dismiss();
            }
        });
        Button mSave = view.findViewById(R.id.btnSave);
        mSave.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
	            // noErrors ends true only when both fields parse: the first try sets it, and the
	            // second either keeps it with &= or clears it on failure. For example, "11000" and
	            // "abc" give false, so nothing is saved.
	            boolean noErrors = false;
	            int frequency = 0;
	            int bandwidth = 0;
	            try {
                    frequency = Integer.parseInt(etFreq.getText().toString());
		            noErrors = true;
                } catch (NumberFormatException ignored) {
                }
                try {
					bandwidth = Integer.parseInt(etBandwidth.getText().toString());
					noErrors &= true;
				} catch (NumberFormatException ignored) {
					noErrors = false;
                }
                if (noErrors) {
					wtp.setFrequency(frequency);
		            wtp.setName(etName.getText().toString());
					wtp.setBandwidth(bandwidth);
					listener.onUpdated(gson.toJson(wtp));
				}
				// The dialog closes whether or not the input parsed; on a parse failure the
				// listener is not called and the typed values are dropped.
				dismiss();
            }
        });
		return view;
	}

}

/*
 * Shows a list of LNB power modes and reports the choice. onCreate takes a subset of the
 * power_mode string array: entries 0, 2, 3, 4 and 5 in satellite mode, otherwise 0, 1 and 2. It
 * also marks the label of the previous mode. A tap maps the chosen label back to its index in the
 * full array, and that index goes to the listener.
 */
package com.eltenex.finder500.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public class PowerDialogFragment extends DialogFragment
{
	private String[] strVariants;
	private ArrayList<String> variants = null;
	private Constants.WorkMode workMode;
	private String lastVariant;
	private PowerDialogListener listener;

	public interface PowerDialogListener
	{
		void onSelected(int lnbPower);
	}

	public void setPowerDialogListener(PowerDialogListener listener)
	{
		this.listener = listener;
	}

	public static PowerDialogFragment newInstance(Constants.WorkMode workMode, int lastPowerMode)
	{
		PowerDialogFragment viewDialog = new PowerDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable("working_mode", workMode);
		args.putInt("lastPowerMode", lastPowerMode);
		viewDialog.setArguments(args);
		return viewDialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		strVariants = getResources().getStringArray(R.array.power_mode);
		// These are indices into the full string array; the listener gets such an index, not the
		// row position.
		int[] indices = {0, 2, 3, 4, 5};
		int lastPowerMode = 0;
		variants = new ArrayList<>();
		if(getArguments() != null)
		{
			workMode = (Constants.WorkMode)getArguments().getSerializable("working_mode");
			lastPowerMode = getArguments().getInt("lastPowerMode");
		}
		if(workMode != Constants.WorkMode.WM_SAT)
			indices = new int[]{0, 1, 2};
		for(int index : indices)
			variants.add(strVariants[index]);
		// lastPowerMode indexes the full array, not variants.
		lastVariant = strVariants[lastPowerMode];
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		OneOrangeArrayAdapter adapter = new OneOrangeArrayAdapter(getContext(), variants, lastVariant);
		builder.setTitle(R.string.lnb_power_mode).setAdapter(adapter, (dialog, which) -> setPower(variants.get(which)));
		return builder.create();
	}

	private void setPower(String variant)
	{
		// Finds the full-array index by label equality, e.g. outside satellite mode row 2 shows
		// strVariants[2] and yields 2; with duplicate labels the first match wins.
		int lnbPower = 0;
		while((!strVariants[lnbPower].equals(variant)) || (lnbPower == strVariants.length))
			lnbPower++;
		// The listener must be set before a row is tapped, as it is called with no null check.
		listener.onSelected(lnbPower);
	}
}

/*
 * Lets the user pick a reference level from a list. In calibration mode the rows are 255 down to
 * 0. Otherwise a normalize row comes first, then REFL_MAX down to REFL_MIN in REFL_STEP steps.
 * onCreateView scrolls to the previous level. A tap closes the dialog and turns the row label back
 * into a number, -1 for normalize, for the listener.
 */
package com.eltenex.finder500.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;
import com.eltenex.finder500.adapters.OneOrangeArrayAdapter;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public class ReflevelDialogFragment extends DialogFragment
{
	/**
	 * Top calibration value, so the calibration list has 256 rows.
	 */
	private static final int REFL_MAX_CAL = 255;
	private static final String REF_LEVEL = "ref_level";
	private static final String CALIBRATE = "calibrate";
	private int lastRefLevel;
	private boolean calibrate;
	private ArrayList<String> rlNames;
	private RefLevelDialogListener listener;

	public interface RefLevelDialogListener
	{
		void onLevelChange(int levelId);
	}

	public static ReflevelDialogFragment newInstance(int level, boolean calibrateSignalStrength)
	{
		ReflevelDialogFragment viewDialog = new ReflevelDialogFragment();
		Bundle args = new Bundle();
		args.putInt(REF_LEVEL, level);
		args.putBoolean(CALIBRATE, calibrateSignalStrength);
		viewDialog.setArguments(args);
		return viewDialog;
	}

	public void setReflevelDialogListener(RefLevelDialogListener refLevelDialogListener)
	{
		this.listener = refLevelDialogListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
		{
			lastRefLevel = getArguments().getInt(REF_LEVEL);
			calibrate = getArguments().getBoolean(CALIBRATE);
		}
		// Built once here, so the adapter, the click handler and the row math all share the same
		// order.
		rlNames = new ArrayList<>();
		if(calibrate)
			for(int level = REFL_MAX_CAL; level >= 0; level--)
				rlNames.add("" + level);
		else
		{
			rlNames.add(getString(R.string.ref_normalize));
			for(int level = Constants.REFL_MAX; level >= Constants.REFL_MIN; level -= Constants.REFL_STEP)
				rlNames.add("" + level);
		}
	}

	/**
	 * Every row but normalize was made from an int, so parsing the label recovers the level.
	 */
	private void setRefLevel(String label)
	{
		int levelId;
		if(label.equals(getString(R.string.ref_normalize)))
			levelId = -1;
		else
			levelId = Integer.parseInt(label);
		// Levels from -1 up reach the listener; with no listener the choice is dropped.
		if((levelId >= -1) && (listener != null))
			listener.onLevelChange(levelId);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_listview, container, false);
		ListView listView = view.findViewById(R.id.listView);
		// The previous level is marked by matching its text against the row labels.
		ListAdapter listAdapter = new OneOrangeArrayAdapter(getContext(), rlNames, "" + lastRefLevel);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener((adapterView, itemView, position, id) ->
		{
			dismiss();
			setRefLevel(rlNames.get(position));
		});
		int selection;
		// In calibration mode, row = 255 - level. For example, level 200 is row 55, which shows
		// "200". Otherwise row 0 is normalize (-1) and level 110 is row 1.
		if(calibrate)
			selection = REFL_MAX_CAL - lastRefLevel;
		else
			selection = lastRefLevel < 0 ? 0 : (Constants.REFL_MAX - lastRefLevel) / Constants.REFL_STEP + 1;
		listView.setSelection(selection);
		getDialog().setTitle(R.string.reflevel_title);
		return view;
	}
}

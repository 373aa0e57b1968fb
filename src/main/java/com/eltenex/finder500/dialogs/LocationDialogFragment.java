/*
 * Edits a latitude/longitude pair in a dialog that back and outside taps cannot close. The
 * arguments carry the starting values, which onCreate reads. onCreateView shows each value as an
 * absolute number with one decimal, plus a hemisphere radio choice. OK parses both fields back,
 * applies the signs, checks the ranges and only then passes the pair to the listener and closes.
 * Cancel closes without calling the listener.
 */
package com.eltenex.finder500.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;

import java.util.Locale;

public class LocationDialogFragment extends DialogFragment
{
	/**
	 * The starting values from the arguments, left at 0 when there are none; edits live only in
	 * the views until OK.
	 */
	private float latitude = 0, longitude = 0;
	private EditText etLatitude, etLongitude;
	private RadioGroup rgLat, rgLon;
	private LocationDialogListener listener;

	public interface LocationDialogListener
	{
		void onLocationUpdated(float latitude, float longitude);
	}

	public static LocationDialogFragment newInstance(float latitude, float longitude)
	{
		LocationDialogFragment fragment = new LocationDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putFloat("latitude", latitude);
		bundle.putFloat("longitude", longitude);
		fragment.setArguments(bundle);
		return fragment;
	}

	public void setLocationDialogListener(LocationDialogListener locationDialogListener)
	{
		this.listener = locationDialogListener;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
		{
			latitude = getArguments().getFloat("latitude");
			longitude = getArguments().getFloat("longitude");
		}
		// With the dialog not cancellable, the two buttons are the only way out.
		setCancelable(false);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_location_dialog, container, false);
		if(getDialog() != null)
			getDialog().setTitle("USALS Location");
		//LATITUDE
		etLatitude = view.findViewById(R.id.etLatitude);
		// For example, -33.87 shows "33.9" with S checked; Locale.US keeps a '.' separator that
		// Float.parseFloat can read back.
		etLatitude.setText(String.format(Locale.US, "%.1f", Math.abs(latitude)));
		rgLat = view.findViewById(R.id.rgLat);
		if(latitude < 0)
			rgLat.check(R.id.rbS);
		else
			rgLat.check(R.id.rbN);
		//LONGITUDE
		etLongitude = view.findViewById(R.id.etLongitude);
		etLongitude.setText(String.format(Locale.US, "%.1f", Math.abs(longitude)));
		rgLon = view.findViewById(R.id.rgLon);
		if(longitude < 0)
			rgLon.check(R.id.rbW);
		else
			rgLon.check(R.id.rbE);

		view.findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
		view.findViewById(R.id.btnOk).setOnClickListener(v -> saveAndExit());
		return view;
	}

	private void saveAndExit()
	{
		// An empty field counts as 0. Text that is no number, such as a lone "." or "-", counts as
		// out of range, so the field shows its error.
		float latitude = 0, longitude = 0;
		try
		{
			if(etLatitude.getText().length() > 0)
				latitude = Float.parseFloat(etLatitude.getText().toString());
		}
		catch(NumberFormatException e)
		{
			// Float.MAX_VALUE fails the range check even after the S flip turns it negative.
			latitude = Float.MAX_VALUE;
		}
		// The sign comes from the radio group after parsing, so "45" with S checked gives -45.
		if(rgLat.getCheckedRadioButtonId() == R.id.rbS)
			latitude *= -1;
		boolean isOk = true;
		// Both fields are checked before deciding, so both errors can show at once.
		if(latitude < -90 || latitude > 90)
		{
			etLatitude.setError("Latitude: 0...90");
			isOk = false;
		}
		try
		{
			if(etLongitude.getText().length() > 0)
				longitude = Float.parseFloat(etLongitude.getText().toString());
		}
		catch(NumberFormatException e)
		{
			longitude = Float.MAX_VALUE;
		}
		if(rgLon.getCheckedRadioButtonId() == R.id.rbW)
			longitude *= -1;
		if(longitude < -180 || longitude > 180)
		{
			etLongitude.setError("Longitude: 0...180");
			isOk = false;
		}
		// While any field is out of range the dialog stays open with its error shown.
		if(isOk)
		{
			if(listener != null)
				listener.onLocationUpdated(latitude, longitude);
			dismiss();
		}
	}
}

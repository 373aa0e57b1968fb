/*
 * Shows a label and a 0–100 progress bar in a dialog with no title bar that the user cannot close.
 * Callers push values through setProgress, which stores the number and, when asked, writes "label:
 * N%" and moves the bar. The stored value is reapplied when the view is built.
 */
package com.eltenex.finder500.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.eltenex.R;

import java.util.Locale;

public class ProgressDialogFragment extends DialogFragment
{
	private static final String ARG_MESSAGE = "message";
	private static final String ARG_VERSION = "version";
	private TextView tvLabel, tvVersion;
	private ProgressBar pbProgress;
	private String label, versionName;
	/**
	 * Kept so onCreateView and onResume can restore the bar.
	 */
	private int progress = 0;

	public static ProgressDialogFragment newInstance(int message)
	{
		Bundle args = new Bundle();
		args.putInt(ARG_MESSAGE, message);
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// The message argument is a string resource id, resolved to text once here.
		if(bundle != null)
			label = getString(bundle.getInt(ARG_MESSAGE));
		setCancelable(false);
		progress = 0;
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialog_progress, container);
		tvLabel = view.findViewById(R.id.tvLabel);
		tvLabel.setText(label);
		pbProgress = view.findViewById(R.id.pbProgress);
		pbProgress.setMax(100);
		pbProgress.setProgress(progress);
		pbProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_states));
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Only at 0 does resume rewrite the text as "label: 0%"; other values keep what the last
		// shown update wrote.
		if(progress == 0)
			setProgress(progress, true);
	}

	/**
	 * With show false only the number is stored; with true the views must exist, e.g.
	 * setProgress(40, true) shows "Label: 40%".
	 */
	public void setProgress(int progress, boolean show)
	{
		this.progress = progress;
		if(show)
		{
			String message = String.format(Locale.getDefault(), "%s: %d%%", label, this.progress);
			tvLabel.setText(message);
			pbProgress.setProgress(progress);
		}
	}
}

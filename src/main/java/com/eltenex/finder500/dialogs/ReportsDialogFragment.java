/*
 * Shows the list of report types and, on a tap, opens the technician and comment dialog and
 * dismisses itself. Once those parameters are confirmed, the matching report dialog opens.
 * Position 0 and any position other than 1 lead to the quality report, and position 1 leads to the
 * transponder report through ChannelDialogFragment. The quality report follows the working mode:
 * satellite opens RepSatDialogFragment, terrestrial opens RepTerDialogFragment, and any other mode
 * opens nothing.
 */
package com.eltenex.finder500.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.eltenex.R;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.Collections;

public class ReportsDialogFragment extends DialogFragment{
    private ArrayList<String> menuItems;
    private ArrayAdapter<String> adapter;
    /**
     * One helper shared by all instances. It supplies the debug flag and the working mode.
     */
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    private String macAddress;

    public ReportsDialogFragment() {
    }

    public static ReportsDialogFragment newInstance(String macAddress) {
        ReportsDialogFragment dialog = new ReportsDialogFragment();

        Bundle args = new Bundle();
        args.putString("mac_address", macAddress);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_listview, container, false);
        getDialog().setTitle(R.string.select_report);
        ListView lvMainMenu = view.findViewById(R.id.listView);

        menuItems = new ArrayList<>();
        Collections.addAll(menuItems,getResources().getStringArray(R.array.reports_list));
        // Debug entries go after the regular ones, so the positions of the regular entries stay
        // the same.
        if (preferenceHelper.isDebugMode()){
            Collections.addAll(menuItems,getResources().getStringArray(R.array.reports_list_debug_add));
        }
        adapter = new ArrayAdapter<>(getContext(),android.R.layout.simple_list_item_1,
                menuItems);
        lvMainMenu.setAdapter(adapter);
        if (getArguments() != null) {
            macAddress = getArguments().getString("mac_address");
        }
        lvMainMenu.setOnItemClickListener((parent, itemView, position, id) -> {
            switch (position) {
                case 0:
                    makeQualityReport();
                    break;
                case 1:
                    makeTranspondersReport();
                    break;
                default:
                    makeQualityReport();
            }
            // This menu closes right away. The follow-up dialogs use the FragmentManager captured
            // beforehand, so they do not need this fragment anymore.
            dismiss();
        });
        return view;
    }

    private void makeTranspondersReport(){
        // The activity's FragmentManager is captured as a final local, because the callback below
        // runs after this menu has been dismissed.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        TechCommentParamDialogFragment paramDialogFragment = TechCommentParamDialogFragment.newInstance();
        paramDialogFragment.setRepParamDialogListener((technician, comment) -> {
            ChannelDialogFragment channelDialogFragment = ChannelDialogFragment.newInstance(technician, comment);
            channelDialogFragment.show(fm, "satellite");
        });
        paramDialogFragment.show(fm, paramDialogFragment.getClass().getName());
    }

    private void makeQualityReport(){
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        TechCommentParamDialogFragment paramDialogFragment = TechCommentParamDialogFragment.newInstance();
        paramDialogFragment.setRepParamDialogListener((technician, comment) -> {
            // The working mode is read when the parameters are confirmed, not when the menu item
            // was tapped.
            Constants.WorkMode workMode = preferenceHelper.getWorkingMode();
            if (workMode == Constants.WorkMode.WM_SAT) {
                RepSatDialogFragment reportDialogFragment = RepSatDialogFragment.newInstance(technician, comment);
                reportDialogFragment.show(fm, "q_report");
            } else if (workMode == Constants.WorkMode.WM_TER){
                RepTerDialogFragment reportDialogFragment = RepTerDialogFragment.newInstance(technician, comment);
                reportDialogFragment.show(fm, "q_report");
            }
        });
        paramDialogFragment.show(fm, paramDialogFragment.getClass().getName());
    }
}

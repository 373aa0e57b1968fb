/*
 * Shows the network and service details of the signal the host's device is receiving: provider,
 * orbital position and east/west text from the SDS descriptor, a summary line built from the NIT
 * descriptor and the service count, and a list of SDT service entries. onAttach takes the shared
 * SignalInfo from the host's device, so it must run before onCreateView, which builds the adapter
 * over that SignalInfo's SDT list. A data-set observer on the adapter rebuilds the summary every
 * time the list is notified, so callers only need updateSdtDescriptors or invalidateInterface. A
 * tapped list row passes its entry to the listener, while a tap on the NIT header or summary
 * passes null.
 */
package com.eltenex.finder500.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.base.Multiplex;
import com.eltenex.finder500.adapters.SdtAdapter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SdsDescriptor;
import com.eltenex.finder500.base.SdtDescriptor;
import com.eltenex.finder500.base.SignalInfo;
import com.eltenex.finder500.interfaces.MainActivityInterface;

import java.util.Locale;

public class NitSdtInfoFragment extends Fragment implements View.OnClickListener {
    /**
     * May be null, in which case row and header taps do nothing.
     */
    private NitSdtInfoListener listener;
    private SdtAdapter adapter;
    /**
     * The fragment itself only resets this to false when the view is created; otherwise it is just
     * exposed to the host through the getter and setter.
     */
    boolean fullScreenMode;
    public void setNitSdtInfoListener(NitSdtInfoListener listener) {
        this.listener = listener;
    }
    private Context context;

    public interface NitSdtInfoListener {
        void onSdtSelected(SdtDescriptor sdtDescriptor);
    }
    private SignalInfo signalInfo;
    private TextView services;
    private TextView nitProvInfo;
    private TextView nitEwInfo;
    private TextView nitPosInfo;
    /**
     * Label from resources, loaded in onAttach and inserted into the summary format.
     */
    private String strServices;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sdt_list, container, false);
        view.findViewById(R.id.llNitInfo).setOnClickListener(this);
        ListView listView = view.findViewById(R.id.sdt_list_view);
        // The row position indexes the adapter directly, so row 0 yields the first SDT descriptor.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {
            if (listener != null) {
                SdtDescriptor selectedService = adapter.getItem(position);
                listener.onSdtSelected(selectedService);
            }
        });
        // Relies on onAttach having already set context and signalInfo.
        adapter = new SdtAdapter(context, signalInfo.getSdtDescriptors());


        // Each notifyDataSetChanged also rebuilds the summary line, so the count stays in step
        // with the list.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateNitDescriptor();
            }
        });
        listView.setAdapter(adapter);
        nitProvInfo = view.findViewById(R.id.nit_info);
        nitProvInfo.setText(signalInfo.getSdsDescriptor().getProviderInfo());
        nitEwInfo = view.findViewById(R.id.ew_info);
        nitEwInfo.setText(signalInfo.getSdsDescriptor().getWestEast());
        nitPosInfo = view.findViewById(R.id.pos_info);
        nitPosInfo.setText(signalInfo.getSdsDescriptor().getOrbitalPosition());
        services = view.findViewById(R.id.services);
        // Fills the summary at once instead of waiting for the first data change.
        updateNitDescriptor();
        services.setOnClickListener(this);
        fullScreenMode = false;
        return view;
    }

    /**
     * With three SDT entries this yields "<nit> (<label>: 3)"; an empty list clears the text. If
     * it is called before the view exists, the exception from the null TextView is caught and
     * printed.
     */
    public void updateNitDescriptor() {
       if (signalInfo == null) return;
        try {
            String servInfo = signalInfo.getSdtDescriptors().size() > 0 ? String.format(Locale.getDefault(), "%s (%s: %d)", signalInfo.getNitDescriptor(), strServices, signalInfo.getSdtDescriptors().size()) : "";
            services.setText(servInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-reads all three SDS texts from the given SignalInfo; a null argument leaves the fields
     * unchanged.
     */
    public void updateSdsDescriptor(SignalInfo signalInfo) {
        if (signalInfo != null) {
            SdsDescriptor sdsDescriptor = signalInfo.getSdsDescriptor();
            try {
                nitEwInfo.setText(sdsDescriptor.getWestEast());
                nitPosInfo.setText(sdsDescriptor.getOrbitalPosition());
                nitProvInfo.setText(sdsDescriptor.getProviderInfo());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Overwrites only the position field with the multiplex's network info and leaves the provider
     * and east/west text as they are.
     */
    public void updateSdsDescriptor(Multiplex multiplex) {
        try {
            nitPosInfo.setText(multiplex.getNetInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for building the adapter in onCreateView.
        this.context=context;
        try {
            DrhdDevice drhdDevice = ((MainActivityInterface) context).getDrhdDevice();
            signalInfo = (drhdDevice.getSignalInfo());
            strServices = getResources().getString(R.string.services);
        } catch (ClassCastException e) {
            // Rethrown with the host named, so a host of the wrong class fails at attach time.
            throw new ClassCastException(context.toString()
                    + " must implement onSomeEventListener");
        }
    }

    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    public void setFullScreenMode(boolean fullScreenMode) {
        this.fullScreenMode = fullScreenMode;
    }

    public void updateSdtDescriptors() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * The adapter notify also rebuilds the summary through the observer; the SDS fields are then
     * refreshed from the cached SignalInfo.
     */
    public void invalidateInterface() {
        updateNitDescriptor();
        updateSdtDescriptors();
        updateSdsDescriptor(signalInfo);
    }

    @Override
    public void onClick(View v) {
       // Null tells the listener that the header or summary was tapped rather than a service row.
       if (listener != null) listener.onSdtSelected(null);

    }
}

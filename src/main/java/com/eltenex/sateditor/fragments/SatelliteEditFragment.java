/*
 * Satellite tab of the editor: a BaseEditFragment whose shared list `bands` holds Satellite
 * entries and whose work mode is WM_SAT. SatelliteXmlParser fills the list, and storeToXml writes
 * it back to satellites.xml. Band and transponder edits open dialogs. Each dialog's listener
 * changes `bands` in place and then calls updateInfo, which uses makeInfoString for the counts
 * line.
 */
package com.eltenex.sateditor.fragments;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Satellite;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.SatelliteXmlParser;
import com.eltenex.sateditor.dialogs.SatEditDialogFragment;
import com.eltenex.sateditor.dialogs.TrSatEditDialog;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class SatelliteEditFragment extends BaseEditFragment {
    public SatelliteEditFragment() {
        setWorkMode(Constants.WorkMode.WM_SAT);
    }

    protected int getGroupContextMenu() { return R.menu.se_sat_context_menu; }

    @Override
    void storeSatName(int groupPosition, int childPosition) {
        Satellite sat = (Satellite) bands.get(groupPosition);

        // The stored key is the east/west position text, a space, then the name, so two satellites
        // with equal names at different positions stay distinct.
        preferenceHelper.setLastSatSelected(sat.getPositionEW() + " " + sat.getName());
    }

    @Override
    public void setEmptyBaseBand() {
        if (bands.size() == 0) {
            // This placeholder runs only for an empty list, so the editor always has one satellite
            // to attach transponders to; its position is 0.
            Satellite satellite = new Satellite(getText(R.string.sef_new_satellite).toString(), 0);
            bands.add(satellite);
            updateInfo();
        }
    }

    @Override
    String makeInfoString(int bandsCount, int transpondersCount) {
        // For 3 satellites and 40 transponders this gives "<satellites label>: 3  <transponders
        // label>: 40", with digits in the default locale.
        return String.format(Locale.getDefault(), "%s: %d  %s: %d",
                getString(R.string.satellites), bandsCount,
                getString(R.string.transponders), transpondersCount);
    }

    @Override
    int restoreFromPreferences(){
        return preferenceHelper.getEditorSelectedSat();
    }

    @Override
    SatelliteXmlParser initParser() {
        SatelliteXmlParser xmlParser = new SatelliteXmlParser(getContext());
        // The parser hands back a complete list that replaces the reference rather than merging
        // into it.
        xmlParser.setParserListener(bands -> {
            this.bands = bands;
            updateInfo();
        });

        return xmlParser;
    }

    @Override
    void storeToXml() {
        // FileWriter truncates the file on open. On IOException the trace is printed and a partly
        // written file may remain.
        try (FileWriter fw = new FileWriter(xmlResHelper.getXmlFilename("satellites.xml"));
             BufferedWriter bw = new BufferedWriter(fw)) {
            // Each band writes its own element between this header and the closing tag; an empty
            // list yields an empty satellites root.
            bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<satellites>\n");

            for (BaseBand band : bands) {
                bw.write(band.toXmlString());
            }


            bw.write("</satellites>");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void storeToXmlDate(){

    }

    @Override
    void editTransponder(int groupPosition, int childPosition, boolean isNewTransponder) {
        // A new transponder starts from a fresh default. An existing one is passed as serialized
        // text, so the list entry changes only when the dialog reports back.
        TrSatEditDialog dialog = TrSatEditDialog.newInstance(isNewTransponder ? Transponder.createTransponder().serialize()
                : getTransponder(groupPosition, childPosition).serialize());
        dialog.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdated(String serializedData) {
                BaseBand satellite = bands.get(groupPosition);

                // add inserts at childPosition and shifts later entries, while set replaces the
                // entry; both need childPosition within the list's bounds.
                Transponder transponder = new Gson().fromJson(serializedData, Transponder.class);
                if (isNewTransponder) {
                    satellite.getTransponders().add(childPosition, transponder);
                } else {
                    satellite.getTransponders().set(childPosition, transponder);
                }

                updateInfo();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    void editBand(int groupPosition, boolean isNewBand) {
        // This lookup and cast also run for a new band, so groupPosition must name an existing
        // entry even then.
        Satellite satellite = (Satellite) bands.get(groupPosition);
        final SatEditDialogFragment dialog = SatEditDialogFragment.newInstance(
                isNewBand ? getString(R.string.new_band) : satellite.getName(),
                isNewBand ? 0 : satellite.getPosition());

                dialog.setUpdateListener(new SatEditDialogFragment.UpdateListener() {
                    @Override
                    public void onUpdated(String name, int position) {
                        if (isNewBand) {
                            // A new satellite is appended at the end of the list, not inserted at
                            // groupPosition.
                            bands.add(new Satellite(name, position));
                        } else {
                            satellite.setName(name);
                            satellite.setPosition(position);
                        }
                        updateInfo();
                    }
                });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }
}

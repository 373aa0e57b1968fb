/*
 * Wireless tab of the editor: a BaseEditFragment with work mode WM_WRL whose list `bands` holds
 * WirelessBand entries containing WirelessTransponder items. WirelessXmlParser loads the list, and
 * storeToXml writes it to wireless.xml under a wireless root. Band names and transponders are
 * edited in dialogs. Each dialog's listener changes `bands` in place and then calls updateInfo,
 * which uses makeInfoString for the counts line.
 */
package com.eltenex.sateditor.fragments;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.WirelessBand;
import com.eltenex.base.WirelessTransponder;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.WirelessXmlParser;
import com.eltenex.sateditor.dialogs.BandEditDialogFragment;
import com.eltenex.sateditor.dialogs.TrWrlEditDialog;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class WirelessEditFragment extends BaseEditFragment {
    public WirelessEditFragment() {
        setWorkMode(Constants.WorkMode.WM_WRL);
    }

    protected int getGroupContextMenu() { return R.menu.se_wrl_context_menu; }

    @Override
    public void setEmptyBaseBand() {
        // A placeholder band is added only when the list is empty, giving new transponders a place
        // to go.
        if (bands.size() == 0) {
            WirelessBand wb = new WirelessBand(getText(R.string.sef_new_band).toString());
            bands.add(wb);
            updateInfo();
        }
    }

    @Override
    int restoreFromPreferences(){
        return preferenceHelper.getEditorSelectedWrl();
    }

    @Override
    WirelessXmlParser initParser() {
        WirelessXmlParser xmlParser = new WirelessXmlParser(getContext());
        xmlParser.setParserListener(new BaseXmlParser.ParserListener<BaseBand>() {
            @Override
            public void onParsed(ArrayList<BaseBand> baseBands) {
                // The parsed list replaces the current reference rather than being merged into it.
                bands = baseBands;
                updateInfo();
            }
        });

        return xmlParser;
    }

    /**
     * Wireless selections are not remembered, so this hook does nothing.
     */
    void storeSatName(int groupPosition, int childPosition) {

    }

    @Override
    void storeToXml() {
        // There is no empty-list check here, so an empty list truncates the file to an empty
        // wireless root. IOException is only printed.
        try (FileWriter fw = new FileWriter(xmlResHelper.getXmlFilename("wireless.xml"));
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<wireless>\n");

            for (BaseBand band : bands) {
                bw.write(band.toXmlString());
            }

            bw.write("</wireless>");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void editBand(final int groupPosition, boolean isNewBand) {
        // The dialog starts with the default new-band label or the current name of the band at
        // groupPosition.
        BandEditDialogFragment dialog = BandEditDialogFragment.newInstance(isNewBand ? getString(R.string.new_band) : bands.get(groupPosition).getName());
        dialog.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdated(String content) {
                if (isNewBand) {
                    // A new band is inserted at groupPosition, shifting the existing band there
                    // and all later ones down by one.
                    bands.add(groupPosition, new WirelessBand(content));
                } else {
                    bands.get(groupPosition).setName(content);
                }
                updateInfo();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    void editTransponder(final int groupPosition, final int childPosition, final boolean isNewTransponder) {
        // A new transponder starts from a fresh default; an existing one is passed as serialized
        // text, so the list entry changes only on update.
        TrWrlEditDialog dialog = TrWrlEditDialog.newInstance(isNewTransponder ?
                WirelessTransponder.createWirelessTransponder().serialize() :
                getTransponder(groupPosition, childPosition).serialize());

        dialog.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdated(String serializedData) {
                BaseBand band = bands.get(groupPosition);
                // Gson rebuilds the transponder from the dialog's text. add then shifts later
                // entries and set replaces one, so childPosition must be within bounds.
                WirelessTransponder transponder = new Gson().fromJson(serializedData, WirelessTransponder.class);
                if (isNewTransponder) {
                    band.getTransponders().add(childPosition, transponder);
                } else {
                    band.getTransponders().set(childPosition, transponder);
                }

                updateInfo();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    String makeInfoString(int bandsCount, int frequencyCount) {
        // For 4 bands and 12 frequencies this gives "<bands label>: 4  <frequencies label>: 12",
        // with digits in the default locale.
        return String.format(Locale.getDefault(), "%s: %d  %s: %d",
                getString(R.string.bands), bandsCount,
                getString(R.string.frequencies), frequencyCount);
    }
}

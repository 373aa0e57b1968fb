/*
 * Terrestrial tab of the editor: a BaseEditFragment with work mode WM_TER whose list `bands` holds
 * TerrestrialBand entries containing Multiplex items. TerrestrialXmlParser loads the list, and
 * storeToXml writes it to terrestrial.xml under a locations root. Band names and multiplexes are
 * edited in dialogs. Each dialog's listener changes `bands` in place and then calls updateInfo,
 * which uses makeInfoString for the counts line.
 */
package com.eltenex.sateditor.fragments;

import android.os.Bundle;

import com.eltenex.R;
import com.eltenex.base.BaseBand;
import com.eltenex.base.Multiplex;
import com.eltenex.base.TerrestrialBand;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.parsers.TerrestrialXmlParser;
import com.eltenex.sateditor.dialogs.BandEditDialogFragment;
import com.eltenex.sateditor.dialogs.TrTerrEditDialog;
import com.eltenex.sateditor.interfaces.UpdateListener;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class TerrestrialEditFragment extends BaseEditFragment {
    public TerrestrialEditFragment() {
        setWorkMode(Constants.WorkMode.WM_TER);
    }

    protected int getGroupContextMenu() { return R.menu.se_ter_context_menu; }

    @Override
    public void setEmptyBaseBand() {
        // Adds a placeholder band only when the list is empty, so a multiplex always has a band to
        // go into.
        if (bands.size() == 0) {
            TerrestrialBand band = new TerrestrialBand(getText(R.string.sef_new_band).toString());
            bands.add(band);
            updateInfo();
        }
    }

    @Override
    int restoreFromPreferences(){
        return preferenceHelper.getEditorSelectedTer();
    }

    @Override
    BaseXmlParser initParser() {
        TerrestrialXmlParser xmlParser = new TerrestrialXmlParser(getContext());
        xmlParser.setParserListener(new BaseXmlParser.ParserListener<BaseBand>() {
            @Override
            public void onParsed(ArrayList<BaseBand> baseBands) {
                // The parsed list replaces the current reference instead of being merged into it.
                bands = baseBands;
                updateInfo();
            }
        });

        return xmlParser;
    }

    @Override
    public void storeToXml() {
        // This return comes before the file is opened, so an empty list leaves the existing file
        // untouched rather than truncating it.
        if (isBandsEmpty()) return;

        // On IOException the trace is printed, and the file may be left partly written.
        try (FileWriter fw = new FileWriter(xmlResHelper.getXmlFilename("terrestrial.xml"));
             BufferedWriter bw = new BufferedWriter(fw)) {
            bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n<locations>\n");

            for (BaseBand band : bands) {
                bw.write(band.toXmlString());
            }

            bw.write("</locations>");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void storeSatName(int groupPosition, int childPosition) {

    }

    @Override
    void editTransponder(final int groupPosition, final int childPosition, final boolean isNewTransponder) {
        // A new multiplex starts from a fresh default; an existing one goes out as serialized text
        // and is written back only on update.
        TrTerrEditDialog dialog = TrTerrEditDialog.newInstance(isNewTransponder ? Multiplex.createMultiplex().serialize() : getTransponder(groupPosition, childPosition).serialize());
        dialog.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdated(String serializedData) {
                BaseBand band = bands.get(groupPosition);
                Multiplex item = new Gson().fromJson(serializedData, Multiplex.class);

                if (isNewTransponder) {
                    // add shifts later multiplexes down, while set replaces one; childPosition
                    // must lie within the list's bounds.
                    band.getTransponders().add(childPosition, item);
                } else {
                    band.getTransponders().set(childPosition, item);
                }

                updateInfo();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    void editBand(final int groupPosition, final boolean isNewBand) {
        Bundle bundle = new Bundle();
        // The dialog receives its starting name under the "band_name" argument key.
        bundle.putString("band_name", isNewBand ? getString(R.string.new_band) : bands.get(groupPosition).getName());
        BandEditDialogFragment dialog = new BandEditDialogFragment();
        dialog.setArguments(bundle);
        dialog.setUpdateListener(new UpdateListener() {
            @Override
            public void onUpdated(String content) {
                if (isNewBand) {
                    // A new band is inserted at groupPosition, which pushes the band that was
                    // there one place down.
                    bands.add(groupPosition, new TerrestrialBand(content));
                } else {
                    bands.get(groupPosition).setName(content);
                }
                updateInfo();
            }
        });

        dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    String makeInfoString(int bandsCount, int multiplexCount) {
        // For 2 bands and 15 multiplexes this gives "<bands label>: 2  <multiplexes label>: 15".
        return String.format(Locale.getDefault(), "%s: %d  %s: %d",
                getString(R.string.bands), bandsCount,
                getString(R.string.multiplexes), multiplexCount);
    }
}

/*
 * Holds the controls for choosing a Unicable device and one of its SCR slots, and keeps the choice
 * in a DiseqcUnicableEntity. Picking actions go out to a DialogRequestListener held by the host.
 * The host pushes results back through setUnicableProduct and setSelectedScr, and both call
 * checkViews to refresh the labels and report the slot's frequency. setSelectedScr also sends the
 * matching command through the inherited listener.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;
import com.eltenex.base.UnicableProduct;
import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.base.entities.DiseqcUnicableEntity;

import java.util.ArrayList;

public class DiseqcUnicable2View extends DiseqcBaseView {

    private static final int REQUEST_UNICABLE_DEVICE = 1;
    private DiseqcUnicableEntity entity;
    private Button btnUnicableSelect;
    private Button btnScrSelector;
    private DialogRequestListener requestListener;

    public DiseqcUnicable2View(Context context) {
        super(context);
        entity = new DiseqcUnicableEntity();
    }

    public DiseqcUnicable2View(Context context, AttributeSet attrs) {
        super(context, attrs);
        entity = new DiseqcUnicableEntity();

    }

    public DiseqcUnicable2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        entity = new DiseqcUnicableEntity();

    }

    public DiseqcUnicableEntity getEntity() {
        return entity;
    }

    public void setEntity(DiseqcUnicableEntity entity) {
        this.entity = entity;
    }

    public void setDiseqcRequestListener(DialogRequestListener requestListener){
        this.requestListener =  requestListener;
    }

    /**
     * checkViews calls onFrequencyChange here without a null check, so the request listener must
     * already be set.
     */
    public void setUnicableProduct(String manufacturer, UnicableProduct unicableProduct){

        entity.setUnicableProduct(unicableProduct);
        entity.setUnicableManufacturer(manufacturer);

        checkViews();
    }
    @Override
    void makeInterfaceChanges(View touchedView) {

        switch (touchedView.getId()){
            case R.id.btnUnicableSelect:

                if (requestListener != null)
                    requestListener.onDiseqcRequest(REQUEST_UNICABLE_DEVICE);
        }
    }
    /**
     * With attachToRoot true, inflate returns this view itself, so every touchable Button in the
     * layout gets this view as its click listener.
     */
    @Override
    void init(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_diseqc_unicable_2, this, true);

        btnUnicableSelect = view.findViewById(R.id.btnUnicableSelect);
        ArrayList<View> views = view.getTouchables();
        for (View touchable : views)
            if(touchable instanceof Button ) touchable.setOnClickListener(this);

        // This runs after the loop, so the lambda replaces the shared listener on the SCR button
        // if that button was among the touchables.
        btnScrSelector = view.findViewById(R.id.btnCommand);
        btnScrSelector.setOnClickListener(v -> showScrSelectionDialog());
    }

    private void showScrSelectionDialog() {
        if (requestListener != null)
            requestListener.onScrSelectRequest(this.entity);
    }

    /**
     * Only the select-all button yields a command, which is the entity's test-all command; other
     * buttons return null.
     */
    @Override
    String makeCommand(View v) {

        if (v.getId() == R.id.btnSelectAll)
            return entity.makeTestAllCommand();

        return null;
    }

    public void setPowerMode(int position) {
        if (entity != null)
            entity.setPowerMode(position);
    }

    /**
     * The cast drops the fractional part, so 1210.7 becomes 1210.
     */
    public void setIntermediateFrequency(float intermediateFrequency) {

        entity.setCurrentIF((int) intermediateFrequency);

    }

    /**
     * With no device chosen, only the device button text is reset and the SCR button is left as it
     * was. Otherwise both titles come from the entity, the SCR button is enabled and the host gets
     * the selected slot's frequency.
     */
    public void checkViews(){

        if (entity.getUnicableProduct() == null) {
            btnUnicableSelect.setText(getResources().getString(R.string.select_unicable_device));
        }else {
            btnUnicableSelect.setText(entity.getProductTitle());
            btnScrSelector.setText(entity.getSelectTitle());
            btnScrSelector.setEnabled(true);

            requestListener.onFrequencyChange(entity.getSelectedScrItem().getFrequency());
        }
    }

    @Override
    public void resetSelector() {

    }

    /**
     * The entity is updated before checkViews and the command, so both use the new slot. A DCSS
     * choice sends the 0x70 command and any other choice sends the 0x5A one, each decoded before
     * onCommandSelected.
     */
    public void setSelectedScr(int scr,int tone, int d10Port, int d11Port, int pin, boolean isDcss) {

        entity.setDTone(tone);
        entity.setPin(pin);
        entity.setD10(d10Port);
        entity.setD11(d11Port);
        entity.setSelectedPort(scr);
        entity.setLastSelectedIsDCSS(isDcss);
        checkViews();
        listener.onCommandSelected(isDcss ?  Util.decodeDiseqcCommand(entity.make0x70Command(entity.getSelectedScrItem())) :
                        Util.decodeDiseqcCommand(entity.make0x5ACommand(entity.getSelectedScrItem())));
    }

    public interface DialogRequestListener{

        void onDiseqcRequest(int requestCode);
        void onScrSelectRequest(DiseqcUnicableEntity entity);
        void onFrequencyChange(int frequency);

    }
}

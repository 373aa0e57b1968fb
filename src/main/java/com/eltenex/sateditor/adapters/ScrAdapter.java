/*
 * Fills list and drop-down rows that show an ScrItem as its scr number, led by a settable marker,
 * next to its frequency in MHz. getView and getDropDownView both go through rowView, which
 * inflates a row once, keeps its two text views in a holder stored as the view tag, and rebinds
 * that holder when the row is reused.
 */
package com.eltenex.sateditor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.eltenex.R;

import java.util.List;
import java.util.Locale;

public class ScrAdapter extends ArrayAdapter<ScrItem> {

    String marker = "";

    public ScrAdapter(@NonNull Context context, int resource, @NonNull List<ScrItem> objects) {
        super(context, resource, objects);
    }

    /**
     * The marker is read each time a row is bound, so rows drawn after this call show it, while
     * rows already on screen keep their old text until they are bound again.
     */
    public void setMarker(String marker) {
        this.marker = marker;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return rowView(convertView , position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return rowView(convertView , position);
    }

    private View rowView(View convertView , int position) {

        final ScrItem rowItem = getItem(position);

        ScrAdapter.viewHolder holder;
        View rowview;
        if (convertView == null) {
            holder = new ScrAdapter.viewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowview = inflater.inflate(R.layout.scr_item_layout,null,false);

            // Cache the views
            holder.tvScr = rowview.findViewById(R.id.scr);

            holder.tvFrequency = rowview.findViewById(R.id.frequency);

            rowview.setTag(holder);
        } else {
            rowview = convertView;
            holder = (ScrAdapter.viewHolder) rowview.getTag();
        }
        // With marker "*", scr 3 and frequency 1210 the row reads "*3:" and "1210MHz".
        holder.tvScr.setText(String.format(Locale.getDefault(), "%s%d:", marker, rowItem.getScr()));
        holder.tvFrequency.setText(String.format(Locale.getDefault(), "%dMHz", rowItem.getFrequency()));

        return rowview;
    }



    private static class viewHolder {
        TextView tvScr;
        TextView tvFrequency;
    }

}

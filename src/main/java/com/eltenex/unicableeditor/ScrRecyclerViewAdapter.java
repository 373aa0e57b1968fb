package com.eltenex.unicableeditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltenex.R;

import java.util.HashMap;
import java.util.Locale;

public class ScrRecyclerViewAdapter extends RecyclerView.Adapter<ScrRecyclerViewAdapter.ViewHolder> {

    private HashMap<Integer, Integer> scrs;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    // Row position + offset is the SCR key: keys 0..7, or 1..32 when wide.
    private int offset;

    // data is passed into the constructor
    public ScrRecyclerViewAdapter(Context context, HashMap<Integer, Integer> scrs, boolean wide) {
        this.mInflater = LayoutInflater.from(context);
        this.scrs = new HashMap<>();
        this.offset = wide ? 1 : 0;
        for (int i = 0; i < (wide ? 32 : 8); i++) {
            int key = (i + offset);
            this.scrs.put(key, scrs.get(key) == null ? 0 : scrs.get(key));
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recycler_view_unicable_scr_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the view elements for each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvScr.setText(String.format(Locale.getDefault(), "%d", position + offset));
        int freq = scrs.get(position + offset) == null ? 0 : scrs.get(position + offset);
        holder.tvFrequency.setText(String.format(Locale.getDefault(), "%d", freq));
        // A frequency of 0 marks an unset slot, drawn at 40% alpha.
        holder.tvScr.setAlpha(freq == 0 ? 0.4f : 1.0f);
        holder.tvFrequency.setAlpha(freq == 0 ? 0.4f : 1.0f);
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return scrs.size();
    }

    public String getFrequency(int scr) {
        // scr is a row position (0-based); other positions have no entry and fail on toString.
        return scrs.get(scr + offset).toString();
    }

    public void setFrequency(int scr, String scrFrequency) {
        int freq;
        try {
            freq = Integer.parseInt(scrFrequency);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            freq = 0;
        }
        this.scrs.put(scr + offset, freq);
    }

    public HashMap<Integer, Integer> getScrs() {
        // This is the live map, so later setFrequency calls show through it.
        return scrs;
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView tvScr;
        TextView tvFrequency;

        ViewHolder(View itemView) {
            super(itemView);
            tvScr = itemView.findViewById(R.id.tvScr);
            tvFrequency = itemView.findViewById(R.id.tvFreq);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be RecyclerView.NO_POSITION while an item is being removed.
            if (mClickListener != null)
                mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}

/*
 * List adapter that shows each string in a built-in one-line row, colouring the single entry equal
 * to the given highlight string with the app's accent colour and every other entry white. The
 * constructor resolves both colours once, and getView reuses or inflates a row and then picks its
 * colour by position.
 */
package com.eltenex.finder500.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.eltenex.R;

import java.util.ArrayList;

public class OneOrangeArrayAdapter extends ArrayAdapter
{

    private final int accentColor;
    private final int defaultColor;
    private String orangeItem;

    public OneOrangeArrayAdapter(Context context, ArrayList<String> values, String orangeItem)
    {
        super(context, android.R.layout.simple_list_item_1, values);
        this.orangeItem = orangeItem;
        this.accentColor = ContextCompat.getColor(getContext(), R.color.colorSnr);
        this.defaultColor = Color.WHITE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        String value = (String) getItem(position);

        if (convertView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        TextView textView = convertView.findViewById(android.R.id.text1);
        textView.setText(value);
        // Both branches set a colour because a recycled row keeps the colour it had before. A null
        // highlight string matches no row.
        if (value.equals(orangeItem))
            textView.setTextColor(accentColor);
        else
            textView.setTextColor(defaultColor);
        return convertView;
    }
}

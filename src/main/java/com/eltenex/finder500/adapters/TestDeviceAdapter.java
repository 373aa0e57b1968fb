/*
 * List adapter that shows each check result in the test_item layout as a numbered line plus its
 * report text. Both are green when the test passed and red otherwise. A row is inflated only when
 * no recycled view is supplied.
 */
package com.eltenex.finder500.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.reports.Check.CheckBaseItem;

import java.util.ArrayList;
import java.util.Locale;

public class TestDeviceAdapter extends ArrayAdapter<CheckBaseItem> {

    private Context context;


    public TestDeviceAdapter(Context context, ArrayList<CheckBaseItem> values) {
        super(context, R.layout.test_item, values);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.test_item, null);
        }
        CheckBaseItem checkBaseItem = getItem(position);
        // For a null item the row is returned untouched, so a recycled view still shows the text
        // and colours of the item it last held.
        if (checkBaseItem != null) {
            TextView testNumber = convertView.findViewById(R.id.number);
            // The number gets a trailing colon, so test 3 shows as "3:". The %d format needs
            // getTestNumber to return an integral type, or String.format throws.
            testNumber.setText(String.format(Locale.getDefault(), "%d:", checkBaseItem.getTestNumber()));
            testNumber.setTextColor(checkBaseItem.isTestPassed() ? Color.GREEN : Color.RED);
            TextView testResults = convertView.findViewById(R.id.results);
            testResults.setText(checkBaseItem.getReportResults());
            testResults.setTextColor(checkBaseItem.isTestPassed() ?  Color.GREEN: Color.RED);
        }

        return convertView;
    }

}

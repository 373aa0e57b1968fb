/*
 * List adapter that renders each SdtDescriptor into the sdt_item layout, filling four text views:
 * provider name, service name, a bracketed service type and the sid. A row is inflated only when
 * no recycled view is passed in. Every field is rewritten on each call, so a reused row never
 * shows stale text.
 */
package com.eltenex.finder500.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.base.SdtDescriptor;

import java.util.ArrayList;
import java.util.Locale;

@SuppressWarnings("unused")
public class SdtAdapter extends ArrayAdapter<SdtDescriptor>
{

    private Context context;

    public SdtAdapter(Context context, ArrayList<SdtDescriptor> values)
    {
        super(context, R.layout.sdt_item, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        SdtDescriptor value = getItem(position);
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.sdt_item, null);
        }
        TextView textView = convertView.findViewById(R.id.provider);
        textView.setText(value.getServiceProviderName());
        textView = convertView.findViewById(R.id.service_name);
        textView.setText(value.getServiceName());
        textView = convertView.findViewById(R.id.service_type);
        // The brackets hold the service type, followed by ":$" when getPaid is true. For example,
        // a type that prints as TV gives "[TV:$]" when paid and "[TV]" otherwise.
        textView.setText(String.format(Locale.getDefault(), "[%s%s]", value.getServiceType(), value.getPaid() ? ":$" : ""));

        textView = convertView.findViewById(R.id.sid);
        // Prints, for example, "sid:101" for a SID of 101. Because %s is used, any type returned
        // by getSID is accepted.
        textView.setText(String.format(Locale.getDefault(), "sid:%s", value.getSID()));

        return convertView;
    }
}

/*
 * Shows four port buttons for one command set: init inflates the layout into this view, tags each
 * button with its port number 1 to 4 and attaches the click listener from DiseqcBaseView, which
 * turns the tag into a command through the helper. setDiseqcHelper installs Diseqc10Helper's
 * instance in the static field, so it has to be called before the first click.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;
import com.eltenex.finder500.helpers.Diseqc10Helper;

public class Diseqc10View extends DiseqcBaseView {

    public Diseqc10View(Context context) {
        super(context);
        init(context);
    }

    public Diseqc10View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Diseqc10View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.view_diseqc_10, this, true);
        Button bt = (Button) v.findViewById(R.id.btPort1);
        bt.setTag(1);
        bt.setOnClickListener(diseqcOnClickListener);
        // The first button's text color is saved so the base view can restore it when the
        // highlight moves to another button.
        defaultColor = bt.getTextColors().getDefaultColor();
        bt = (Button) v.findViewById(R.id.btPort2);
        bt.setTag(2);
        bt.setOnClickListener(diseqcOnClickListener);
        bt = (Button) v.findViewById(R.id.btPort3);
        bt.setTag(3);
        bt.setOnClickListener(diseqcOnClickListener);
        bt = (Button) v.findViewById(R.id.btPort4);
        bt.setTag(4);
        bt.setOnClickListener(diseqcOnClickListener);
    }

    @Override
    public void setDiseqcHelper() {
        // The field is static, so this helper serves every DiseqcBaseView until another subclass
        // replaces it.
        diseqcHelper = Diseqc10Helper.getInstance();
    }
}

/*
 * Does the same job as the four-port view, but finds its buttons instead of naming them: every
 * touchable Button in the inflated layout is tagged with the number on its label and wired to the
 * base click listener. setDiseqcHelper installs the object returned by Diseqc11Helper.getInstance.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;
import com.eltenex.finder500.helpers.Diseqc11Helper;

import java.util.ArrayList;

public class Diseqc11View extends DiseqcBaseView {

    public Diseqc11View(Context context) {
        super(context);
        init(context);
    }

    public Diseqc11View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Diseqc11View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v =  inflater.inflate(R.layout.view_diseqc_11, this, true);
        ArrayList<View> touchables = v.getTouchables();
        for (View touchable : touchables) {
            if (touchable instanceof Button) {
                // The label text must be a plain integer such as "7"; any other label throws
                // NumberFormatException while the view is built.
                touchable.setTag(Integer.parseInt(String.valueOf(((Button) touchable).getText())));
                touchable.setOnClickListener(diseqcOnClickListener);
            }
        }
    }

    @Override
    public void setDiseqcHelper() {
        diseqcHelper =  Diseqc11Helper.getInstance();
    }
}

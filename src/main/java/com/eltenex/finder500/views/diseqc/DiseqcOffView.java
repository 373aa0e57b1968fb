/*
 * Shows the DiSEqC-off layout and turns a press on any of its Buttons into a command taken from
 * that button's tag.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;

public class DiseqcOffView extends DiseqcBaseView implements View.OnClickListener {

    public DiseqcOffView(Context context) {
        super(context);
    }

    public DiseqcOffView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOffView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_off,this,true);
        for (View v: view.getTouchables()){
            if (v instanceof Button){
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    String makeCommand(View view) {
        // The tag is the command text itself; a button without a tag would throw a
        // NullPointerException here.
        return view.getTag().toString();
    }

}

/*
 * Shows a one-line reset layout and sends the pressed Button's tag as the command, unchanged.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLineReset extends DiseqcBaseView {

    public DiseqcOneLineReset(Context context) {
        super(context);
    }

    public DiseqcOneLineReset(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineReset(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        // Keeps the listener in the listener field inherited from DiseqcBaseView.
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_reset,this,true);
        for (View v: view.getTouchables()){
            if (v instanceof Button){
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    String makeCommand(View view) {
        // The tag is used verbatim; a wired button without a tag would throw a
        // NullPointerException here.
        return view.getTag().toString();
    }
}

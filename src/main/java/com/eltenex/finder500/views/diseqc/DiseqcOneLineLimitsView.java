/*
 * Shows a one-line layout for limit commands. It wires each Button to this view's click handling
 * and uses the pressed button's tag as the command.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLineLimitsView extends DiseqcBaseView {


    public DiseqcOneLineLimitsView(Context context) {
        super(context);
    }

    public DiseqcOneLineLimitsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineLimitsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        // Keeps the listener in the listener field inherited from DiseqcBaseView.
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_limits,this,true);
        for (View v: view.getTouchables()){
            if (v instanceof Button){
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    String makeCommand(View view) {
        // Passes the tag through unchanged, with no parameter substitution, so each button's tag
        // must hold its full command.
        return view.getTag().toString();
    }
}

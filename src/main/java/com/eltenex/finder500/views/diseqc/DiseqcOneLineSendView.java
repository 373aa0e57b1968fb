/*
 * Shows a one-line send layout in which any Button sends the command returned by getCommand(),
 * whichever button was pressed.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLineSendView extends DiseqcBaseView {

    public DiseqcOneLineSendView(Context context) {
        super(context);
    }

    public DiseqcOneLineSendView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineSendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        // Keeps the listener in the listener field inherited from DiseqcBaseView.
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_send,this,true);
        for (View v: view.getTouchables()){
            if (v instanceof Button){
                v.setOnClickListener(this);
            }
        }
    }
    @Override
    String makeCommand(View view) {
        // The clicked view is ignored, so every button in the layout sends the same command.
        return getCommand();
    }
}

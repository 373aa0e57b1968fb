/*
 * Shows a one-line layout for continuous motor movement. Only its ImageButtons are wired, and each
 * press uses the pressed button's tag as the command.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLineMotorContView extends DiseqcBaseView {

    public DiseqcOneLineMotorContView(Context context) {
        super(context);
    }

    public DiseqcOneLineMotorContView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineMotorContView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        // Keeps the listener in the listener field inherited from DiseqcBaseView.
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_move_continuously,this,true);
        for (View v: view.getTouchables()){
            // Only ImageButtons are wired; a plain Button in this layout would not reach this
            // view's click handling.
            if (v instanceof ImageButton){
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    String makeCommand(View view) {
        // Returns the tag as it stands; a wired ImageButton without a tag would throw a
        // NullPointerException.
        return view.getTag().toString();
    }
}

/*
 * Shows a step-move layout whose ImageButtons build a command from their tag and the step count
 * typed into tvParameter. makeCommand checks the count and inserts its negation, as a byte, into
 * the tag's %02X placeholder.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLineMotorStepsView extends DiseqcBaseView {
    TextView tvParameter;
    public DiseqcOneLineMotorStepsView(Context context) {
        super(context);
    }

    public DiseqcOneLineMotorStepsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineMotorStepsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_move_step, this, true);
        tvParameter = view.findViewById(R.id.tvParameter);
        for (View v : view.getTouchables()) {

            if ((v instanceof ImageButton)) v.setOnClickListener(this);
        }
    }

    @Override
    String makeCommand(View view) {
        String command = view.getTag().toString();
        //send custom param
        int param = getParam();
        // Non-numeric text reads as 0 and also fails this range check. The error is shown on the
        // field, and the null result means no command was built.
        if (param < 1 || param > 127) {
            tvParameter.setError("Steps diapason: 1...127");
            return null;
        } else if (command.contains("%02X")) { //need custom param
            // 256 minus the count gives the byte form of the negative count. For example, 10 steps
            // gives 246, which is "F6"; 1 gives "FF", and 127 gives "81".
            command = String.format(command, 256 - param);
        }
        return command;
    }

    private int getParam() {
        String text = tvParameter.getText().toString();
        int param = 0;
        try {
            // Text that isn't an integer leaves param at 0, which makeCommand rejects.
            param = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return param;
    }

}

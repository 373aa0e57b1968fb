/*
 * Shows a one-line layout with a parameter field and a goto button. Pressing the button takes the
 * command from getCommand(), and when it holds %02X, the typed number is filled in as uppercase
 * hex.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLineParameterView extends DiseqcBaseView {

    TextView tvParameter;

    public DiseqcOneLineParameterView(Context context) {
        super(context);
    }

    public DiseqcOneLineParameterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLineParameterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_send_parameter, this, true);
        tvParameter = view.findViewById(R.id.tvParameter);
        // Only the goto button is wired; other touchables in this layout send nothing.
        view.findViewById(R.id.btnGoto).setOnClickListener(this);
    }

    @Override
    String makeCommand(View view) {
        String command = getCommand();
        // %02X pads to at least two digits, so 12 gives "0C" and 255 gives "FF". Values outside
        // 0..255 are not clipped: 256 gives "100" and -1 gives "FFFFFFFF".
        if (command.contains("%02X")) {
            command = String.format(command, getParam());
        }
        return command;
    }

    private int getParam() {
        String text = tvParameter.getText().toString();
        int param = 0;
        try {
            // Empty or non-numeric text falls back to 0, which formats as "00".
            param = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return param;
    }
}

/*
 * Shows a one-line position layout in which each Button sends its tag as the command. When the tag
 * holds %02X, the number typed into tvParameter is filled in as two-digit uppercase hex.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcOneLinePositionView extends DiseqcBaseView {
    TextView tvParameter;
    public DiseqcOneLinePositionView(Context context) {
        super(context);
    }

    public DiseqcOneLinePositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcOneLinePositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setDiseqcCommandListener(DiseqcCommandListener listener) {
        this.listener = listener;
    }

    @Override
    void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_diseqc_one_line_position, this, true);
        tvParameter = view.findViewById(R.id.tvParameter);
        for (View v : view.getTouchables()) {

            // Only Buttons are wired; ImageButtons in this layout would not reach this view.
            if ((v instanceof Button)) v.setOnClickListener(this);
        }
    }

    @Override
    String makeCommand(View view) {
        String command = view.getTag().toString();
        // Tags without %02X are sent as they are. Others take the typed number in hex, so 5 gives
        // "05" and 26 gives "1A".
        if (command.contains("%02X")) {
            command = String.format(command,getParam());
        }
        return command;
    }
    private int getParam() {
        String text = tvParameter.getText().toString();
        int param = 0;
        try {
            // Unparseable input becomes 0, so the command carries "00".
            param = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return param;
    }
}

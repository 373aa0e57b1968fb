/*
 * Panel of buttons inflated from a layout; each click goes through the base onClick, which
 * highlights the pressed button and then builds a command string from the button's tag. A nonzero
 * LNB power mode shifts the tag's value before it is formatted as one hex digit.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.eltenex.R;

import java.util.Locale;

public class Diseqc10View extends DiseqcBaseView implements View.OnClickListener{
    /**
     * Sentinel -1 means "not captured yet"; the first click stores the button's own text colour
     * here, so restoring undoes the highlight.
     */
    int defaultColor = -1;
    private Button lastTouchedButton = null;

    private int lnbPowerMode;

    public Diseqc10View(Context context) {
        super(context);
    }

    public Diseqc10View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Diseqc10View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.view_diseqc_10, this, true);
        for (View button: v.getTouchables()) {
            if (button instanceof Button) {
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    void makeInterfaceChanges(View button) {
        Button b = findViewById(button.getId());
        // Captured before changeLastButton recolours anything, so the stored colour is the
        // unhighlighted one.
        if (defaultColor == -1) defaultColor = b.getTextColors().getDefaultColor();
        changeLastButton(b);
    }

    @Override
    String makeCommand(View view) {
        String command;

        int param = 0;
        try {
            param = Integer.parseInt(view.getTag().toString());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // A mode above zero adds mode - 2: mode 1 subtracts 1, mode 2 adds nothing and mode 3 adds
        // 1.
        if (lnbPowerMode > 0) {
            param+=lnbPowerMode -2;
        }

        // For example, tag "3" with mode 3 gives param 4 and "[E0 10 38 F4]"; %1X writes the value
        // in uppercase hex.
        command = String.format(Locale.getDefault(),"[E0 10 38 F%1X]", param);
        return command;
    }

    void changeLastButton(Button b) {
        if (lastTouchedButton != null) lastTouchedButton.setTextColor(defaultColor);
        lastTouchedButton = b;
        lastTouchedButton.setTextColor(ContextCompat.getColor(getContext(),R.color.colorSnr));
    }

    /**
     * Only the text colour is restored; lastTouchedButton keeps its reference, and the next click
     * resets it again.
     */
    public void resetSelector() {
        if (lastTouchedButton != null) lastTouchedButton.setTextColor(defaultColor);
    }

    public void setLnbPowerMode(int lnbPowerMode) {
        this.lnbPowerMode = lnbPowerMode;
    }
}

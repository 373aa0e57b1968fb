/*
 * Same clickable panel as Diseqc10View, with highlighting inherited, but inflated from another
 * layout. Each button's tag is built from its label, and the command appends that tag directly, so
 * the LNB power mode plays no part.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.eltenex.R;

public class Diseqc11View extends Diseqc10View {


    public Diseqc11View(Context context) {
        super(context);
    }

    public Diseqc11View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Diseqc11View(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.view_diseqc_11, this, true);
        int param;
        for (View button: v.getTouchables()) {
            if (button instanceof Button) {
                // The label must be a decimal number, or parseInt throws while the view is being
                // constructed. A label of 12 gives 11 and the tag "B".
                param = Integer.parseInt(String.valueOf(((Button) button).getText())) - 1;
                button.setTag(String.format("%1X",param));
                button.setOnClickListener(this);
            }
        }
    }

    @Override
    String makeCommand(View button) {
        // The tag is already a hex digit, so a button labelled 12 sends "[E0 10 39 FB]".
        return "[E0 10 39 F" + button.getTag() + "]";
    }
}

/*
 * Holds the click handling shared by the port-selection views: a click reads the button's integer
 * tag, gets the matching command from the static helper, passes it to the listener, then
 * highlights the button. Subclasses add the buttons; setDiseqcHelper and setDiseqcListener must
 * both be called before any click, because onClick uses both without checks.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.eltenex.R;
import com.eltenex.finder500.helpers.DiseqcBaseHelper;

public class DiseqcBaseView extends RelativeLayout {

    public static DiseqcBaseHelper diseqcHelper;
    private DiseqcListener listener;
    private Button lastTouchedButton = null;
    /**
     * A value of -1 means no default text color has been recorded yet.
     */
    int defaultColor = -1;
    OnClickListener diseqcOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The button is looked up again by the clicked view's id; if ids repeat in this
            // layout, the first match is used.
            Button bt = (Button) findViewById(v.getId());

            int tag = (int) bt.getTag();
            if (defaultColor == -1) {
                ColorStateList colors = bt.getTextColors();
                defaultColor = colors.getDefaultColor();
            }

            listener.onCommandSelected(diseqcHelper.makeCommand(tag));

            changeLastButton(bt);

        }
    };

    public DiseqcBaseView(Context context) {
        super(context);
    }

    public DiseqcBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setDiseqcListener(DiseqcListener listener) {
        this.listener = listener;
    }

    private void changeLastButton(Button view) {

        if (lastTouchedButton != null) {
            lastTouchedButton.setTextColor(defaultColor);
        }

        lastTouchedButton = view;
        lastTouchedButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorSnr));

    }

    /**
     * Clears the highlight but keeps the reference, so the next click restores that button once
     * more.
     */
    public void resetSelector() {
        if (lastTouchedButton != null) {
            lastTouchedButton.setTextColor(defaultColor);
        }
    }

    public void setDiseqcHelper() {
    }

    public interface DiseqcListener {
        void onCommandSelected(byte[] command);
    }
}

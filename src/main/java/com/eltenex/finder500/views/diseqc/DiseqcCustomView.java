/*
 * Panel inflated from the custom layout, whose Button and ImageButton children all use the
 * inherited onClick. makeCommand is not overridden, so clicks use the base version. resetSelector
 * does nothing because this panel keeps no selection.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.eltenex.R;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;

public class DiseqcCustomView extends DiseqcBaseView {

    /**
     * Stores the listener the same way the inherited setter does.
     */
    public void setDiseqcCommandListener(DiseqcCommandListener dcl) {
        this.listener = dcl;
    }

    public DiseqcCustomView(Context context) {
        super(context);
    }

    public DiseqcCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DiseqcCustomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void init(Context context) {
        LayoutInflater li = LayoutInflater.from(context);
        View v = li.inflate(R.layout.view_diseqc_custom, this, true);
        for (View button: v.getTouchables()) {
            // ImageButton is accepted as well, unlike the Button-only loop in Diseqc10View, so
            // icon buttons in the layout also send commands.
            if ((button instanceof Button) || (button instanceof ImageButton)) {
                button.setOnClickListener(this);
            }
        }

    }

    @Override
    public void resetSelector() {
        // do nothing;
    }
}

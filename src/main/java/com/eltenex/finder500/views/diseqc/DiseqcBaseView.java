/*
 * Base for the DiSEqC panels: every constructor runs the init hook, in which subclasses inflate
 * their layout and wire click handlers. On a click, onClick first lets the subclass update its UI,
 * then asks it for a command string, decodes that string to bytes with Util and hands them to the
 * listener.
 */
package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.eltenex.finder500.base.Util;
import com.eltenex.finder500.interfaces.DiseqcCommandListener;
import com.eltenex.finder500.interfaces.DiseqcInterface;

public class DiseqcBaseView extends RelativeLayout implements DiseqcInterface, View.OnClickListener {

    DiseqcCommandListener listener;

    public DiseqcBaseView(Context context) {
        super(context);
        init(context);
    }

    public void setDiseqcCommandListener(DiseqcCommandListener dcl) {
        this.listener = dcl;
    }

    public DiseqcBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DiseqcBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * This runs inside the super constructor, before subclass field initializers are applied, so
     * an override must not depend on them.
     */
    void init(Context context) {}

    public String getCommand() {
        return command;
    }

    public void resetSelector() {

    }


    void setCommand(String command) {
        this.command = command;
    }

    private String command;

    void makeInterfaceChanges(View button) {};
    /**
     * Returns null by default; panels that send commands from onClick override it.
     */
    String makeCommand(View button) { return null; }

    @Override
    public void onClick(View v) {
        // The UI is updated before the command is built and sent, so the highlight changes even if
        // sending fails.
        makeInterfaceChanges(v);
        listener.onCommandSelected(Util.decodeDiseqcCommand(makeCommand(v)));
    }
}

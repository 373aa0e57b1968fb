package com.eltenex.finder500.views.diseqc;

import android.content.Context;
import android.util.AttributeSet;

public class Diseqc12ElevationPagerView extends Diseqc12PagerView {

    public Diseqc12ElevationPagerView(Context context) {
        super(context);
    }

    public Diseqc12ElevationPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Diseqc12ElevationPagerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Changes byte 3 from 0x31 to 0x32 only when byte 2 is 0xE0, editing the array in place. The
     * array needs at least four bytes; null (steps refused by the page) passes through.
     */
    @Override
    byte[] prepareCommand(byte[] command) {
        if (command != null && command[2] == (byte) 0xE0 && command[3] == (byte) 0x31) {
            command[3] = (byte) 0x32;
        }
        return command;
    }
}

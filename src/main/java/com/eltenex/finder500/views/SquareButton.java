/*
 * Makes the button square by measuring with the width spec for both dimensions.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button as high as it is wide: the height follows the width the layout gives it.
 */
public class SquareButton extends Button {

    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: a width spec of exactly 120 px also becomes the height spec, giving a 120 by
        // 120 button.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}

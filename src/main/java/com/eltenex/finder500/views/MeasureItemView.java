/*
 * Shows one measurement as a title-and-value row inflated from a layout. setItem binds a
 * FloatMeasureItem so that every change it reports rewrites the value text. Each value update is
 * then passed to an optional listener. Text size is set in scaled pixels, and both text views are
 * capped in height to match it.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.eltenex.R;
import com.eltenex.finder500.base.measures.FloatMeasureItem;

public class MeasureItemView extends RelativeLayout {

    private Context mContext;
    private String title;
    private FloatMeasureItem mItem;
    private TextView tvTitle;
    private TextView tvValue;
    private BaseMeasureItemViewListener listener;

    public MeasureItemView(Context context) {
        super(context);
        init(context);
    }

    public MeasureItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MeasureItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setBaseMeasureItemViewListener(BaseMeasureItemViewListener listener){
        this.listener = listener;
    }

    private void init(Context context) {
        mContext = context;
        // With this as the root, the inflated views are attached to this layout, and the lookups
        // below search among them.
        View v = inflate(context, R.layout.measure_item_view, this);

        tvTitle = v.findViewById(R.id.tvTitle);
        tvValue = v.findViewById(R.id.tvValue);
    }

    private void setValue(String value) {
        // The listener hears every update, including the first one from setItem, so a listener set
        // before setItem also receives the initial value.
        tvValue.setText(value);
        if(listener!=null){
            listener.onItemViewChanged(this);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // super is not called, so only the title colour changes and the view's own selected state
        // stays as it was.
        if (selected)
            tvTitle.setTextColor(ContextCompat.getColor(mContext, android.R.color.white));
        else
            tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.colorLightGray));
    }

    public FloatMeasureItem getItem() {
        return mItem;
    }

    public void setItem(FloatMeasureItem item) {
        mItem = item;
        // The lambda ignores its argument and formats the captured item.
        item.setMeasureItemListener(measureItem -> setValue(item.valueToString()));
        setValue(item.valueToString());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        tvTitle.setText(title);
    }

    public void decreaseTextSize() {
        // Converts the title's pixel size back to sp and then takes off one: 28 px at
        // scaledDensity 2 is 14 sp, which becomes 13 sp.
        float size = (tvTitle.getTextSize() / getResources().getDisplayMetrics().scaledDensity) - 1f;
        setTextSize(size);

    }

    public void setTextSize(float size) {
        float sdp = getResources().getDisplayMetrics().scaledDensity;
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        tvValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // The height cap is the text size plus 4 sp, in pixels: size 13 at scaledDensity 2 gives
        // (int)(2 * 17) = 34.
        tvTitle.setMaxHeight((int) (sdp * (size + 4)));
        tvValue.setMaxHeight((int) (sdp * (size + 4)));
    }

    public float getSizeSp() {
        return tvTitle.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
    }

    public String valueToString() {
        // Needs setItem to have been called first, because mItem is null until then.
        return mItem.valueToString();
    }

    /**
     * Called from setValue with the view whose value text has just changed.
     */
    public interface BaseMeasureItemViewListener{
        void onItemViewChanged(MeasureItemView view);
    }
}

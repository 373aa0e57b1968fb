/*
 * Draws a horizontal bar gauge for one FloatMeasureItem, which supplies the minimum, maximum,
 * current value and tick divisions. onMeasure turns the item's range into a pixels-per-unit weight
 * and stores a pixel x for each division, after setContainer has sized the paints from the
 * measured size. onDraw reads those cached positions to paint ticks, labels, the value bar, a peak
 * marker, a noise bar and the outline. invalidateView must be called after the value or flags
 * change: it updates the peak hold, picks colours from the mode and the lock flags, then schedules
 * a redraw.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.eltenex.R;
import com.eltenex.finder500.base.Division;
import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.interfaces.Constants;

public class ScaleView extends View {

    private static final String TAG = "ScaleView";
    /**
     * Peak hold time in milliseconds: a lower value replaces peakLevel only after this long since
     * the peak was last raised.
     */
    private static final long MAX_LEVEL_EXPO_TIME = 1000;

    private int mHeight;
    private int mWidth;

    private Paint outlinePaint;
    private Paint mainLevelPaint;

    private Paint noiseLevelPaint;
    private float noiseLevel;

    private Paint legendPaint;
    private Paint peakLevelPaint;
    /**
     * Length of the peak marker in halfOutlineWidth units: 8 for SPECTRUM and 4 for MEASURES.
     */
    private int peakWidth;

    private float peakLevel;
    private long maxLevelTime;

    /**
     * Pixel height of the bar area; the space below it holds the tick extensions and the labels.
     */
    private float scaleHeight;
    private FloatMeasureItem measureItem;
    private float halfOutlineWidth;
    /**
     * Pixels per measure unit. For example, a width of 400 with min -10 and max 30 gives 400 / 40
     * = 10 px per unit.
     */
    private float xWeight;

    private boolean isPerOk;
    private boolean isNoiseOk;

    private Constants.ScaleViewMode mode;

    private boolean isFecDetected;
    private Context context;
    private Constants.Container container;

    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Paint sizes stay at zero here; setContainer sets them from the measured size when onMeasure
     * runs.
     */
    private void init(Context context) {
        outlinePaint = new Paint();
        outlinePaint.setStyle(Paint.Style.STROKE);
        legendPaint = new Paint();
        mainLevelPaint = new Paint();
        noiseLevelPaint = new Paint();
        peakLevelPaint = new Paint();
        isFecDetected = false;
        isPerOk = false;
        isNoiseOk = false;
        mode = Constants.ScaleViewMode.SNR;
        container = Constants.Container.SPECTRUM;
        this.context = context;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an item there is no range to map, so the sizes, xWeight and division positions
        // keep their old values and onDraw also returns early.
        if (measureItem == null) return;
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // Re-applies the container so text size, stroke widths and scaleHeight follow the new
        // measured size; a setContainer call made before layout only sees zero sizes.
        setContainer(container);
        xWeight = (float) mWidth / (measureItem.getMaxValue() - measureItem.getMinValue());
        float x;
        for (Division<Float> div: measureItem.getDivisions()) {
            x = (div.getValue() - measureItem.getMinValue()) * xWeight;
            // End ticks move inward by half the outline stroke so they sit on the outline instead
            // of being clipped at the view edge. With a width of 400 in SPECTRUM, halfOutlineWidth
            // is 1, so the min tick lands at x = 1 and the max tick at x = 399.
            if (div.getValue() == measureItem.getMinValue()) x += halfOutlineWidth;
            else if (div.getValue() == measureItem.getMaxValue()) x -= halfOutlineWidth;
            div.setRelativeValue(x);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (measureItem == null) return;
        for (Division<Float> div: measureItem.getDivisions()) {
            // Each tick runs from the top outline to the bottom of the bar; a labelled division
            // (position not NONE) reaches three half-widths further down toward its label.
            canvas.drawLine(div.getRelativeValue(),
                    halfOutlineWidth, // y1
                    div.getRelativeValue(),
                    scaleHeight + (div.getPosition() != Division.DivPosition.NONE ? halfOutlineWidth * 3 : 0), // y2
                    outlinePaint);

            float width;
            // A LEFT label ends two half-widths to the left of its tick, and a RIGHT label starts
            // two half-widths to the right of it. Both use the bottom of the view as the baseline;
            // any other position gets no label.
            switch (div.getPosition()) {
                case LEFT:
                    width = legendPaint.measureText(div.getLabel());
                    canvas.drawText(div.getLabel(),
                            div.getRelativeValue() - width - halfOutlineWidth * 2,
                            mHeight,
                            legendPaint);
                    break;
                case RIGHT:
                    canvas.drawText(div.getLabel(),
                            div.getRelativeValue() + halfOutlineWidth * 2,
                            mHeight,
                            legendPaint);
            }
        }

        // The value bar runs from x = 0 to the current value, centred vertically at half the bar
        // height, with a stroke half as thick as the bar.
        float scaleX = (measureItem.getScaleValue() - measureItem.getMinValue()) * xWeight;
        canvas.drawLine(0, scaleHeight/2, scaleX, scaleHeight/2, mainLevelPaint);

        float peakPositionX = (peakLevel - measureItem.getMinValue()) * xWeight;
        // The marker ends at the peak's x and extends left by peakWidth half-widths, so in
        // SPECTRUM at width 400 it is 8 px long. Its stroke fills the bar height minus the
        // outline.
        canvas.drawLine(peakPositionX - (halfOutlineWidth*peakWidth),scaleHeight / 2, peakPositionX, scaleHeight / 2, peakLevelPaint);

        float noisePosX = (noiseLevel - measureItem.getMinValue()) * xWeight;
        // Drawn after the value bar at the same height and thickness, so it covers that bar from 0
        // up to the noise level; modes that set a transparent noise colour leave the value bar
        // fully visible.
        canvas.drawLine(0, scaleHeight/2, noisePosX, scaleHeight/2, noiseLevelPaint);

        // Drawn last, so the outline stays on top of all the bars.
        canvas.drawRect(halfOutlineWidth, // x1
                halfOutlineWidth, // y1,
                mWidth - halfOutlineWidth, // x2
                scaleHeight - halfOutlineWidth, // y2
                outlinePaint); // paint

    }

    public void invalidateView() {

        if (measureItem == null) return;

        // A value at or above the peak raises the peak and restarts the hold timer. For example,
        // with a peak of 20 set at t = 0, a value of 15 at t = 500 ms keeps 20, and a value of 15
        // at t = 1200 ms drops the peak to 15.
        if (measureItem.getScaleValue() >= peakLevel) {
            peakLevel = measureItem.getScaleValue();
            maxLevelTime = System.currentTimeMillis();
        }
        else {
            if (System.currentTimeMillis() - maxLevelTime > MAX_LEVEL_EXPO_TIME) {
                peakLevel = measureItem.getScaleValue();
            }
        }

        switch (mode) {
            case PWR:
                mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                break;

            case SNR:
            case MER:
                // For SNR and MER the noise flag decides first. When noise is not OK, both bars
                // use the no-lock colour and the noise bar is hidden. When it is OK, the colour is
                // locked if PER is OK, otherwise per-locked if FEC is detected, otherwise no-lock.
                // In all three of these cases the noise bar shows in the no-lock colour.
                if (!isNoiseOk) {
                    mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                }
                else {
                    if (isPerOk) {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                        noiseLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    }
                    else if (isFecDetected) {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                        noiseLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    }
                    else {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                        noiseLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    }
                }
                break;

            case SN:
                mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                break;

            case CBER:
                // CBER follows the same noise and PER choice but has no FEC case, and it always
                // hides the noise bar afterwards.
                if (!isNoiseOk) {
                    mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                    peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorNoLocked));
                }
                else {
                    if (isPerOk) {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorLocked));
                    }
                    else {
                        mainLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                        peakLevelPaint.setColor(ContextCompat.getColor(context, R.color.colorPerLocked));
                    }
                }
                noiseLevelPaint.setColor(ContextCompat.getColor(context, android.R.color.transparent));
                break;
        }
        invalidate();
    }

    /**
     * If the view was already measured without an item, onMeasure returned early, so xWeight and
     * the division positions stay unset until the next measure pass.
     */
    public void setItem(MeasureItemView item) {
        this.measureItem = item.getItem();
    }

    /**
     * Given in the same units as the item's min and max, because onDraw maps it with the same
     * weight.
     */
    public void setNoiseLevel(float noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    public Constants.ScaleViewMode getMode() {
        return mode;
    }

    /**
     * This setter and the flag setters below only store the value; the colours change on the next
     * invalidateView call.
     */
    public void setMode(Constants.ScaleViewMode mode) {
        this.mode = mode;
    }

    public void setPerOk(boolean perOk) {
        this.isPerOk = perOk;
    }

    public void setNoiseOk(boolean noiseOk) {
        this.isNoiseOk = noiseOk;
    }

    public void setFecDetected(boolean fecDetected) {
        isFecDetected = fecDetected;
    }

    /**
     * All sizes are proportions of the measured view. For example, at 400 x 50, SPECTRUM gives
     * text 20, bar 30, half-width 1, value stroke 15, peak stroke 28 and outline 2, while MEASURES
     * gives text 15, bar 35, half-width 2, value stroke 17.5, peak stroke 31 and outline 4.
     */
    public void setContainer(Constants.Container container) {
        this.container = container;
        switch (container) {
            case SPECTRUM:
                outlinePaint.setColor(Color.parseColor("#9b9b9b"));
                legendPaint.setColor(Color.parseColor("#9b9b9b"));
                legendPaint.setTextSize(mHeight * 0.4f);
                scaleHeight = mHeight * 0.6f;
                halfOutlineWidth = mWidth / 400f;
                mainLevelPaint.setStrokeWidth(scaleHeight * 0.5f);
                noiseLevelPaint.setStrokeWidth(mainLevelPaint.getStrokeWidth());
                peakLevelPaint.setStrokeWidth(scaleHeight - (halfOutlineWidth * 2));
                outlinePaint.setStrokeWidth(halfOutlineWidth * 2);
                peakWidth = 8;
                break;
            case MEASURES:
                outlinePaint.setColor(ContextCompat.getColor(context, R.color.colorSnr));
                legendPaint.setColor(ContextCompat.getColor(context, R.color.colorSnr));
                legendPaint.setTextSize(mHeight * 0.3f);
                scaleHeight = mHeight * 0.7f;
                halfOutlineWidth = mWidth / 200f;
                mainLevelPaint.setStrokeWidth(scaleHeight * 0.5f);
                noiseLevelPaint.setStrokeWidth(mainLevelPaint.getStrokeWidth());
                peakLevelPaint.setStrokeWidth(scaleHeight - (halfOutlineWidth * 2));
                outlinePaint.setStrokeWidth(halfOutlineWidth * 2);
                peakWidth = 4;
                break;
        }
    }

    /**
     * Setting the peak to the minimum makes the next check see value >= peak, so the current value
     * becomes the new peak at once. The item must already be set.
     */
    public void reset() {
        peakLevel = measureItem.getMinValue();
        invalidateView();
    }
}

/*
 * Draws a constellation diagram. Each onDraw plots the current points of the Constellation into a
 * small bitmap and colours each pixel by how many times it was hit in that pass. It then stretches
 * the bitmap into the centred square computed in onMeasure. Finally it overlays a border and grid
 * lines chosen by the modulation. The Constellation passed to setConstellation is read on every
 * draw.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.eltenex.base.DvbModulation;
import com.eltenex.finder500.base.Constellation;

public class ConstellationView extends View {
    private static final String TAG = "ConstellationView";
    private static final int CONSTELLATION_HALF_HEIGHT = 128;
    private static final int CONSTELLATION_HALF_WIDTH = 128;
    private Paint grid_paint;
    private Constellation constellation;
    /**
     * Both sides are 2 * 128 - 1 = 255 pixels, so valid coordinates run from 0 to 254.
     */
    private Bitmap bitmap = Bitmap.createBitmap(2 * CONSTELLATION_HALF_HEIGHT - 1, 2 * CONSTELLATION_HALF_WIDTH - 1, Bitmap.Config.RGB_565);
    private Rect source = new Rect(0, 0, 2 * CONSTELLATION_HALF_WIDTH - 1, 2 * CONSTELLATION_HALF_HEIGHT - 1);
    /**
     * Starts equal to source; onMeasure replaces it with the on-screen square.
     */
    private Rect destination = new Rect(source);

    public ConstellationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        grid_paint = new Paint();
        grid_paint.setColor(Color.rgb(100, 100, 100));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int wSize = getMeasuredWidth();
        int hSize = getMeasuredHeight();
        int margin;
        // Picks the largest centred square. For a 400 by 300 view the margin is 50, giving left 50
        // and right 350, a 300 by 300 square.
        if (wSize > hSize) {
            margin = (wSize - hSize) / 2;
            destination.set(margin, 0, wSize - margin, hSize);
        } else {
            margin = (hSize - wSize) / 2;
            destination.set(0, margin, wSize, hSize - margin);
        }
        setMeasuredDimension(wSize, hSize);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int color = Color.BLUE;
        // Clearing first means the colours count hits from the current point list only, not from
        // earlier frames.
        bitmap.eraseColor(Color.TRANSPARENT);
        for (Point point : constellation.getPointList()) {
            // Points past the right or bottom edge are skipped. setPixel throws on any other
            // out-of-range point, and the catch below prints that and moves on.
            if (point.y < bitmap.getHeight() && point.x < bitmap.getWidth()) {
                try {
                    // Each hit on a point moves its colour one step towards red
                    switch (bitmap.getPixel(point.x, point.y)) {
                        // RGB_565 stores no alpha, so erased pixels read back as black and take
                        // blue on the first hit. A pixel hit four times in one pass ends red, and
                        // further hits keep it red.
                        case Color.BLACK:
                            color = Color.BLUE;
                            break;
                        case Color.WHITE:
                            color = Color.BLUE;
                            break;
                        case Color.BLUE:
                            color = Color.GREEN;
                            break;
                        case Color.GREEN:
                            color = Color.YELLOW;
                            break;
                        case Color.YELLOW:
                            color = Color.RED;
                            break;
                        case Color.RED:
                            color = Color.RED;
                            break;
                        default:
                            color = Color.BLUE;
                            break;
                    }
                    bitmap.setPixel(point.x, point.y, color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Scales the 255-pixel bitmap into destination, so one plotted pixel covers several screen
        // pixels on larger views.
        canvas.drawBitmap(bitmap, source, destination, null);

        // Moves the border one pixel inside destination on each side.
        int s = destination.left+1;
        int e = destination.right-1;
        int u = destination.top+1;
        int d = destination.bottom-1;

        canvas.drawLine(s, u, s, d, grid_paint);
        canvas.drawLine(s, d, e, d, grid_paint);
        canvas.drawLine(e, d, e, u, grid_paint);
        canvas.drawLine(e, u, s, u, grid_paint);
        // QPSK gets a centre cross. Every other modulation gets two pairs of slanted lines that
        // meet the edges at 30% and 70% of the square's span.
        if (constellation.getModulation()==DvbModulation.QPSK) {
            // Draw vertical line;
            float ms = (s + e) / 2f;
            canvas.drawLine(ms, u, ms, d, grid_paint);
            // Draw horizontal line;
            float md = (u + d) / 2f;
            canvas.drawLine(s, md, e, md, grid_paint);
        } else {
            // Draw PI/4 lines backslash;
            float ms = (d - u) * 0.3f;
            float ml = (d - u) * 0.7f;
            canvas.drawLine(s, u + ms, e, u + ml, grid_paint);
            canvas.drawLine(s, u + ml, e, u + ms, grid_paint);
            // Draw PI/4 lines slash;
            ms = (e - s) * 0.3f;
            ml = (e - s) * 0.7f;
            canvas.drawLine(s + ms, u, s + ml, d, grid_paint);
            canvas.drawLine(s + ml, u, s + ms, d, grid_paint);
        }
    }

    public void setConstellation(Constellation constellation) {
        this.constellation = constellation;
    }

    public void clear() {
        // This does not invalidate the view, so the screen changes only at the next draw.
        bitmap.eraseColor(Color.TRANSPARENT);
    }
}

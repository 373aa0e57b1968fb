/*
 * Collects raw constellation samples for drawing and estimates the modulation error ratio (MER)
 * from them. Each point from addPoints that lies outside a small centre circle goes into a
 * 20000-slot ring of raw coordinates and, recentred on (128,128), into a 160-slot window. In
 * WM_SAT mode, each time the write index reaches a multiple of 160, updateIdealPoints4
 * re-estimates the reference positions from that window and calculateMER_4 reports the ratio to
 * the listener. Slots still holding (255,255) after reset mark the end of the data and stop every
 * scan.
 */
package com.eltenex.finder500.base;

import android.graphics.Point;

import com.eltenex.base.DvbModulation;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Constellation {
    // Constants
    private static final int STORED_POINTS = 20000;  // points to store for draw
    /**
     * Size of the MER window. MER is recomputed once per this many stored points.
     */
    private static final int MER_POINTS = 160;
    /**
     * Number of point pairs that addPoints reads from one command buffer.
     */
    private static final int IDEAL_INIT = 40;
    // Attributes
    private Point[] points = new Point[MER_POINTS]; // points to use for MER
    /**
     * Next slot to write in pointList. The matching window slot is this index modulo MER_POINTS,
     * and the index wraps to 0 at STORED_POINTS.
     */
    private int currentIndex = 0;
    private DvbModulation modulation = DvbModulation.QPSK;
    /**
     * Its Point objects are never replaced, only overwritten with set, so a holder of this list
     * sees new values in place. Iterating it still needs a synchronized block on the list.
     */
    private List<Point> pointList = Collections.synchronizedList(new ArrayList<>(STORED_POINTS));
    private ConstellationListener listener;
    /**
     * Reference positions indexed by sector. Slots 0, 2, 4 and 6 are the QPSK quadrants, 1, 3 and
     * 5 serve other modulations, and 7 is never used by the MER math.
     */
    private Point ideal[];
    /**
     * Per-sector hit counts shared by two methods: updateIdealPoints4 starts them at 1 and
     * calculateMER_4 starts them at 0.
     */
    private int counter[];
    /**
     * MER is computed in addPoint only while this is WM_SAT.
     */
    private Constants.WorkMode workMode = Constants.WorkMode.WM_SAT;

    Constellation() {
        for (int i = 0; i < points.length; i++)
            points[i] = new Point(255, 255);
        currentIndex = 0;
        modulation = DvbModulation.QPSK;
        pointList = Collections.synchronizedList(new ArrayList<Point>(STORED_POINTS));
        // All 20000 slots are prefilled with the end marker, so the list size never changes and
        // addPoint only calls set on existing entries.
        for (int i = 0; i < STORED_POINTS; i++)
            pointList.add(new Point(255, 255));
        workMode = Constants.WorkMode.WM_SAT;
        // setupIdealPoints must run before reset so that ideal and counter exist. reset also
        // notifies the listener, but none is set yet here.
        setupIdealPoints();
        reset();
    }

    void setConstellationListener(ConstellationListener listener) {
        this.listener = listener;
    }

    void setMode(Constants.WorkMode mode) {
        workMode = mode;
    }

    /**
     * Reads 40 pairs starting at byte 22: y from the even byte and x from the odd byte after it,
     * both taken unsigned with & 0xff. cmd must be at least 102 bytes long. The listener is
     * notified once, after all 40 pairs.
     */
    void addPoints(byte[] cmd) {
        for (int i = 0; i < IDEAL_INIT; i++) {
            addPoint(cmd[23 + i * 2] & 0xff, cmd[22 + i * 2] & 0xff);
        }
        if (listener != null)
            listener.onPointsAdded();
    }

    private void addPoint(int x, int y) {
        // filter center: points within about 14 of the raw centre (128, 128)
        if (((x - 128) * (x - 128) + (y - 128) * (y - 128)) < 200)
            return;
        if (((x == 128) && (y == 128)))  // dead pixel
            return;

        // pointList keeps raw 0..255 coordinates. The window keeps them shifted by −128, into
        // −128..127, so the sign tests below split quadrants around zero.
        pointList.get(currentIndex).set(x, y);
        points[currentIndex % MER_POINTS].set(x - 128, y - 128);
        // True when the window wraps back to slot 0, that is at index 160, 320 and so on. Slot 0
        // has just received the newest point, and the other 159 slots are from the previous pass.
        // The currentIndex > 0 test skips the first write.
        if (workMode == Constants.WorkMode.WM_SAT && (currentIndex % MER_POINTS == 0) && (currentIndex > 0)) {
            updateIdealPoints4();
            double mer = calculateMER_4();
            // NaN or infinity from an empty error sum also fails this range test, so it is
            // dropped.
            if (mer > 0 && mer < 40)                 //filter bad data
                listener.onMer4Calculated(mer);
        }
        currentIndex++;
        // 20000 is a multiple of 160, so window slots stay aligned with the ring after the wrap.
        if (currentIndex == STORED_POINTS)
            currentIndex = 0;
    }

    private double calculateMER() {
        long qeSum = 0; // error power
        long qpSum = 0; // ideal points power
        int ns = 0;            // sum (n-section), if ->0; phase shift or non-square constellation
        int nc = 0;
        int ne = 0;
        int nw = 0;
        for (int i = 0; i < STORED_POINTS; i++) {
            int x = points[i].x;
            int y = points[i].y;
            if ((x == 255) & (y == 255))
                break;
            else {
                if (x > 0) {
                    if (y > 0) {
                        ns++;
                        qeSum += (ideal[0].x - x) * (ideal[0].x - x) + (ideal[0].y - y) * (ideal[0].y - y);
                    } else {
                        ne++;
                        qeSum += (ideal[0].x - x) * (ideal[0].x - x) + (ideal[0].y + y) * (ideal[0].y + y);
                    }
                } else {
                    if (y > 0) {
                        nc++;
                        qeSum += (ideal[0].x + x) * (ideal[0].x + x) + (ideal[0].y - y) * (ideal[0].y - y);
                    } else {
                        nw++;
                        qeSum += (ideal[0].x + x) * (ideal[0].x + x) + (ideal[0].y + y) * (ideal[0].y + y);
                    }
                }
            }
        }
        qpSum = (ns + nc + ne + nw) * (ideal[0].x * ideal[0].x + ideal[0].y * ideal[0].y);
        return 10 * Math.log10((double) qpSum / qeSum);
    }

    private double calculateMER_radius() {
        long qpSum = 0;
        long qrSum = 0;
        int ns = 0;
        for (int i = 0; i < STORED_POINTS; i++) {
            int x = points[i].x;
            int y = points[i].y;
            if ((x == 255) & (y == 255))
                break;
            else {
                qrSum += Math.abs(ideal[0].x * ideal[0].x + ideal[0].y * ideal[0].y - (x * x + y * y));
                ns++;
            }
        }
        qpSum = (ns * (ideal[0].x * ideal[0].x + ideal[0].y * ideal[0].y));
        return 10 * Math.log10((double) qpSum / qrSum);
    }

    private void updateIdealPoints4() {
        // per constellation quadrant
        Arrays.fill(counter, 1);
        for (int i = 0; i < MER_POINTS; i++) {
            int x = points[i].x;
            int y = points[i].y;
            if ((x == 255) & (y == 255))
                break;
            else {
                // Quadrant split: x>0,y>0 → 0; x≤0,y>0 → 2; x≤0,y≤0 → 4; x>0,y≤0 → 6. Points on an
                // axis go to the non-positive side.
                if (modulation == DvbModulation.QPSK) {
                    int n; //quadrant number
                    if (x > 0) {
                        if (y > 0) {
                            n = 0;
                        } else
                            n = 6;
                    } else {
                        if (y > 0)
                            n = 2;
                        else
                            n = 4;
                    }
                    counter[n]++;
                    ideal[n].offset(x, y);
                } else {
                    // Other modulations fold points by absolute value. Points within about 21° of
                    // the x axis (|x| > 2.61|y|) go to sector 1 and keep the sign of y. Points
                    // within 21° of the y axis go to sector 3 and keep the sign of x. All others
                    // go to diagonal sector 5.
                    if (Math.abs(x) > 2.61 * Math.abs(y)) {
                        counter[1]++;
                        ideal[1].offset(Math.abs(x), y);
                    } else if (Math.abs(y) > 2.61 * Math.abs(x)) {
                        counter[3]++;
                        ideal[3].offset(x, Math.abs(y));
                    } else {
                        counter[5]++;
                        ideal[5].offset(Math.abs(x), Math.abs(y));
                    }
                }
            }
        }
        // All eight slots are divided. Sectors the current modulation did not touch have a count
        // of 1 and keep their value. Integer division truncates toward zero.
        for (int i = 0; i < 8; i++)
            ideal[i].set(ideal[i].x / counter[i], ideal[i].y / counter[i]);
    }

    private void updateIdealPoints() {
        if (modulation == DvbModulation.QPSK) {
            int counter = 1;
            for (int i = 0; i < STORED_POINTS; i++) {
                int x = points[i].x;
                int y = points[i].y;
                if ((x == 255) & (y == 255))
                    break;
                else {
                    if (x > 0) {
                        if (y > 0) {
                            counter++;
                            ideal[0].offset(x, y);
                        } else {
                            counter++;
                            ideal[0].offset(x, -y);
                        }
                    } else {
                        if (y > 0) {
                            counter++;
                            ideal[0].offset(-x, y);
                        } else {
                            counter++;
                            ideal[0].offset(-x, -y);
                        }
                    }
                }
            }
            ideal[0].set(ideal[0].x / counter, ideal[0].y / counter);
        }
    }

    private double calculateMER_4() {
        int sector = 0;
        long qeSum = 0; // error power
        long qpSum = 0; // ideal points power
        // Counts restart at 0 here, so the signal power below weights each ideal point by the real
        // number of points measured against it.
        Arrays.fill(counter, 0);
        for (int i = 0; i < MER_POINTS; i++) {
            int x = points[i].x;
            int y = points[i].y;
            if ((x == 255) & (y == 255))
                break;
            else {
                if (modulation == DvbModulation.QPSK) {
                    if (x > 0) {
                        if (y > 0) {
                            counter[0]++;
                            qeSum += (x - ideal[0].x) * (x - ideal[0].x) + (y - ideal[0].y) * (y - ideal[0].y);
                        } else {
                            counter[6]++;
                            qeSum += (x - ideal[6].x) * (x - ideal[6].x) + (y - ideal[6].y) * (y - ideal[6].y);
                        }
                    } else {
                        if (y > 0) {
                            counter[2]++;
                            qeSum += (x - ideal[2].x) * (x - ideal[2].x) + (y - ideal[2].y) * (y - ideal[2].y);
                        } else {
                            counter[4]++;
                            qeSum += (x - ideal[4].x) * (x - ideal[4].x) + (y - ideal[4].y) * (y - ideal[4].y);
                        }
                    }
                } else {
                    // Points are folded into the first quadrant and assigned with a ratio of 2:
                    // sector 1 when x > 2y, sector 3 when y > 2x, otherwise sector 5.
                    x = Math.abs(x);
                    y = Math.abs(y);
                    if (x > y * 2)
                        sector = 1;
                    else if (y > x * 2)
                        sector = 3;
                    else
                        sector = 5;
                    counter[sector]++;
                    qeSum += (x - ideal[sector].x) * (x - ideal[sector].x) + (y - ideal[sector].y) * (y - ideal[sector].y);
                }
            }
        }
        // The signal sum covers only the sectors used: even slots for QPSK, and 1, 3 and 5
        // otherwise.
        if (modulation == DvbModulation.QPSK)
            for (int i = 0; i < 7; i += 2)
                qpSum += counter[i] * (ideal[i].x * ideal[i].x + ideal[i].y * ideal[i].y);
        else
            for (int i = 1; i < 6; i += 2)
                qpSum += counter[i] * (ideal[i].x * ideal[i].x + ideal[i].y * ideal[i].y);
        // For example, 160 points against ideal (38,38) give qpSum = 160 × 2888 = 462080. An error
        // sum of 4620 then gives 10·log10(100) = 20 dB. A zero error sum gives infinity, which the
        // caller filters out.
        return 10 * Math.log10((double) qpSum / qeSum);
    }

    /**
     * The window and ideal points are not cleared. The listener, if set, is notified after the
     * field changes.
     */
    public void setModulation(DvbModulation modulation) {
        this.modulation = modulation;
        if (listener != null)
            listener.onModulationChanged();
    }

    /**
     * Returns the field itself, not a copy, so entries change under the caller as points arrive or
     * on reset.
     */
    public List<Point> getPointList() {
        return pointList;
    }

    /**
     * Restores every slot in both buffers to the (255,255) marker and sets the write index to 0,
     * so MER scans stop at once. Ideal points and counters are kept.
     */
    void reset() {
        currentIndex = 0;
        for (Point point : points)
            point.set(255, 255);
        for (Point point : pointList) {
            point.set(255, 255);
        }
        if (listener != null)
            listener.onPointsAdded();
    }

    /**
     * Starting positions in the recentred −128..127 frame. The QPSK corners (±38, ±38) sit in
     * slots 0, 2, 4 and 6. Other modulations start from an axis point (52,0) at 1, (0,52) at 3,
     * and the diagonal (36,36) at 5.
     */
    private void setupIdealPoints() {
        ideal = new Point[8];
        ideal[0] = new Point(38, 38);
        ideal[1] = new Point(52, 0);
        ideal[2] = new Point(-38, 38);
        ideal[3] = new Point(0, 52);
        ideal[4] = new Point(-38, -38);
        ideal[5] = new Point(36, 36);
        ideal[6] = new Point(38, -38);
        ideal[7] = new Point(0, 0);
        counter = new int[8];
        Arrays.fill(counter, 1);
    }

    public DvbModulation getModulation() {
        return modulation;
    }

    /**
     * Called on whichever thread calls addPoints, reset or setModulation. onMer4Calculated comes
     * once per 160 points in WM_SAT mode with a value strictly between 0 and 40. onPointsAdded
     * comes after each buffer and after reset. onModulationChanged comes after setModulation.
     */
    public interface ConstellationListener {
        void onMer4Calculated(double mer);

        void onPointsAdded();

        void onModulationChanged();
    }

}

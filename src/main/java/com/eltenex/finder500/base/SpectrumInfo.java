/*
 * Keeps the live spectrum trace as per-bin values normalized against Constants.SPECTRUM_MAX_LEVEL,
 * along with held maxima and minima and two moving averages. dispatchPacket copies each 100-byte
 * packet into updateBuffer at an offset taken from its type byte. update then renormalizes the
 * whole buffer into levels, handles the hold timers and folds the new frame into the derived
 * lists, notifying the listener. All lists are sized to spectrumNumPackets * 100 and replaced when
 * that count changes, so lists fetched earlier stop receiving updates. setRefLevel(-1) starts a
 * background task that steps the reference level until the trace sits within thresholds.
 */
package com.eltenex.finder500.base;

import android.os.AsyncTask;

import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.SpectrumInfoListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

public class SpectrumInfo
{
    public static final String TAG = "SpectrumInfoN";
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    
    /**
     * Each packet carries 100 bins, so getSize is this count times 100.
     */
    private int spectrumNumPackets;
    private List<Float> levels;
    private List<Float> avgLevels;
    /**
     * Moving average with a fixed weight of 1/10, used by getMaxAvgIndex; avgLevels uses the
     * adjustable weight mma.
     */
    private List<Float> avg10Levels;
    private List<Float> maxLevels;
    private List<Float> minLevels;
    private float spectrumMaxLevel = -1;
    private long spectrumMaxTime = -1;
    private float spectrumMinLevel = Float.MAX_VALUE;
    /**
     * The negative start times make the first hold check in update see a long elapsed time, so the
     * first frame seeds the hold lists.
     */
    private long spectrumMinTime = -100000;
    private float mma = 1;
    private int maxSpectrumDelay;
    private int refLevel;
    private SpectrumInfoListener listener;
    private short[] updateBuffer;
    private boolean showMin;
    private boolean showMax;
    private boolean showAvg;
    private boolean showSpectrum;
    private boolean refLevelCal;
    /**
     * isFirst and firstPacketCounter mark a seeding phase in which the averages are copied from
     * the current levels instead of being blended.
     */
    private boolean isFirst;
    private int firstPacketCounter;
    private int powerMode;
    private boolean autoRefLevel;
    private boolean inverse;
    private FloatMeasureItem miPWR;

    /**
     * spectrumNumPackets is still 0 here, so setSpectrumNumPackets(3) always allocates 300 bins.
     */
    private SpectrumInfo()
    {
        setSpectrumNumPackets(3);
        isFirst = true;
        firstPacketCounter = 0;
        powerMode = 0;
    }

    static SpectrumInfo createSpectrumInfo()
    {
        return new SpectrumInfo();
    }

    public int getSize()
    {
        return spectrumNumPackets * 100;
    }

    void setSpectrumInfoListener(SpectrumInfoListener l)
    {
        listener = l;
    }

    /**
     * Folds the current frame into the max and min lists, and into the two averages once seeding
     * is over; the averages are read through avgLevels and avg10Levels directly.
     */
    private void copyMaxMin(List<Float> max, List<Float> min, List<Float> v)
    {
       ListIterator<Float> maxIterator, minIterator;
       ListIterator<Float> levelIterator; maxIterator = max.listIterator();
       minIterator = min.listIterator();
       levelIterator = v.listIterator();
       ListIterator<Float> avgIterator = avgLevels.listIterator();
       ListIterator<Float> avg10Iterator = avg10Levels.listIterator();
       Float level;
       if (isFirst) {
           while (levelIterator.hasNext()) {
               level = levelIterator.next();
               maxIterator.set(Math.max(level, maxIterator.next()));
               minIterator.set(Math.min(level, minIterator.next()));
           }
           Collections.copy(avgLevels, levels);
           Collections.copy(avg10Levels, levels);
           // Trace with 3 packets: the counter goes 0 to 1, 2 and 3 on the first three calls, the
           // fourth call clears isFirst, and blending starts on the fifth.
           if (firstPacketCounter < spectrumNumPackets) {
               firstPacketCounter++;
           }
           else
               isFirst = false;
       }
       else {
           while (levelIterator.hasNext()) {
               level = levelIterator.next();
               maxIterator.set(Math.max(level, maxIterator.next()));
               minIterator.set(Math.min(level, minIterator.next()));
               // Moving average with weight 1/mma. Example: mma 4 gives (level + 3*old)/4.
               avgIterator.set((level + ((mma) - 1) * avgIterator.next()) / mma);
               // Example: old 0.5 and new 0.6 give (0.6 + 4.5) / 10 = 0.51.
               avg10Iterator.set((level + avg10Iterator.next() * 9) / 10);
           }
       }
    }

    public List<Float> getLevels()
    {
        return levels;
    }

    public List<Float> getMaxLevels()
    {
        return maxLevels;
    }

    public List<Float> getMinLevels()
    {
        return minLevels;
    }

    public List<Float> getAvgLevels()
    {
        return avgLevels;
    }

    //обновить уровни на строке  
    private void update(short[] buf)
    {
        float rawLevel = 0;
        // Once the hold time has elapsed, the held maxima restart from the frame currently in
        // levels.
        if ((System.currentTimeMillis() - spectrumMaxTime) > maxSpectrumDelay) {
            //если время "удержания" макс. значения прошло, то заполнить макс. значение с начала
            spectrumMaxLevel = -1;
            spectrumMaxTime = System.currentTimeMillis();
            Collections.copy(maxLevels, levels);
        }
        float curMax; float curMin; 
        // levels still holds the previous frame here, because the new buffer is written into it
        // only in the loop further down.
        if (!levels.isEmpty()) {
            curMax = Collections.max(levels);
            curMin = Collections.min(levels);
        }
        else {
            curMax = 0;
            curMin = 0;
        }
        if (curMax > spectrumMaxLevel) {
            //Максимальные уровни записываются в буфер для тех параметров, 
            //которые требуют определенного времени удержания данного уровня для расчета значения.
            spectrumMaxLevel = curMax;
            spectrumMaxTime = System.currentTimeMillis();
        }
        if (curMax > 0 && listener != null)
            listener.onMaxLevelChanged((int)((curMax - curMin) * 255.0f));
        if (showMin) {
            // Minima are held and reset on their own timer, but only while the minimum trace is
            // shown.
            if ((System.currentTimeMillis() - spectrumMinTime) > maxSpectrumDelay) {
                //если время "удержания" мин. значения прошло, то заполнить мин. значение с начала
                spectrumMinLevel = -1;
                spectrumMinTime = System.currentTimeMillis();
                Collections.copy(minLevels, levels);
            }
            if (curMin < spectrumMinLevel) {
                spectrumMinLevel = curMin;
                spectrumMinTime = System.currentTimeMillis();
            }
        }
        float frameValue;
        // The whole buffer is renormalized each time, so bins not covered by the latest packet
        // keep their last received bytes.
        for (int i = 0; i < levels.size(); i++) {
            rawLevel = buf[i];
            frameValue = rawLevel / Constants.SPECTRUM_MAX_LEVEL;
            levels.set(i, frameValue);
        }
        copyMaxMin(maxLevels, minLevels, levels);
        if (listener != null) {
            listener.onLevelUpdated();
        }
    }

    void dispatchPacket(byte[] packet)
    {
        // The low nibble of the type byte selects the chunk: 0x23 gives base 300, 0x2f gives 1500
        // and 0x31 gives 100.
        int base = (packet[1] & 0xF) * 100;
        switch (packet[1] & 0xFF) {
            case 0x20:
            case 0x21:
            case 0x22:

            case 0x23:
            case 0x24:
            case 0x25:

            case 0x26:
            case 0x27:
            case 0x28:

            case 0x29:
            case 0x2a:
            case 0x2b:

            case 0x2c:
            case 0x2d:
            case 0x2e:

            case 0x2f:
            case 0x30:
            case 0x31:
                // A chunk that would overrun the buffer is dropped: with 300 bins, base 300 is
                // skipped, but update still runs.
                if ((base + 100) <= updateBuffer.length)
                {
                    for (int i = 0; i<100; i++) {
                        updateBuffer[i+base] = (short) (packet[2+i] & 0xFF);
                    }
                }
                // Every three type codes share a power mode: 0x20 to 0x22 give 0, 0x23 gives 1 and
                // 0x26 gives 2. A change restarts the seeding phase so that averages from the
                // previous mode are not blended in.
                int powerMode = ((packet[1] & 0xFF) - 0x20) / 3;
                if (powerMode != this.powerMode) {
                    //если режим мощности изменился
                    isFirst = true;
                    this.powerMode = powerMode;
                }
                update(updateBuffer);
                break;

            case 0:
            case 1:
            case 2:

            case 0x80:
            case 0x81:
            case 0x82:

            case 0x83:
            case 0x84:
            case 0x85:

            case 0x86:
            case 0x87:
            case 0x88:

            case 0x89:
            case 0x8a:
            case 0x8b:
                // These types copy their chunk the same way but do not track the power mode.
                if ((base + 100) <= updateBuffer.length)
                {
                    for (int i = 0; i<100; i++) {
                        updateBuffer[i+base] = (short) (packet[2+i] & 0xFF);
                    }
                }
                update(updateBuffer);
                break;

            default:
                // Unknown types change no data but still run update on the existing buffer, which
                // refreshes hold timers and averages.
                update(updateBuffer);
                break;
        }
    }

    private void setMaxSpectrumDelay(int v)
    {
        maxSpectrumDelay = v;
    }

    public void setMma(float v)
    {
        // A weight below 1 is raised to 1; mma 1 makes avgLevels simply follow the latest frame.
        mma = Math.max(1, v);
    }

    private void whatToShow(boolean showSpectrum, boolean showMax, boolean showMin, boolean showAvg)
    {
        this.showSpectrum = showSpectrum;
        this.showMax = showMax;
        this.showMin = showMin;
        this.showAvg = showAvg;
    }

    public boolean isShowMax()
    {
        return showMax;
    }

    public boolean isShowMin()
    {
        return showMin;
    }

    public boolean isShowAvg()
    {
        return showAvg;
    }

    public boolean isShowSpectrum()
    {
        return showSpectrum;
    }

    public int getRefLevel()
    {
        return refLevel;
    }

    public void setRefLevel(int v)
    {
        // -1 requests automatic levelling and leaves refLevel unchanged for now; the task later
        // calls this method with concrete values.
        if (v == -1) //for auto level
            new AutoLevelTask().execute();
        else {
            // Values outside REFL_MIN to REFL_MAX are clamped to the nearest bound.
            if (v < Constants.REFL_MIN)
                refLevel = Constants.REFL_MIN;
            else if (v > Constants.REFL_MAX)
                refLevel = Constants.REFL_MAX;
            else
                refLevel = v;
        }
        if (listener != null) {
            // The second argument tells the listener whether this call started automatic
            // levelling.
            listener.onRefLevelChanged(refLevel, (v == -1));
        }
    }

    public boolean isRefLevelCal()
    {
        return refLevelCal;
    }

    private void setRefLevelCal(boolean v)
    {
        refLevelCal = v;
    }

    void restorePreferences()
    {
       setMaxSpectrumDelay(preferenceHelper.getMaxSpectrumDelay());
       // Each working mode reads its own stored reference level; other modes leave the current
       // value unchanged.
       switch (preferenceHelper.getWorkingMode()) {
           case WM_SAT:
               setRefLevel(preferenceHelper.getRefLevel());
               break;
           case WM_TER:
               setRefLevel(preferenceHelper.getRefLevelTer());
               break;
           case WM_WRL:
               setRefLevel(preferenceHelper.getRefLevelWrl());
           default:
               break;
       }
       setRefLevelCal(preferenceHelper.getRefLevelCal());
       // Changing the packet count here rebuilds every list and the buffer, discarding held and
       // averaged data.
       setSpectrumNumPackets(preferenceHelper.getSpectrumNumPackets());
       whatToShow(
               preferenceHelper.getShowSpectrumLevels(),
               preferenceHelper.getShowSpectrumMax(),
               preferenceHelper.getShowSpectrumMin(),
               preferenceHelper.getShowSpectrumAvg()
       );
       setMma(preferenceHelper.getSpectrumMma());
    }

    public void reset()
    {
        // Every derived list, including the minima, is zeroed, and seeding starts again.
        Collections.fill(levels, 0f);
        Collections.copy(maxLevels, levels);
        Collections.copy(minLevels, levels);
        Collections.copy(avgLevels, levels);
        Collections.copy(avg10Levels, levels);
        isFirst = true;
        firstPacketCounter = 0;
        if (listener != null) {
            listener.onLevelUpdated();
            listener.onMaxLevelChanged(0);
        }
        
    }

    private void setSpectrumNumPackets(int v)
    {
        // Only a changed count rebuilds the lists, so repeating the same value keeps the
        // accumulated data.
        if (v != spectrumNumPackets) {
            spectrumNumPackets = v;
            final int size = getSize();
            levels = Collections.synchronizedList(new ArrayList<Float>(size));
            maxLevels = Collections.synchronizedList(new ArrayList<Float>(size));
            minLevels = Collections.synchronizedList(new ArrayList<Float>(size));
            avgLevels = Collections.synchronizedList(new ArrayList<Float>(size));
            avg10Levels = Collections.synchronizedList(new ArrayList<Float>(size));
            for (int i = 0; i < size; i++) {
                levels.add(0f);
                maxLevels.add(0f);
                // Minima start at Float.MAX_VALUE so that the first Math.min fold takes the
                // incoming level; maxima start at 0.
                minLevels.add(Float.MAX_VALUE);
                avgLevels.add(0f);
                avg10Levels.add(0f);
            }
            updateBuffer = new short[size];
        }
    }

    public int getMaxAvgIndex()
    {
        // Returns the first bin holding the highest 10-frame average: for [0.1, 0.5, 0.5] it
        // returns 1.
        Float max = Collections.max(avg10Levels);
        List<Float> list = Collections.synchronizedList(new ArrayList<Float>(1));
        list.add(max);
        return Collections.indexOfSubList(avg10Levels, list);
    }

    /**
     * Adjusts the reference level step by step on a background thread until the normalized trace
     * falls inside the thresholds or a bound is reached.
     */
    private class AutoLevelTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            autoRefLevel = true;
            int calcRefLevel;
            while (autoRefLevel) {
                Float min = Collections.min(levels);
                Float max = Collections.max(levels);
                calcRefLevel = refLevel;
                // A low trace (minimum below 0.3 and maximum below 0.75) lowers the reference
                // level, and a high one (minimum above 0.4 or maximum above 0.85) raises it;
                // anything in between ends the loop.
                if (min < 0.3  && max < 0.75) {
                    calcRefLevel -= Constants.REFL_STEP;
                    if (calcRefLevel <= Constants.REFL_MIN) {
                        calcRefLevel = Constants.REFL_MIN;
                        autoRefLevel = false;
                    }
                }
                else if (min > 0.4 || max > 0.85){
                    calcRefLevel += Constants.REFL_STEP;
                    if (calcRefLevel >= Constants.REFL_MAX) {
                        calcRefLevel = Constants.REFL_MAX;
                        autoRefLevel = false;
                    }
                }
                else {
                    autoRefLevel = false;
                }
                // The new level is applied through onProgressUpdate on the main thread rather than
                // written here directly.
                publishProgress(calcRefLevel);
                try {
                    // The pause gives new frames time to arrive at the new reference level before
                    // the trace is read again.
                    Thread.sleep(780);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The value is never -1 here, so this call clamps and notifies the listener instead of
            // starting another task.
            setRefLevel(values[0]);
        }
    }

    public boolean isInverse() {
        return inverse;
    }

    void setInverse(boolean inverse) {
        this.inverse = inverse;
    }
}

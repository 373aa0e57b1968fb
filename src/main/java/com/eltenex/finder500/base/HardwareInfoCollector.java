/*
 * Records snapshots of selected HardwareInfo readings and evaluates them for battery tests.
 * addParameter chooses which readings are kept. Each addValues call appends a SparseArray keyed by
 * BATT_V, LNB_V or LNB_A. Each test method slides a window of parameterSample consecutive
 * snapshots over the list, one step at a time, and stops at the first window that meets its
 * condition.
 */
package com.eltenex.finder500.base;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HardwareInfoCollector {

    public static final int BATT_V=0;
    public static final int LNB_V=1;
    public static final int LNB_A=2;

    private List<Integer> parameters;
    private List<SparseArray<Float>> storedMeasures;
    private int maxDiv=0,minDiv=0,sampleAverage=0;
    private HardwareInfo hwi;

    HardwareInfoCollector(final HardwareInfo hwi) {
        this.hwi=hwi;
        // The synchronized wrappers make each single add, get and clear call atomic.
        parameters=Collections.synchronizedList(new ArrayList<Integer>());
        storedMeasures=Collections.synchronizedList(new ArrayList<SparseArray<Float>>());

    }

    public void addParameter(final int parameter){
        parameters.add(parameter);
    }

    void addValues(){
        SparseArray<Float> values=new SparseArray<>();
        for (int parameter:parameters){
            // Unknown parameter codes are ignored, and a code added twice just writes the same key
            // again.
            switch(parameter){
                case BATT_V:values.put(BATT_V,(float) hwi.getBatt1000xV());break;
                case LNB_V:values.put(LNB_V,hwi.getLnb10xV());break;
                case LNB_A:values.put(LNB_A,(float) hwi.getLnbA());break;
            }
        }
        storedMeasures.add(values);
    }

    /**
     * Scans consecutive groups of parameterSample battery readings.
     * @return <code>true</code> if a group has more than 7 readings within
     * [minAccepted, maxAccepted] and more than 5 readings not above parameterMax
     */
    public boolean isTestWithoutBatteryPassed(final int parameterSample, final int parameterMax,final int minAccepted,
                                              final int maxAccepted){
        float[] samples=new float[parameterSample];
        boolean passed=false;
        // Windows overlap. With fewer snapshots than parameterSample the loop never runs and the
        // result is false, and a window shorter than 8 can never pass. Every snapshot must contain
        // BATT_V, because a missing key unboxes null and throws.
        for (int i=0;i<=storedMeasures.size()-parameterSample;i++){
            for (int j=0;j<parameterSample;j++){
                samples[j]=storedMeasures.get(i+j).get(BATT_V);
            }
            int hits=0;
            int belowThreshold=0;
            for (int j=0;j<parameterSample;j++) {
                if ((samples[j] >= minAccepted)&&(samples[j]<=maxAccepted)) {
                    hits++;
                }
                if (samples[j]<=parameterMax){belowThreshold++;}
            }
            if (hits>7 && belowThreshold>5){
                passed=true;
                break;
            }
        }
        return passed;
    }

    /**
     * The results are left in sampleAverage, minDiv and maxDiv rather than returned. They come
     * from the first window whose samples all lie within [parameterMin, parameterMax] and within
     * diff of the average; if no window qualifies, from the last window. With too few snapshots
     * the fields are left unchanged. For example, 3700, 3710 and 3690 give an average of 3700,
     * maxDiv 10 and minDiv -10.
     */
    public void testWithBatteryX1000(final int parameterSample, final int parameterMin, final int parameterMax, final int diff){
        int samples[]=new int[parameterSample];
        for (int i=0;i<=storedMeasures.size()-parameterSample;i++){
            sampleAverage =0;
            for (int j=0;j<parameterSample;j++){
                samples[j]=Math.round(storedMeasures.get(i+j).get(BATT_V));
                sampleAverage +=samples[j];
            }
            // Integer division truncates the average.
            sampleAverage = sampleAverage /parameterSample;
            minDiv=Integer.MAX_VALUE;
            maxDiv=-Integer.MAX_VALUE;
            boolean isOk=true;
            for (int j=0;j<parameterSample;j++) {
                if (samples[j] < parameterMin || samples[j] > parameterMax) {
                    isOk = false;
                }
                if (samples[j] - sampleAverage >maxDiv){
                    maxDiv=samples[j] - sampleAverage;
                }
                if (samples[j] - sampleAverage <minDiv){
                    minDiv=samples[j] - sampleAverage;
                }
                if ((Math.abs(samples[j] - sampleAverage)) > diff) {
                    isOk = false;
                }
            }
            if (isOk)break;
        }
    }

   /**
    * Returns the peak of the first window whose peak is at most parameterMax. If no window
    * qualifies, it returns the last window's peak, and 0 when there are fewer snapshots than
    * parameterSample.
    */
   public int testChargeWithoutBattery(final int parameterSample,int parameterMax){
        int sample,max=0;

        for (int i=0;i<=storedMeasures.size()-parameterSample;i++){
           max=0;
           for (int j=0;j<parameterSample;j++){
               sample=Math.round(storedMeasures.get(i+j).get(BATT_V));
               if (sample>max){
                   max=sample;
               }
           }
           if (max<=parameterMax){break;}
       }
        return max;
   }

  /**
   * Clears only the snapshots; the chosen parameters stay until clearParameters is called.
   */
  public void reset(){
      storedMeasures.clear();
  }

    public int getMaxDiv() {
        return maxDiv;
    }

    public int getMinDiv() {
        return minDiv;
    }

    public int getSampleAverage() {
        return sampleAverage;
    }

    void clearParameters() {
        this.parameters.clear();
    }

    /**
     * Returns the live synchronized list, not a copy.
     */
    public List<SparseArray<Float>> getStoredMeasures() {
            return storedMeasures;
    }
}

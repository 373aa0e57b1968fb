/*
 * Gathers the tuner's signal measurements and the network, delivery-system and service descriptors
 * that the receiver reports. Package-level setters take raw byte frames and turn them into power,
 * C/N, MER, bit error rate and packet error values. These are stored in measure items, which also
 * give link margins. MER can also come from the Constellation's own calculation through its
 * callback. Descriptor packets go through parseNitSdtPacket into the SdsDescriptor, the network
 * name and an SdtList that drops repeated SIDs. Changes go to a single SignalInfoListener. reset
 * clears the descriptors and the constellation, and lostCarrier also pushes the measurements to
 * their extremes.
 */
package com.eltenex.finder500.base;

import android.util.Log;

import com.eltenex.base.DvbModulation;
import com.eltenex.base.Polarization;
import com.eltenex.finder500.base.measures.FloatMeasureItem;
import com.eltenex.finder500.base.measures.FractionalMeasureItem;
import com.eltenex.finder500.base.measures.NoiseMeasureItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.special.Erf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignalInfo {
    private static final String TAG = "SignalInfo";

    /**
     * setNitDescriptor, addSdtDescriptor, setNoiseLevelCN and setNoiseLevelMer call this listener
     * without a null check, so it must be set before any of them runs.
     */
    private SignalInfoListener listener;

    // Signal Measure items
    private FloatMeasureItem miPWR;
    private NoiseMeasureItem miSNR;
    private NoiseMeasureItem miMER;
    private FractionalMeasureItem miCBER;
    private FloatMeasureItem miPE; // uncorrected packets
    /**
     * These link margins come from miSNR and miMER through getLM; their floor is 0, and their
     * ceiling is set together with the noise level.
     */
    private FloatMeasureItem miLMcn;
    private FloatMeasureItem miLMmer;

    // Noise levels for DVB-T and DVB-T2 receivers
    private float noiseLevelMER;
    private float noiseLevelCN;

    private UnivariateFunction pwrInterpolation;
    /**
     * reg and pwr are paired breakpoints of equal length for the linear interpolation in calcPwr,
     * and reg must stay strictly increasing. For example, index 433 lies midway between 406 and
     * 460, so it maps midway between 114.75 and 112.75, which is 113.75.
     */
    private double[] reg = new double[]{0, 406, 460, 540, 652, 774, 877, 1062, 1248, 1450, 1726,
            1919, 2070, 2348, 2458, 2827, 3181, 3724, 3998, 4032, 4064};
    private double[] pwr = new double[]{130.0, 114.75, 112.75, 109.75, 105.75, 101.75, 96.75, 91.75,
            86.75, 81.75, 76.75, 71.75, 66.75, 61.75, 56.75, 51.75, 46.75, 41.75, 36.75, 36.0, 35.0};

    /**
     * Holds the last count read by setBER; it is set to zero once it has been copied into miPE.
     */
    private int uncorrectedPackets;

    private SdsDescriptor sdsDescriptor;
    private SdtList sdtDescriptors;
    /**
     * Holds the network name from the last accepted 0x40 descriptor, or "" after reset.
     */
    private String nitDescriptor;
    private final Logger log = LoggerFactory.getLogger(SignalInfo.class);

    private final Constellation constellation;


    /**
     * Builds the measure items with their averaging and limits, then calls reset, which needs the
     * descriptor holders and the constellation created above.
     */
    private SignalInfo() {
        sdtDescriptors = new SdtList();
        sdsDescriptor = new SdsDescriptor();

        constellation = new Constellation();

        constellation.setConstellationListener(new Constellation.ConstellationListener() {
            @Override
            public void onMer4Calculated(double mer) {
                // MER computed from constellation points goes through the same path as MER from
                // setSnrT, so miLMmer follows either source.
                updateMer((float) mer);
            }

            @Override
            public void onPointsAdded() {
                if (listener != null)
                    listener.onConstellationPointsUpdated();
            }

            @Override
            public void onModulationChanged() {
                if (listener != null)
                    listener.onConstellationPointsUpdated();
            }
        });

        pwrInterpolation = new LinearInterpolator().interpolate(reg, pwr);
        miPWR = new FloatMeasureItem();
        miPWR.setMma(5);
        miPWR.setAccuracy(0);

        miSNR = new NoiseMeasureItem();
        miSNR.setMma(8);

        miMER = new NoiseMeasureItem();
        miMER.setMma(8);

        miCBER = new FractionalMeasureItem();

        miLMcn = new FloatMeasureItem();
        miLMcn.setMinValue(0);
        miLMmer = new FloatMeasureItem();
        miLMmer.setMinValue(0);

        miPE = new FloatMeasureItem();
        miPE.setAccuracy(0);
        miPE.setMaxValue(1000);
        miPE.setMinValue(0);

        reset();
    }

    /**
     * Only way to get an instance, since the constructor is private.
     */
    static SignalInfo createSignalInfo() {
        return new SignalInfo();
    }

    /**
     * Calculates C/N for DVB-T. The scale depends on bit 0x40 of the
     * optional third byte.
     *
     * @param data input 2-3 bytes data
     * @return calculated C/N
     */
    static float calcCnT(byte[] data) {
        // Bit 0x40 of the optional third byte picks the scale. For 42 56 fe, cn = 0x4256 = 16982;
        // 0xfe has the bit set, so the result is 10*log10(16384/16982) - 6, about -6.16. With the
        // bit clear it would be 2 + 10*log10(65536/16982), about 7.87.
        int add = (data.length > 2 ? ((data[2] & 0x40) << 8) : 0);

        int cn = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
        return add == 0 ? (float) (2 + 10 * Math.log10((65536) / (float) cn))
                : (float) (10 * Math.log10((65536 / 4) / (float) cn) - 6);

    }

    /**
     * Calculates MER for DVB-T.
     *
     * @param data input data. The first 2 bytes are used for the calculation.
     * @return MER
     */
    private static float calcMer(byte[] data) {
        // Uses the same 16-bit raw value as calcCnT; for 0x4256 this gives 10*log10(65536/16982),
        // about 5.87.
        int mer = ((data[0] & 0xff) << 8) + (data[1] & 0xff);
        return (float) (10 * Math.log10((65536) / (float) mer));
    }

    private void updateMer(float newMerValue) {
        miMER.setValue(newMerValue);
        Log.d(TAG, String.format("updateMer: mer.value=%f, toString=%s",
                miMER.getValue(), miMER.valueToString()));

        // miLMmer follows miMER only while the MER is valid; otherwise it is marked invalid
        // instead of keeping an old margin.
        if (miMER.isValid()) {
            miLMmer.setValue(miMER.getLM());
        } else {
            miLMmer.setValid(false);
        }
    }

    void setSignalInfoListener(SignalInfoListener listener) {
        this.listener = listener;
    }

    public Polarization getPolarization() {
        String sdsPolarization = sdsDescriptor.getPolarization();
        return Polarization.decode(sdsPolarization);
    }

    private void updateSdsDescriptor(byte[] data) {
        sdsDescriptor.update(data);

        if (listener != null)
            listener.onSdsDescriptorChanged();
    }

    public void reset() {
        // Clears only the descriptors and the constellation; the measure items keep their values.
        sdsDescriptor.clear();
        sdtDescriptors.clear();
        nitDescriptor = "";
        uncorrectedPackets = 0;
        constellation.reset();
    }

    void lostCarrier() {
        // Sets each measurement to -Float.MAX_VALUE, the lowest float, and the link margins to 0.
        // The noise levels go to Float.MAX_VALUE, and reset then clears the descriptors.
        miSNR.setValue(-Float.MAX_VALUE);
        miMER.setValue(-Float.MAX_VALUE);
        miCBER.setValue(-Float.MAX_VALUE);
        miPE.setValue(-Float.MAX_VALUE);
        miLMcn.setValue(0);
        miLMmer.setValue(0);
        noiseLevelMER = Float.MAX_VALUE;
        noiseLevelCN = Float.MAX_VALUE;
        reset();
    }

    public String getNitDescriptor() {
        return nitDescriptor;
    }

    private void setNitDescriptor(String nitDescriptor) {
        // A stored non-empty name is kept when the new one is longer: with "ABC" stored, "ABCDE"
        // is ignored but "AB" replaces it. An empty store always takes the new value.
        if (nitDescriptor.length() > this.nitDescriptor.length()
                && !this.nitDescriptor.isEmpty()
        )
            return;
        this.nitDescriptor = nitDescriptor;
        listener.onNitInfoUpdated();
    }

    public String getWestEast() {
        return sdsDescriptor.getWestEast();
    }

    public String getOrbitalPosition() {
        return sdsDescriptor.getOrbitalPosition();
    }

    private void addSdtDescriptor(SdtDescriptor sdtd) {
        // SdtList ignores a repeated SID, but the listener is notified either way.
        sdtDescriptors.add(sdtd);
        listener.onSdtDescriptorsUpdated();
    }

    public boolean isDetected() {
        return sdsDescriptor.isDetected();
    }

    public SdsDescriptor getSdsDescriptor() {
        return sdsDescriptor;
    }

    /**
     * Returns the list that SdtList holds, not a copy.
     */
    public ArrayList<SdtDescriptor> getSdtDescriptors() {
        return sdtDescriptors.getDescriptors();
    }

    public Constellation getConstellation() {
        return constellation;
    }

    private float calcPwr(byte[] data) {
        // The index is data[0] shifted left by 5 plus the low 5 bits of data[1], giving 0 to 8191.
        // The table ends at 4064, so larger indexes make the interpolator throw, and the result is
        // 0. For bytes 00 20 the index is 0, which gives 130.0.
        int index = (((data[0] & 0xff) << 5) + (data[1] & 0x1f));
        float pwr;
        try {
            pwr = (float) pwrInterpolation.value(index);
        } catch (Exception e) {
            e.printStackTrace();
            pwr = 0;
        }
        return pwr;
    }

    void setBER(byte[] data) {
        // example 46 00 66 00 80 00 20 00 00 00 00 00 01 0C 00 05 5D 1A
        // 0        8        16       24       32       40       48
        float pwr = calcPwr(Arrays.copyOfRange(data, 5, 7));
        // Power comes from bytes 5 and 6; in the example these are 00 20, which gives 130.0.
        miPWR.setValue(pwr);

        byte berValid = data[3];
        uncorrectedPackets = ((data[10] & 0xff) << 8) + (data[11] & 0xff);

        // Packet errors reach miPE only when byte 3 equals 0x20. In the example it is 00, so
        // nothing is stored and the count stays in uncorrectedPackets.
        if (berValid == 0x20) {
            miPE.setValue(uncorrectedPackets);
            uncorrectedPackets = 0;
        }
    }

    void setBerFromSNR(float snr) {
        // snr is read as dB. The erfc argument works out to sqrt(linear SNR / 2), and the BER is
        // half its erfc. At 10 dB the linear SNR is 10, the argument is sqrt(5), about 2.236, and
        // the BER is about 8e-4.
        double noiseRatio = Math.pow(10, -snr / 10.0f);
        double erfcArgument = Math.pow(2 * noiseRatio, -0.5);
        float ber = (float) (Erf.erfc(erfcArgument) * 0.5);
        miCBER.setValue(ber);
    }


    void setBerS2(byte[] data, float symbolRate) {
        // [opt data|pwr1 pwr2|BER 4byte|uncor1 uncor2|ber1 ber2|state|0|0xff 0|0xff]
        // example:       67  00 73      00 00 02 e4    00 01     01 4e   20     0     0   ff    0    ff
        float pwr = calcPwr(Arrays.copyOfRange(data, 5, 7));

        miPWR.setValue(pwr);

        // bber scales the 24-bit count in bytes 8 to 10 by symbolRate and divides it by 1504; it
        // is the denominator of the corrected-error ratio.
        float bber = symbolRate * (((data[8] & 0xff) << 16) + ((data[9] & 0xff) << 8) + (data[10] & 0xff)) / 1504.0f;
        int newCorErrors = ((data[11] & 0xff) << 8) + (data[12] & 0xff);
        int badPackets = (((data[13] & 0xff) << 8) + (data[14] & 0xff));

        byte berValid = data[15];

        if (bber > 0) {
            // zero errors are counted as one
            float cber = newCorErrors == 0 ? 1 / bber : newCorErrors / bber;
            // Both items update only when a listener is set. With bber 27500 and no corrected
            // errors, the ratio is 1/27500, about 3.6e-5.
            if (listener != null) {
                miCBER.setValue(cber);
                miPE.setValue(badPackets);
            }
        }
    }

    void setBerT(byte[] data) {
        // [errors 3 byte|packets 2 byte]
        long errors = (((data[0] & 0xff) << 16) + ((data[1] & 0xff) << 8) + ((data[2] & 0xff) + 1));
        // errors is the 24-bit value plus one, so an all-zero count still gives a non-zero ratio.
        // For errors 00 00 00 and packets 00 01 the ratio is 1/(1*203*8), about 6.2e-4. Zero
        // packets store -Float.MAX_VALUE.
        long packets = ((data[3] & 0xff) << 8) + (data[4] & 0xff);
        double cber = packets == 0 ? -Float.MAX_VALUE : errors / (packets * 203.0f * 8.0f);
        miCBER.setValue((float) cber);
    }

    void setBerT2(byte[] data) {
        // [errors 3 byte|flags 1 byte|0|modRate 1 byte]
        int fec[][] = {
                {28800, 38880, 43200, 47520, 50400, 53280},
                {32400, 38880, 43200, 48600, 51840, 54000}
        };

        long errors = (((data[0] & 0xff) << 16) + ((data[1] & 0xff) << 8) + (data[2] & 0xff));
        // The low nibble of byte 3 is a power-of-two multiplier on the block size.
        int lsqse = (data[3] & 0x0f);

        int fecRow = data[5] & 0x01;
        // Bit 0 of byte 5 picks the table row and bits 2 to 4 pick the column; columns 6 and 7
        // give a size of 0, so no ratio is stored.
        int fecColumn = ((data[5] & 0x1c) >> 2);

        long fecBlockSize = fecColumn < 6 ? fec[fecRow][fecColumn] : 0;

        // With byte 5 = 0x04 and lsqse 2, row 0 and column 1 give 38880 * 4 = 155520. Zero errors
        // count as one, so the CBER is about 6.4e-6.
        long packets = fecBlockSize * (1 << lsqse);
        if (packets > 0) {
            if (errors == 0)
                errors = 1;
            float cber = (float) errors / packets;
            miCBER.setValue(cber);
        }
    }


    void setSnrT(byte[] data) {
        // example 42 56 fe de 00
        // 0        8        16

        float cn = calcCnT(data);
        float mer = calcMer(data);
        // Both values come from the same first two bytes; only C/N reads the third byte.
        setMiSNR(cn);
        updateMer(mer);
    }

    void setPwrT(byte[] data) {
        int pwr = (data[0] & 0xff) * 256 + (data[1] & 0xff);
        // Only the top 10 bits of the 16-bit value are scaled linearly. For 40 00: 16384 >> 6 =
        // 256, and 256*0.14545 - 12.7272 is about 24.51.
        miPWR.setValue((pwr >> 6) * 0.14545f - 12.7272f);
    }

    void parseNitSdtPacket(byte[] data) {
        boolean eof = false;
        int pos = 0;

        // Walks tag-length descriptors from the start. Any tag other than 0x40, 0x43 or 0x48 ends
        // the walk, and so does a tag with no length byte after it.
        while (!eof && pos < data.length && pos >= 0) {
            if (pos + 1 >= data.length)
                break;
            switch (data[pos]) {
                case 0x40:
                    SdtDescriptor internalDescriptor = new SdtDescriptor();
                    int len = data[++pos] & 0xff;
                    try {
                        // ++pos runs before pos + len is computed, so the copy starts after the
                        // length byte. Bytes past the array end come back as zeros, and pos += len
                        // then lands on the next tag.
                        byte[] nameBytes = Arrays.copyOfRange(data, ++pos, pos + len);
                        String networkName = internalDescriptor.decode_A2_string(nameBytes);
                        setNitDescriptor(networkName);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                        eof = true;
                    }
                    pos += len;
                    break;

                case 0x43:
                    // parse delivery system data (length byte included)
                    len = data[++pos] & 0xff;
                    try {
                        // pos still points at the length byte, and ++len widens the copy by one,
                        // so SdsDescriptor receives the length byte plus its data. A length of 11
                        // copies 12 bytes, and pos += 12 reaches the next tag.
                        byte[] descr = Arrays.copyOfRange(data, pos, pos + ++len);
                        updateSdsDescriptor(descr);

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    pos += len;
                    break;

                case 0x48:
                    // The copy takes the stated length plus three, starting after the length byte,
                    // and pos then skips the same amount.
                    len = (data[++pos] & 0xff) + 3;
                    try {
                        byte[] descr = Arrays.copyOfRange(data, ++pos, pos + len);
                        addSdtDescriptor(new SdtDescriptor(descr));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    pos += len;
                    break;

                default:
                    eof = true;
                    break;
            }
        }
    }

    public float getNoiseLevelMER() {
        return noiseLevelMER;
    }

    public float getNoiseLevelCN() {
        return noiseLevelCN;
    }


    void setNoiseLevelCN(float noiseLevelCN) {
        this.noiseLevelCN = noiseLevelCN;
        miSNR.setNoiseMargin(noiseLevelCN);
        // The C/N margin ceiling is the SNR maximum minus the new noise margin, so it is
        // recomputed each time the noise level changes.
        miLMcn.setMaxValue(miSNR.getMaxValue() - miSNR.getNoiseMargin());
        listener.onNoiseLevelUpdated();
    }


    public NoiseMeasureItem getMiMER() {
        return miMER;
    }

    public FloatMeasureItem getMiPWR() {
        return miPWR;
    }


    public NoiseMeasureItem getMiSNR() {
        return miSNR;
    }

    void setMiSNR(float snr) {
        miSNR.setValue(snr);
        if (listener != null)
            listener.onSnrUpdated(snr);

        if (miSNR.isValid()) {
            // Follows the same pattern as updateMer: the margin follows the SNR only while it is
            // valid.
            miLMcn.setValue(miSNR.getLM());
        } else {
            miLMcn.setValid(false);
        }
    }


    public FractionalMeasureItem getMiCBER() {
        return miCBER;
    }

    public FloatMeasureItem getMiLMcn() {
        return miLMcn;
    }

    public FloatMeasureItem getMiLMmer() {
        return miLMmer;
    }

    public FloatMeasureItem getMiPE() {
        return miPE;
    }

    void updateSpectrumRssi(float rssi) {
        miPWR.setValue(rssi);
    }


    public void setModulation(DvbModulation modulation) {
        constellation.setModulation(modulation);
    }

    /**
     * Set current noise level value for modulation error
     * ratio measurement
     *
     * @param noiseLevelMER noise level value
     */
    void setNoiseLevelMer(float noiseLevelMER) {
        this.noiseLevelMER = noiseLevelMER;
        miMER.setNoiseMargin(noiseLevelMER);
        // Like setNoiseLevelCN, this recomputes the MER margin ceiling from the new noise margin.
        miLMmer.setMaxValue(miMER.getMaxValue() - miMER.getNoiseMargin());
        listener.onNoiseLevelUpdated();
    }


    /**
     * Update constellation diagram points set
     *
     * @param points points set
     */
    void updateConstellation(byte[] points) {
        if (constellation != null)
            constellation.addPoints(points);
    }


    /**
     * Receives change notices; onConstellationPointsUpdated fires both when points are added and
     * when the modulation changes.
     */
    interface SignalInfoListener {
        public void onSnrUpdated(float value);

        public void onNoiseLevelUpdated();

        public void onSdtDescriptorsUpdated();

        public void onNitInfoUpdated();

        public void onSdsDescriptorChanged();

        public void onConstellationPointsUpdated();


    }

    /**
     * Keeps descriptors in arrival order and drops any whose SID has already been seen, so entries
     * whose SID could not be read ("??") collapse to the first one.
     */
    public static class SdtList {
        ArrayList<SdtDescriptor> descriptors;
        Set<String> sidSet;

        SdtList() {
            descriptors = new ArrayList<SdtDescriptor>();
            sidSet = new HashSet<String>();
        }

        public boolean add(SdtDescriptor item) {
            boolean result = false;

            // Returns false for a repeated SID and leaves the list unchanged.
            if (!sidSet.contains(item.getSID())) {
                sidSet.add(item.getSID());
                result = descriptors.add(item);
            }
            return result;
        }


        public void clear() {
            // The set and the list are cleared together, so the set of SIDs always matches the
            // list.
            sidSet.clear();
            descriptors.clear();
        }

        ArrayList<SdtDescriptor> getDescriptors() {
            return descriptors;
        }

        public int size() {
            return descriptors.size();
        }

        public SdtDescriptor get(int index) {
            return descriptors.get(index);
        }

    }

}

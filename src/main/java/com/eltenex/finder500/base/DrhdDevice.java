/*
 * Models one connected meter and carries its traffic both ways: incoming packets are decoded into
 * lock state, signal quality, spectrum and hardware info, and outgoing request packets are built
 * from the current program mode. dispatchPacket routes each packet by its type byte to
 * SpectrumInfo, to dispatchSignal (which updates carrier lock, tuned state, SNR, BER and FEC-based
 * noise thresholds on SignalInfo and the port's transponder) or to HardwareInfo. startTimer runs
 * PacketRunnable on its own thread; it reads the volatile mode field on each pass, builds the
 * matching packet, writes a CRC8 into its last byte and hands it to the listener two bytes at a
 * time. mode, serviceMode, packetCounter, diseqcCommand and basePort are shared between the
 * caller's thread and that loop. Several callbacks use the listener without a null check, so
 * setDrhdDeviceListener should be called before packets are dispatched or modes change.
 */
package com.eltenex.finder500.base;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.base.DvbModulation;
import com.eltenex.base.DvbSystem;
import com.eltenex.base.Multiplex;
import com.eltenex.base.Transponder;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.base.ports.SatLnb;
import com.eltenex.finder500.base.ports.TerrestrialPort;
import com.eltenex.finder500.base.ports.WirelessPort;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.finder500.interfaces.DrhdDeviceListener;
import com.eltenex.finder500.interfaces.SpectrumInfoListener;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Built only through createDrhdDevice; every sub-object it creates reports back through anonymous
 * listeners that forward to the single DrhdDeviceListener held here.
 */
public class DrhdDevice {

    private static final String TAG = DrhdDevice.class.getSimpleName();

    /**
     * Sentinel for "no value"; resetSnr stores its negation as the SNR outside satellite mode.
     */
    private final float unsetValue = Float.MAX_VALUE;
    /**
     * Static, so every device instance shares one preference store for reference levels, working
     * mode, noise rolloff and debug mode.
     */
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
    /**
     * Used for string resources, the firmware updater and loading transponder lists.
     */
    private final Context context;

    /**
     * True only while the last frequency the device reported equals the port's rounded
     * intermediate frequency; every measurement branch in dispatchSignal is gated on it.
     */
    private boolean tuned;
    /**
     * Taken from bit 0 of the lock byte of each signal packet; clearing it resets the offset,
     * signal info, port state and FEC model.
     */
    private boolean carrierLock;
    /**
     * Mirrors bit 7 of the third LNB parameter byte, refreshed on each satellite lock-status
     * packet.
     */
    private boolean demodLock;
    /**
     * When set, toInfoString moves the whole-number part of the frequency offset into the
     * displayed frequency.
     */
    private boolean satId;
    private boolean sound;
    // volatile: set on the main thread, read by packetThread's loop
    private volatile int mode;
    /**
     * Decoded from the device by setFrequencyOffset(byte[]) and shown with an "MHz" suffix; set to
     * 0 whenever carrier lock is lost.
     */
    private float frequencyOffset;
    /**
     * Frozen at the moment blind scan is entered, so blind-scan packets keep one center frequency
     * while the port's own frequency follows the device's reports.
     */
    private int blindScanFreq;

    /**
     * Written into byte 2 of every service packet; the value 4 makes the packet loop count down
     * packetCounter and then fall back to 0.
     */
    private int serviceMode = 0;
    /**
     * Repeat count shared by DiSEqC sending and service mode 4; it is decremented on the packet
     * thread.
     */
    private int packetCounter = 1;
    /**
     * Sent unchanged except for its last byte, which sendPacket overwrites in place with the CRC,
     * so the caller's array is modified.
     */
    private byte[] diseqcCommand = null;

    private BasePort basePort;
    private HardwareUpdater hardwareUpdater;
    private DrhdDeviceListener listener;
    private HardwareInfo hardwareInfo;
    private PacketStatistics statistics;
    private PacketRunnable packetRunnable;
    private SignalInfo signalInfo;
    private SpectrumInfo spectrumInfo;
    private SpectrumCalculator spectrumCalculator;
    /**
     * Last raw FEC or modulation byte seen while locked, or -1 when none; noise thresholds and FEC
     * strings are recomputed only when the incoming value differs.
     */
    private int lastFecModel = -1;

    /**
     * Order matters: hardware info and updater exist before any callback can need them, signal and
     * spectrum info exist before the port listener can touch them, and the spectrum calculator is
     * created after the port so it receives a non-null port.
     */
    private DrhdDevice(Context context) {
        this.context = context;
        satId = false;
        statistics = new PacketStatistics();
        // The field is still null here, so this lazily creates the object and attaches its
        // listener.
        hardwareInfo = getHardwareInfo();
        hardwareUpdater = getHardwareUpdater();
        initSignalInfo();
        initSpectrumInfo();
        // Starts in satellite mode; restoreFromPreferences may later swap in another port type.
        setBasePort(createBasePort(Constants.WorkMode.WM_SAT));
        initSpectrumCalculator();
        // The initial packet mode is a spectrum request, so the packet thread sends spectrum
        // packets as soon as it starts.
        mode = Constants.PACKET_MODE_SPECTRUM_RDA;
    }

    /**
     * The calculator keeps its own port reference, so replacing basePort leaves it pointing at the
     * old port until setBasePort is called on it again, as restoreFromPreferences does.
     */
    private void initSpectrumCalculator() {
        spectrumCalculator = new SpectrumCalculator(spectrumInfo);
        spectrumCalculator.setBasePort(basePort);
        spectrumCalculator.setNoiseRollof(preferenceHelper.getSnNoiseRollof());
    }

    public static DrhdDevice createDrhdDevice(Context context) {
        return new DrhdDevice(context);
    }

    private void initSpectrumInfo() {
        spectrumInfo = SpectrumInfo.createSpectrumInfo();
        spectrumInfo.setSpectrumInfoListener(new SpectrumInfoListener() {
            @Override
            public void onLevelUpdated() {
                // An empty spectrum has no bin to read, so the update is dropped before the
                // division and the list lookup.
                int size = spectrumInfo.getSize();
                if (size == 0) return;
                // Maps the intermediate frequency into a bin index with integer math, multiplying
                // before dividing; for IF 1200, frame begin 1000, span 400 and 200 bins the result
                // is 200*200/400 = 100.
                int off = (basePort.getRoundIntermediateFreq() - basePort.getSpanFrameBegin()) * size / basePort.getSpan();
                // Clamps to 0..size-1 because an IF outside the displayed frame would otherwise
                // index past either end of the level list.
                int pos = Math.max(Math.min(off, size - 1), 0);
                float avgLvl = spectrumInfo.getAvgLevels().get(pos);
                // A normalized level of 1.0 gives the reference level itself; with avgLvl 0.5 and
                // a reference span of 40 the result is 20 below the reference level.
                float levelDbm = spectrumInfo.getRefLevel() - basePort.getRefLevelSpan() * (1.0f - avgLvl);
                signalInfo.updateSpectrumRssi(levelDbm);
                // SNR and gain ripple are recomputed from the same spectrum before the listener is
                // told, so it reads fresh values.
                spectrumCalculator.calcSignalNoiseValue(basePort.getRoundIntermediateFreq());
                spectrumCalculator.calcGainRipple();
                if (listener != null)
                    listener.onInfoUpdated();
            }

            @Override
            public void onMaxLevelChanged(int max) {
                if (listener != null)
                    listener.onMaxLevelSpectrum(max);
            }

            @Override
            public void onRefLevelChanged(int value, boolean autoLevel) {
                if (listener != null)
                    listener.onRefLevelChanged(value, autoLevel);
            }
        });
    }

    private void initSignalInfo() {
        signalInfo = SignalInfo.createSignalInfo();
        signalInfo.setSignalInfoListener(new SignalInfo.SignalInfoListener() {
            @Override
            public void onSdsDescriptorChanged() {
                // Only satellite mode forwards the descriptor here; the terrestrial path reports
                // descriptor changes with the multiplex from setNetInfoT2.
                if (getWorkingMode() != Constants.WorkMode.WM_SAT) return;
                listener.onSdsDescriptorChanged(signalInfo);
            }

            @Override
            public void onNitInfoUpdated() {
                listener.onNitInfoUpdated();
            }

            @Override
            public void onSdtDescriptorsUpdated() {
                listener.onSdtDescriptorsUpdated();
            }

            @Override
            public void onNoiseLevelUpdated() {
                listener.onNoiseLevelUpdated();
            }

            @Override
            public void onConstellationPointsUpdated() {
                if (listener != null)
                    listener.onConstellationPointsUpdated();
            }

            @Override
            public void onSnrUpdated(float snrLevel) {
                listener.onSnrUpdated(snrLevel);
            }
        });
    }

    /**
     * Created once and cached; its callbacks only forward firmware-upload events to the current
     * listener.
     */
    private HardwareUpdater getHardwareUpdater() {
        if (hardwareUpdater == null) {
            hardwareUpdater = HardwareUpdater.createHardwareUpdater(context);
            hardwareUpdater.setHardwareUpdaterListener(new HardwareUpdater.HardwareUpdaterListener() {
                @Override
                public void onFirmwareUploadNeed() {
                    if (listener != null) listener.onFirmwareUploadNeed();
                }

                @Override
                public void onFirmwareUploadCancel() {
                    if (listener != null) listener.onFirmwareUploadCancel();
                }

                @Override
                public void onFirmwareUpdateFail(int resid) {
                    if (listener != null) listener.onFirmwareUpdateFail(resid);
                }
            });
        }
        return hardwareUpdater;
    }


    /**
     * Lazily creates the hardware info on first use and wires its callbacks; later calls return
     * the cached object.
     */
    public HardwareInfo getHardwareInfo() {
        if (hardwareInfo == null) {
            hardwareInfo = HardwareInfo.createHardwareInfo();
            hardwareInfo.setHardwareInfoListener(new HardwareInfo.HardwareInfoListener() {
                @Override
                public void onHardwareInfoChanged(HardwareInfo info) {
                    if (listener != null) {
                        listener.onHardwareInfoUpdated(info);
                    }
                }

                @Override
                public void onHardwareErrorDetected(int resid) {
                    processError(resid);
                }

                @Override
                public void onFirmwareUpdateFail(int resid) {
                    if (listener != null) listener.onFirmwareUpdateFail(resid);
                }

                @Override
                public void onUpdatedHardwareID(String hardwareID) {
                    if (listener != null) listener.onUpdatedHardwareID(hardwareID);
                }

                @Override
                public void onUpdateCheck(int hardwareVersion, int softVersion, boolean testing, int testsResults) {
                    // Debug mode accepts whatever firmware is running without comparing versions.
                    if (preferenceHelper.isDebugMode()) {
                        hardwareInfo.setUpdateChecked(true);
                    } else {
                        int ver = hardwareUpdater.getSoftVersionForThisHardware(hardwareVersion, testing);
                        // -1 from the updater means no firmware is known for this hardware
                        // version.
                        if (ver == -1) {
                            listener.onFirmwareUpdateFail(R.string.hw_not_supported);
                        } else {
                            // Testing firmware is matched as a negative number: with softVersion
                            // 12 and testing true, the versions agree only when the updater
                            // returns -12.
                            if (ver == softVersion * (testing ? -1 : 1)) {
                                hardwareInfo.setUpdateChecked(true);
                            } else {
                                // A mismatch does not mark the check done; the updater decides
                                // whether an upload is needed.
                                hardwareUpdater.checkFirmwareUpdateConditions(getHardwareInfo());
                            }
                        }
                    }
                }

                @Override
                public void onTestsResultsError(int resid) {
                    if (listener != null)
                        listener.onErrorDialog(resid);
                }
            });
        }
        return hardwareInfo;
    }

    /**
     * Hardware errors reach the listener as a resource id; nothing is shown if no listener is set.
     */
    private void processError(int resid) {
        if (listener != null) listener.onError(resid);
    }

    public void setDrhdDeviceListener(DrhdDeviceListener listener) {
        this.listener = listener;
    }

    public SpectrumInfo getSpectrumInfo() {
        return spectrumInfo;
    }

    /**
     * The working mode is not stored on the device; it is read from whichever port object is
     * current.
     */
    public Constants.WorkMode getWorkingMode() {
        return basePort.getWorkingMode();
    }

    /* Changes the port instance and connected objects !!! */
    private void setWorkingMode(Constants.WorkMode value) {
        // Returning early keeps the current port, its settings and lock state when the mode is
        // unchanged.
        if (value == getWorkingMode()) return;

        // The new port gets a fresh port listener through setBasePort; the spectrum calculator is
        // not re-pointed here.
        setBasePort(createBasePort(value));
        signalInfo.getConstellation().setMode(value);

        spectrumInfo.reset();
        // The new port starts with power mode -1, so getLnbInfoString needs a valid power mode set
        // before it is used.
        basePort.setPowerMode(-1);

        // The listener must be set, since this call has no null check.
        listener.onWorkingModeChanged();
    }

    public boolean isRdaMode() {
        return basePort.isRdaMode();
    }

    public void setRdaMode(boolean rdaMode) {
        basePort.setRdaMode(rdaMode);
    }

    public boolean isSatId() {
        return satId;
    }

    /**
     * The listener is told the raw program mode it was called with, whether or not SatId ended up
     * enabled.
     */
    public void setSatId(int mode) {
        // Only mode 19 enables SatId.
        satId = mode == Constants.PROGRAM_MODE_BLINDSCAN;
        if (listener != null) listener.onSatIdModeChanged(mode);
    }

    public boolean isSound() {
        return sound;
    }

    public void setSound(boolean sound) {
        this.sound = sound;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Translates a program (screen) mode into the packet mode the packet thread reads; some cases
     * also set serviceMode or packetCounter. A value not listed leaves mode unchanged.
     */
    public void setMode(int value) {
        switch (value) {
            case Constants.PROGRAM_MODE_SPECTRUM:
                // Picks one of four spectrum packet modes from two flags: whether the reference
                // level is being calibrated and whether the port is in RDA mode.
                mode = spectrumInfo.isRefLevelCal() ?
                        isRdaMode() ? Constants.PACKET_MODE_SPECTRUM_RDA_CAL : Constants.PACKET_MODE_SPECTRUM_MXL_CAL :
                        isRdaMode() ? Constants.PACKET_MODE_SPECTRUM_RDA : Constants.PACKET_MODE_SPECTRUM_MXL;
                break;

            case Constants.PROGRAM_MODE_CONSTELLATION:
            case Constants.PROGRAM_MODE_MEASURES:
                // Any mode other than terrestrial, wireless included, gets the satellite packet
                // mode, but the packet loop sends that packet only in satellite mode, so in
                // wireless mode nothing is sent.
                mode = getWorkingMode() == Constants.WorkMode.WM_TER ? Constants.PACKET_MODE_TER_SNR : Constants.PACKET_MODE_SAT_SNR;
                break;

            case Constants.PROGRAM_MODE_BLINDSCAN:
                mode = Constants.PACKET_MODE_BLINDSCAN;
                // Captures the current frequency so blind-scan packets use a fixed center while
                // reported frequencies move the port.
                blindScanFreq = basePort.getRoundIntermediateFreq();
                break;

            case Constants.PROGRAM_MODE_SERVICE:
            case Constants.PROGRAM_MODE_STARTMENU:
                mode = Constants.PACKET_MODE_SERVICE;
                setServiceMode(0);
                // Passing true keeps hardware info and packet statistics and clears only spectrum
                // and signal state.
                reset(true);
                break;

            case Constants.PROGRAM_MODE_DISEQC:
                mode = Constants.PACKET_MODE_DISEQC_COMMAND;
                break;

            case Constants.PROGRAM_MODE_FIRMWARE_UPDATE_REQUEST:
                mode = Constants.PACKET_MODE_SERVICE;
                setServiceMode(2);
                break;

            case Constants.PROGRAM_MODE_SMT_TEST_OK:
                mode = Constants.PACKET_MODE_SERVICE;
                // The count is set before serviceMode becomes 4, because the loop starts
                // decrementing as soon as it sees 4; with 5 it sends five service packets, then
                // switches to service mode 0 and keeps sending those.
                setPacketCounter(5);
                setServiceMode(4);
                break;

            case Constants.PROGRAM_MODE_FINAL_TEST_OK:
                mode = Constants.PACKET_MODE_SERVICE;
                setServiceMode(5);
                break;

            case Constants.PROGRAM_MODE_CHARGE_OFF:
                mode = Constants.PACKET_MODE_SERVICE;
                setServiceMode(3);
                break;
        }
    }

    /**
     * Receives the whole type-13 packet unchanged.
     */
    private void setHardwareInfo(byte[] data) {
        hardwareInfo.setServiceInfo(data);
    }

    public void setHardwareInfo(Bundle info) {
        hardwareInfo.setServiceInfo(info);
    }

    /**
     * Satellite and terrestrial each map to their own port class; every other working mode gets a
     * wireless port.
     */
    public static BasePort createBasePort(Constants.WorkMode workingMode) {
        switch (workingMode) {
            case WM_SAT:
                return SatLnb.createPort();

            case WM_TER:
                return TerrestrialPort.createPort();

            default:
                return WirelessPort.createPort();
        }
    }

    public BasePort getBasePort() {
        return basePort;
    }

    /**
     * Replacing the port reattaches the device's listener to the new port; callers that swap ports
     * directly still have to update the spectrum calculator themselves.
     */
    public void setBasePort(BasePort value) {
        basePort = value;
        basePort.setPortListener(new BasePort.BasePortListener() {
            @Override
            public void onParametersChanged() {
                if (listener != null) listener.onLnbChanged();
            }

            @Override
            public void onIntermediateFrequencyChanged() {
                // Passing -1 clears the tuned flag unless the rounded IF happens to equal -1, so
                // measurements wait until the device reports the new frequency.
                setTuned(-1);
                if (listener != null) listener.onIntermediateFrequencyChanged();
            }

            @Override
            public void onTransponderUpdated() {
                // A changed transponder both drops tuning and clears lock, which also resets the
                // FEC model so thresholds are recomputed for the new signal.
                setTuned(-1);
                setCarrierLock(false);
            }

            @Override
            public void onSpanUpdated() {
                if (!isRdaMode()) {
                    // Outside RDA mode the stored spectrum setting is multiplied by four before it
                    // reaches setMma.
                    spectrumInfo.setMma(preferenceHelper.getSpectrumMma() * 4);
                }
                if (listener != null) listener.onSpanChanged();
            }
        });
    }

    /**
     * Clearing lock here resets frequency offset and signal state before the listener redraws the
     * LNB info.
     */
    public void setTransponder(BaseTransponder value) {
        basePort.setTransponder(value);
        setCarrierLock(false);
        if (listener != null) listener.onLnbChanged();
    }

    /**
     * A null command is ignored; otherwise the counter is reset to 1 so the loop sends the command
     * once and then returns to spectrum mode.
     */
    public void sendDiseqcCommand(byte[] scheduledCommand) {
        if (scheduledCommand != null) {
            this.diseqcCommand = scheduledCommand;
            this.packetCounter = 1;
            Log.d(TAG, "sendDiseqcCommand: " + Util.bytesToHex(scheduledCommand));
            setMode(Constants.PROGRAM_MODE_DISEQC);
        }
    }

    public String getLnbInfoString() {
        String[] modes = context.getResources().getStringArray(R.array.power_mode);
        // The power mode is used directly as an array index, so it has to lie within the
        // power_mode resource array.
        String powerMode = modes[basePort.getPowerMode()];
        return basePort.getPortInfo(powerMode) + statistics.toString();
    }

    public String getSatButtonInfo() {
        // Wide spans (over 100) show whole numbers and narrow spans two decimals.
        int precision = getSpan() > 100 ? 0 : 2;
        switch (getWorkingMode()) {
            case WM_SAT:
                // Only a locked satellite signal gets the detailed string with offset, FEC and
                // modulation; otherwise the transponder formats itself from the port frequency.
                if (isCarrierLock()) {
                    return toInfoString();
                } else {
                    return basePort.getTransponder().toInfoString(basePort.getFrequency(), precision);
                }

            default:
                // Non-satellite modes pass 0 as the frequency argument to the transponder's
                // formatter.
                return basePort.getTransponder().toInfoString(0, precision);
        }
    }

    /**
     * Casts the port's transponder to Transponder, so it is only valid in satellite mode, which is
     * the only place getSatButtonInfo calls it.
     */
    private String toInfoString() {
        Transponder transponder = (Transponder) basePort.getTransponder();
        int baudrate = transponder.getSymbolRate();
        float frequency;
        float freqOffset;
        if (isSatId()) {
            // With SatId on, an offset of 2.6 rounds to 3: the frequency shown is port frequency +
            // 3 and the offset shown is -0.400.
            int freqCorr = Math.round(getFrequencyOffset());
            freqOffset = getFrequencyOffset() - freqCorr;
            frequency = basePort.getFrequency() + freqCorr;
        } else {
            freqOffset = getFrequencyOffset();
            frequency = basePort.getFrequency();
        }
        // Null system, FEC, modulation or polarization and a zero symbol rate each become an empty
        // field instead of "null" or "0".
        return String.format(Locale.getDefault(),
                "%.0f (%+.3fMHz) %s %s %s %s %s",
                frequency,
                freqOffset,
                transponder.getPolarization() == null ? "" : transponder.getPolarization().toString(),
                baudrate == 0 ? "" : baudrate,
                transponder.getFec() == null ? "" : transponder.getFec().toString(),
                transponder.getModulation() == null ? "" : transponder.getModulation().toString(),
                transponder.getSystem() == null ? "" : transponder.getSystem().toString()
        );
    }

    public void setPacketCounter(int packetCounter) {
        this.packetCounter = packetCounter;
    }

    private void setServiceMode(int serviceMode) {
        this.serviceMode = serviceMode;
    }

    public BaseTransponder getTransponder() {
        return basePort.getTransponder();
    }

    public SignalInfo getSignalInfo() {
        return signalInfo;
    }

    /**
     * Each call starts a new thread and replaces packetRunnable, so stopTimer can only stop the
     * thread started most recently.
     */
    public void startTimer() {
        packetRunnable = new PacketRunnable();
        Thread packetThread = new Thread(packetRunnable, "packetThread");
        packetThread.start();
    }

    /**
     * Only raises the stop flag and does not wait; the loop finishes its current packet, including
     * the sleeps between chunks, before exiting.
     */
    public void stopTimer() {
        if (packetRunnable == null) return;
        packetRunnable.stopExecution();
    }

    /**
     * Any frequency change clears lock, so offset and FEC state from the old frequency are
     * discarded.
     */
    public void updateFrequency(float value) {
        basePort.setIntermediateFreq(value);
        setCarrierLock(false);
    }

    public int getSpan() {
        return basePort.getSpan();
    }

    public void setSpan(int value) {
        basePort.setSpan(value);
    }

    public int getBtq() {
        return statistics.getBtq();
    }

    public float getSpanFrameBegin() {
        return basePort.getSpanFrameBegin();
    }

    public boolean isCarrierLock() {
        return carrierLock;
    }

    /**
     * Acts only on a real change, so repeated lock bits in every signal packet do not re-notify
     * the listener or reset state.
     */
    private void setCarrierLock(boolean value) {
        if (carrierLock == value) return;
        carrierLock = value;
        if (!value) {
            setFrequencyOffset(0);
            signalInfo.lostCarrier();
            basePort.lostCarrier();
            // Resetting to -1 makes the first FEC byte after relock count as a change, so
            // thresholds are always recomputed after a lock is regained.
            lastFecModel = -1;
        }
        if (listener != null) listener.onCarrierLock(value);
    }

    public float getFrequencyOffset() {
        return frequencyOffset;
    }

    /**
     * Byte 0 is the low byte and byte 1 the high byte; the cast to short makes it signed, so
     * 0x0800 gives 2048*96/65536 = 3.0 and 0xF800 gives -3.0.
     */
    private void setFrequencyOffset(byte[] rawData) {
        int raw = getBytesInt(rawData[1], rawData[0]);
        float value = (short) raw * 96.0f / 65536.0f;
        setFrequencyOffset(value);
    }

    /**
     * Every offset update, including the reset to 0 on lost lock, notifies the listener that the
     * transponder changed.
     */
    private void setFrequencyOffset(float value) {
        frequencyOffset = value;
        if (listener != null) listener.onTransponderUpdated();
    }

    /**
     * Ports other than SatLnb ignore the symbol rate bytes.
     */
    private void setSymbolRate(byte[] rawData) {
        if (basePort instanceof SatLnb) {
            ((SatLnb) basePort).setSymbolRate(rawData);
        }
    }

    /**
     * Treats both bytes as unsigned and combines them big-endian; 0x12 and 0x34 give 4660.
     */
    private int getBytesInt(byte high, byte low) {
        return ((high & 0xff) << 8) + (low & 0xff);
    }


    /**
     * Raw values of 8 or less give 0; above that the SNR is 10*log10(raw/8), so raw 80 gives 10
     * dB. The same value feeds both the BER estimate and the displayed SNR.
     */
    private void setSnrS(int raw) {
        float snrValue = 0;
        if (raw > 8) {
            snrValue = (float) (Math.log10(1.0f * raw / 8.0f) * 10.0f);
        }
        signalInfo.setBerFromSNR(snrValue);
        signalInfo.setMiSNR(snrValue);
    }

    private void setSnrS2(int modcod, byte[] merBytes) {
        // MER is a 14-bit value: all of byte 0 shifted up six bits plus the low six bits of byte
        // 1; 0x08 and 0x00 give 512.
        int mer = (merBytes[0] & 0xff) << 6;
        mer += merBytes[1] & 0x3f;
        // The single pair modcod 64 with MER 1024 is reported as 0 instead of being computed.
        if (!(modcod == 64 && mer == 1024)) {
            // With modcod 64 and MER 512 the ratio is 2*64*64/512 = 16, which becomes 10*log10(16)
            // ≈ 12.04 dB; ratios of 1 or less give 0.
            float snrValue = 2.0f * modcod * modcod / mer;
            if (snrValue > 1.0f) {
                snrValue = (float) (Math.log10(snrValue) * 10.0f);
            } else {
                snrValue = 0;
            }
            signalInfo.setMiSNR(snrValue);
        } else {
            signalInfo.setMiSNR(0.0f);
        }
    }

    public boolean isDemodLock() {
        return demodLock;
    }

    private void setDemodLock(boolean value) {
        demodLock = value;
    }

    /**
     * True once any FEC byte has been stored since the last loss of lock.
     */
    public boolean isFecDetected() {
        return lastFecModel != -1;
    }

    /**
     * The top three bits select a row: fec 64 gives index 2, so C/N 5.5, MER 6.1 and code "3/4";
     * any fec of 160 or more gets 11.7, 6.1 and an empty code. Modulation is set to QPSK in every
     * case.
     */
    private void updateFecNoiseS(int fec) {
        float[] noiseC = new float[]{7.2f, 6.5f, 5.5f, 4.4f, 2.6f};
        float[] noiseM = new float[]{7.7f, 7.0f, 6.1f, 5.0f, 3.3f};
        String[] code = new String[]{"7/8", "5/6", "3/4", "2/3", "1/2"};

        int index = fec >> 5;
        if (index < 5) {
            setNoiseParameters(noiseC[index], noiseM[index], code[index]);
        } else {
            setNoiseParameters(11.7f, 6.1f, "");
        }
        ((Transponder) basePort.getTransponder()).setModulation(DvbModulation.QPSK);
    }

    /**
     * The FEC string is written only in satellite mode, since only there is the transponder a
     * Transponder.
     */
    private void setNoiseParameters(float noiseC, float noiseM, String fec) {
        signalInfo.setNoiseLevelCN(noiseC);
        signalInfo.setNoiseLevelMer(noiseM);
        if (getWorkingMode() == Constants.WorkMode.WM_SAT) {
            ((Transponder) basePort.getTransponder()).setFecInner(fec);
        }
    }

    /**
     * Rows are modulations and columns code rates; cells holding Float.MAX_VALUE mark combinations
     * with no table value and pass through as the threshold.
     */
    private void updateFecNoiseS2(int fec) {
        float[][] noiseC = new float[][]{
                {-2.4F, -1.2F, -0.3F, 1.0F, 2.2F, 3.1F, 4.0F, 4.7F, 5.2F, 6.2F, 6.4F},
                {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, 5.5F, 6.6F, 7.9F, Float.MAX_VALUE, 9.4F, 10.7F, 11.0F},
                {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, 9.0F, 10.2F, 11.0F, 11.6F, 12.9F, 13.9F},
                {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, 12.7F, 13.6F, 14.3F, 15.7F, 16.0F}};
        float[][] noiseM = new float[][]{
                {0.3F, 0.6F, 1.0F, 1.2F, 2.7F, 3.3F, 4.2F, 4.9F, 5.4F, 6.4F, 6.7F},
                {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, 6.0F, 6.9F, 8.2F, Float.MAX_VALUE, 9.7F, 11.1f, 11.6f},
                {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, 9.0F, 10.2F, 11.0F, 11.6F, 12.9F, 13.9F},
                {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, 12.7F, 13.6F, 14.3F, 15.7F, 16.0F}};
        String[] code = new String[]{"1/4", "1/3", "2/5", "1/2", "3/5", "2/3", "3/4", "4/5", "5/6", "8/9", "9/10"};

        // Bits 7-6 choose the modulation row and the low four bits the code-rate column, so bits
        // 5-4 are ignored; 0x46 gives row 1, column 6: C/N 7.9, MER 8.2, "3/4".
        int modulation = fec >> 6;
        int fec_index = fec & 15;

        // Out-of-range input only sets the MER threshold to the sentinel; C/N and the FEC string
        // keep their previous values.
        if (fec_index > 10 || modulation > 3 || fec == -1) {
            signalInfo.setNoiseLevelMer(Float.MAX_VALUE);
        } else {
            setNoiseParameters(noiseC[modulation][fec_index], noiseM[modulation][fec_index], code[fec_index]);
        }
        Transponder transponder = (Transponder) basePort.getTransponder();
        // The default label shares the QPSK branch, so a modulation outside 0..3, such as -1 from
        // fec -1, also sets QPSK.
        switch (modulation) {
            default:
            case 0:
                transponder.setModulation(DvbModulation.QPSK);
                break;

            case 1:
                transponder.setModulation(DvbModulation.PSK8);
                break;

            case 2:
                transponder.setModulation(DvbModulation.APSK16);
                break;

            case 3:
                transponder.setModulation(DvbModulation.APSK32);
                break;
        }
    }

    private void updateFecNoiseT2(int modulationCodeRate) {
        Multiplex t2Mplex = ((Multiplex) basePort.getTransponder());

        String[] modulations = new String[]{"QPSK", "16QAM", "64QAM", "256-QAM"};
        String[] codeRates = new String[]{"1/2", "3/5", "2/3", "3/4", "4/5", "5/6"};
        float[][] C_N = new float[][]{
                {1.0F, 2.3F, 3.1F, 4.1F, 4.7F, 5.2F},
                {6.0F, 7.6F, 8.9F, 10.0F, 10.8F, 11.4F},
                {9.9F, 12.0F, 13.5F, 15.1F, 16.1F, 16.8F},
                {13.2F, 16.1F, 17.8F, 20.0F, 21.3F, 22.0F}
        };
        float[][] ASymPre = new float[][]{
                {0.6F, 2.4F, 3.2F, 4.1F, 4.7F, 5.4F},
                {5.7F, 7.9F, 9.2F, 10.4F, 10.9F, 11.8F},
                {10.2F, 12.7F, 14.0F, 15.7F, 16.2F, 17.0F},
                {14.2F, 17.1F, 18.4F, 20.2F, 21.5F, 22.2F}
        };
        float[][] BSymPre = new float[][]{
                {0.6F, 2.2F, 3.0F, 4.0F, 4.7F, 5.2F},
                {6.2F, 7.8F, 9.1F, 10.2F, 10.7F, 11.6F},
                {10.8F, 12.6F, 13.8F, 15.3F, 16.3F, 16.7F},
                {14.6F, 16.9F, 18.1F, 19.9F, 21.2F, 21.9F}
        };
        float mer;

        // Bits 7-5 choose modulation, bits 4-2 code rate and bits 1-0 the pp column; 0x2C gives
        // 16QAM, "3/4", pp 0, so C/N 10.0 and MER 10.4.
        int modulation_index = (modulationCodeRate & 0xE0) >> 5;
        int codeRate_index = (modulationCodeRate & 0x1C) >> 2;
        int pp_index = modulationCodeRate & 0x03;

        if (modulation_index < 4 && codeRate_index < 6 && pp_index < 2) {
            // pp 0 reads the ASymPre table and pp 1 the BSymPre table; pp 2 or 3 falls to the
            // sentinel branch.
            mer = pp_index == 0 ? ASymPre[modulation_index][codeRate_index] : BSymPre[modulation_index][codeRate_index];
            setNoiseParameters(C_N[modulation_index][codeRate_index], mer, codeRates[codeRate_index]);
        } else {
            signalInfo.setNoiseLevelMer(Float.MAX_VALUE);
        }

        // Code rate and constellation are applied to the multiplex on their own checks, even when
        // the thresholds were rejected because of pp.
        if (codeRate_index < 6) {
            t2Mplex.setCodeRate(codeRates[codeRate_index]);
        }
        if (modulation_index < 4) {
            t2Mplex.setConstellation(modulations[modulation_index]);
        }

        if (listener != null) listener.onInfoUpdated();
    }

    public void setLastFecMode(int mode) {
        lastFecModel = mode;
    }

    /**
     * The non-short-circuit & still requires both conditions; nothing is recomputed while unlocked
     * or when the byte repeats.
     */
    private void setFecModelT2(byte fecModel) {
        int fec = fecModel & 0xFF;
        if (fec != lastFecModel & isCarrierLock()) {
            setLastFecMode(fec);
            updateFecNoiseT2(lastFecModel);
        }
    }

    private void setBerS(byte[] values) {
        Transponder transponder = ((Transponder) basePort.getTransponder());
        // Byte 7 of the full type-7 packet carries the FEC code; a new value while locked updates
        // thresholds, marks the system DVB-S and copies the modulation into signal info.
        if ((values[7] & 0xFF) != lastFecModel & isCarrierLock()) {
            setLastFecMode(values[7] & 0xFF);
            updateFecNoiseS(lastFecModel);
            transponder.setSystem(DvbSystem.S);
            signalInfo.setModulation(transponder.getModulation());
        }
        // BER is parsed on every packet, changed FEC or not.
        signalInfo.setBER(values);
    }

    private void setBerS2(byte[] values) {
        Transponder transponder = ((Transponder) basePort.getTransponder());
        if ((values[7] & 0xFF) != lastFecModel & isCarrierLock()) {
            setLastFecMode(values[7] & 0xFF);
            updateFecNoiseS2(lastFecModel);
            transponder.setSystem(DvbSystem.S2);
            signalInfo.setModulation(transponder.getModulation());
        }
        // The packet size comes from the stored FEC model; while it is -1 the mask yields 15 and
        // the largest size is used.
        signalInfo.setBerS2(values, calcPacketSize(lastFecModel));
    }

    /**
     * Only the low four bits count: 0x46 gives 6 and 48408; any code from 10 to 15 gives 58192.
     */
    private int calcPacketSize(int modcod) {
        int[] packetSize = new int[]{16008, 21408, 25728, 32208, 38688, 43040, 48408, 51648, 53840, 57472, 58192};
        modcod &= 0xf;
        return modcod < 10 ? packetSize[modcod] : packetSize[10];
    }

    public void setPowerMode(int powerMode) {
        basePort.setPowerMode(powerMode);
    }

    /**
     * Does nothing while locked; in satellite DVB-S it zeroes SNR through setSnrS(0), DVB-S2 is
     * left untouched, and other modes set SNR to the negative sentinel.
     */
    public void resetSnr() {
        if (isCarrierLock()) return;
        if (getWorkingMode() == Constants.WorkMode.WM_SAT) {
            Transponder transponder = (Transponder) basePort.getTransponder();
            if (transponder.getSystem() == DvbSystem.S) {
                setSnrS(0);
            }
        } else signalInfo.setMiSNR(-unsetValue);
    }

    public void reset(boolean try2Save) {
        // A port without a transponder is treated as not configured and nothing is reset.
        if (basePort.getTransponder() == null) return;//check if port configured
        basePort.lostCarrier();
        // false also clears hardware info and packet statistics; true keeps them across the reset.
        if (!try2Save) {
            hardwareInfo.reset();
            statistics.reset();
        }
        spectrumInfo.reset();
        signalInfo.lostCarrier();
        // Requires a listener, as this call is not null-checked.
        listener.onInfoUpdated();
    }

    public boolean isReadyForLock() {
        return basePort.isReadyForLock();
    }

    /**
     * The reference level is saved under the key for the current working mode, then the mode
     * itself, so restoring reads the level that matches the mode.
     */
    public void storeToPreferences() {
        basePort.storeToPreferences();
        switch (getWorkingMode()) {
            case WM_SAT:
                preferenceHelper.setRefLevel(spectrumInfo.getRefLevel());
                break;

            case WM_TER:
                preferenceHelper.setRefLevelTer(spectrumInfo.getRefLevel());
                break;

            case WM_WRL:
                preferenceHelper.setRefLevelWrl(spectrumInfo.getRefLevel());
                break;
        }
        preferenceHelper.setWorkingMode(getWorkingMode());
    }

    public void restoreFromPreferences() {
        spectrumInfo.restorePreferences();
        spectrumCalculator.setNoiseRollof(preferenceHelper.getSnNoiseRollof());
        // Starts as true so an unlocked device always reloads its port from preferences.
        boolean changedSignal = true;
        boolean carrier = isCarrierLock();
        // When locked, an unchanged mode, stored transponder and stored converter keep the current
        // port and lock. A temporary port is built only to read the stored transponder and converter
        // (the band editor may have stored another converter).
        if (carrier) {
            Constants.WorkMode mode = preferenceHelper.getWorkingMode();
            // A different stored mode leaves changedSignal true; the comparison port is built only
            // when modes agree.
            if (mode == getWorkingMode()) {
                BasePort storedPort = createBasePort(mode);
                changedSignal = !storedPort.getStoredTransponder().isSame(getTransponder())
                        || !storedPort.getConverter().equals(getBasePort().getConverter());
            }
        }

        // An unchanged signal keeps the current port object, its lock and its FEC state.
        if (!changedSignal) return;// if not changed mode

        // When the stored mode equals the current one this is a no-op, and the next line reloads
        // stored settings into the existing port.
        setWorkingMode(preferenceHelper.getWorkingMode());
        basePort.restoreFromPreferences();
        // Re-pointing the calculator is needed because setWorkingMode may have replaced the port.
        spectrumCalculator.setBasePort(basePort);
        spectrumInfo.setInverse(basePort.isReverse());
        // When the mode did change, setWorkingMode has already notified the listener, so it hears
        // the change twice.
        listener.onWorkingModeChanged();
    }

    public void dispatchPacket(byte[] packet) {
        // Byte 1 is the packet type; unlisted types are dropped without effect.
        final int typeId = packet[1] & 0xff;
        switch (typeId) {
            default:
                return;

            case 255:
                // Outside service mode a type-255 packet is ignored.
                if (mode == Constants.PACKET_MODE_SERVICE) {
                    int item = packet[2] & 0xff;
                    if (!hardwareInfo.isUpdateChecked()) {
                        hardwareInfo.setUpdateChecked(true);
                    }
                    // The updater gets the item byte and -1; a null stream means no newer firmware
                    // and nothing is started.
                    FileInputStream fis = hardwareUpdater.getNewestSoft(item, -1);
                    if (fis != null)
                        listener.onFirmwareUpdate(fis);
                }
                break;

            // terrestrial signal packets
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
                // Terrestrial packets are parsed only in terrestrial mode, where the transponder
                // is a Multiplex; this keeps the casts in the parsers valid.
                if (getWorkingMode() == Constants.WorkMode.WM_TER) {
                    dispatchSignal(packet);
                }
                break;

            // satellite signal packets
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 15:
                // Satellite packets are likewise parsed only in satellite mode, where the
                // transponder casts to Transponder.
                if (getWorkingMode() == Constants.WorkMode.WM_SAT) {
                    dispatchSignal(packet);
                }
                break;

            // spectrum packets
            case 0:
            case 1:
            case 2:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
                // Spectrum packets are forwarded whatever the working mode.
                dispatchSpectrumPacket(packet);
                break;

            case 13:
                setHardwareInfo(packet);
                break;
        } //switch
    } //dispatchPacket

    private void updateConstellation(byte[] values) {
        signalInfo.updateConstellation(values);
    }

    private void dispatchSpectrumPacket(byte[] value) {
        spectrumInfo.dispatchPacket(value);
    }


    private void dispatchSignal(byte[] value) {
        // offset of the byte holding the carrier lock bit, per packet type
        final byte[] lockByteOffsets = new byte[]{
                0, 0, 0, 21, 13, 13, 13, 21,
                21, 5, 21, 13, 5, 0, 5, 5
        };

        // Indexed by the packet type; type 7 reads its lock bit from byte 21 and type 5 from byte
        // 13. Only types 3-12, 14 and 15 reach here, all inside the 16-entry table.
        final int lockByteOffset = lockByteOffsets[value[1]];
        // Lock is updated before any parsing, so the isCarrierLock checks in the FEC and BER
        // helpers see this packet's state.
        setCarrierLock((value[lockByteOffset] & 0x01) == 1);
        // Byte 2 as unsigned is the raw SNR for DVB-S packets and the modcod for DVB-S2 packets.
        int imm = value[2] & 0xff;

        switch (value[1]) { //Switch SignalInfoParams
            case 3:
                if (isTuned()) {
                    // T2 layout: SNR bytes 2-4, power 5-6, BER 7-12 and network info 11-17, the
                    // last two ranges overlapping at bytes 11-12.
                    signalInfo.setSnrT(Arrays.copyOfRange(value, 2, 5));
                    signalInfo.setPwrT(Arrays.copyOfRange(value, 5, 7));
                    signalInfo.setBerT2(Arrays.copyOfRange(value, 7, 13));
                    setNetInfoT2(Arrays.copyOfRange(value, 11, 18));
                    updateConstellation(value);
                }
                break;

            case 4:
                // Frequency info is parsed before the tuned check, so this packet's own reported
                // frequency decides whether its measurements are used.
                setFreqInfo(Arrays.copyOfRange(value, 8, 12));
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(value, 2, 5));
                    // Everything after the lock byte is handed over as NIT/SDT data.
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 5:
                // LNB parameters come first for the same reason: they update tuned state that the
                // following check relies on.
                setLnbParameters(Arrays.copyOfRange(value, 7, 13));
                if (isTuned()) {
                    setSnrS(imm);
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 6:
                setLnbParameters(Arrays.copyOfRange(value, 7, 13));
                if (isTuned()) {
                    setSnrS2(imm, Arrays.copyOfRange(value, 3, 5));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 7:
                if (isTuned()) {
                    // BER is parsed before SNR, so a changed FEC updates thresholds and modulation
                    // before the SNR value arrives.
                    setBerS(value);
                    setSnrS(imm);
                    updateConstellation(value);
                }
                break;

            case 8:
                if (isTuned()) {
                    setSnrS2(imm, Arrays.copyOfRange(value, 3, 5));
                    setBerS2(value);
                    updateConstellation(value);
                }
                break;

            case 9:
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(value, 2, 5));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 10:
                if (isTuned()) {
                    // DVB-T packets use a two-byte SNR field, unlike the three-byte field in the
                    // T2 packets.
                    signalInfo.setSnrT(Arrays.copyOfRange(value, 2, 4));
                    signalInfo.setPwrT(Arrays.copyOfRange(value, 4, 6));
                    signalInfo.setBerT(Arrays.copyOfRange(value, 6, 11));
                    updateConstellation(value);
                }
                break;

            case 11:
                setFreqInfo(Arrays.copyOfRange(value, 9, 13));
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(value, 2, 4));
                    setNetInfoT(Arrays.copyOfRange(value, 4, 9));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 12:
                if (isTuned()) {
                    signalInfo.setSnrT(Arrays.copyOfRange(value, 2, 4));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 14:
                if (isTuned()) {
                    setSnrS(imm);
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;

            case 15:
                if (isTuned()) {
                    setSnrS2(imm, Arrays.copyOfRange(value, 3, 5));
                    signalInfo.parseNitSdtPacket(Arrays.copyOfRange(value, lockByteOffset + 1, value.length + 1));
                }
                break;
        }
    }


    private void setNetInfoT(byte[] data) {
        // Both bytes form the change key, so a change in either modulation or code rate triggers a
        // recompute.
        int hierarchy = ((data[0] & 0xFF) << 8) + (data[1] & 0xFF);
        if (hierarchy != lastFecModel & isCarrierLock()) {
            setLastFecMode(hierarchy);
            updateFecNoiseT(data[0], data[1]);
        }

        // Terrestrial ports also keep the raw network info for their own use.
        if (basePort instanceof TerrestrialPort) {
            ((TerrestrialPort) basePort).setNetInfoT(data);
        }
    }

    private void updateFecNoiseT(byte mod, byte fec) {
        Multiplex tMplex = ((Multiplex) basePort.getTransponder());
        float[][] C_N = new float[][]{
                {3.1f, 4.9f, 5.9f, 6.9f, 7.7F},
                {8.8f, 11.1f, 12.5f, 13.5f, 13.9F},
                {14.4f, 16.5f, 18.0f, 19.3f, 20.1F}
        };
        float[][] M_N = new float[][]{
                {3.1f, 4.7f, 4.8f, 6.2f, 6.2F},
                {8.1f, 10.2f, 11.3f, 12.1f, 12.5F},
                {14.7f, 17.6f, 18.8f, 19.9f, 21.2F}
        };

        String[] modulations = new String[]{"QPSK", "16QAM", "64QAM"};
        String[] codeRates = new String[]{"1/2", "2/3", "3/4", "5/6", "7/8"};
        // Modulation is bits 4-3 of the first byte and code rate bits 5-3 of the second; 0x08 and
        // 0x10 give 16QAM and "3/4", so C/N 12.5 and MER 11.3.
        int mIndex = (mod & 0x18) >> 3;
        if (mIndex < 3) {
            tMplex.setConstellation(modulations[mIndex]);
        }
        int cIndex = (fec & 0x38) >> 3;
        if (cIndex < 5) {
            tMplex.setCodeRate(codeRates[cIndex]);
        }
        // Thresholds need both indices valid, while constellation and code rate above are applied
        // on their own checks.
        if (mIndex < 3 & cIndex < 5)
            setNoiseParameters(C_N[mIndex][cIndex], M_N[mIndex][cIndex], codeRates[cIndex]);
    }

    private void setNetInfoT2(byte[] netParams) {
        if (basePort instanceof TerrestrialPort) {
            TerrestrialPort terrestrialPort = (TerrestrialPort) basePort;
            terrestrialPort.setNetInfoT2(netParams);
            Multiplex multiplex = (Multiplex) basePort.getTransponder();
            // Byte 1 of the network parameters is the T2 modulation and code-rate byte.
            setFecModelT2(netParams[1]);
            if (listener != null) listener.onSdsDescriptorChanged(multiplex);
        }
    }

    private void setFreqInfo(byte[] freqParams) {
        Multiplex multiplex = (Multiplex) basePort.getTransponder();
        // The tuned frequency is bytes 2-3 with the top bit of byte 2 masked off.
        setTuned(getBytesInt((byte) (freqParams[2] & 0x7f), freqParams[3]));

        byte bandwidth = freqParams[1];
        byte reserved = freqParams[0];

        byte mBandwidth = multiplex.getBandwidth();
    }

    private void setLnbParameters(byte[] lnbParams) {
        // Bit 7 of byte 2 is the demod-lock flag, so it is masked out of the 15-bit frequency.
        int reportedFreq = getBytesInt((byte) (lnbParams[2] & 0x7f), lnbParams[3]);
        setTuned(reportedFreq);
        // During blind scan the port's frequency follows what the device reports, after the tuned
        // flag has been compared against the old frequency.
        if (mode == Constants.PACKET_MODE_BLINDSCAN) {
            basePort.setIntermediateFreq(reportedFreq);
        }
        if ((lnbParams[2] & 0x80) == 0x80) { //if demod lock
            setDemodLock(true);
            // Symbol rate and offset are read only while tuned and carrier-locked, so values from
            // a different frequency are not applied.
            if (isTuned() && isCarrierLock()) {
                setSymbolRate(Arrays.copyOfRange(lnbParams, 4, 6));
                setFrequencyOffset(Arrays.copyOfRange(lnbParams, 0, 2));
                isSatId();
            }
        } else {
            setDemodLock(false);
        }
    }


    public void setRefLevel(int refLevel) {
        spectrumInfo.setRefLevel(refLevel);
    }

    public int getRefLevel() {
        return spectrumInfo.getRefLevel();
    }

    private boolean isTuned() {
        return tuned;
    }

    private void setTuned(int tunedFreq) {
        // An exact integer match is needed; any other reported frequency clears tuned.
        this.tuned = (tunedFreq == basePort.getRoundIntermediateFreq());
    }

    public void resetSpectrumInfo() {
        if (spectrumInfo != null) spectrumInfo.reset();
    }

    /**
     * Builds a fresh port of the same mode with power mode 2; the spectrum calculator keeps its
     * previous port reference.
     */
    public void resetToDefaults() {
        setBasePort(createBasePort(getWorkingMode()));
        basePort.setPowerMode(2);
    }

    public void loadTransponders() {
        basePort.loadTransponders(context);
    }

    public CopyOnWriteArrayList<BaseTransponder> getTransponders() {
        return basePort.getTransponders();
    }

    public void addErrorPacket(int fail) {
        statistics.registerError(fail);
    }

    public void addPacket() {
        // Every successful packet is recorded with the same byte value 1.
        statistics.registerPacket((byte) 1);
    }


    public int getMaxSpan() {
        return basePort.getMaxSpan();
    }

    public String getTestsResult() {
        int tests = hardwareInfo.getTestsResults();
        // Bits 0-3 of the low byte of the test results become four OK/FAIL fields; 0b0101 gives
        // Pic OK, SMT FAIL, Stress OK, Final FAIL.
        return "Pic=" + (Util.isBitSet((byte) tests, 0) ? "OK" : "FAIL")
                + " SMT=" + (Util.isBitSet((byte) tests, 1) ? "OK" : "FAIL")
                + " Stress=" + (Util.isBitSet((byte) tests, 2) ? "OK" : "FAIL")
                + " Final=" + (Util.isBitSet((byte) tests, 3) ? "OK" : "FAIL");
    }

    public String getAboutString() {
        // The software version is printed as "1.<n>" for testing firmware and "0.<n>" otherwise.
        String result = String.format(Locale.getDefault(), "Dr.HD %s\nSW: %s.%d\nHW: %d\nHW ID: %s\nMAC: %s",
                hardwareInfo.getHardwareName(),
                hardwareInfo.isTestingSoft() ? "1" : "0",
                hardwareInfo.getSoftVersion(),
                hardwareInfo.getHardVersion(),
                hardwareInfo.getHardwareID(),
                preferenceHelper.getMacAddress());
        // The whole block is prefixed with the localized "connected" label.
        result = String.format(Locale.getDefault(),
                "%s: %s",
                context.getString(R.string.connected),
                result);
        return result;
    }

    public void setShowTransponders(boolean showTransponders) {
        basePort.setShowTransponders(showTransponders);
    }

    public SpectrumCalculator getSpectrumCalculator() {
        return spectrumCalculator;
    }

    public void updateSpectrumBounds() { // just a proxy
        spectrumCalculator.updateFrequencies();
    }

    /**
     * Runs on packetThread; it reads device fields directly, so changes made by setMode take
     * effect on the next pass of the loop.
     */
    private class PacketRunnable implements Runnable {

        /**
         * Holds the last frequency put into a terrestrial measurement packet.
         */
        int freq;
        // volatile, like mode: stopExecution runs on the main thread
        volatile boolean run = true;

        @Override
        public void run() {
            while (isRun()) {
                // mode is re-read on every pass; the value passed to the builders is that same
                // field, read again.
                switch (mode) {
                    case Constants.PACKET_MODE_SAT_SNR:
                        if (getWorkingMode() == Constants.WorkMode.WM_SAT) {
                            sendPacket(makeMeasuresSatPacket(mode));
                        }
                        break;

                    case Constants.PACKET_MODE_TER_SNR:
                        if (getWorkingMode() == Constants.WorkMode.WM_TER) {
                            sendPacket(makeMeasuresTerPacket(mode));
                        }
                        break;

                    case Constants.PACKET_MODE_BLINDSCAN:
                    case Constants.PACKET_MODE_SPECTRUM_RDA:
                    case Constants.PACKET_MODE_SPECTRUM_RDA_CAL:
                    case Constants.PACKET_MODE_SPECTRUM_MXL:
                    case Constants.PACKET_MODE_SPECTRUM_MXL_CAL:
                        sendPacket(makeSpectrumPacket(mode));
                        break;

                    case Constants.PACKET_MODE_SERVICE:
                        // Service mode 4 sends packetCounter packets, then switches to mode 0,
                        // which is sent on every later pass.
                        if (serviceMode == 4) {
                            if (packetCounter-- > 0) {
                                sendPacket(makeServicePacket());
                            } else {
                                setServiceMode(0);
                            }
                        } else {
                            sendPacket(makeServicePacket());
                        }
                        break;

                    // Sends the DiSEqC command packetCounter times, then returns to the spectrum
                    // mode that setMode(16) picks (6..9, from calibration and RDA state).
                    case Constants.PACKET_MODE_DISEQC_COMMAND:
                        if (packetCounter > 0) {
                            sendPacket(diseqcCommand);
                            packetCounter--;
                        } else {
                            // The call comes from the packet thread and writes the volatile mode
                            // field the loop reads.
                            setMode(Constants.PROGRAM_MODE_SPECTRUM);
                        }
                        break;
                }
            } //while
        } //run

        private byte[] makeServicePacket() {
            // Four bytes: header, packet mode in the high nibble of byte 1, service mode in byte
            // 2, and a last byte that sendPacket fills with the CRC.
            byte[] data = new byte[]{Constants.PACKET_HEADER_BYTE, 0x00, 0x00, 0x00};
            data[1] = (byte) ((mode & 0xf) << 4);
            data[2] = (byte) serviceMode;
            return data;
        }

        byte[] makeSpectrumPacket(int mode) {
            byte[] values = new byte[]{Constants.PACKET_HEADER_BYTE, 0, 0, 0, 0, 0};
            values[1] = (byte) ((mode & 0xf) << 4);

            // Flag 4 in the low bits of byte 1 is set for every spectrum packet, blind scan
            // included.
            values[1] |= 4;

            // Power mode
            values[2] = (byte) (basePort.getPowerMode() << 5);

            int span = getSpan();
            // Central frequency
            int fc;
            if (mode == Constants.PACKET_MODE_BLINDSCAN) {
                fc = blindScanFreq;
            } else {
                // Spans over 100 send the frame start and narrower spans the frame middle: begin
                // 1000 and span 72 give 1036, sent as 0x04 and 0x0C.
                fc = basePort.getSpanFrameBegin() + (span > 100 ? 0 : span / 2);
            }
            values[3] = (byte) (fc >> 8);
            values[4] = (byte) fc;

            // Span and reflevel
            if (mode != Constants.PACKET_MODE_BLINDSCAN) {
                // Only the low three bits of the span code land in bits 5-7 of byte 3, sharing
                // that byte with the frequency's high byte, so the frequency must fit in 13 bits
                // to stay clear of them.
                values[3] |= spanCode() << 5;

                if (mode == Constants.PACKET_MODE_SPECTRUM_RDA_CAL || mode == Constants.PACKET_MODE_SPECTRUM_MXL_CAL) {
                    // Calibration packets carry the reference level itself: bits 5-6 go to byte 1
                    // bits 0-1, bits 0-4 to byte 2, and bit 7 to byte 3 bit 3.
                    values[1] |= (spectrumInfo.getRefLevel() & 0x60) >> 5;
                    values[2] |= spectrumInfo.getRefLevel() & 0x1F;
                    values[3] |= (spectrumInfo.getRefLevel() & 0x80) >> 4;

                } else {
                    int refLevel = spectrumInfo.getRefLevel();
                    if (span < 100) {
                        // Narrow spans raise the level by 20, capped at REFL_MAX, before it is
                        // converted into a step index.
                        refLevel = Math.min(Constants.REFL_MAX, refLevel + 20);
                    }
                    // The level becomes a count of steps below the maximum; a level of REFL_MAX -
                    // 3*REFL_STEP gives 3, and only five bits are kept.
                    refLevel = (Constants.REFL_MAX - refLevel) / Constants.REFL_STEP;
                    values[2] |= refLevel & 0x1f;
                    // The span code's bits 3-4 go into byte 1 bits 0-1 in non-calibration packets.
                    values[1] |= spanCode() >> 3;
                }
            }

            return values;
        }

        /**
         * RDA mode starts from 0b1000 for spans under 100 and 0 otherwise, non-RDA from 0b1011;
         * the span then adds an offset and unlisted spans add 0b111. Non-RDA span 1600 gives 12,
         * sent as 0b100 in byte 3 and 1 in byte 1.
         */
        private byte spanCode() {
            int span = getSpan();
            byte result = isRdaMode() ?
                    (byte) (span < 100 ? 0b1000 : 0b0000) :   // rda bit
                    0b1011;
            switch (span) {
                case 8:
                case 700:
                    return (byte) (result + 0b100);
                case 16:
                case 800:
                    return (byte) (result + 0b011);
                case 24:
                case 26:
                case 27:
                case 28:
                case 1200:
                    return (byte) (result + 0b010);
                case 40:
                case 54:
                case 1600:
                    return (byte) (result + 0b001);
                case 72:
                case 2000:
                    return result;
                case 300:
                    return (byte) (result + 0b110);
                case 600:
                    return (byte) (result + 0b101);
                default:
                    return (byte) (result + 0b111);
            }
        }

        /**
         * Eight bytes: mode nibble with flag 8, power mode in bits 7-5 of byte 2 plus 16 for
         * DVB-S2, rounded IF in bytes 3-4, symbol rate in bytes 5-6, and the CRC slot last.
         */
        byte[] makeMeasuresSatPacket(int mode) {
            try {
                Transponder transponder = (Transponder) basePort.getTransponder();
                byte[] data = new byte[]{Constants.PACKET_HEADER_BYTE, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
                data[1] = (byte) ((mode & 0xf) << 4);
                data[1] |= 8;
                //setting custom power mode
                data[2] = (byte) (basePort.getPowerMode() << 5);
                //setting system type
                data[2] |= ((transponder.getSystem() == DvbSystem.S2) ? 16 : 0);
                int roundFreq = basePort.getRoundIntermediateFreq();
                data[3] = (byte) (roundFreq >> 8);
                data[4] = (byte) roundFreq;

                int symbolRate = transponder.getSymbolRate();
                data[5] = (byte) (symbolRate >> 8);
                data[6] = (byte) symbolRate;

                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        byte[] makeMeasuresTerPacket(int mode) {
            try {
                Multiplex multiplex = (Multiplex) basePort.getTransponder();
                byte[] data = new byte[]{Constants.PACKET_HEADER_BYTE, 0x00, 0x00, 0x00, 0x00, 0x00};
                data[1] = (byte) ((mode & 0xf) << 4);
                data[1] |= 4;
                //setting custom power mode
                data[2] = (byte) (basePort.getPowerMode() << 5);
                //setting system type
                data[2] |= ((multiplex.getSystem() == 1) ? 16 : 0);
                byte bandwidth_code = multiplex.getBandwidth();
                // An unset bandwidth (-1) is sent as 0; bits 0-1 of the code go to byte 1 and bit
                // 2 becomes bit 7 of byte 2 via the shift by 5.
                bandwidth_code = bandwidth_code == -1 ? 0 : bandwidth_code;
                data[1] += bandwidth_code & 3;
                data[2] += (bandwidth_code & 4) << 5;
                // The frequency is truncated to an int, and only its low 16 bits are sent in bytes
                // 3-4.
                freq = (int) multiplex.getFrequency();
                data[3] = (byte) (freq >> 8);
                data[4] = (byte) freq;

                return data;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        void sendPacket(byte[] packet) {
            // Nothing is sent until hardware info reports a positive software version, nor without
            // a packet or a listener.
            if (packet == null || listener == null || (hardwareInfo.getSoftVersion() <= 0)) return;
            // The CRC covers every byte except the last and is written into that last byte, so
            // each builder leaves room for it.
            packet[packet.length - 1] = (byte) CRC8.compute(packet, 0, packet.length - 1);
            int i = 0;
            // A 6-byte packet goes out as three 2-byte chunks with a TIMER_PERIOD pause after
            // each; an odd length would pad the final chunk with a zero byte.
            while (i < packet.length) {
                listener.onSendPacket(Arrays.copyOfRange(packet, i, i + 2));
                i += 2;
                try {
                    Thread.sleep(Constants.TIMER_PERIOD);
                } catch (InterruptedException e) {
                    // An interrupt only cuts one pause short; the loop keeps sending, and stopping
                    // goes through stopExecution.
                    e.printStackTrace();
                }
            }
        }

        void stopExecution() {
            // The flag is checked once per loop pass, so the thread ends after the packet in
            // progress.
            run = false;
        }

        boolean isRun() {
            return run;
        }
    } //PacketRunnable
} //DrhdDevice

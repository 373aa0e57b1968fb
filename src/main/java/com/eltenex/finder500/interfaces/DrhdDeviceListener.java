/*
 * Callbacks a listener implements to receive device events: errors, outgoing packets, transponder,
 * NIT and SDT updates, readings such as SNR, carrier lock and spectrum levels, hardware and
 * firmware status, and changes to mode, span, LNB and intermediate frequency.
 * onSdsDescriptorChanged is overloaded for SignalInfo and for Multiplex, so a call passing a bare
 * null literal needs a cast to pick one. No method has a default body, so every implementer must
 * supply all of them.
 */
package com.eltenex.finder500.interfaces;

import com.eltenex.base.BaseTransponder;
import com.eltenex.base.Multiplex;
import com.eltenex.finder500.base.HardwareInfo;
import com.eltenex.finder500.base.SignalInfo;

import java.io.FileInputStream;

public interface DrhdDeviceListener {
    public void onError(int errorCode);

    public void onSendPacket(byte[] buffer);

    public void onTransponderUpdated();

    public void onNitInfoUpdated();

    public void onRefLevelChanged(int refLevel, boolean scale);

    public void onFirmwareUpdate(FileInputStream firmwareStream);

    public void onSnrUpdated(float snr);

    public void onSdtDescriptorsUpdated();

    public void onIncompatibleTransponder(BaseTransponder transponder);

    public void onCarrierLock(boolean isLock);

    public void onSatIdModeChanged(int satIdMode);

    public void onMaxLevelSpectrum(int maxLevel);

    public void onInfoUpdated();

    public void onSdsDescriptorChanged(SignalInfo info);

    public void onWorkingModeChanged();

    public void onSpanChanged();

    public void onNoiseLevelUpdated();

    public void onConstellationPointsUpdated();

    public void onIntermediateFrequencyChanged();

    public void onHardwareInfoUpdated(HardwareInfo hardwareInfo);

    public void onSdsDescriptorChanged(Multiplex multiplex);

    public void onUpdatedHardwareID(String id);

    void onFirmwareUploadNeed();

    void onFirmwareUpdateFail(int messageId);

    void onFirmwareUploadCancel();

    void onErrorDialog(int errorCode);

    void onLnbChanged();
}

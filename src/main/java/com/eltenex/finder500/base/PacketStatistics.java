/*
 * Keeps the timestamps of received packets and of errors in 5-second sliding windows and turns
 * their counts into a quality percentage. Each registration removes entries older than the window,
 * measured from the current time. An error code of -1 empties both windows.
 */
package com.eltenex.finder500.base;

import com.eltenex.finder500.helpers.PreferenceHelper;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Locale;

public class PacketStatistics {

    /**
     * Window length in milliseconds.
     */
    private final static int    DELAY = 5000;
    private ArrayDeque<Long>    packets;
    private ArrayDeque<Long>    errors;
    private long                lastRegisterTime;
    /**
     * Time between the two latest registrations, whether packet or error.
     */
    private long                lastPacketInterval;
    private static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    PacketStatistics() {
        packets = new ArrayDeque<>();
        errors = new ArrayDeque<>();
        lastRegisterTime = System.currentTimeMillis();
    }

    /**
     * The argument is not used; only the arrival time is recorded.
     */
    public void registerPacket(byte btq) {
        lastPacketInterval =  System.currentTimeMillis() - lastRegisterTime;
        lastRegisterTime =  System.currentTimeMillis();
        packets.add(lastRegisterTime);

        Iterator<Long> iterator = packets.iterator();

        while (iterator.hasNext()) {
            if (lastRegisterTime - iterator.next() > DELAY)
                iterator.remove();
        }
        // Errors older than the window go too, so good packets alone bring the quality back up.
        errors.removeIf(time -> lastRegisterTime - time > DELAY);
    }

    public void registerError(int errorCode) {
        lastPacketInterval =  System.currentTimeMillis() - lastRegisterTime;
        lastRegisterTime =  System.currentTimeMillis();

        // -1 drops all history, so toString shows the error text until packets arrive again.
        if (errorCode == -1) {
            errors.clear();
            packets.clear();
        } else {
            errors.add(lastRegisterTime);

            Iterator<Long> iterator = errors.iterator();

            while (iterator.hasNext()) {
                if (lastRegisterTime - iterator.next() > DELAY)
                    iterator.remove();
            }
        }
    }

    public void reset() {
        packets.clear();
        errors.clear();
    }

    private int getErrorPackets() {
        return errors.size();
    }

    private int getPackets() {
        return packets.size();
    }

    int getBtq() {
        // Subtracts the error share of the packet count from 100, clamps at 0 and rounds. Example:
        // 20 packets and 3 errors give 100 - 15 = 85. With no packets the float division gives NaN
        // or infinity, and the result is 0.
        return Math.round(Math.max(0f, 100f - (float)(getErrorPackets() * 100) / getPackets()));
    }

    private long getLastPacketInterval() {
        return lastPacketInterval;
    }

    @Override
    public String toString() {
        if (packets.size() == 0) {
            return " BTQ:Err";
        }

        // PPS divides the 5-second packet count by 5, so 50 packets show PPS:10.
        return preferenceHelper.isDebugMode() ?
                String.format(Locale.getDefault(), " BTQ:%d%% PPS:%d", getBtq(), getPackets() / 5) :
                String.format(Locale.getDefault(), " BTQ:%d%%", getBtq());
    }

}

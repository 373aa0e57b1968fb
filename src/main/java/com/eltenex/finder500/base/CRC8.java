/*
 * Computes an 8-bit checksum over data[offset .. offset+length-1]; a length of 0 gives 0, and the
 * range must lie inside the array.
 */
package com.eltenex.finder500.base;

/**
 * Checksum of the commands sent to the device: the standard CRC-8 (polynomial x^8 + x^2 + x + 1,
 * 0x07, initial value 0, not reflected, no final xor; "CRC-8/SMBUS"). For "123456789" it gives
 * 0xF4.
 */
public class CRC8 {
    private static final int POLYNOMIAL = 0x07;

    public static int compute(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // Shifts one bit per step and xors in the polynomial when the top bit falls out;
                // the & 0xFF keeps the int within 0..255.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ POLYNOMIAL) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}

/*
 * Turns command text made of bracketed hex bytes into a byte frame: a header byte, a length byte,
 * the parsed bytes, then zero padding to an even length. Subclasses supply makeCommand, which
 * picks the text and calls decodeDiseqcCommand.
 */
package com.eltenex.finder500.helpers;

import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;

public abstract class DiseqcBaseHelper {

    DiseqcBaseHelper() {
    }

    byte[] decodeDiseqcCommand(String str) {
        ArrayList<Integer> rawBytes = new ArrayList<>();
        rawBytes.add(Constants.PACKET_HEADER_BYTE);
        rawBytes.add(0);

        // Only the text after the last '[' in each ']'-terminated piece is read, so characters
        // outside brackets are ignored; a token that is not hex becomes 0.
        for (String s : str.split("[\\]]")) {
            if (s.length() > 0) {
                String split[] = s.split("[\\[]");
                if (split.length > 1) {
                    String tokens[] = split[split.length - 1].split("\\s+");
                    for (String token : tokens) {
                        int bt;
                        try {
                            bt = Integer.parseInt(token, 16);
                        } catch (NumberFormatException ex) {
                            bt = 0;
                        }
                        rawBytes.add(bt);
                    }
                }
            }
        }

        // The frame length is always even: for "[E0 10 38 F0]" the list holds 6 values, which
        // gives 8 bytes ending in two zeros; an odd count gets one zero.
        byte[] frame = new byte[rawBytes.size() + (rawBytes.size() % 2 == 0 ? 2 : 1)];
        for (int i = 0; i < rawBytes.size(); i++) {
            frame[i] = rawBytes.get(i).byteValue();
        }

        // Byte 1 is 0x50 plus twice the payload count, so four payload bytes give 0x58.
        frame[1] = (byte) 0x50;
        frame[1] += (rawBytes.size() - 2) << 1;

        return frame;
    }

    public abstract byte[] makeCommand(int index);

}

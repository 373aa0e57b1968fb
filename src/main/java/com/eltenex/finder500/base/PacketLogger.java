/*
 * Records raw packets as lines of hex text in a file in the external Download folder and can
 * replay that file later. startRecording opens the file, logPacket appends one line per packet,
 * and stopRecording closes it. readLogFile reads the file on a new thread, turns each line back
 * into bytes and sends them to the given Handler as a MESSAGE_BUFFER message under the key
 * "buffer". The receiver can therefore treat replayed packets like live ones.
 */
package com.eltenex.finder500.base;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltenex.finder500.interfaces.Constants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class PacketLogger {

    private final static String     TAG = "Logger";

    private BufferedWriter          logWriter = null;
    private File                    logFile;
    private boolean                 active;
    /**
     * Receives the replayed packets; the messages are posted from the replay thread.
     */
    private Handler                 handler;
    private final String            FILENAME_SD = "drhd_log.txt";

    public PacketLogger(Handler handler) {
        logFile = new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() +
                        File.separator + "Download" +
                        File.separator + FILENAME_SD);
        active = false;
        this.handler = handler;
    }

    public void startRecording() {
        active = true;
        try {
            // FileWriter without append truncates any earlier log. If opening fails, the exception
            // is printed and recording is off again.
            logWriter = new BufferedWriter(new FileWriter(logFile));
        } catch (FileNotFoundException e) {
            active = false;
            e.printStackTrace();
        } catch (IOException e) {
            active = false;
            e.printStackTrace();
        }

        Log.d(TAG, "Log file is created");
    }

    public void stopRecording() {
        active = false;
        
        try {
            logWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls made before startRecording, or after opening failed, do nothing because the writer is
     * still null. Output is buffered, so lines reach the file when the writer flushes or closes.
     */
    public void logPacket(byte[] buffer) {
        
        if (logWriter == null) return;

        try {
            logWriter.write(Util.bytesToHex(buffer));
            logWriter.write("\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isLogExist() {
        // Uses the non-short-circuit &, so both checks run; the result is true only when the file
        // exists and is readable.
        return logFile.exists() & logFile.canRead();
    }

    public void readLogFile() {
        Runnable runnable = () -> {
            try (BufferedReader reader = new BufferedReader(new FileReader(logFile))) {
                String line;

                while ((line = reader.readLine()) != null) {
                    // Two hex characters make one byte; an odd trailing character is dropped by
                    // the integer division.
                    byte[] buffer = new byte[line.length() / 2];
                    for (int i = 0; i < buffer.length; i++) {
                        // Values above 7F, such as "FF", are out of range for Byte parsing, so
                        // each pair is parsed as a short and then masked. For example, "1AFF"
                        // becomes {0x1A, (byte)0xFF}.
                        buffer[i] = (byte)(Short.valueOf(line.substring(2 * i, 2 * (i + 1)), 16).shortValue() & 0x00FF);
                    }

                    Message message = handler.obtainMessage(Constants.MESSAGE_BUFFER);
                    Bundle bundle = new Bundle();
                    bundle.putByteArray("buffer", buffer);
                    message.setData(bundle);
                    handler.sendMessage(message);

                    try {
                        // The 50 ms pause paces the replay: 100 lines take at least 5 s.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        };

        new Thread(runnable).start();
    }

}

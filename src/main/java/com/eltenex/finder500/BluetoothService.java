/*
 * Keeps one Bluetooth RFCOMM link to a remote device and reports everything to the UI through a
 * Handler as messages. connect starts a ConnectThread that opens the socket and hands it to
 * connected, which starts a ConnectedThread. Each of these first cancels any thread it replaces,
 * and setState posts each state change. The ConnectedThread reads 104-byte frames marked by 0xFE,
 * checks their sums and forwards them. It can also upload a file by XModem in an UploaderTask, and
 * xModemStarted pauses frame reading so the uploader alone reads the replies; receive downloads by
 * polling the same shared buffer that the reader fills.
 */
package com.eltenex.finder500;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eltenex.finder500.base.PacketLogger;
import com.eltenex.finder500.interfaces.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BluetoothService {
    private static final String TAG = "BluetoothXModemService";
    /**
     * Service record UUID used for the insecure RFCOMM socket that ConnectThread creates.
     */
    private static final UUID MY_UUID_INSECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    /**
     * Holds one of the STATE_ constants and is read and written only under this object's monitor,
     * so the send methods see a consistent state and thread pair.
     */
    private int mState;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private BluetoothSocket sockFallback = null;
    private boolean useFallback;
    /**
     * Built with the same handler as the service; accepted frames are passed to it only while
     * recording is active.
     */
    private PacketLogger packetLogger;

    /**
     * mState is assigned directly rather than through setState, so constructing the service posts
     * no state message.
     */
    public BluetoothService(Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        packetLogger = new PacketLogger(mHandler);
    }

    /**
     * These values travel as arg1 of MESSAGE_STATE_CHANGE. STATE_RECEIVE is never stored in
     * mState; receive posts it directly with the block count as arg2.
     */
    public static final int STATE_NONE = 0;       //Don't have anything to do
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2; // initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // connected to a remote device
    public static final int STATE_RECEIVE = 4;
    public static final int STATE_XMODEM_DONE = 5;
    public static final int STATE_CONNECTION_LOST = 6;
    public static final int STATE_CONNECTION_FAILED = 7;

    public synchronized int getState() {
        return mState;
    }

    /**
     * Every change is also posted to the handler with the state in arg1 and -1 in arg2;
     * synchronized callers re-enter the monitor here.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Tears down any attempt or link and reports STATE_LISTEN; no server socket is opened here.
     */
    public synchronized void start() {
        cancelThreads();

        setState(STATE_LISTEN);
    }

    /**
     * Not synchronized itself, but every caller holds the monitor. Closing the sockets makes a
     * blocked connect() or read() in those threads throw, which ends them.
     */
    private void cancelThreads() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Because this method holds the monitor until setState returns, the new thread cannot reach
     * connected or connectionFailed before STATE_CONNECTING has been posted.
     */
    public synchronized void connect(BluetoothDevice device) {
        Log.d(TAG, "Attemt to connect from service->connect" + device.getAddress());
        cancelThreads();
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * The MESSAGE_DEVICE_NAME bundle, with keys device_name and device_mac, is sent before
     * STATE_CONNECTED, so the handler knows the peer by the time it sees the connected state.
     */
    public synchronized void connected(BluetoothSocket bluetoothSocket, BluetoothDevice device) {
        cancelThreads();
        mConnectedThread = new ConnectedThread(bluetoothSocket);
        mConnectedThread.start();

        Message msg = mHandler.obtainMessage(Constants.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", device.getName());
        bundle.putString("device_mac", device.getAddress());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        setState(STATE_CONNECTED);
    }

    public synchronized void stop() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /**
     * The thread reference is taken under the lock and used outside it, so a long upload start
     * does not hold the monitor; calls made while not connected are dropped silently.
     */
    public void sendFile(FileInputStream fs) {
        ConnectedThread r;

        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            else r = mConnectedThread;
        }
        r.sendFile(fs);
    }

    /**
     * Writes run byte by byte on the caller's thread, not on the ConnectedThread.
     */
    public void send_packet(byte[] packet) {
        ConnectedThread r;

        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            else r = mConnectedThread;
        }
        r.send_packet(packet);
    }

    private synchronized void connectionFailed(ConnectThread failed) {
        // An attempt that a newer connect or connection has replaced does not cancel it.
        if ((mConnectThread != null && mConnectThread != failed) || mConnectedThread != null) return;
        cancelThreads();
        // The failed attempt has already closed its socket before this is reported.
        setState(STATE_CONNECTION_FAILED);
    }

    private synchronized void connectionLost(ConnectedThread lost) {
        // A link that a newer connect or connection has replaced does not cancel it.
        if (mConnectThread != null || (mConnectedThread != null && mConnectedThread != lost)) return;
        cancelThreads();
        setState(STATE_CONNECTION_LOST);
    }

    /**
     * Returns the recording state after the toggle, true meaning recording is now on.
     */
    public boolean toggleRecord() {
        if (packetLogger.isActive())
            packetLogger.stopRecording();
        else
            packetLogger.startRecording();
        return packetLogger.isActive();
    }

    /**
     * Recording is stopped before the log is read, and nothing is read when no log exists.
     */
    public void readFromLog() {
        if (packetLogger.isActive())
            packetLogger.stopRecording();
        if (packetLogger.isLogExist())
            packetLogger.readLogFile();
        return;
    }

    /**
     * The field is read once into a local so that a concurrent reset to null cannot strike between
     * the check and the call. This only raises the task's flag; the uploader sees it before its
     * next send attempt.
     */
    public void cancelUpload() {
        ConnectedThread r = mConnectedThread;
        if (r != null && r.task != null)
            r.task.cancel();
    }

    /**
     * One instance makes a single connection attempt to one device.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            try {
                tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
            } catch (IOException e) {
                Log.e(TAG, "Socket create() failed", e);
            }
            // If socket creation threw, mmSocket stays null.
            mmSocket = tmp;
        }

        public void run() {
            setName("ConnectThread");

            // Discovery is stopped first because an ongoing scan slows an RFCOMM connect.
            mAdapter.cancelDiscovery();

            try {
                // Waits half a second, then blocks in connect until it succeeds or throws; cancel
                // closing the socket also makes it throw.
                sleep(500);
                mmSocket.connect();
            } catch (IOException e) {
                try {
                    mmSocket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() socket during connection failure", e2);
                }
                // Passes this instance so connectionFailed can ignore an attempt that a newer
                // connect has already replaced.
                BluetoothService.this.connectionFailed(this);
                return;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            synchronized (BluetoothService.this) {
                // Clearing the field before connected runs keeps cancelThreads there from closing
                // the socket that is being handed over.
                mConnectThread = null;
            }

            connected(mmSocket, mmDevice);
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect bt socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        /**
         * True while an UploaderTask owns the input stream; set in sendFile and cleared in
         * onPostExecute, and run stops reading while it is set.
         */
        boolean xModemStarted = false;
        /**
         * Arrays.hashCode of the last packet 13 that passed its checksum; it starts at 0.
         */
        private int oldHash0D;
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        byte lockCount;
        int bytes;
        /**
         * One 104-byte frame, with the start byte at index 0, the packet id at index 1 and the
         * checksum at 102..103; receive also polls this array.
         */
        byte[] buffer = new byte[104];
        long packetTime = 0;
        private UploaderTask task = null;

        /**
         * Number of tries allowed per block, both when sending and when receiving.
         */
        private static final int MAXERRORS = 20;
        /**
         * XModem control bytes; FSN is the 'C' a receiver sends to ask for CRC blocks, and CPMEOF
         * pads a short last block.
         */
        private static final byte
                SOH = 0x01, EOT = 0x04, ACK = 0x06, NAK = 0x15, FSN = 0x43, CPMEOF = 0x1A;

        private static final int SECSIZE = 128;
        /**
         * Number of extra one-second waits for the receiver's first NAK or 'C' before an upload
         * proceeds.
         */
        private static final int SENTIMOUT = 30;


        /**
         * If the streams cannot be obtained they stay null; write skips a null output stream.
         */
        ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread ");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            lockCount = 0;
            oldHash0D = 0;
        }

        /**
         * Each pass reads what is available into buffer and inspects it from index 0; only a 0xFE
         * start byte marks a frame.
         */
        public void run() {

            Log.i(TAG, "BEGIN mConnectedThread");
            packetTime = System.currentTimeMillis();
            while (true) {
                try {
                    // During an upload this branch is skipped and the loop just sleeps, so every
                    // reply byte reaches the uploader.
                    if (!xModemStarted) {
                        bytes = mmInStream.read(buffer);
                        if (buffer[0] == (byte) 0xFE) {
                            int packetCounter = buffer[1] & 0xff;

                            Bundle bundle = new Bundle();
                            // Id 0xFF is forwarded as its first three bytes only, without a
                            // checksum test, and the whole buffer is zeroed.
                            if (packetCounter == 0xFF) {
                                bundle.putByteArray("buffer", Arrays.copyOf(buffer, 3));
                                Log.d(TAG, "run: Pre_0xFF" + Arrays.toString(Arrays.copyOf(buffer, 3)));

                                Message msg = mHandler.obtainMessage(Constants.MESSAGE_BUFFER);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                                Arrays.fill(buffer, (byte) 0);
                            } else
                                switch (packetCounter) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 128:
                                    case 32:
                                    case 129:
                                    case 130:
                                    case 33:
                                    case 131:
                                    case 132:
                                    case 133:
                                    case 134:
                                    case 135:
                                    case 136:
                                    case 137:
                                    case 34:
                                    case 138:
                                    case 139:
                                        if (checkSumOk(buffer)) {
                                            if (packetLogger.isActive())
                                                packetLogger.logPacket(Arrays.copyOf(buffer, 104));
                                            bundle.putByteArray("buffer", Arrays.copyOf(buffer, buffer.length));
                                            bundle.putInt("packetCounter", packetCounter);
                                        } else bundle.putInt("err_pc", 1);

                                        Message msg = mHandler.obtainMessage(Constants.MESSAGE_BUFFER);
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                        // Clearing the start byte stops the same frame being
                                        // handled again when a later read returns -1 and writes
                                        // nothing.
                                        buffer[0] = 0;
                                        break;
                                    case 13:
                                        // packet 13 is only forwarded when its contents changed
                                        int hash0D = Arrays.hashCode(buffer);
                                        if (hash0D != oldHash0D) {
                                            if (checkSumOk(buffer)) {
                                                oldHash0D = hash0D;
                                                bundle.putByteArray("buffer", Arrays.copyOf(buffer, 104));
                                                bundle.putInt("packetCounter", packetCounter);
                                                if (packetLogger.isActive())
                                                    packetLogger.logPacket(Arrays.copyOf(buffer, 104));
                                            } else bundle.putInt("err_pc", 1);
                                        }
                                        msg = mHandler.obtainMessage(Constants.MESSAGE_BUFFER);
                                        msg.setData(bundle);
                                        mHandler.sendMessage(msg);
                                        buffer[0] = 0;
                                        break;
                                }
                        }
                    }
                    // The 10 ms pause also paces the loop while the reader is paused for an
                    // upload.
                    sleep(10);

                } catch (IOException e) {
                    Log.e(TAG, "disconnected", e);
                    // Any read failure, including a socket closed by cancel, ends the thread;
                    // connectionLost ignores a link that has already been replaced.
                    connectionLost(this);
                    break;
                } catch (InterruptedException e) {
                    // An interrupt does not stop the loop; it goes on reading.
                    e.printStackTrace();
                }
            }
        }

        // Sum of all bytes except the last two must equal the big-endian 16-bit value stored in bytes 102..103
        private boolean checkSumOk(byte[] buffer) {
            // Example: a frame 0xFE, 0x01 with bytes 2..101 all zero sums to 0xFF and matches when
            // byte 102 is 0x00 and byte 103 is 0xFF.
            int sum = 0;
            for (int i = 0; i < buffer.length - 2; i++) {
                sum += buffer[i] & 0xff;
            }

            short rv = (short) ((buffer[102] & 0xff) << 8);
            rv += buffer[103] & 0xff;

            boolean matches = (sum == rv);

            // Mismatches are logged only for packet id 13.
            if (!matches && buffer[1] == 13)
                Log.d(TAG, String.format("Checksum error -----> calc: %X  rec: %X", sum, rv));

            return matches;

        }

        /**
         * Each byte goes through write, which handles its own failure, so the loop carries on with
         * the remaining bytes.
         */
        private void send_packet(byte[] data) {
            for (byte b : data)
                write(b);
        }

        /**
         * A write failure is reported as a lost link rather than thrown to the caller.
         */
        void write(byte b) {
            try {
                if (mmOutStream != null)
                    mmOutStream.write(b);
            } catch (IOException e) {
                BluetoothService.this.connectionLost(this);
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * Flags the upload first, then closes the streams and socket, which makes the blocked read
         * in run throw and end the thread.
         */
        public void cancel() {
            if (task != null)
                task.cancel();
            try {
                mmInStream.close();
                mmOutStream.close();
                mmSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }

        void sendFile(FileInputStream fs) {
            // task is set back to null when an upload ends, so a later call on the same connection
            // starts a new one.
            if (task == null) {
                // xModemStarted is set before execute, so run stops reading before the uploader
                // waits for the receiver's first byte.
                task = new UploaderTask();
                if (!xModemStarted) {
                    xModemStarted = true;
                    task.execute(fs);
                }
            }
        }

        /**
         * Runs an XModem receive on a new thread into the file sdPath/filename; it never reads the
         * stream itself but watches buffer, which run fills.
         */
        public void receive(final String sdPath, final String filename) {


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Clearing the start byte means only data arriving after this point counts
                        // as the sender's reply.
                        buffer[0] = 0;
                        FileOutputStream f = new FileOutputStream(new File(sdPath, filename));
                        BufferedOutputStream bos = new BufferedOutputStream(f);

                        Log.d(TAG, "Remote has 30 seconds...");
                        int delayTime=0;
                        // Sends a NAK once a second to ask the sender to start, and returns after
                        // 30 tries with no data.
                        while (buffer[0] == 0 && delayTime<30) {
                            write(NAK);
                            TimeUnit.SECONDS.sleep(1);
                            Log.d(TAG, buffer[0]+" "+delayTime);
                            if(++delayTime==30) {
                                Log.d(TAG, "Timeout");
                                return;
                            }
                        }
                        Message msg=mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                        Bundle bundle = new Bundle();
                        bundle.putString("toast", "Receiving started");
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);

                        // blockCnt starts at 1 and is compared as a byte, so after 255 it wraps to
                        // 0 just as XModem block numbers do.
                        char blockCnt = 0x01, errorCnt = 0;

                        while (errorCnt < MAXERRORS) {
                            delayTime=0;
                            // Waits up to about a thousand 1 ms sleeps for a block to show up at
                            // index 0.
                            do{
                                TimeUnit.MILLISECONDS.sleep(1);
                                delayTime++;
                            }
                            while (delayTime<1000 && buffer[0] == 0);
                            // An EOT from the sender ends the loop as a finished transfer.
                            if (buffer[0] == EOT) break;
                            if (buffer[0] != SOH) {
                                Log.d(TAG, " Not SOH ");
                                errorCnt++;
                                write(NAK);
                                continue;
                            }

                            // The block number must match the complement that follows it, for
                            // example 0x01 then 0xFE.
                            if (buffer[1] != (byte) ~buffer[2]) {
                                Log.d(TAG, "Blockcounts not ~");
                                errorCnt++;
                                write(NAK);
                                continue;
                            }

                            if (buffer[1] != (byte) blockCnt) {
                                Log.d(TAG, "Wrong blocknumber: expected " + (byte) blockCnt + " received " + buffer[1]);
                                errorCnt++;
                                write(NAK);
                                continue;
                            }
                            // Byte addition keeps only the low eight bits, giving the sum of the
                            // 128 data bytes modulo 256.
                            byte cksum = 0;
                            for (char i = 0; i < SECSIZE; i++)
                                cksum += buffer[i + 3];

                            if (cksum == buffer[SECSIZE + 3]) {
                                try {
                                    bos.write(buffer, 3, SECSIZE);
                                    Log.d(TAG, "packet " + (byte) blockCnt + " " + buffer[1] + " " + buffer[2] + " delayTime -> " + delayTime);
                                    write(ACK);
                                    buffer[0] = 0;
                                    // Progress is posted every 12 blocks, for example at blocks
                                    // 12, 24 and 36, with the block count in arg2.
                                    if (((byte) blockCnt % 12 == 0))
                                        mHandler.obtainMessage(Constants.MESSAGE_STATE_CHANGE, STATE_RECEIVE, blockCnt).sendToTarget();
                                    blockCnt++;
                                } catch (IOException e) {
                                    Log.d(TAG, "XModem write failed, blocknumber " + (byte) blockCnt);
                                }
                            } else {
                                Log.d(TAG, "Bad checksum");
                                errorCnt++;
                                write(NAK);
                            }

                        }
                        // On too many errors the file is closed and no ACK is sent.
                        if (errorCnt >= MAXERRORS) {
                            bos.close();
                            Log.d(TAG, "XModem: too many read errors, aborting transfer");
                            buffer[0] = 0;
                            return;
                        }
                        bos.close();
                        buffer[0] = 0;
                        // The final ACKs answer the sender's EOT.
                        write(ACK);
                        write(ACK);
                        write(ACK);
                        bundle = new Bundle();
                        msg = mHandler.obtainMessage(Constants.MESSAGE_TOAST);
                        bundle.putString("toast", "Receiving complete");
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                        Log.d(TAG,"Receive Completed.");
                        return;
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            ).start();

        }


        /**
         * Returns 0 when done, 1 after too many retries, 2 on an I/O error, 3 when interrupted and
         * 4 when cancelled; onPostExecute passes the code as arg1 of MESSAGE_PROGRESS_STOP.
         */
        class UploaderTask extends AsyncTask<FileInputStream, Integer, Integer> {
            private boolean canceled = false;

            public void cancel() {
                // The flag is checked only at the start of each send attempt, so a block already
                // on the wire still runs its wait for a reply.
                canceled = true;
            }

            @Override
            protected void onPreExecute() {
                Log.d(TAG, "onPreExecute: ");
                // Runs before doInBackground, so the handler sees MESSAGE_PROGRESS_START before
                // any progress.
                mHandler.obtainMessage(Constants.MESSAGE_PROGRESS_START).sendToTarget();
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int progress = values[0];
                // The percentage arrives in arg1.
                mHandler.obtainMessage(Constants.MESSAGE_PROGRESS_CHANGE, progress, 0).sendToTarget();
            }

            @Override
            protected void onPostExecute(Integer result) {
                // onPostExecute runs for every result code, so the handler always gets the stop
                // message with the code.
                mHandler.obtainMessage(Constants.MESSAGE_PROGRESS_STOP, result, 0, null).sendToTarget();
                // Lets run() resume reading frames and sendFile start another upload. Reached for
                // every return code, including cancel (4).
                xModemStarted = false;
                task = null;
            }


            @Override
            protected Integer doInBackground(FileInputStream... streams) {
                try {
                    FileInputStream fs = streams[0];
                    BufferedInputStream in = new BufferedInputStream(fs);

                    long filesize = Math.min(fs.getChannel().size(), fs.available());
                    // Counts whole blocks only; for example a 1280-byte file gives 10, so block 3
                    // reports 30 percent.
                    long packetsToSend = filesize / SECSIZE;
                    byte[] SecBuf = new byte[SECSIZE];
                    byte[] PacketBuf = new byte[3];
                    byte chksum;

                    // wait for the receiver to request the transfer
                    int answer = mmInStream.read(), errorCount = 0;
                    while (answer != NAK && answer != FSN && errorCount < SENTIMOUT) {
                        TimeUnit.SECONDS.sleep(1);
                        answer = mmInStream.read();
                        errorCount++;
                    }
                    Log.d(TAG, "doInBackground: first answer attempt= " + answer + " delay=" + errorCount);
                    // A receiver that opened with 'C' asks for blocks ending in a CRC-16 instead
                    // of the checksum.
                    boolean crcMode = answer == FSN;
                    int crc;

                    PacketBuf[0] = SOH;
                    int blocknumber = 1;
                    int bytesRead = in.read(SecBuf);
                    while (bytesRead > 0) {
                        // Pads a short last block to full size, for example 100 bytes read plus 28
                        // pad bytes.
                        while (bytesRead < SECSIZE)
                            SecBuf[bytesRead++] = CPMEOF;

                        // The block number is cut to a byte, so block 256 goes out as 0x00 with
                        // complement 0xFF.
                        PacketBuf[1] = (byte) blocknumber;
                        PacketBuf[2] = (byte) ~blocknumber;
                        // Both the checksum and the CRC are computed for every block, and crcMode
                        // picks which one is sent.
                        chksum = 0;
                        for (int i = 0; i < SECSIZE; i++)
                            chksum += SecBuf[i];
                        // CRC-16 with polynomial 0x1021 and initial value 0, sent high byte first.
                        crc = 0;
                        for (int i = 0; i < SECSIZE; i++) {
                            crc ^= (SecBuf[i] & 0xff) << 8;
                            for (int k = 0; k < 8; k++)
                                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                        }

                        errorCount = 0;
                        // Each try checks for cancel, pauses 100 ms, then sends header, data and
                        // check bytes as one block.
                        while (errorCount < MAXERRORS   ) {
                            if (canceled)
                                return 4;
                            TimeUnit.MILLISECONDS.sleep(100);
                            send_packet(PacketBuf);
                            send_packet(SecBuf);
                            if (crcMode) {
                                write((byte) (crc >> 8));
                                write((byte) crc);
                            } else
                                write(chksum);
                            int okWait = 0;
                            answer = 0;
                            // read blocks until a byte arrives, so this loop ends on the first
                            // nonzero byte or -1; a zero byte keeps it waiting, up to 5000 passes.
                            while (okWait < 5000 && answer == 0) {
                                TimeUnit.MILLISECONDS.sleep(10);
                                okWait++;
                                answer = mmInStream.read();
                                Log.d(TAG, "doInBackground: answer=" + answer);
                            }
                            Log.d(TAG, "doInBackground: answer=" + answer + " errorCount=" + errorCount);

                            // Bytes other than ACK and NAK are discarded here. A NAK or -1 leads to
                            // the retry below, which sends the block again.
                            while (answer != -1 && answer != ACK && answer != NAK) {
                                answer = mmInStream.read();
                                Log.d(TAG, "doInBackground: answer buffer = " + answer);
                            }
                            if (answer == ACK) {
                                Log.d(TAG, "doInBackground: correct answer");
                                break;
                            }
                            errorCount++;
                        }
                        // Twenty tries without an ACK for one block abandon the whole upload.
                        if (errorCount == MAXERRORS) {
                            Log.d(TAG, "doInBackground:  too many errors caught, abandoning transfer");
                            return 1;
                        }
                        // The guard avoids a division by zero for files shorter than one block.
                        if (packetsToSend > 0)
                            publishProgress((int) ((blocknumber * 100) / packetsToSend));

                        bytesRead = in.read(SecBuf);
                        blocknumber++;

                    }
                    boolean sentEOT = false;
                    // EOT is sent again after each byte that is not an ACK.
                    while (!sentEOT) {
                        write(EOT);
                        sentEOT = (mmInStream.read() == ACK);
                    }
                    Log.d(TAG, "doInBackground: Transmission complete.");
                    return 0;
                } catch (IOException e) {
                    // Passing the owning thread lets connectionLost ignore a link that was already
                    // replaced; onPostExecute still runs and resets the upload state.
                    BluetoothService.this.connectionLost(ConnectedThread.this);

                    e.printStackTrace();
                    return 2;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return 3;
                }
            }
        }

    }

}

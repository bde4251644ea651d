/*
 * Keeps one outgoing RFCOMM link to a remote device, plus a listener that only reports incoming
 * connection attempts, and passes every event to the UI Handler as a numbered message. connect()
 * starts a ConnectThread whose run() connects the socket. While the "is_no_sequence" preference is
 * true it first swaps key halves (AKY0, WKY0, AKY1, WKY1). It then asks for a session id (SEQN,
 * answered by SESS), and on success stays in a blocking read loop. Every frame is RSA-encrypted
 * through SecurityObject and carries a 16-byte header; session id and sequence counters are static
 * and shared. mState changes only through the synchronized setState, and write() picks the
 * unsequenced or sequenced path from the same preference.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.UUID;

public class BluetoothUtils implements IConstants {

    /**
     * Header length: decrypted frames shorter than this are dropped, and every outgoing frame
     * starts at this length before its payload is added.
     */
    private final static int MIN_CMD_LEN = 16;
    /**
     * Header layout: bytes 0-3 session id, 4-7 the remote sequence number, 8-11 the local sequence
     * number, 12-15 the four-character command, and the payload from byte 16 on.
     */
    private final static int OFFSET_SESSIONID = 0;
    private final static int OFFSET_REMOTESEQ = 4;
    private final static int OFFSET_LOCALSEQ = 8;
    private final static int OFFSET_CMD = 12;
    private final static int OFFSET_DATA = 16;

    /**
     * Each command occupies exactly four bytes at OFFSET_CMD, both when it is parsed and when it
     * is copied into mSendBuf.
     */
    private final static int CMD_LENGHT = 4;

    // UUID of the remote service used for outgoing connections
    private final UUID mUUID = UUID.fromString("C9D5729E-FE3B-4375-BB5A-59B85D20A4C7");

    /**
     * Static, so it is shared by every instance. It is replaced by the SESS reply in getSectionId,
     * set to 0 after a UPAI write, and persisted through CommonUtil each time it changes.
     */
    static volatile int mSessionId;
    /**
     * Starts at a random value in getSectionId and goes up by one after each sequenced write; it
     * is written into header bytes 8-11.
     */
    static volatile int mLocalSeq;
    /**
     * The sequence number the next incoming frame must carry. connectionRead advances it only
     * after a frame is accepted, and outgoing headers echo it in bytes 4-7.
     */
    static volatile int mRemoteSeq;
    /**
     * Reconnect policy passed to connect(); run() treats 1 and 2 differently once reConnectCount
     * exceeds 50.
     */
    private int mReConnectStatus = 0;
    /**
     * Counts failed attempts across ConnectThread instances; a successful session handshake resets
     * it to 0.
     */
    private int reConnectCount = 0;

    // Member fields
    private final BluetoothAdapter mAdapter;
    /**
     * Receives message codes 2 (command received), 6 (connected), 8 (failed), 9 (lost), 10
     * (reconnect limit), 11 (incoming accepted) and 105 (posted 3 s after a loss).
     */
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private AcceptThread mAcceptThread;

    /**
     * Written only through the synchronized setState; some checks read the field directly and rely
     * on volatile for visibility.
     */
    private volatile int mState;

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0; // we're doing nothing
    public static final int STATE_LISTEN = 1; // now listening for incoming
                                              // connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
                                                  // connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote
                                                 // device
    public static final int STATE_CONNECTED_LOST = 4; // connection to the
                                                      // remote device lost

    Context mContext;

    /**
     * Does the RSA encryption and decryption for every frame; its key fields are static and are
     * cleared during key exchange.
     */
    SecurityObject mMySecObj;
    /**
     * Shared by the handshake reads and the read loop; each read fills at most 256 bytes, and the
     * buffer is overwritten on the next read.
     */
    byte[] mReadBuffer;
    /**
     * Reused by every outgoing frame. Only encryption and sending run under the object lock, while
     * filling the header and payload happens outside it.
     */
    byte[] mSendBuf;

    /**
     * Constructor. Prepares a new Bluetooth session.
     * 
     * @param context
     *            The UI Activity Context
     * @param handler
     *            A Handler to send messages back to the UI Activity
     */
    public BluetoothUtils(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // setState only assigns mState and logs, so calling it before mHandler is assigned works.
        setState(STATE_NONE);
        mHandler = handler;
        mMySecObj = new SecurityObject(context);
        mReadBuffer = new byte[1024];
        mSendBuf = new byte[1024];
        mContext = context;
        // Restores the last saved session id, so headers carry it until a SESS reply replaces it.
        mSessionId = CommonUtil.getRemoteSessionId(context);
    }

    /**
     * Set the current state of the connection
     * 
     * @param state
     *            An integer defining the current connection state
     */
    public synchronized void setState(int state) {
        mState = state;
        Log.i("LenovoBluetooth", "SetState :" + mState);
        Log.i("LenovoBluetooth", "SetState :" + this);
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        Log.i("LenovoBluetooth", "GetState:" + mState);
        Log.i("LenovoBluetooth", "GetState:" + this);
        return mState;
    }

    /**
     * Returns the reconnect policy most recently passed to connect().
     */
    public synchronized int getConnectStatus() {
        return mReConnectStatus;
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     * 
     * @param device
     *            The BluetoothDevice to connect
     */
    public synchronized void connect(BluetoothDevice device, int status) {
        // A new attempt is refused only while a thread exists and the link is connecting or
        // connected. After a failure or loss the state is NONE, so the old thread is cancelled and
        // replaced.
        if ((mConnectThread != null) && ((mState == STATE_CONNECTING) || (mState == STATE_CONNECTED))) {
            Log.d("LenovoBluetooth", "connect, just return " + mState);
            return;
        }

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            Log.e("LenovoBluetooth", "connect entered, kill connect thread ");
            // Closing the old socket makes its blocking connect or read throw, which ends that
            // thread.
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Stored before the thread starts, because run() reads it straight away to apply the
        // reconnect limit.
        mReConnectStatus = status;

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        // setState locks this object, so a state change made by the new thread waits until
        // connect() returns; CONNECTING therefore cannot overwrite a later NONE.
        setState(STATE_CONNECTING);
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        Log.i("LenovoBluetooth", "stop, set state to NONE");
        // State goes to NONE first. Cancelling the ConnectThread then makes its read loop fail and
        // call connectionLost, so message 9 is still posted.
        setState(STATE_NONE);

        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

    }

    /**
     * Send a command to the remote device through the ConnectThread
     * 
     * @param cmd
     *            The command to send
     * @param param
     *            The command parameter, may be null
     */
    public void write(String cmd, String param) {

        // While the preference is true (the default), only writeNoSeq runs, and it drops
        // everything except AKY0 and AKY1. Ordinary commands therefore go out only after WKY1
        // clears the flag.
        if ((mConnectThread != null) && SPUtils.getBoolean(mContext, "is_no_sequence", true)) {
            mConnectThread.writeNoSeq(cmd, param);
        } else {
            // Sequenced frames are sent only in the CONNECTED state. getSectionId calls
            // ConnectThread.write directly, so SEQN skips this check.
            if ((mConnectThread != null) && (getState() == STATE_CONNECTED)) {
                mConnectThread.write(cmd, param);
            }

            // The reset happens even when nothing was sent. The next SESS reply sets a new session
            // id.
            if (cmd.equals("UPAI")) {
                mSessionId = 0;
                CommonUtil.saveRemoteSessionId(mContext, mSessionId);
                Log.i("LenovoBluetooth", "write UPAI cmd, set sessionID to 0");
            }
        }
    }

    /**
     * Encrypts and sends under the object lock and then sleeps 200 ms while still holding it.
     * Back-to-back frames are therefore at least 200 ms apart, and synchronized calls such as
     * getState wait meanwhile. When encryption returns null nothing is sent and nothing is
     * reported, and an IOException is logged but not rethrown.
     */
    public void SendEncryptedData(OutputStream outStream, byte[] buffer, int len) {
        try {
            byte[] encyptedData;
            synchronized (this) {
                encyptedData = mMySecObj.encryptRSA(buffer, len);
                if (encyptedData != null) {
                    outStream.write(encyptedData);
                    outStream.flush();
                    SystemClock.sleep(200);
                }
            }
        } catch (IOException e) {
            Log.e("LenovoBluetooth", "Exception during write" + e.getMessage());
            CommonUtil.writeLogToFile("Exception during write" + e.getMessage());
        }
    }

    /**
     * Parses the key-exchange frames. Unlike connectionRead it checks neither session id nor
     * sequence number and does not post to the Handler.
     */
    public void connectionReadNoSeq(byte[] buffer, int len) {

        if ((buffer == null) || (len < MIN_CMD_LEN)) {
            return;
        }

        byte[] decBuf = mMySecObj.decryptRSA(buffer, len);
        if (decBuf == null) {
            Log.e("LenovoBluetooth", "we can not decode the message");
            return;
        }

        if (decBuf.length < MIN_CMD_LEN) {
            Log.e("LenovoBluetooth", "The command is too short");
            return;
        }

        // tmpBuf holds the four command bytes and is padded with zeros to the payload length.
        // Example: a 20-byte decrypted frame "WKY0" plus 4 data bytes gives an 8-byte tmpBuf
        // "WKY0" followed by four zeros, which trim() turns into "WKY0".
        byte[] tmpBuf = new byte[decBuf.length - OFFSET_CMD];
        for (int i = 0; i < CMD_LENGHT; i++) {
            tmpBuf[i] = decBuf[i + OFFSET_CMD];

            if (tmpBuf[i] == 0) {
                // Zero bytes in the command field become spaces, so a short command such as "AB"
                // followed by two zeros is trimmed to "AB".
                tmpBuf[i] = 32;
            }
        }

        byte[] cmdParam = null;
        // A frame of exactly 16 bytes gives a 4-byte tmpBuf and leaves cmdParam null. Otherwise
        // cmdParam gets the bytes from offset 16 on.
        if (tmpBuf.length > CMD_LENGHT) {
            cmdParam = new byte[tmpBuf.length - CMD_LENGHT];

            for (int i = 0; i < (tmpBuf.length - CMD_LENGHT); i++) {
                cmdParam[i] = decBuf[i + MIN_CMD_LEN];
            }
        }

        String recvStr = new String(tmpBuf);
        recvStr = recvStr.trim();

        Log.i("LenovoBluetooth", "we get msg:" + recvStr);

        // WKY0 is acted on only while the flag is still true. The file is overwritten (append
        // false), and the reply carries the rest of the local key text, from index 228 on.
        if (recvStr.equals("WKY0")
                && (SPUtils.getBoolean(mContext, "is_no_sequence", true))) {
            // Received first part of the remote key, save it to windowsPubKey.pem
            SavePubKey(cmdParam, false);
            LogUtil.info(getClass(), "save WKY0::: " + new String(cmdParam));
            String publicKey = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApeO4SQOSW1cYdYnpIP676QRNjvIrl1KY\nO6GnSiWsoeY6fXJG9752g8Ao50/E/Z39P267PJYSapFTFr/oY8WsbWdm7RWPeu6LS3b2m2hTdXP3\n9ggoVRXnzzFh4L5ldNOpsGb/BPSA7yFd9vT/Kk9Go9sqCXvZlr4ZpjHJDK1t2qNHNll6LADWmFEM\nl5WtWtxBYGu1zJ1s4ldyZGT89XnJBtiPWjQIJGp1sTmkI0AKWpLNEjCK6r471T+Xfljm7UGf5mpc\nmAdaxppxnnpxAuFwA94BYv7f4KloDS/qUDEb4Vy/heHkZz9ZWI70wrRBI3b5drRPwdstLWmf1pRG\nZRcfAQIDAQAB\n-----END PUBLIC KEY-----\n";
            // Send the second part of the local public key
            String temp = publicKey.substring(228, publicKey.length());
            // Goes through the outer write, which sends it as an unsequenced frame with writeNoSeq
            // while the flag is true.
            write("AKY1", temp);

        } else if (recvStr.equals("WKY1")
                && (SPUtils.getBoolean(mContext, "is_no_sequence", true))) {
            // Received second part of the remote key, append it to windowsPubKey.pem
            SavePubKey(cmdParam, true);
            LogUtil.info(getClass(), "save WKY1::: " + new String(cmdParam));
            // Runs only after the second half has been appended, so the saved file holds both
            // halves when SecurityObject loads the remote key.
            mMySecObj.setLocalPrivate2Key();
            mMySecObj.setPublickeyFromPc();
            // Clearing the flag switches write() to sequenced frames; run() then goes on to the
            // SEQN/SESS handshake.
            SPUtils.saveBoolean(mContext, "is_no_sequence", false);
            LogUtil.info(getClass(),
                    "WK1 IS_NO_SEQN = "
                            + SPUtils.getBoolean(mContext, "is_no_sequence", true));
        }
    }

    /**
     * Save remote public key to windowsPubKey.pem, in the app's own files where no other app can
     * replace it
     * 
     * @param decBuf
     *            The key data
     * @param isAppen
     *            Whether to append to the existing file
     */
    private void SavePubKey(byte[] decBuf, boolean isAppen) {
        // Writes under the app's internal files directory, in a btlock subfolder that is created
        // on demand.
        File sdDir = mContext.getFilesDir();
        String sdPath = sdDir.getAbsolutePath() + "/btlock/";

        File filedir = new File(sdPath);
        if (!filedir.exists()) {

            filedir.mkdirs();
        }
        File file = new File(new File(sdPath), "windowsPubKey.pem");
        Log.i("SDCAEDTAG", sdPath);
        try {
            // With append false the WKY0 half replaces the old file; with append true the WKY1
            // half is added after it. Any IOException, including a failure to open, is dropped
            // without a log entry.
            FileOutputStream outputStream = new FileOutputStream(file, isAppen);
            if (outputStream != null) {

                try {
                    outputStream.write(decBuf);
                    outputStream.flush();
                } catch (IOException e) {

                    return;
                } finally {
                    outputStream.close();
                }
            } else {
                Log.i("SDCAEDTAG", "file is null");
            }

        } catch (IOException e) {

        }
    }

    /**
     * Parses sequenced frames. A frame is dropped unless its header matches the current session id
     * and the expected remote sequence number.
     */
    public void connectionRead(byte[] buffer, int len) {

        if ((buffer == null) || (len < MIN_CMD_LEN)) {
            return;
        }

        byte[] decBuf = mMySecObj.decryptRSA(buffer, len);
        if (decBuf == null) {
            Log.e("LenovoBluetooth", "we can not decode the message");
            return;
        }

        if (decBuf.length < MIN_CMD_LEN) {
            Log.e("LenovoBluetooth", "The command is too short");
            return;
        }

        int sessionId = CommonUtil.byte2Integer(decBuf, OFFSET_SESSIONID);
        int remoteSeq = CommonUtil.byte2Integer(decBuf, OFFSET_REMOTESEQ);

        // A frame from another session is dropped and mRemoteSeq stays the same.
        if (sessionId != mSessionId) {
            Log.e("LenovoBluetooth", String.format(
                    "Remote send a error session Id remote:%d,local:%d", sessionId, mSessionId));
            return;
        }

        // The counter is not advanced on a mismatch, so a frame is accepted only when it carries
        // exactly the number expected next.
        if (remoteSeq != mRemoteSeq) {
            Log.e("LenovoBluetooth",
                    String.format("Remote send a error session Id %d,%d", remoteSeq, mRemoteSeq));
            return;
        }

        // Same command extraction as connectionReadNoSeq; the payload is copied from OFFSET_DATA.
        byte[] tmpBuf = new byte[decBuf.length - OFFSET_CMD];
        for (int i = 0; i < CMD_LENGHT; i++) {
            tmpBuf[i] = decBuf[i + OFFSET_CMD];

            if (tmpBuf[i] == 0) {
                tmpBuf[i] = 32;
            }
        }

        byte[] cmdParam = null;
        if (tmpBuf.length > CMD_LENGHT) {
            cmdParam = new byte[tmpBuf.length - CMD_LENGHT];

            for (int i = 0; i < (tmpBuf.length - CMD_LENGHT); i++) {
                cmdParam[i] = decBuf[i + OFFSET_DATA];
            }
        }

        String recvStr = new String(tmpBuf);
        recvStr = recvStr.trim();

        Log.i("LenovoBluetooth", "we get msg:" + recvStr);
        // Message 2 carries the trimmed command and its payload, which is null for a header-only
        // frame.
        Message msg = mHandler.obtainMessage(2);
        Bundle bundle = new Bundle();
        bundle.putString("message", recvStr);
        bundle.putByteArray("byte_message", cmdParam);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
        // Advanced only after the frame has been dispatched, and its new value is echoed in the
        // next outgoing header.
        mRemoteSeq++;
    }

    /**
     * Indicate that the connection succeeded and notify the UI Activity.
     */
    private void connectionSuccess(String deviceName) {
        Log.i("LenovoBluetooth", "connectionSuccess, set state to CONNECTED");
        // Called from ConnectThread.run; state becomes CONNECTED before the UI is told.
        setState(STATE_CONNECTED);

        Message msg = mHandler.obtainMessage(6);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", deviceName);
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        if (mConnectThread != null) {
            // read() blocks in a loop on this same ConnectThread, so the thread keeps running
            // until the socket fails.
            mConnectThread.read(); // start to read data after connected
        }
    }

    /**
     * Indicate that the connection attempt failed and notify the UI Activity.
     */
    private void connectionFailed(String toast) {
        Log.i("LenovoBluetooth", "connectionFailed, set state STATE_NONE");
        // NONE lets the next connect() replace the ConnectThread; message 8 carries the failure
        // text.
        setState(STATE_NONE);

        Message msg = mHandler.obtainMessage(8);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toast);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Indicate that the reconnect limit was reached and notify the UI Activity.
     */
    private void connectionOverCount() {
        // Posted when run() refuses an attempt under the reconnect policy; no socket is opened.
        setState(STATE_NONE);

        Message msg = mHandler.obtainMessage(10);
        mHandler.sendMessage(msg);
    }

    /**
     * Indicate that the connection was lost and notify the UI Activity.
     */
    private void connectionLost() {
        // Message 9 is posted at once, and message 105 three seconds later.
        setState(STATE_NONE);
        Log.i("LenovoBluetooth", "connectionLost, set state STATE_NONE");
        Message msg = mHandler.obtainMessage(9);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        Message showRuning = mHandler.obtainMessage(105);
        mHandler.sendMessageDelayed(showRuning, 3000);

    }

    /**
     * when accept another connection, notify the UI Activity
     */
    private void acceptSuccess() {
        // Message 11 only signals that a remote device connected to the listener; the socket is
        // already closed.
        Message msg = mHandler.obtainMessage(11);
        Bundle bundle = new Bundle();
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Start the AcceptThread unless a connection is being made or exists, or
     * the thread is already running.
     */
    public synchronized void accept(int source) {
        Log.w("LenovoBluetooth", "accept " + source + " " + mState);
        // Only one listener is started. mAcceptThread is cleared only by stop(), so a listener
        // that has ended is not restarted until stop() runs.
        if ((mState != STATE_CONNECTING) && (mState != STATE_CONNECTED) && (mAcceptThread == null)) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * This thread runs while listening for incoming connections. Each
     * accepted connection is closed right away and reported to the UI
     * Activity. It runs until cancelled.
     */
    private class AcceptThread extends Thread {
        // The local server socket
        private BluetoothServerSocket mmServerSocket = null;
        /**
         * volatile so that cancel() from another thread ends both the open-retry loop and the
         * accept loop.
         */
        private volatile boolean acceptRun = true;
        /**
         * The standard Serial Port Profile UUID, which is separate from mUUID used for outgoing
         * connections.
         */
        private final UUID serverUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        public AcceptThread() {
        }

        // Keeps trying to open the server socket, enabling the adapter on failure, until cancelled
        private void InitAcceptSocket() {
            // Retries every 3 s and enables the adapter after each failed listen. It returns with
            // mmServerSocket null only once the thread has been cancelled.
            BluetoothServerSocket tmp = null;
            while (acceptRun) {
                try {
                    tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord("", serverUUID);

                } catch (Exception e) {

                    Log.e("LenovoBluetooth", "Socket Type: " + "listen()" + " failed", e);
                    tmp = null;
                    mAdapter.enable();
                }
                if (tmp != null) {
                    mmServerSocket = tmp;
                    break;
                }
                SystemClock.sleep(3000);
            }
        }

        /**
         * Accepts in a loop until cancelled. After each failed accept it closes the server socket,
         * reopens it and waits 4 s before accepting again.
         */
        public void run() {
            Log.d("LenovoBluetooth", "Socket Type: " + "BEGIN AcceptThread ");
            // opened here, not in the constructor, so the caller of accept() is not held meanwhile
            InitAcceptSocket();
            // Reached only when cancelled before a socket could be opened; the thread waits 4 s
            // and ends.
            if (mmServerSocket == null) {
                Log.d("LenovoBluetooth", "AcceptThread, ServerSocket is NULL");
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                while (acceptRun) {
                    try {
                        // This is a blocking call and will only return on a
                        // successful connection or an exception
                        Log.d("LenovoBluetooth", "AcceptThread before accept");
                        // cancel() closes the server socket, which makes this call throw. The
                        // catch block then finds acceptRun false, skips reopening, waits 4 s and
                        // the loop ends.
                        BluetoothSocket socket = mmServerSocket.accept();
                        Log.d("LenovoBluetooth", "AcceptThread after accept");
                        Log.d("LenovoBluetooth", "AcceptThread,remote addr:"
                                + socket.getRemoteDevice().getAddress());
                        // The incoming connection is only reported, not kept
                        socket.close();
                        acceptSuccess();
                    } catch (Exception e) {
                        Log.e("LenovoBluetooth", "accept() failed ", e);
                        try {
                            if (mmServerSocket != null) {
                                mmServerSocket.close();
                            }
                            InitAcceptSocket();
                            Thread.sleep(4000);
                        } catch (Exception e1) {
                            CommonUtil.writeLogToFile("unable to close " + e1.getMessage());
                        }
                    }
                }
            }
        }

        /**
         * Clearing the flag first ensures that the exception raised by closing the socket ends the
         * loop instead of reopening it.
         */
        public void cancel() {
            acceptRun = false;
            try {
                if (mmServerSocket != null) {
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                Log.e("LenovoBluetooth", "Socket Type" + "close() of server" + " failed", e);
            }
        }
    }

    /**
     * This thread runs while attempting to make an outgoing connection with a
     * device. It runs straight through; the connection either succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {
        /**
         * Null when the socket could not be created; run() then fails at connect() and takes the
         * failure path.
         */
        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private String mSocketType;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
            BluetoothSocket tmp = null;

            // Get a BluetoothSocket for a connection with the
            // given BluetoothDevice
            try {
                // Insecure RFCOMM socket to the service record identified by mUUID.
                tmp = device.createInsecureRfcommSocketToServiceRecord(mUUID);
            } catch (Exception e) {
                Log.e("LenovoBluetooth", "ConnectThread fail " + e.getMessage());
                CommonUtil.writeLogToFile("ConnectThread fail " + e.getMessage());
            }
            mmSocket = tmp;
        }

        /**
         * Picks a random local sequence number, sends SEQN and reads a single reply of up to 256
         * bytes. On SESS it takes the session id and remote sequence number from the header. It
         * returns false for a missing stream, an undecryptable or short reply, or an exception; a
         * reply with another command is only logged and still returns true.
         */
        boolean getSectionId() {
            try {
                Log.i("LenovoBluetooth", "getSectionId entered\n");

                int read_len;
                InputStream inputStream = mmSocket.getInputStream();
                if (inputStream == null) {
                    Log.e("LenovoBluetooth", "getSectionId, can not get inputStream\n");
                    return false;
                }

                // Any int, including a negative one, can be the starting value; the counter is
                // never checked against the remote side.
                mLocalSeq = new SecureRandom().nextInt();
                // Request the session id from the remote side
                write("SEQN", null);

                read_len = inputStream.read(mReadBuffer, 0, 256);
                Log.e("LenovoBluetooth", "getSectionId, get data len:" + read_len);
                byte[] data = mMySecObj.decryptRSA(mReadBuffer, read_len);
                if ((data == null) || (data.length < MIN_CMD_LEN)) {
                    Log.e("LenovoBluetooth", "getSectionId, input command error:\n" + data);
                    return false;
                }

                // The command is compared in place at bytes 12-15, without the zero-to-space
                // handling used by the read parsers.
                if (CommonUtil.byteCompare("SESS".getBytes(), data, OFFSET_CMD, CMD_LENGHT)) {
                    mSessionId = CommonUtil.byte2Integer(data, OFFSET_SESSIONID);
                    mRemoteSeq = CommonUtil.byte2Integer(data, OFFSET_REMOTESEQ);

                    Log.e("LenovoBluetooth", String.format(
                            "getSectionId, sessionId(%x), buffer[%x,%x,%x,%x]\n", mSessionId,
                            data[0], data[1], data[2], data[3]));
                    CommonUtil.saveRemoteSessionId(mContext, mSessionId);
                    mRemoteSeq++;// After getting session id, SeqNo will be
                                 // increased by 1 and sent to server in next write.
                } else {
                    Log.e("LenovoBluetooth", "getSectionId, command is not SESSION_NUM, error\n");
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Applies the reconnect policy, connects, runs the key exchange if the flag is set, and
         * then the session handshake. On success it stays inside read() through connectionSuccess.
         */
        public void run() {
            Log.i("LenovoBluetooth", "BEGIN mConnectThread: " + this.toString());
            CommonUtil.writeLogToFile("BEGIN mConnectThread: " + this.toString());
            mAdapter.cancelDiscovery();
            Log.e("LenovoBluetooth", "reConnectCount is " + reConnectCount);
            Log.e("LenovoBluetooth", "mReConnectStatus is " + mReConnectStatus);
            // Policy 1: once more than 50 failures have accumulated, every later attempt gives up
            // at once, because only a successful handshake resets the count.
            if (mReConnectStatus == 1) {
                // give up once more than 50 reconnects have failed
                if (reConnectCount > 50) {
                    connectionOverCount();
                    return;
                }

            } else if (mReConnectStatus == 2) {
                // beyond 50 failed reconnects, give up on every fourth attempt
                if (reConnectCount > 50) {
                    if (((reConnectCount - 50) % 4) == 0) {
                        reConnectCount++;
                        connectionOverCount();
                        return;
                    }
                }
            }

            // Make a connection to the BluetoothSocket
            try {
                // This will only return on a successful connection or an
                // exception
                if (mState != STATE_CONNECTED) {
                    Log.i("LenovoBluetooth", "before socket connect " + this.toString());
                    CommonUtil.writeLogToFile("before socket connect " + this.toString());
                    mmSocket.connect();
                    Log.i("LenovoBluetooth", "after socket connect " + this.toString());
                    CommonUtil.writeLogToFile("after socket connect " + this.toString());
                    boolean isSendAndReceive = SPUtils.getBoolean(mContext,
                            "is_no_sequence", true);
                    LogUtil.info(getClass(), "IS_NO_SEQN of connecting = " + isSendAndReceive);
                    // Order of the key exchange: AKY0 is sent, the WKY0 reply triggers AKY1, and
                    // the WKY1 reply switches keys and clears the flag. Each read is assumed to
                    // hold exactly one whole frame.
                    if (isSendAndReceive) {
                        SecurityObject.mPrivKey = null;// to avoid wrong decrypt
                                                       // by wrong private key
                        SecurityObject.mRemotePublicKey = null;// to avoid wrong
                                                               // encrypt by
                                                               // wrong public
                                                               // key
                        mMySecObj.setLocalPrivateKey2PrivateStable();
                        // Send the first part of the local public key
                        String keyOfHalf = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApeO4SQOSW1cYdYnpIP676QRNjvIrl1KY\nO6GnSiWsoeY6fXJG9752g8Ao50/E/Z39P267PJYSapFTFr/oY8WsbWdm7RWPeu6LS3b2m2hTdXP3\n9ggoVRXnzzFh4L5ldNOpsGb/BPSA7yFd9vT/Kk9Go9sqCXvZlr4ZpjHJDK1t2qNHNll6LADWmFEM\nl5WtWtxBYGu1zJ1s4ldyZGT89XnJBtiPWjQIJGp1sTmkI0AKWpLNEjCK6r471T+Xfljm7UGf5mpc\nmAdaxppxnnpxAuFwA94BYv7f4KloDS/qUDEb4Vy/heHkZz9ZWI70wrRBI3b5drRPwdstLWmf1pRG\nZRcfAQIDAQAB\n-----END PUBLIC KEY-----\n".substring(0,
                                228);
                        // Resolves to ConnectThread.writeNoSeq, which sends the first 228
                        // characters of the key text as an unsequenced frame.
                        writeNoSeq("AKY0", keyOfHalf);
                        InputStream inputStream = mmSocket.getInputStream();
                        if (inputStream == null) {
                            return;
                        }
                        // A read that returns -1 or fewer than 16 bytes is dropped by
                        // connectionReadNoSeq without any error.
                        connectionReadNoSeq(mReadBuffer,
                                inputStream.read(mReadBuffer, 0, 256));
                        connectionReadNoSeq(mReadBuffer,
                                inputStream.read(mReadBuffer, 0, 256));
                    }

                    // The handshake runs on both paths. If the key exchange did not clear the
                    // flag, later write() calls still take the unsequenced path.
                    if (getSectionId()) {
                        reConnectCount = 0;
                        connectionSuccess(mmDevice.getName());

                    } else {
                        // The failure count goes up after the report, so the policy check in the
                        // next run sees the new count.
                        connectionFailed("State Error");
                        reConnectCount++;
                    }
                }

            } catch (Exception e2) {
                Log.e("LenovoBluetooth", "connect fail ", e2);
                Log.e("LenovoBluetooth", "connect fail,remote dev:" + mmDevice.getAddress());
                CommonUtil.writeLogToFile("connect fail " + e2.getLocalizedMessage() + " ;"
                        + this.toString());
                e2.printStackTrace();
                // The socket is closed, then the thread waits 4 or 8 s depending on
                // CommonUtil.isUseGsensorTime() before reporting the failure and counting it.
                try {
                    if (mmSocket != null) {  // null when no socket could be created
                        mmSocket.close();
                    }
                    if (CommonUtil.isUseGsensorTime()) {
                        Thread.sleep(4000);
                    } else {
                        Thread.sleep(8000);
                    }
                    connectionFailed(e2.getMessage());
                    reConnectCount++;
                } catch (Exception e) {
                    CommonUtil.writeLogToFile("unable to close " + e.getMessage());
                }
            }
        }

        /**
         * Treats each read of up to 256 bytes as one frame. It ends only on an IOException, which
         * happens for example when cancel() closes the socket; it then reports the loss.
         */
        public void read() {
            int read_len;
            while (true) {
                try {
                    LogUtil.info(getClass(), "read message -----------------------------");
                    if (mmSocket == null) {
                        return;
                    }

                    InputStream inputStream = mmSocket.getInputStream();
                    if (inputStream == null) {
                        return;
                    }

                    read_len = inputStream.read(mReadBuffer, 0, 256);
                    connectionRead(mReadBuffer, read_len);
                } catch (IOException e) {
                    LogUtil.info(getClass(), "read disconnected" + e);
                    CommonUtil.writeLogToFile("read disconnected" + e.getMessage());
                    connectionLost();
                    break;
                }
            }
        }

        /**
         * Fills the header (session id, expected remote sequence number, local sequence number,
         * command) and the payload, then encrypts and sends. A header-only frame such as SEQN is
         * 16 bytes long.
         */
        public void write(String cmd, String param) {
            if (mmSocket != null) {
                try {
                    OutputStream outStream;
                    int cmdBufLen = MIN_CMD_LEN;
                    outStream = mmSocket.getOutputStream();
                    CommonUtil.integer2byte(mSessionId, mSendBuf, OFFSET_SESSIONID);
                    CommonUtil.integer2byte(mRemoteSeq, mSendBuf, OFFSET_REMOTESEQ);
                    CommonUtil.integer2byte(mLocalSeq, mSendBuf, OFFSET_LOCALSEQ);
                    CommonUtil.byteCopy(mSendBuf, OFFSET_CMD, cmd.getBytes(), CMD_LENGHT);

                    cmdBufLen = createSendData(cmd, param, cmdBufLen);
                    SendEncryptedData(outStream, mSendBuf, cmdBufLen);
                    // Runs after the frame has been sent, so UPAI itself still goes out under the
                    // keys in use when it was written.
                    handleCmdBeforeSent(cmd);
                    // The APNB parameter carries a password, so it is not logged
                    LogUtil.info(BluetoothUtils.class, "write :" + cmd + " , "
                            + (cmd.equals("APNB") ? "***" : param));
                    // Also advanced when SendEncryptedData sent nothing, because that method
                    // catches its own errors.
                    mLocalSeq++;
                } catch (IOException e) {
                    Log.e("LenovoBluetooth", "Exception during write" + e);
                    CommonUtil.writeLogToFile("Exception during write" + e);
                }
            }
        }

        private void handleCmdBeforeSent(String cmd) {
            // After sending UPAI, reset the keys and switch back to the
            // key exchange without sequence numbers
            if (cmd.equals("UPAI")) {
                SecurityObject.mPrivKey = null;// to avoid wrong decrypt by
                                               // wrong private key
                SecurityObject.mRemotePublicKey = null;// to avoid wrong encrypt
                                                       // by wrong public key
                mMySecObj.setLocalPrivateKey2PrivateStable();

                SPUtils.saveBoolean(mContext, "is_no_sequence", true);
                LogUtil.info(getClass(),
                        "IS_NO_SEQN = "
                                + SPUtils
                                        .getBoolean(mContext, "is_no_sequence", true));
            }
        }

        /**
         * Sends only AKY0 and AKY1 frames. Header bytes 0-11 are left as the last write set them,
         * and no sequence number is advanced.
         */
        public void writeNoSeq(String cmd, String param) {

            if (!(cmd.equals("AKY0") || cmd.equals("AKY1"))) {
                return;
            }

            if ((cmd.equals("AKY1") || cmd.equals("AKY0")) && (mmSocket != null)) {
                try {
                    OutputStream outStream;
                    int cmdBufLen = MIN_CMD_LEN;
                    outStream = mmSocket.getOutputStream();
                    CommonUtil.byteCopy(mSendBuf, OFFSET_CMD, cmd.getBytes(), CMD_LENGHT);

                    cmdBufLen = createSendData(cmd, param, cmdBufLen);
                    SendEncryptedData(outStream, mSendBuf, cmdBufLen);
                    LogUtil.info(BluetoothUtils.class, "writeNoSeq cmd:" + cmd + ", param:" + param);
                } catch (IOException e) {
                    Log.e("LenovoBluetooth", "Exception during write" + e);
                    CommonUtil.writeLogToFile("Exception during write" + e);
                }
            }
        }

        /**
         * Appends the encoded parameter at OFFSET_DATA and returns 16 plus its length; a null
         * parameter leaves the length at 16.
         */
        private int createSendData(String cmd, String param, int cmdBufLen)
                throws UnsupportedEncodingException {
            byte[] ap_pw;
            if (param != null) {
                // Java's "utf-16" encoder writes a 2-byte byte-order mark, so "ab" takes 6 bytes
                // and the frame is 22 bytes long.
                if (cmd.equals("PHNM")) {
                    CommonUtil.byteCopy(mSendBuf, OFFSET_DATA,
                            param.getBytes("utf-16"), param.getBytes("utf-16").length);
                    cmdBufLen += param.getBytes("utf-16").length;
                } else if (cmd.equals("APNB")) {
                    // The parameter must encode to at least 25 bytes. Otherwise the assignment
                    // throws ArrayIndexOutOfBoundsException, which is not an IOException and
                    // escapes write().
                    ap_pw = param.getBytes();
                    ap_pw[15] = 0;
                    ap_pw[24] = 0;
                    CommonUtil.byteCopy(mSendBuf, OFFSET_DATA, ap_pw, ap_pw.length);
                    cmdBufLen += ap_pw.length;
                } else {
                    byte[] data = param.getBytes();
                    CommonUtil.byteCopy(mSendBuf, OFFSET_DATA, data, data.length);
                    cmdBufLen += data.length;
                }
            }
            return cmdBufLen;
        }

        /**
         * Closing the socket makes a blocking connect() or read() in run() throw, which ends the
         * thread through its catch blocks.
         */
        public void cancel() {
            Log.e("LenovoBluetooth", "cancel mConnectThread");
            CommonUtil.writeLogToFile("cancel mConnectThread");
            try {
                if (mmSocket != null) {
                    mmSocket.close();
                }
            } catch (IOException e) {
                Log.e("LenovoBluetooth", "close() of connect " + mSocketType + " socket failed" + e);
                CommonUtil.writeLogToFile("close() of connect " + mSocketType + " socket failed"
                        + e);
            }
        }
    }

}

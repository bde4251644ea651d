/*
 * Feeds BluetoothUtils.connectionRead five 256-byte blocks and checks the handler's messages and
 * the static mRemoteSeq. Only blocks that decrypt and carry the current session and the expected
 * sequence should reach the handler, and only those should advance the sequence.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The rules every message from the PC passes: it decrypts, and its session and sequence match. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothUtilsTest {

    private final List<String> read = new ArrayList<String>();

    /**
     * Builds a 16-byte plaintext and encrypts it with the test's SecurityObject. The session goes
     * at offset 0, the sequence at 4 and the command at 12, and bytes 8 to 11 stay zero. cmd must
     * give at least 4 bytes or the copy throws.
     */
    private byte[] block(SecurityObject security, int session, int seq, String cmd) {
        byte[] plain = new byte[16];
        CommonUtil.integer2byte(session, plain, 0);
        CommonUtil.integer2byte(seq, plain, 4);
        System.arraycopy(cmd.getBytes(), 0, plain, 12, 4);
        return security.encryptRSA(plain, plain.length);
    }

    @Test
    public void dropsMessagesWithWrongSessionSequenceOrKey() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothUtils utils = new BluetoothUtils(app, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                read.add(msg.getData().getString("message"));
            }
        });
        SecurityObject security = new SecurityObject(app);
        BluetoothUtils.mSessionId = 7;
        BluetoothUtils.mRemoteSeq = 100;

        utils.connectionRead(block(security, 7, 100, "RING"), 256);
        // Carries 101, which is the sequence expected after RING, so the session alone is what
        // keeps it out.
        utils.connectionRead(block(security, 8, 101, "URNG"), 256);   // wrong session
        utils.connectionRead(block(security, 7, 100, "URNG"), 256);   // sequence replayed
        utils.connectionRead(new byte[256], 256);                     // does not decrypt
        utils.connectionRead(block(security, 7, 101, "THRD"), 256);
        // Runs the messages queued on the main looper, so that the handler has filled read before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("RING", "THRD"), read);
        // Two accepted blocks starting from 100 move the expected sequence to 102, and the three
        // dropped blocks leave it unchanged.
        assertEquals(102, BluetoothUtils.mRemoteSeq);
    }
}

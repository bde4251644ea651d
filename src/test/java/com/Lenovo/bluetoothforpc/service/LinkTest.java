/*
 * Tests BluetoothControlService's link with the PC end held by PcLink: connecting, failing to
 * connect, listening for the PC, and the commands exchanged once linked. Most tests begin with
 * PcLink.connect() and have the PC send a four-letter command through PcLink.pc.send. They then
 * check the effect on saved settings, broadcasts, dialogs or the ring stream, and PcLink.received
 * reads what the phone sent back. Setup and teardown go through PcLink, so each test gets a fresh
 * Application and service.
 */
package com.Lenovo.bluetoothforpc.service;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.bluetooth.BluetoothServerSocket;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.Lenovo.bluetoothforpc.PcLink;
import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.activity.WelcomeActivity;
import com.Lenovo.bluetoothforpc.utils.BluetoothUtils;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The link to the PC through BluetoothControlService, with the PC stand-in at the far end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLink.Device.class, PcLink.Adapter.class})
public class LinkTest {

    // Application from PcLink.setUp(), used for saved settings and broadcasts.
    private Application app;

    @Before
    public void setUp() {
        app = PcLink.setUp();
    }

    @After
    public void tearDown() {
        PcLink.tearDown();
    }

    // Reads the service through PcLink.service on every call, so a replaced controller is picked
    // up.
    private BluetoothControlService service() {
        return PcLink.service.get();
    }

    /** Job 3: a scanned MAC connects, exchanges keys, gets a session, names the phone. */
    @Test
    public void scannedMacConnectsAndNamesThePhone() throws Exception {
        PcLink.connect();
        // "Phone" is the phone name the PC receives in PHNM once the session is set up.
        assertEquals("Phone", PcLink.received("PHNM"));
        assertEquals(PcLink.MAC, CommonUtil.readMac(app));
        // A successful key exchange stores is_no_sequence as false. The default given here is
        // true, so the check fails if nothing was stored.
        assertFalse(SPUtils.getBoolean(app, "is_no_sequence", true));
        // the PC's key is kept where other apps cannot replace it
        assertFalse(new File(Environment.getExternalStorageDirectory(), "btlock/windowsPubKey.pem").exists());
        assertTrue(new File(app.getFilesDir(), "btlock/windowsPubKey.pem").exists());
    }

    /** Job 3: a PC that cannot be reached, or a retry that gets no socket, ends in pc.connectFail. */
    @Test
    public void unreachablePcEndsInConnectFail() {
        // The connect failure is set before the service is built, so the very first attempt fails.
        PcLink.connectFailure = new IOException("no PC");
        PcLink.service = Robolectric.buildService(BluetoothControlService.class,
                PcLink.action("").putExtra("scan_mac_key", PcLink.MAC)).create().startCommand(0, 1);
        // The socket failure is set only after the start, so it hits the retry and not the first
        // attempt.
        PcLink.socketFailure = new IOException("no socket");     // the retry gets no socket at all
        PcLink.waitForBroadcast("com.Lenovo.bluetoothforpc.pc.connectFail");
        // A failed connect leaves the saved MAC empty.
        assertEquals("", CommonUtil.readMac(app));

        // Clearing the recorded broadcasts means the second wait can pass only on a further
        // connectFail, not on the one already seen.
        shadowOf(app).clearBroadcastIntents();
        PcLink.waitForBroadcast("com.Lenovo.bluetoothforpc.pc.connectFail");
    }

    /** Job 19's rule: listening that fails is retried on the accept thread, not the caller's; stopped, it listens no more. */
    @Test
    public void listeningRetriesOffTheCallerAndEndsOnStop() throws Exception {
        PcLink.listenFailure = new IllegalStateException("Bluetooth not ready");
        BluetoothUtils utils = new BluetoothUtils(app, new Handler(Looper.getMainLooper()));
        // accept(2) runs on its own thread and must return within 2 seconds even though listening
        // fails. A retry on the calling thread would block here and time out.
        Executors.newSingleThreadExecutor().submit(() -> utils.accept(2)).get(2, TimeUnit.SECONDS);
        // Clearing the failure lets the accept thread's next retry succeed, and serverSocket
        // becomes non-null once it listens.
        PcLink.listenFailure = null;
        PcLink.waitFor("listening", () -> PcLink.serverSocket != null);
        BluetoothServerSocket listening = PcLink.serverSocket;

        // mAcceptThread is read by reflection because the test must join that thread to know that
        // listening has ended.
        Thread accept = ReflectionHelpers.getField(utils, "mAcceptThread");
        utils.stop();
        accept.interrupt();              // as on a device, the closed socket ends accept()
        accept.join(20000);
        // The server socket is still the one opened before stop(), so no new listening began after
        // the stop.
        assertSame(listening, PcLink.serverSocket);
    }

    /** Job 11: RING rings with rising volume; URNG from the PC stops it, and so does screen-on. */
    @Test
    public void ringFindsThePhone() throws Exception {
        PcLink.connect();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ring stream starts at volume 1, so the test can see it raised and later put back.
        audio.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);

        PcLink.pc.send("RING");
        PcLink.waitFor("ringing", () -> service().ring.isPlayting());
        // On RING the volume jumps to half the maximum, using integer division (a maximum of 7
        // gives 3). It then rises by one after about a second of looper time.
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_RING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(max / 2 + 1, audio.getStreamVolume(AudioManager.STREAM_RING));

        PcLink.pc.send("URNG");
        PcLink.waitFor("ring stopped", () -> !service().ring.isPlayting());
        // Stopping restores the volume held before ringing, here 1, and the phone answers with
        // URNG.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));
        PcLink.received("URNG");

        PcLink.pc.send("RING");
        PcLink.waitFor("ringing", () -> service().ring.isPlayting());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        PcLink.waitFor("ring stopped", () -> !service().ring.isPlayting());
        PcLink.received("URNG");                  // the phone tells the PC it stopped

        PcLink.pc.send("RING");                   // rings up to the loudest and ends by itself
        PcLink.waitFor("ringing", () -> service().ring.isPlayting());
        // Six seconds of looper time take the volume up to the maximum, where ringing ends on its
        // own. The volume stays at the maximum until the PC sends URNG, which puts it back to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(service().ring.isPlayting());
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_RING));
        PcLink.pc.send("URNG");
        PcLink.waitFor("volume back", () -> audio.getStreamVolume(AudioManager.STREAM_RING) == 1);
    }

    /** Job 12 and the rule under it: UPAI from the PC unbinds and sends both ends to the key exchange; a rescan binds again. */
    @Test
    public void pcUnbindReturnsToKeyExchange() throws Exception {
        PcLink.connect();
        PcLink.pc.send("UPAI");
        PcLink.waitForBroadcast("com.Lenovo.bluetoothforpc.pc.disconnect");
        PcLink.received("UPAI");
        assertEquals("", CommonUtil.readMac(app));
        // is_no_sequence is now true, the opposite of its value after connect. The default given
        // here is false, so only a stored true passes.
        assertTrue(SPUtils.getBoolean(app, "is_no_sequence", false));
        PcLink.scanAndBindAgain();
    }

    /** Job 12: CP:F asks to bind again; the answer unbinds and opens the welcome screen. */
    @Test
    public void changedPasswordAsksToBindAgain() throws Exception {
        PcLink.connect();
        // CP:F opens a dialog with tip_changed_psw and sets the foreground notification's text,
        // read through the "android.text" extra, to fail_pw_error.
        PcLink.pc.send("CP:F");
        PcLink.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.tip_changed_psw), dialog.getMessage().toString());
        assertEquals(app.getString(R.string.fail_pw_error), shadowOf(service())
                .getLastForegroundNotification().extras.getCharSequence("android.text").toString());

        // Button -1 is DialogInterface.BUTTON_POSITIVE. Confirming sends UPAI, clears the MAC and
        // starts the welcome screen from the application context.
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        PcLink.received("UPAI");
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", CommonUtil.readMac(app));
    }

    /** Job 12: BACK tells of another Windows user; USNM saves the PC's user name. */
    @Test
    public void otherUserAndUserName() throws Exception {
        PcLink.connect();
        PcLink.pc.send("BACK");
        PcLink.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(app.getString(R.string.tip_defferent_user),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The name is encoded with Java's UTF-16, which begins with a big-endian byte order mark,
        // and must still be saved as plain "Bob".
        PcLink.pc.send("USNM", "Bob".getBytes("UTF-16"));
        PcLink.waitForBroadcast("com.Lenovo.bluetoothforpc.pc.getUserName");
        assertEquals("Bob", CommonUtil.getPcUserName(app));
    }

    /** Job 19: Bluetooth off is turned on again; on, the service listens and the PC comes back in. */
    @Test
    public void bluetoothOffAndOnReconnects() throws Exception {
        PcLink.connect();
        BluetoothAdapter adapter = PcLink.adapter;
        // The adapter is switched off and a STATE_OFF change is broadcast, after which the service
        // must turn Bluetooth back on.
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        PcLink.waitFor("Bluetooth enabled", adapter::isEnabled);

        // STATE_ON makes the service listen again, and comeBackIn has the PC connect to it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        PcLink.comeBackIn();

        // A lock start on the reconnected link proves that it carries commands: the PC receives
        // LOCK with "0".
        PcLink.service.withIntent(PcLink.action(".lock")).startCommand(0, 3);
        assertEquals("0", PcLink.received("LOCK"));
    }
}

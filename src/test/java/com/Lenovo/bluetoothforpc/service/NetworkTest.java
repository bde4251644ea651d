/*
 * Tests how BluetoothControlService serves the PC's requests for the phone's hotspot, an FTP file
 * server, joining the PC's hotspot, call state and mobile traffic. Before each test, setup turns
 * Wi-Fi on and reports an active, connected Wi-Fi network, so every request starts from a phone
 * already on Wi-Fi. The PC sends commands through PcLink.pc.send, and the test checks the phone's
 * answers with PcLink.received alongside the state of the Wi-Fi, power, telephony and log shadows.
 */
package com.Lenovo.bluetoothforpc.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.Lenovo.bluetoothforpc.PcLink;
import com.Lenovo.bluetoothforpc.dao.DbManager;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The PC's network, file, call and traffic requests, served by the service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLink.Device.class, PcLink.Adapter.class})
public class NetworkTest {

    private Application app;
    // WifiManager that the tests read to check Wi-Fi, hotspot and configured-network state.
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = PcLink.setUp();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    @After
    public void tearDown() {
        PcLink.tearDown();
    }

    /** Job 13: OPAP lights the screen for 5 s, opens the hotspot and tells the PC its name and password; CLAP closes it. */
    @Test
    public void phoneHotspotForThePc() throws Exception {
        PcLink.connect();
        // The screen is reported as off, so the wake lock that OPAP takes can be seen being held
        // and then released.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        PcLink.pc.send("OPAP");
        // APNB's payload holds the hotspot name and then its password, separated by a NUL
        // character.
        String[] apnb = PcLink.received("APNB").split("\0");
        PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
        assertTrue(screen.isHeld());
        // Five seconds of looper time release the wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(screen.isHeld());
        WifiConfiguration ap = wifi.getWifiApConfiguration();
        assertTrue(apnb[0].startsWith("HarmonyAP"));
        assertEquals(ap.SSID, apnb[0]);
        assertEquals(ap.preSharedKey, apnb[1]);
        // Wi-Fi stays off while the hotspot runs, and CLAP turns it back on.
        assertFalse(wifi.isWifiEnabled());

        PcLink.pc.send("CLAP");
        PcLink.waitFor("Wi-Fi back", wifi::isWifiEnabled);
    }

    // Sends one FTP command ending in CRLF, as FTP requires, and returns the first reply line.
    // Replies that span several lines would leave lines unread.
    private String ftp(PrintWriter out, BufferedReader in, String command) throws Exception {
        out.print(command + "\r\n");
        out.flush();
        return in.readLine();
    }

    /** Job 14: OFTP serves files over FTP on 2121 with the service's users file; CFTP suspends it; the service's end stops it. */
    @Test
    public void fileTransferServer() throws Exception {
        PcLink.connect();
        PcLink.pc.send("OFTP");
        // OFTP is answered with APNB and CFNB, and both are read before connecting to port 2121.
        PcLink.received("APNB");
        PcLink.received("CFNB");
        try (Socket socket = new Socket("127.0.0.1", 2121)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            // These are standard FTP reply codes: 220 is the greeting, 331 asks for a password and
            // 230 means logged in.
            assertTrue(in.readLine().startsWith("220"));
            assertTrue(ftp(out, in, "USER anonymous").startsWith("331"));
            assertTrue(ftp(out, in, "PASS pc@example").startsWith("230"));
        }
        PcLink.pc.send("CFTP");
        // Suspending closes the listener, so the wait ends once a connection fails; any exception
        // counts as refused.
        PcLink.waitFor("FTP suspended", () -> {
            try (Socket socket = new Socket("127.0.0.1", 2121)) {
                return false;
            } catch (Exception refused) {
                return true;
            }
        });

        PcLink.pc.send("OFTP");
        PcLink.received("CFNB");
        // Connecting once proves the second OFTP is listening again, so the refusal after tearDown
        // comes from the service ending and not from CFTP.
        new Socket("127.0.0.1", 2121).close();
        PcLink.tearDown();
        try (Socket socket = new Socket("127.0.0.1", 2121)) {
            fail("the FTP server outlived the service");
        } catch (ConnectException stopped) {
        }
    }

    // Finds the first configured network whose SSID and key match, compared with the surrounding
    // double quotes that Android stores for plain-text values, and reports whether that network is
    // enabled. It returns false when nothing matches.
    private boolean configured(String ssid, String key) {
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"" + ssid + "\"") && config.preSharedKey.equals("\"" + key + "\"")) {
                return shadowOf(wifi).isNetworkEnabled(config.networkId);
            }
        }
        return false;
    }

    /** Job 15: SLDC joins the PC's hotspot, and a new SLDC takes over at once; connected sends SCNB; SAPS leaves it. */
    @Test
    public void joinThePcHotspot() throws Exception {
        PcLink.connect();
        PcLink.service.withIntent(PcLink.action(".unlock")).startCommand(0, 2);
        PcLink.pc.send("SLDC", "PCNET:pcpass12".getBytes());
        PcLink.waitFor("network configured", () -> configured("PCNET", "pcpass12"));
        // The second SLDC must be configured within 10 seconds of being sent, even though the
        // first network is still being retried.
        long asked = System.currentTimeMillis();
        PcLink.pc.send("SLDC", "PCNET2:pcpass34".getBytes());   // while the first still retries
        PcLink.waitFor("second network configured", () -> configured("PCNET2", "pcpass34"));
        assertTrue(System.currentTimeMillis() - asked < 10000);

        // The phone is made to report PCNET2 and a connected Wi-Fi NETWORK_STATE_CHANGED broadcast
        // is sent, after which the service must answer SCNB.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("PCNET2");
        shadowOf(wifi).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        PcLink.received("SCNB");

        PcLink.pc.send("SAPS");
        PcLink.waitFor("Wi-Fi off", () -> !wifi.isWifiEnabled());
    }

    /** Job 16: a ringing phone sends INCM, and idle after the ringing sends IDLE. */
    @Test
    public void callNotice() throws Exception {
        PcLink.connect();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The intent carries no state extra, so the call state is set on the TelephonyManager
        // shadow before each broadcast.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        PcLink.received("INCM");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        PcLink.received("IDLE");
    }

    /** Job 17: 5 s after connecting, TRAF carries this month's mobile traffic; THRD is logged. */
    @Test
    public void trafficReport() throws Exception {
        // The stored record and the traffic counters are set before connecting, so they are in
        // place when the report is built. With a record of 100 and 50 and counters of 400 and 150,
        // TRAF is expected as "400".
        DbManager db = new DbManager(app);
        db.updateEnd(CommonUtil.getCurrentTime(), 100, 50);
        db.close();
        ShadowTrafficStats.setMobileRxBytes(400);
        ShadowTrafficStats.setMobileTxBytes(150);
        PcLink.connect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("400", PcLink.received("TRAF"));

        // THRD's two bytes are read low byte first: 0x34 then 0x12 make 0x1234, which is 4660 in
        // the log line.
        PcLink.pc.send("THRD", new byte[] {0x34, 0x12});
        PcLink.waitFor("THRD logged", () -> ShadowLog.getLogsForTag("LenovoBluetooth").stream()
                .anyMatch(log -> log.msg.equals("traffic param from pc4660")));
    }
}

/*
 * Robolectric tests of the application's start, the boot and shutdown receivers, the crash
 * handler, the update check, and two service notices, run against PcLink's Bluetooth shadows.
 * Every test begins from PcLink.setUp, so Bluetooth is on and the failure switches are cleared.
 * Tests that need a bound PC write its MAC into preferences first. Started and stopped services
 * are read back from Robolectric's queues in the order the app issued them, and the main looper is
 * idled wherever a receiver or posted message must run before asserting.
 */
package com.Lenovo.bluetoothforpc;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.activity.MainActivity;
import com.Lenovo.bluetoothforpc.activity.WelcomeActivity;
import com.Lenovo.bluetoothforpc.crash.CrashHandler;
import com.Lenovo.bluetoothforpc.dao.DbManager;
import com.Lenovo.bluetoothforpc.overwrite.dialog.DialogBase;
import com.Lenovo.bluetoothforpc.service.BluetoothControlService;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;
import com.Lenovo.bluetoothforpc.utils.IConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start, boot and shutdown, crash handling, updates and notices. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLink.Device.class, PcLink.Adapter.class})
public class AppTest {

    private Application app;

    @Before
    public void setUp() {
        app = PcLink.setUp();
    }

    private void bind() {
        // commit, unlike apply, returns only after the write, so the MAC is stored before onCreate
        // or a receiver reads it.
        app.getSharedPreferences("com.Lenovo.BT.BTcontrol", 0).edit().putString("mac", PcLink.MAC).commit();
    }

    /** Job 2: with a bound PC, the app start registers the crash handler and starts the service. */
    @Test
    public void appStartWithBoundPcStartsTheService() {
        bind();
        shadowOf(PcLink.adapter).setEnabled(false);
        app.onCreate();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.enableBT", start.getAction());
        assertEquals(PcLink.MAC, start.getStringExtra("scan_mac_key"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // Each direct onCreate call adds one start to the queue, and getNextStartedService removes
        // them in order. The first read above took the .enableBT start, so this read sees only the
        // start made with Bluetooth on.
        shadowOf(PcLink.adapter).setEnabled(true);
        app.onCreate();
        assertEquals("com.Lenovo.bluetoothforpc.service.BluetoothControlService",
                shadowOf(app).getNextStartedService().getAction());
    }

    /** Job 22: an uncaught exception is recorded and handed on. */
    @Test
    public void crashIsRecordedAndHandedOn() throws Exception {
        final Throwable[] handedOn = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The test expects the crash handler to pass the exception on to the handler that was
        // default at init, so a recording one is installed before init. The finally block restores
        // the runner's own handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        try {
            CrashHandler.getInstance().init(app);
            RuntimeException boom = new RuntimeException("boom");
            // Calling the handler directly, instead of throwing, keeps this thread alive to read
            // crash.log in the app's files directory.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
            assertEquals(boom, handedOn[0]);
            String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()));
            assertTrue(log.contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Job 18: boot starts the service on the saved MAC; shutdown saves the traffic and stops it. */
    @Test
    public void bootStartsAndShutdownSavesTraffic() {
        bind();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Receivers run on the main looper, so it is idled before the queued service start is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.Lenovo.bluetoothforpc.service.BluetoothControlService.boot", start.getAction());
        assertEquals(PcLink.MAC, start.getStringExtra("scan_mac_key"));

        // With 1000 bytes saved and the shadow reporting 300 received and 200 sent, shutdown is
        // expected to store 1000 + 300 + 200 = 1500 and to record 300 as today's mobile_rx.
        CommonUtil.saveMobileDataInfo(app, 1000);
        ShadowTrafficStats.setMobileRxBytes(300);
        ShadowTrafficStats.setMobileTxBytes(200);
        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, CommonUtil.getMobileDataInfo(app));
        DbManager db = new DbManager(app);
        assertEquals(300, db.queryTotal(CommonUtil.getCurrentTime()).mobile_rx);
        db.close();
        assertEquals("com.Lenovo.bluetoothforpc.service.BluetoothControlService",
                shadowOf(app).getNextStoppedService().getAction());
    }

    /** Job 20: a newer version is saved and, on Wi-Fi, downloaded; an unsigned apk never reaches the installer. */
    @Test
    public void newerVersionIsDownloadedAndChecked() throws Exception {
        AtomicInteger apkRequests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/btlocker/btlocker-android-version.xml", exchange -> {
            byte[] body = "BtLocker-Android-LatestVersion:31\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/btlocker/bt.apk", exchange -> {
            apkRequests.incrementAndGet();
            byte[] body = "not an apk".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // An old file is written first, so its later absence shows that the app wrote the download
        // and then deleted it, not merely that nothing was written.
        File apk = new File(IConstants.DOWNLOAD_SDCARD_APP_PATH);
        apk.getParentFile().mkdirs();
        try (FileWriter old = new FileWriter(apk)) {
            old.write("old");
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
            // NetworkInfo offers no public setter for the type name, so the private mTypeName
            // field is written for each reported network.
            for (NetworkInfo info : cm.getAllNetworkInfo()) {   // as a device names them
                ReflectionHelpers.setField(info, "mTypeName",
                        info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            }
            // Setting up MainActivity starts the version check. waitFor idles the looper in real
            // time while background work fetches both files.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            PcLink.waitFor("newest version", () -> CommonUtil.readNewestVersion(app) == 31);
            // One request and no file left means the download was checked and rejected. No started
            // activity afterwards means no installer was opened.
            PcLink.waitFor("apk checked and deleted", () -> apkRequests.get() == 1 && !apk.exists());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            server.stop(0);
        }
    }

    /** Job 21: mobile data off on SDK 21 and later: the main screen asks to turn it on. */
    @Test
    public void mobileDataOffShowsNotice() {
        bind();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Data is switched off after the main screen is up. The .check start brings the service up
        // as start 1 with the MAC, and .connectNet as start 2 is expected to raise the notice
        // there.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
        ServiceController<BluetoothControlService> service = Robolectric.buildService(
                BluetoothControlService.class, PcLink.action(".check").putExtra("scan_mac_key", PcLink.MAC))
                .create().startCommand(0, 1);
        service.withIntent(PcLink.action(".connectNet")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        DialogBase dialog = (DialogBase) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请打开数据流量,否则无法使用手机热点",
                ((TextView) dialog.findViewById(R.id.textView_dialog_content)).getText().toString());
        service.destroy();
    }

    /** Job 23: the ongoing notification opens the welcome screen with the PC's MAC. */
    @Test
    public void notificationOpensWelcome() {
        ServiceController<BluetoothControlService> service = Robolectric.buildService(
                BluetoothControlService.class, PcLink.action(".check").putExtra("scan_mac_key", PcLink.MAC))
                .create().startCommand(0, 1);
        service.withIntent(PcLink.action(".showScanNoti")).startCommand(0, 2);
        // The shadow keeps the notification passed to startForeground, so its text and content
        // intent can be read.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.scan_link_pc),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the intent that the PendingIntent wraps, which shows where a tap
        // leads.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(PcLink.MAC, open.getStringExtra("scan_mac_key"));
        service.destroy();
    }
}

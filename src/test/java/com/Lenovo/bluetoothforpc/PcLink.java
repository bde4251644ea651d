/*
 * Connects the app's Bluetooth code to a PcStandIn. The Device shadow hands each outgoing RFCOMM
 * socket's streams to pc, and the Adapter shadow captures the server socket the app listens on so
 * a test can connect in. The static volatile fields are shared by the test thread, the app's
 * worker threads and the shadows. setUp resets them and must run first in each test, and tearDown
 * destroys a service left in service. The helpers start the service, open the scanner and show it
 * QR frames, forward queued service starts, and poll with waitFor, which idles the main looper
 * until a condition holds.
 */
package com.Lenovo.bluetoothforpc;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.activity.BindPcActivity;
import com.Lenovo.bluetoothforpc.activity.CaptureActivity;
import com.Lenovo.bluetoothforpc.activity.MainActivity;
import com.Lenovo.bluetoothforpc.scan.camera.CameraManager;
import com.Lenovo.bluetoothforpc.service.BluetoothControlService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import pc.PcStandIn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The radio between the phone and the PC stand-in: each RFCOMM socket that the app creates is
 * joined to the PC, and the service is driven as the manifest starts it.
 */
public class PcLink {

    public static final String MAC = "00:11:22:AA:BB:CC";
    /** The text of the QR code that the PC shows for MAC. */
    public static final String QR_TEXT = "http://pc.example/btlocker?001122aabbcc";

    /**
     * Volatile because shadows running on the app's worker threads read these while the test
     * thread sets them.
     */
    public static volatile PcStandIn pc;
    public static volatile IOException connectFailure;
    /** Thrown where the app asks for a socket, as a radio that cannot give one does. */
    public static volatile IOException socketFailure;
    /** Thrown where the app asks to listen, as an adapter that is not ready fails. */
    public static volatile RuntimeException listenFailure;
    public static volatile BluetoothServerSocket serverSocket;

    public static BluetoothAdapter adapter;
    public static ServiceController<BluetoothControlService> service;

    /** Hands each outgoing socket to the PC, or makes its connect fail. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Checked before any socket exists, so the creating call itself throws.
            if (socketFailure != null) {
                throw socketFailure;
            }
            // The @Direct reflector calls Robolectric's own implementation and bypasses this
            // override, which would otherwise call itself again.
            BluetoothSocket socket = reflector(DeviceReflector.class, realDevice)
                    .createInsecureRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (connectFailure != null) {
                shadow.setConnectException(connectFailure);
                socket.close(); // the shadow throws the connect exception from a closed socket
            } else {
                // Joins both directions: what the app writes lands in the output sink for pc to
                // read, and what pc writes is fed to the app's input stream.
                pc.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
            }
            return socket;
        }
    }

    @ForType(BluetoothDevice.class)
    interface DeviceReflector {
        @Direct
        BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid);
    }

    /** Keeps the server socket that the app listens on, so a PC can come in on it. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected BluetoothServerSocket listenUsingInsecureRfcommWithServiceRecord(String name, UUID uuid) {
            if (listenFailure != null) {
                throw listenFailure;
            }
            // Kept so comeBackIn can call deviceConnected on the very socket the app accepts from.
            serverSocket = super.listenUsingInsecureRfcommWithServiceRecord(name, uuid);
            return serverSocket;
        }
    }

    /** Bluetooth on, storage mounted, a PC with user "alice" and password "secret". */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Phone");
        shadowOf(adapter.getRemoteDevice(MAC)).setName("DESKTOP-PC");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowMediaPlayer plays only sources it has media info for, so the default ringtone is
        // given a 1000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // With these registered, getDefaultSensor returns a light and an accelerometer sensor
        // instead of null.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // A new pc and cleared switches each time, because static fields otherwise carry one
        // test's state into the next.
        pc = new PcStandIn("alice", "secret");
        connectFailure = null;
        socketFailure = null;
        listenFailure = null;
        serverSocket = null;
        return app;
    }

    /** Ends the service that a test started, with its link. */
    public static void tearDown() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    public static Intent action(String suffix) {
        // Setting the package makes the intent resolve only within the app.
        return new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService" + suffix)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the service on a scanned MAC, as CaptureActivity does, and waits for the link. */
    public static PcStandIn connect() {
        // The first start uses id 1; deliverStarts later uses 2 for every forwarded start.
        service = Robolectric.buildService(BluetoothControlService.class,
                action("").putExtra("scan_mac_key", MAC)).create().startCommand(0, 1);
        waitForBroadcast("com.Lenovo.bluetoothforpc.pc.connected");
        return pc;
    }

    /** Opens the scanner, with its preview surface made as on a device. */
    public static ActivityController<CaptureActivity> openScanner() {
        ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        SurfaceView preview = controller.get().findViewById(R.id.preview_view);
        // Robolectric does not report the preview surface on its own, so each registered callback
        // is told it was created, as a device would do once it is ready.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        return controller;
    }

    /** Shows the camera a 640x480 NV21 frame holding a QR code of the text. */
    public static void showQrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        // NV21 is a full luma plane followed by an interleaved chroma plane of half that size:
        // 640*480 = 307200 plus 153600 gives 460800 bytes.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Luma 255 is white and chroma 128 is neutral, so the frame starts as a plain white page.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    // Offsets 170 and 90 centre the 300-pixel code, as (640-300)/2 and
                    // (480-300)/2. Module (0,0) lands at byte 90*640+170 = 57770, which is set to
                    // black.
                    frame[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        // Reads the camera the scanner opened from CameraManager's private field, so the frame
        // reaches its preview callback.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /**
     * After an unbind, as a user would: once the PC has hung up, scans its QR code again with the
     * running service, and binds with the right password; the PC's user name must show.
     */
    public static void scanAndBindAgain() throws Exception {
        waitForBroadcast("com.Lenovo.bluetoothforpc.pc.lost");
        Application app = RuntimeEnvironment.getApplication();
        // Old broadcasts are cleared, so the pc.connected wait below needs a new connection and
        // not the one from before the unbind.
        shadowOf(app).clearBroadcastIntents();
        ActivityController<CaptureActivity> scanner = openScanner();
        CaptureActivity capture = scanner.get();
        showQrCode(QR_TEXT);
        waitFor("service start", () -> shadowOf(app).peekNextStartedService() != null);
        // Forwards the scanner's start to the running service instead of building a second
        // service.
        deliverStarts();
        waitForBroadcast("com.Lenovo.bluetoothforpc.pc.connected");
        waitFor("binding screen", () -> nextActivity(capture, BindPcActivity.class));
        bindWithRightPassword();
        scanner.pause().stop().destroy();
    }

    /** Opens the binding screen on the connected PC: its user name shows, and the right password opens the main screen. */
    public static void bindWithRightPassword() {
        BindPcActivity bind = Robolectric.buildActivity(BindPcActivity.class).setup().get();
        // Forwards the start that the binding screen makes on setup. The name to wait for is pc's
        // user, alice.
        deliverStarts();
        TextView user = bind.findViewById(R.id.text_bind_user_name);
        waitFor("user name", () -> "alice".equals(user.getText().toString()));
        ((EditText) bind.findViewById(R.id.edit_bind)).setText("secret");
        bind.findViewById(R.id.button_bind).performClick();
        deliverStarts();
        waitFor("main screen", () -> nextActivity(bind, MainActivity.class));
    }

    private static boolean nextActivity(Activity from, Class<?> expected) {
        // getNextStartedActivity removes what it returns, so each poll consumes one started
        // activity, and an earlier, unexpected one is dropped.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(expected.getName());
    }

    /** Lets the PC come in on the socket that the service listens on, and waits for the link. */
    public static void comeBackIn() {
        waitFor("listening", () -> serverSocket != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // deviceConnected gives the app's pending accept a socket from MAC.
        shadowOf(serverSocket).deviceConnected(adapter.getRemoteDevice(MAC));
        waitFor("reconnected", () -> {     // the reconnect waits a second after the PC came in
            // idleFor moves Robolectric's clock 100 ms per poll, which idle alone does not, so
            // about ten polls pass the second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return broadcastSent("com.Lenovo.bluetoothforpc.pc.connected");
        });
    }

    /** Delivers every start that the screens asked for to the running service. */
    public static void deliverStarts() {
        Intent intent;
        // Drains every intent passed to startService, each delivered with start id 2.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 2);
        }
    }

    public static void waitForBroadcast(final String action) {
        waitFor(action, () -> broadcastSent(action));
    }

    public static boolean broadcastSent(String action) {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall time, not looper time, because the app's worker threads run for
        // real. Each round idles the looper, checks the condition, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Waits, running the main looper, for the PC to receive a command; returns its parameter. */
    public static String received(final String cmd) throws Exception {
        // A BooleanSupplier cannot throw checked exceptions, so the value leaves through the array
        // and await's interruption becomes an AssertionError.
        final String[] value = new String[1];
        waitFor(cmd, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                try {
                    // A null here means the command has not yet arrived, so the loop idles the
                    // looper and asks again.
                    value[0] = pc.await(cmd, 10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                return value[0] != null;
            }
        });
        return value[0];
    }
}

package com.Lenovo.bluetoothforpc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;

import com.Lenovo.bluetoothforpc.service.BluetoothControlService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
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

    public static volatile PcStandIn pc;
    public static volatile IOException connectFailure;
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
            BluetoothSocket socket = reflector(DeviceReflector.class, realDevice)
                    .createInsecureRfcommSocketToServiceRecord(uuid);
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            if (connectFailure != null) {
                shadow.setConnectException(connectFailure);
                socket.close(); // the shadow throws the connect exception from a closed socket
            } else {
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        pc = new PcStandIn("alice", "secret");
        connectFailure = null;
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
        return new Intent("com.Lenovo.bluetoothforpc.service.BluetoothControlService" + suffix)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Starts the service on a scanned MAC, as CaptureActivity does, and waits for the link. */
    public static PcStandIn connect() {
        service = Robolectric.buildService(BluetoothControlService.class,
                action("").putExtra("scan_mac_key", MAC)).create().startCommand(0, 1);
        waitForBroadcast("com.Lenovo.bluetoothforpc.pc.connected");
        return pc;
    }

    /** Delivers every start that the screens asked for to the running service. */
    public static void deliverStarts() {
        Intent intent;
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
        final String[] value = new String[1];
        waitFor(cmd, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                try {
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

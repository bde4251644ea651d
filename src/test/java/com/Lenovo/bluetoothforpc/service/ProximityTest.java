/*
 * Tests the proximity rule in BluetoothControlService: discovery results for the bound PC carry
 * its signal strength, a strong signal unlocks it with ULCK and a weak one locks it with LOCK.
 * Setup connects the PC and saves the connect status. The tests then feed ACTION_FOUND broadcasts,
 * along with light and accelerometer readings through the sensor shadow. A lock must come more
 * than five seconds of real time after an unlock, so the tests sleep before expecting one.
 */
package com.Lenovo.bluetoothforpc.service;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;

import com.Lenovo.bluetoothforpc.PcLink;
import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the PC's signal strength from discovery locks and unlocks it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLink.Device.class, PcLink.Adapter.class})
public class ProximityTest {

    private Application app;
    private SensorManager sensors;

    @Before
    public void setUp() {
        app = PcLink.setUp();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        PcLink.connect();
        CommonUtil.saveConnectStatus(app, true);
    }

    @After
    public void tearDown() {
        PcLink.tearDown();
    }

    // Broadcasts the PC as found with the given RSSI, passed as a short because that is the type
    // of the EXTRA_RSSI extra. It then idles the main looper so the receiver has run.
    private void found(int rssi) {
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, PcLink.adapter.getRemoteDevice(PcLink.MAC))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Sends one reading of the given sensor type to the registered listeners and idles the looper
    // so the service has acted on it.
    private void sensor(int type, float... values) {
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** No LOCK within 5 s of an unlock, by the wall clock. */
    private void laterThanFiveSeconds() throws InterruptedException {
        // Sleeping 5100 ms leaves 100 ms past the five-second rule.
        Thread.sleep(5100);
    }

    @Test
    public void nearUnlocksAndFarLocks() throws Exception {
        // Each step reports the PC twice before a command is expected: -40 unlocks and -90 locks.
        found(-40);
        found(-40);
        assertEquals("0", PcLink.received("ULCK"));
        laterThanFiveSeconds();
        found(-90);
        found(-90);
        assertEquals("0", PcLink.received("LOCK"));
        // Locking also sets the notification text and vibrates for 1003 ms.
        assertEquals(app.getString(R.string.notification_message_lock), shadowOf(PcLink.service.get())
                .getLastForegroundNotification().extras.getCharSequence("android.text").toString());
        assertEquals(1003L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE))
                .getMilliseconds());
    }

    @Test
    public void darknessAndSavedDistanceMoveTheThresholds() throws Exception {
        found(-40);
        found(-40);
        PcLink.received("ULCK");
        laterThanFiveSeconds();
        found(-90);
        found(-90);
        PcLink.received("LOCK");

        found(-58);                       // too weak to unlock in the light
        assertNull(PcLink.pc.await("ULCK", 300));
        // A light reading of 1 counts as dark and lets -58 unlock, while 100 returns to light.
        sensor(Sensor.TYPE_LIGHT, 1f);
        found(-58);                       // in the dark it unlocks
        assertEquals("0", PcLink.received("ULCK"));

        sensor(Sensor.TYPE_LIGHT, 100f);
        // A distance start with dis set to 24 saves 24. With that distance, -90 no longer locks
        // but -97 does.
        PcLink.service.withIntent(PcLink.action(".distance").putExtra("dis", 24)).startCommand(0, 3);
        assertEquals(24, CommonUtil.readadjustLockDistance(app));
        laterThanFiveSeconds();
        found(-90);
        found(-90);                       // would lock at the standard distance
        assertNull(PcLink.pc.await("LOCK", 300));
        found(-97);
        found(-97);
        assertEquals("0", PcLink.received("LOCK"));

        PcLink.tearDown();                // the service starts again, as after a restart, with the
        PcLink.serverSocket = null;       // MAC saved: it listens, and the PC comes back in
        PcLink.service = Robolectric.buildService(BluetoothControlService.class, PcLink.action(""))
                .create().startCommand(0, 1);
        PcLink.comeBackIn();
        found(-90);
        found(-90);                       // the saved distance still holds
        assertNull(PcLink.pc.await("LOCK", 300));
        found(-97);
        found(-97);
        assertEquals("0", PcLink.received("LOCK"));
    }

    @Test
    public void movementRestartsDiscovery() throws Exception {
        found(-40);
        found(-40);
        PcLink.received("ULCK");
        found(-40);                       // still near: discovery pauses, the accelerometer listens
        assertFalse(PcLink.adapter.isDiscovering());
        // Two accelerometer readings that differ by 5 on the x axis count as movement and start
        // discovery again.
        sensor(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        sensor(Sensor.TYPE_ACCELEROMETER, 5f, 0f, 9.8f);
        assertTrue(PcLink.adapter.isDiscovering());
    }
}

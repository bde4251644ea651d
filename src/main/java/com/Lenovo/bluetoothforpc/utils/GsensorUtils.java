/*
 * startGsensor registers for accelerometer readings and clears the stored one. Each reading is
 * compared with the previous one, and a large enough change posts MESSAGE_MOVE to the handler.
 * Readings keep arriving until stopGsensor unregisters.
 */
package com.Lenovo.bluetoothforpc.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Listens to the accelerometer and sends message 100 to the handler when the phone moves.
 */
public class GsensorUtils implements SensorEventListener {

    public static final int MESSAGE_MOVE = 100;

    /** Change of acceleration, in m/s², between two readings that counts as a movement. */
    private static final float MOVE_THRESHOLD = 1.5f;

    private final SensorManager mSensorManager;
    private final Handler mHandler;
    private float[] mLast;

    public GsensorUtils(Context context, Handler handler) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mHandler = handler;
    }

    public void startGsensor() {
        // Cleared so the first reading after a restart is not compared with a stale one.
        mLast = null;
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stopGsensor() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied because the framework may reuse the event's array.
        float[] values = event.values.clone();
        if (mLast != null) {
            // Sums the absolute change on each axis. Example: (0.0, 9.8, 0.3) to (0.5, 9.2, 0.9)
            // gives 0.5 + 0.6 + 0.6 = 1.7 > 1.5, so a message is sent. Every such reading sends
            // another one.
            float delta = Math.abs(values[0] - mLast[0]) + Math.abs(values[1] - mLast[1])
                    + Math.abs(values[2] - mLast[2]);
            if (delta > MOVE_THRESHOLD) {
                mHandler.sendEmptyMessage(MESSAGE_MOVE);
            }
        }
        mLast = values;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

/*
 * init must run once before get, which otherwise returns null. The expected order is openDriver,
 * then startPreview, then any number of requestPreviewFrame calls; closeDriver undoes both. The
 * previewing flag mirrors the camera state, so start and stop can be called repeatedly, and frame
 * requests are ignored unless a preview runs.
 */
package com.Lenovo.bluetoothforpc.scan.camera;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * The back camera for QR scanning: opens it on the preview surface, runs the preview and hands
 * single preview frames to a handler. The framing rectangle is the square that ViewfinderView
 * draws: 180 dp wide, 104 dp from the top, centred.
 */
public final class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Rect framingRect;

    public static void init(Context context) {
        if (cameraManager == null) {
            // The application context keeps the static instance from holding an activity.
            cameraManager = new CameraManager(context.getApplicationContext());
        }
    }

    public static CameraManager get() {
        return cameraManager;
    }

    private CameraManager(Context context) {
        this.context = context;
    }

    public void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() returns null on a device without a back camera, and that becomes an
            // IOException for the caller.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            // Rotates only the on-screen preview. Frames passed to onPreviewFrame stay in sensor
            // orientation.
            camera.setDisplayOrientation(90);
        }
        camera.setPreviewDisplay(holder);
    }

    public void closeDriver() {
        if (camera != null) {
            // Stopping first also clears previewing. Without it, a reopened camera would skip
            // startPreview.
            stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * Sends the next preview frame to the handler as message what, with the frame's bytes as obj
     * and its width and height as arg1 and arg2.
     */
    public void requestPreviewFrame(final Handler handler, final int what) {
        // With no running preview nothing is sent, so the decode loop stops until someone requests
        // again.
        if (camera != null && previewing) {
            // One-shot means exactly one frame per request; the caller's loop asks again after
            // each result.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }

    /**
     * Cached after the first call. Example: density 2 and a 720 px wide screen give width 360,
     * left 180 and top 208, so the rect is (180, 208, 540, 568).
     */
    public Rect getFramingRect() {
        if (framingRect == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = (int) (180 * metrics.density);
            int left = (metrics.widthPixels - width) / 2;
            int top = (int) (104 * metrics.density);
            framingRect = new Rect(left, top, left + width, top + width);
        }
        return framingRect;
    }
}

package com.Lenovo.bluetoothforpc.activity;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.PcLink;
import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.scan.camera.CameraManager;
import com.Lenovo.bluetoothforpc.service.BluetoothControlService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: binding by the PC's QR code, from the camera's preview frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLink.Device.class, PcLink.Adapter.class})
public class CaptureTest {

    private ActivityController<CaptureActivity> controller;
    private CaptureActivity capture;

    @Before
    public void setUp() {
        PcLink.setUp();
        controller = Robolectric.buildActivity(CaptureActivity.class).setup();
        capture = controller.get();
        SurfaceView preview = capture.findViewById(R.id.preview_view);
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        PcLink.tearDown();
    }

    /** Shows the camera a 640x480 NV21 frame holding a QR code of the text. */
    private void showQrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (code.get(x, y)) {
                    frame[(y + 90) * 640 + x + 170] = 0;
                }
            }
        }
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    @Test
    public void pcCodeStartsTheServiceAndLeadsToBinding() throws Exception {
        showQrCode("http://pc.example/btlocker?001122aabbcc");
        PcLink.waitFor("service start", () -> shadowOf(capture.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(capture.getApplication()).getNextStartedService();
        assertEquals(PcLink.MAC, start.getStringExtra("scan_mac_key"));
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());

        PcLink.service = Robolectric.buildService(BluetoothControlService.class, start).create().startCommand(0, 1);
        PcLink.waitFor("binding screen", () -> {
            Intent next = shadowOf(capture).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(BindPcActivity.class.getName());
        });
    }

    @Test
    public void codeWithoutMacShowsTheError() throws Exception {
        showQrCode("just some text");
        PcLink.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(capture.getString(R.string.error_scaning_content),
                ((TextView) dialog.findViewById(R.id.text_dialog_qr_error_content)).getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(capture.getApplication()).peekNextStartedService());

        capture.findViewById(R.id.text_capture_noQR).performClick();   // "No QR code?" helps
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_ok).performClick();
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}

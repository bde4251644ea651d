/*
 * Each test opens the scanner through PcLink, feeds it one generated QR frame, and checks what
 * follows. A code carrying the PC's MAC leads to a service start and, once that start is run, to
 * the binding screen. A code without a MAC shows the error dialog and starts nothing.
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.PcLink;
import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.service.BluetoothControlService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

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
        controller = PcLink.openScanner();
        capture = controller.get();
    }

    @After
    public void tearDown() {
        // The activity goes through pause, stop and destroy before PcLink.tearDown destroys any
        // service a test stored.
        controller.pause().stop().destroy();
        PcLink.tearDown();
    }

    @Test
    public void pcCodeStartsTheServiceAndLeadsToBinding() throws Exception {
        PcLink.showQrCode(PcLink.QR_TEXT);
        // peek leaves the intent queued, so the get on the next line still returns it.
        PcLink.waitFor("service start", () -> shadowOf(capture.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(capture.getApplication()).getNextStartedService();
        assertEquals(PcLink.MAC, start.getStringExtra("scan_mac_key"));
        assertEquals(true, ShadowDialog.getLatestDialog().isShowing());

        // Stored in PcLink.service so that tearDown destroys it; the captured intent is delivered
        // as start 1.
        PcLink.service = Robolectric.buildService(BluetoothControlService.class, start).create().startCommand(0, 1);
        PcLink.waitFor("binding screen", () -> {
            // peek keeps the activity queued, so repeated polls keep seeing it.
            Intent next = shadowOf(capture).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(BindPcActivity.class.getName());
        });
    }

    @Test
    public void codeWithoutMacShowsTheError() throws Exception {
        PcLink.showQrCode("just some text");
        PcLink.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(capture.getString(R.string.error_scaning_content),
                ((TextView) dialog.findViewById(R.id.text_dialog_qr_error_content)).getText().toString());
        // Idling first lets posted work run, so an empty queue means no start at all, not one
        // still pending.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(capture.getApplication()).peekNextStartedService());

        capture.findViewById(R.id.text_capture_noQR).performClick();   // "No QR code?" helps
        // The help dialog is now the latest one, and its OK button is expected to dismiss it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_dialog_ok).performClick();
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}

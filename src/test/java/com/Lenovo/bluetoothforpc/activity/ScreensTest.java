/*
 * Drives each screen through Robolectric the way a user would, clicking views and reading what
 * they show, while PcLink supplies the Bluetooth adapter, the PC at the far end and the
 * BluetoothControlService controller. Every test starts from PcLink.setUp(), which hands back the
 * Application used for CommonUtil's saved settings, and PcLink.tearDown() ends it so that no state
 * carries into the next test. Most tests call PcLink.connect() first, so a PC is bound before any
 * screen is built. Clicks that should reach the service are followed by PcLink.deliverStarts()
 * before a reply is read with PcLink.received().
 */
package com.Lenovo.bluetoothforpc.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.Lenovo.bluetoothforpc.PcLink;
import com.Lenovo.bluetoothforpc.R;
import com.Lenovo.bluetoothforpc.utils.CommonUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens as a user drives them, with the service and the PC stand-in behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PcLink.Device.class, PcLink.Adapter.class})
public class ScreensTest {

    // Application returned by PcLink.setUp(); it is the context under which CommonUtil reads and
    // writes the saved MAC, the connect status and the settings.
    private Application app;

    @Before
    public void setUp() {
        app = PcLink.setUp();
    }

    @After
    public void tearDown() {
        PcLink.tearDown();
    }

    // Returns the class name of the next activity the given activity started, or null when none is
    // queued. Robolectric removes the intent it returns, so each call consumes one start, and two
    // calls in a row check two separate starts.
    private String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // Runs every task queued on the main looper, so broadcast receivers and posted work have
    // updated the screen before the next assertion.
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 1: two pages; start turns Bluetooth on first, then opens the scanner; a bound PC opens the main screen. */
    @Test
    public void welcomeLeadsToScanningOrTheMainScreen() {
        // Bluetooth is turned off before the welcome screen is built, so the later check proves
        // that the screen itself turned it on.
        shadowOf(PcLink.adapter).setEnabled(false);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(2, ((ViewPager) welcome.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(PcLink.adapter.isEnabled());
        // With no PC bound, clicking ready-scan must start the scanner.
        welcome.findViewById(R.id.button_readyScan).performClick();
        assertEquals(CaptureActivity.class.getName(), next(welcome));

        // With a PC connected and the connect status saved as true, a fresh welcome screen skips
        // its pages and starts MainActivity straight away.
        PcLink.connect();
        CommonUtil.saveConnectStatus(app, true);
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(again));
    }

    /** Job 4: the PC's user name shows, and the right password binds. */
    @Test
    public void rightPasswordBinds() {
        PcLink.connect();
        PcLink.bindWithRightPassword();
        // bindWithRightPassword must leave the saved connect status true, which is the value the
        // welcome screen checks later.
        assertTrue(CommonUtil.getConnectStatus(app));
    }

    /** Job 4: a wrong password shows the error dialog and empties the field; the eye shows the text. */
    @Test
    public void wrongPasswordShowsErrorAndClears() {
        PcLink.connect();
        BindPcActivity bind = Robolectric.buildActivity(BindPcActivity.class).setup().get();
        EditText edit = bind.findViewById(R.id.edit_bind);
        edit.setText("nope");
        // The eye button toggles the field. The first click makes it plain visible-password text
        // and the second restores the masked password type, so after any even number of clicks the
        // field is masked.
        bind.findViewById(R.id.button_bind_eye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.getInputType());
        bind.findViewById(R.id.button_bind_eye).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());

        // The error dialog appears only after the bind request has gone through and been answered,
        // so the test uses waitFor rather than an immediate check.
        bind.findViewById(R.id.button_bind).performClick();
        PcLink.deliverStarts();
        PcLink.waitFor("error dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(bind.getString(R.string.bind_fail_pw_error),
                ((TextView) dialog.findViewById(R.id.text_dialog_qr_error_content)).getText().toString());
        // Confirming the dialog empties the password field, so the user types the password again
        // from scratch.
        dialog.findViewById(R.id.button_qr_error_dialog_ok).performClick();
        assertEquals("", edit.getText().toString());
    }

    /** Job 5: giving up names the PC, unbinds it and scans again; the same PC binds again. */
    @Test
    public void givingUpUnbinds() throws Exception {
        PcLink.connect();
        BindPcFailActivity fail = Robolectric.buildActivity(BindPcFailActivity.class).setup().get();
        // "DESKTOP-PC" is the PC name the fail screen shows after PcLink.connect().
        assertEquals("DESKTOP-PC", ((TextView) fail.findViewById(R.id.text_bind_fail)).getText().toString());
        // Giving up sends UPAI to the PC, clears the saved MAC to the empty string and starts the
        // scanner. scanAndBindAgain then checks that the same PC can be bound anew.
        fail.findViewById(R.id.button_bind_fail).performClick();
        PcLink.deliverStarts();
        PcLink.received("UPAI");
        assertEquals("", CommonUtil.readMac(app));
        assertEquals(CaptureActivity.class.getName(), next(fail));
        PcLink.scanAndBindAgain();
    }

    /** Job 6: the main screen's buttons lock and unlock the PC; the link icon follows the broadcasts. */
    @Test
    public void mainScreenLocksAndUnlocks() throws Exception {
        PcLink.connect();
        // A single saved user name is enough to fill the list on the main screen.
        CommonUtil.addPcUserNames(app, "alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PcLink.deliverStarts();
        idle();
        assertFalse(main.isFinishing());          // the user names' list picks nobody by itself
        assertNull(next(main));
        // The broken-link icon stays invisible while the PC is linked.
        View broken = main.findViewById(R.id.image_icon_unlock);
        assertEquals(View.INVISIBLE, broken.getVisibility());

        // Unlock and lock each send one command to the PC, and the payload the PC receives for
        // each is "0".
        main.findViewById(R.id.button_unlock).performClick();
        PcLink.deliverStarts();
        assertEquals("0", PcLink.received("ULCK"));
        main.findViewById(R.id.button_lock).performClick();
        PcLink.deliverStarts();
        assertEquals("0", PcLink.received("LOCK"));

        // The pc.lost broadcast, run by idle(), shows the broken-link icon. pc.disconnect instead
        // sends the user back to the welcome screen.
        app.sendBroadcast(new Intent("com.Lenovo.bluetoothforpc.pc.lost"));
        idle();
        assertEquals(View.VISIBLE, broken.getVisibility());
        // The title button leads to the settings screen.
        main.findViewById(R.id.button_title).performClick();
        assertEquals(SettingActivity.class.getName(), next(main));
        app.sendBroadcast(new Intent("com.Lenovo.bluetoothforpc.pc.disconnect"));
        idle();
        assertEquals(WelcomeActivity.class.getName(), next(main));
    }

    /** Job 7: settings save auto update, open about and feedback, and disconnect the PC, which binds again. */
    @Test
    public void settingsDisconnectThePc() throws Exception {
        PcLink.connect();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.switch_setting_autoUp)).setChecked(false);
        assertEquals(false, CommonUtil.isAutoUpdateEnable(app));
        settings.findViewById(R.id.layout_setting_about).performClick();
        assertEquals(AboutActivity.class.getName(), next(settings));
        settings.findViewById(R.id.layout_setting_feedback).performClick();
        // Feedback opens a view intent instead of an in-app screen, and only the word "feedback"
        // in its data string is checked.
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("feedback"));

        // The confirm dialog's text is the disconnect_content string formatted with the PC name.
        settings.findViewById(R.id.layout_setting_disconnect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.disconnect_content, "DESKTOP-PC"),
                ((TextView) dialog.findViewById(R.id.dialog_disconnect_text)).getText().toString());
        dialog.findViewById(R.id.button_dialog_disconnecg_ok).performClick();
        // Starts are delivered both before and after idling the main looper, so a start queued by
        // work on the looper is also delivered before UPAI is awaited.
        PcLink.deliverStarts();
        idle();
        PcLink.deliverStarts();
        PcLink.received("UPAI");
        assertEquals("", CommonUtil.readMac(app));
        assertEquals(CaptureActivity.class.getName(), next(settings));
        PcLink.scanAndBindAgain();
    }

    /** Job 8: version, update state and the lock-distance slider. */
    @Test
    public void aboutShowsVersionAndSetsDistance() {
        PcLink.connect();
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        AboutActivity about = controller.get();
        // With no newer version saved, the screen shows version "3.0" and the newest-version
        // label.
        assertEquals("3.0", ((TextView) about.findViewById(R.id.text_about_version)).getText().toString());
        assertEquals(about.getString(R.string.about_version_newest),
                ((TextView) about.findViewById(R.id.text_about_version_info)).getText().toString());
        SeekBar slider = about.findViewById(R.id.seekBar1);
        // The slider has nine positions, 0 to 8. Position 8 shows the furthest label, 6 shows
        // "Farther 2" and 3 shows "Nearer 1".
        assertEquals(8, slider.getMax());
        slider.setProgress(8);
        assertEquals(about.getString(R.string.Lock_distance_furthest),
                ((TextView) about.findViewById(R.id.text_seekBar1)).getText().toString());
        slider.setProgress(6);
        assertEquals("Farther 2", ((TextView) about.findViewById(R.id.text_seekBar1)).getText().toString());
        slider.setProgress(3);
        assertEquals("Nearer 1", ((TextView) about.findViewById(R.id.text_seekBar1)).getText().toString());
        // After delivery, the saved distance reads back as -6 for the slider left at 3.
        PcLink.deliverStarts();
        assertEquals(-6, CommonUtil.readadjustLockDistance(app));
        controller.pause().resume();              // back from behind a dialog, it hears the service again
        // After the pause and resume, the disconnect broadcast still sends the user to the welcome
        // screen.
        app.sendBroadcast(new Intent("com.Lenovo.bluetoothforpc.pc.disconnect"));
        idle();
        assertEquals(WelcomeActivity.class.getName(), next(about));

        // Saving 31 as the newest version makes a new about screen show the update label. Clicking
        // the version row then starts an intent with DirectInstall set to true.
        CommonUtil.setNewestVersion(app, 31);
        AboutActivity newer = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.about_version_up),
                ((TextView) newer.findViewById(R.id.text_about_version_info)).getText().toString());
        newer.findViewById(R.id.layout_about_version).performClick();
        Intent intent = shadowOf(newer).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("DirectInstall", false));
        // The intent that the click started is handed to a fresh MainActivity, which opens the
        // update AlertDialog.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(about.getString(R.string.update_dialog_content),
                shadowOf(dialog).getMessage().toString());
        // With external storage removed, confirming the update must end in the expected toast. The
        // toast appears later, so the test waits for it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PcLink.waitFor("no storage told", () -> "当前手机没有sd卡".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 9: the feedback button says it is being built; title and back return to settings. */
    @Test
    public void feedbackIsBeingBuilt() {
        // FeedbackActivity is built without PcLink.connect(), since it needs no bound PC.
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        feedback.findViewById(R.id.button_feedback).performClick();
        assertEquals(feedback.getString(R.string.building), ShadowToast.getTextOfLatestToast());
        feedback.findViewById(R.id.button_title).performClick();
        assertEquals(SettingActivity.class.getName(), next(feedback));
        // The back press also starts settings. A second next() checks this, because the first call
        // already consumed the start made by the title button.
        feedback.onBackPressed();
        assertEquals(SettingActivity.class.getName(), next(feedback));
    }
}

/*
 * Drives the pass lock through Robolectric, from the settings screen to the next start. Whenever
 * the app asks for the pass screen, the helpers find the intent it started, build the screen from
 * that intent, click its digit buttons and hand its result back to the screen that asked. Every
 * pass screen controller goes into one shared list, which the after-step tears down. newStart and
 * openOptions clear AppSettings.appCreated before launching, and the tests rely on this to make a
 * launch ask for the password again.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.alvario.easyview.image.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import start.MainScreenFixture;
import start.StartSupport;

/**
 * The pass lock: a password set in the settings is asked for at the next start; only the right
 * one opens the file list.
 */
public class PassLockTest extends MainScreenFixture {
    /**
     * Indexed by digit value, so DIGITS[c - '0'] turns '7' into R.id.btnNum_7; the order of the
     * ids must stay 0 to 9.
     */
    private static final int[] DIGITS = {R.id.btnNum_0, R.id.btnNum_1, R.id.btnNum_2, R.id.btnNum_3, R.id.btnNum_4,
            R.id.btnNum_5, R.id.btnNum_6, R.id.btnNum_7, R.id.btnNum_8, R.id.btnNum_9};
    /**
     * Filled by open, so closeScreens can end every pass screen a test built.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<? extends Activity> controller : screens) {
            // A screen that is already destroyed is skipped, so each one goes through pause, stop
            // and destroy at most once.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The pass screen that the activity started last, as the system starts it. */
    private ShadowActivity.IntentForResult passScreenOf(Activity activity) {
        // System screens (the permission request) left out.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        // Intents with no component, such as the system's permission request, are passed over. If
        // nothing with a component is left, started is null and the test fails on the next line.
        while (started != null && started.intent.getComponent() == null) {
            started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        }
        // The first started screen that names a class must be the pass screen.
        assertEquals(actPassDialog.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private actPassDialog open(ShadowActivity.IntentForResult started) throws Exception {
        // setup takes the screen through create to resume with the very intent the caller sent, so
        // its extras reach the screen as in a real start.
        ActivityController<actPassDialog> controller = Robolectric.buildActivity(actPassDialog.class, started.intent).setup();
        screens.add(controller);
        StartSupport.settle();
        return controller.get();
    }

    private static void type(actPassDialog pass, String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            // c - '0' maps '0'..'9' to 0..9. Any other character gives an index outside DIGITS, so
            // only digit strings may be typed.
            pass.findViewById(DIGITS[c - '0']).performClick();
        }
        StartSupport.settle();
    }

    /** The pass screen's result goes back to the screen that asked for it. */
    private static void deliver(Activity caller, ShadowActivity.IntentForResult started, actPassDialog pass) throws Exception {
        // The screen must have finished itself after the input; otherwise there is no result to
        // hand back.
        assertTrue(pass.isFinishing());
        ShadowActivity shadow = Shadows.shadowOf(pass);
        // Robolectric does not return results by itself. receiveResult matches the intent to its
        // request and calls the caller's onActivityResult with the pass screen's result code and
        // data.
        Shadows.shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        StartSupport.settle();
    }

    private actMain newStart() throws Exception {
        // Cleared so the launch runs as a new start of the app.
        AppSettings.appCreated = false;
        return launch();
    }

    /**
     * The settings screen as a user reaches it: a start (with the stored password typed, when there
     * is one), a tap on alpha.txt, the reader's option button.
     */
    private actOption openOptions() throws Exception {
        AppSettings.appCreated = false;
        ActivityController<actMain> main = start();
        // An empty stored password means no lock, so the pass screen is only gone through when one
        // is set.
        String password = stored("app_password");
        if (!password.isEmpty()) {
            ShadowActivity.IntentForResult started = passScreenOf(main.get());
            actPassDialog pass = open(started);
            type(pass, password);
            deliver(main.get(), started, pass);
            // The pass screen is behind: what the list starts next is the reader.
            StartSupport.startedScreen(main.get());
        }
        // With any pass screen done, the reader is opened on alpha.txt and the options screen from
        // the reader.
        return openOptions(openReader(main, "alpha.txt").get()).get();
    }

    @Test
    public void aPasswordSetInTheSettingsIsAskedAtTheNextStart() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Privacy");
        StartSupport.tapText(option, "Set or change the password");
        ShadowActivity.IntentForResult started = passScreenOf(option);
        actPassDialog pass = open(started);
        type(pass, "1234");
        // After the first entry the screen asks for the same digits again; the second entry
        // confirms them.
        StartSupport.waitForText(pass, pass.getString(R.string.msg_password_req_re));
        type(pass, "1234");
        deliver(option, started, pass);
        assertEquals("1234", stored("app_password"));

        actMain activity = newStart();
        // Before the password is given, the file list is not shown.
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "alpha.txt"));
        started = passScreenOf(activity);
        pass = open(started);
        type(pass, "9999");
        // A wrong password only shows the error toast and leaves the pass screen open for another
        // try.
        assertEquals(pass.getString(R.string.msg_password_check_error), ShadowToast.getTextOfLatestToast());
        assertFalse(pass.isFinishing());
        type(pass, "1234");
        deliver(activity, started, pass);
        StartSupport.waitForText(activity, "alpha.txt");
    }

    @Test
    public void thePasswordIsChangedThenDeletedAndTheStartAsksNoMore() throws Exception {
        prefs("app_password", "1234");
        actOption option = openOptions();
        StartSupport.tapText(option, "Privacy");
        StartSupport.tapText(option, "Set or change the password");
        ShadowActivity.IntentForResult started = passScreenOf(option);
        actPassDialog pass = open(started);
        // The current password first, then the new one twice.
        type(pass, "1234");
        // The current password has to match before the screen asks for the new one, which is then
        // typed twice.
        StartSupport.waitForText(pass, pass.getString(R.string.msg_password_req_new));
        type(pass, "5678");
        type(pass, "5678");
        deliver(option, started, pass);
        assertEquals("5678", stored("app_password"));

        // Deleting the password also asks for the current one, here the newly set 5678.
        StartSupport.tapText(option, "Delete the password");
        started = passScreenOf(option);
        pass = open(started);
        type(pass, "5678");
        deliver(option, started, pass);
        // Deleting stores an empty string, which openOptions and the start treat as no lock.
        assertEquals("", stored("app_password"));

        StartSupport.startedScreen(option);
        actMain activity = newStart();
        StartSupport.waitForText(activity, "alpha.txt");
        // No started screen after the list appears means the start asked for no password.
        assertNull(StartSupport.startedScreen(activity));
    }

    @Test
    public void cancellingThePassScreenLeavesTheApp() throws Exception {
        prefs("app_password", "1234");
        actMain activity = newStart();
        ShadowActivity.IntentForResult started = passScreenOf(activity);
        actPassDialog pass = open(started);
        // The back key is sent, then the screen is finished so deliver can hand its result back.
        // The main screen then finishes too.
        pass.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        pass.finish();
        deliver(activity, started, pass);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheFingerprintOnAndNoSensorThePasswordIsAsked() throws Exception {
        prefs("app_password", "1234");
        actOption option = openOptions();
        StartSupport.tapText(option, "Privacy");
        StartSupport.tapText(option, "Fingerprint lock");
        // The tap stores the flag; with no fingerprint sensor in the test device, the start still
        // falls back to the password screen.
        assertTrue(settings().getBoolean("fingerprint_lock", false));

        actMain activity = newStart();
        ShadowActivity.IntentForResult started = passScreenOf(activity);
        actPassDialog pass = open(started);
        type(pass, "1234");
        deliver(activity, started, pass);
        StartSupport.waitForText(activity, "alpha.txt");
    }
}

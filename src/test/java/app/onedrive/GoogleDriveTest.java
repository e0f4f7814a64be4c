/*
 * Runs the shared cloud account tests against a local Drive server, with the sign-in answered by
 * handing the sign-in screen's own intent back as an OK result. It also checks that an account
 * added after the reader's options screen has closed still signs in.
 */
package app.onedrive;

import android.app.Activity;

import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.reader.ReaderActivity;
import cloud.DriveServer;

import static org.junit.Assert.assertNotNull;

/** A Google Drive account, against the replacement of the Drive service. */
public class GoogleDriveTest extends CloudFixture {
    private DriveServer server;

    @Override
    protected void startServer() throws Exception {
        server = new DriveServer(cloud);
        // The server's root URL goes into the app's preferences, so the app's Drive requests reach
        // it.
        prefs("drive_root_url", server.rootUrl());
        // GET_ACCOUNTS is granted up front, so no permission prompt comes between the add menu and
        // the sign-in.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Override
    protected int addMenuItem() {
        return 43;
    }

    /** The sign-in screen answers with the account it signed in. */
    @Override
    protected void finishSignIn(ActivityController<actMain> controller) throws Exception {
        ShadowActivity screen = Shadows.shadowOf(controller.get());
        // The main screen must have started a screen for a result; that intent is handed back with
        // RESULT_OK as the answer's data.
        ShadowActivity.IntentForResult signIn = screen.getNextStartedActivityForResult();
        assertNotNull(signIn);
        screen.receiveResult(signIn.intent, Activity.RESULT_OK, signIn.intent);
    }

    @Test
    public void anAccountAddedAfterTheSettingsScreenClosedSignsIn() throws Exception {
        ActivityController<actMain> main = start();
        ActivityController<ReaderActivity> reader = openReader(main, "alpha.txt");
        openOptions(reader.get()).pause().stop().destroy();
        reader.pause().stop().destroy();
        // The main screen comes back from the reader before the account is added on the same
        // controller.
        main.restart().start().resume();
        addAccount(main);
    }

    @Override
    protected String deviceName() {
        return "me";
    }
}

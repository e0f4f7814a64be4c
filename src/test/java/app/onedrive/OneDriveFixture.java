package app.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alvario.easyview.actMain;
import com.alvario.easyview.image.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;

import start.StartSupport;

/**
 * A OneDrive account of either kind, on the stand-ins of MSAL and the OneDrive SDK: the drive of the
 * account that signs in is the local folder that the setting names at that time.
 */
public abstract class OneDriveFixture extends CloudFixture {
    @Override
    protected void startServer() {
        System.setProperty("onedrive.folder", cloud.getPath());
    }

    @After
    public void dropSetting() {
        System.clearProperty("onedrive.folder");
    }

    /** The sign-in of the local account needs no screen. */
    @Override
    protected void finishSignIn(ActivityController<actMain> controller) {
    }

    @Test
    public void aLocalFileCopiedIntoAFolderOfTheAccountLandsInIt() throws Exception {
        copyToAccount("Books/");
        waitFor(new File(cloud, "Books/alpha.txt"));
        assertEquals("a", new String(Files.readAllBytes(new File(cloud, "Books/alpha.txt").toPath())));
        assertFalse(new File(cloud, "alpha.txt").exists());
    }

    /** Switching signs out and in again: the account that signs in now has another drive, listed afresh. */
    @Test
    public void switchTheAccountSignsInAgainAndListsItsDrive() throws Exception {
        actMain activity = addAccount();
        File other = temp.newFolder("other");
        Files.write(new File(other, "other.txt").toPath(), "another drive".getBytes());
        System.setProperty("onedrive.folder", other.getPath());

        longPress(StartSupport.findText(activity.findViewById(R.id.lvDevice), deviceName()));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(17, 0);
        StartSupport.settle();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        StartSupport.waitForText(activity, "other.txt");
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "notes.txt"));
        assertNotNull(StartSupport.findText(activity.findViewById(R.id.lvDevice), deviceName()));
    }
}

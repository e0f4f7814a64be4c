package app.onedrive;

import com.alvario.easyview.actMain;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

/** A OneDrive account, on the stand-in of the OneDrive SDK (its drive in a local folder). */
public class OneDriveTest extends CloudFixture {
    @Override
    protected void startServer() {
        System.setProperty("onedrive.folder", cloud.getPath());
    }

    @After
    public void dropSetting() {
        System.clearProperty("onedrive.folder");
    }

    @Override
    protected int addMenuItem() {
        return 46;
    }

    /** The sign-in of the local account needs no screen. */
    @Override
    protected void finishSignIn(ActivityController<actMain> controller) {
    }

    @Override
    protected String deviceName() {
        return "onedrive";
    }
}

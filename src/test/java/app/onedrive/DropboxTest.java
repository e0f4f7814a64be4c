package app.onedrive;

import com.alvario.easyview.actMain;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import cloud.DropboxServer;
import dropbox.DbxClients;

/** A Dropbox account, against the replacement of the Dropbox servers. */
public class DropboxTest extends CloudFixture {
    private DropboxServer server;

    @Override
    protected void startServer() throws Exception {
        server = new DropboxServer(cloud, temp.newFolder("keys"));
        DbxClients.setServer(server.host(), server.requestor());
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Override
    protected int addMenuItem() {
        return 44;
    }

    /** The sign-in screen closes: the main screen resumes and takes the new session. */
    @Override
    protected void finishSignIn(ActivityController<actMain> controller) throws Exception {
        controller.pause().resume();
    }

    @Override
    protected String deviceName() {
        return "me";
    }
}

package app.onedrive;

import com.alvario.easyview.actMain;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import cloud.DropboxServer;
import dropbox.DbxClients;
import start.StartSupport;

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

    /** A folder of more entries than one listing page holds lists all of them. */
    @Test
    public void aFolderOfSeveralPagesListsEveryEntry() throws Exception {
        Files.write(new File(cloud, "zebra.txt").toPath(), "z".getBytes());
        StartSupport.waitForText(addAccount(), "zebra.txt");
    }
}

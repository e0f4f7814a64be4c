package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.alvario.easyview.image.R;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import app.settings.AppSettings;
import app.settings.StoragePaths;
import app.util.FileUtils;
import start.RemoteFixture;
import start.StartSupport;

/** SFTP servers from the device bar, against Apache MINA SSHD's SFTP subsystem on loopback. */
public class SftpServerTest extends RemoteFixture {
    @ClassRule
    public static TemporaryFolder serverTemp = new TemporaryFolder();
    private static SshServer server;
    private static int port;
    private static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        home = serverTemp.newFolder("sftphome");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        // Plain Diffie-Hellman: once a test has put Robolectric's security provider first, its
        // curve25519 and EC keys no longer fit the JDK's key agreement.
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(BuiltinDHFactories.dhg14_256), ServerBuilder.DH2KEX));
        server.start();
        port = server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop(true);
    }

    /** The server's files: docs/remote.txt, docs/sub/inner.txt. */
    @Before
    public void makeServerFiles() throws Exception {
        clearFolder(home);
        new File(home, "docs/sub").mkdirs();
        Files.write(new File(home, "docs/remote.txt").toPath(), "remote text".getBytes());
        Files.write(new File(home, "docs/sub/inner.txt").toPath(), "inner".getBytes());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Starts the main screen, adds the server with the start folder /docs and opens it. */
    private actMain openServer() throws Exception {
        actMain activity = launch();
        addServer(activity, SFTP, "My SFTP", port, "reader", "secret", "/docs");
        StartSupport.tapText(activity, "My SFTP");
        StartSupport.waitForText(activity, "remote.txt");
        return activity;
    }

    @Test
    public void theStartFolderListsFoldersOpenAndUpGoesBack() throws Exception {
        actMain activity = openServer();
        StartSupport.tapText(activity, "sub/");
        StartSupport.waitForText(activity, "inner.txt");
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "remote.txt"));

        StartSupport.tapText(activity, "Up");
        StartSupport.waitForText(activity, "remote.txt");
    }

    @Test
    public void aRemoteTextIsDownloadedToTheCacheAndOpensInTheReader() throws Exception {
        actMain activity = openServer();
        StartSupport.tapText(activity, "remote.txt");

        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        String remote = AppSettings.devices().get(0).getName() + "/docs/remote.txt";
        File cached = new File(StoragePaths.resolvePath(activity, remote));
        assertTrue(cached.getPath().endsWith("/ezview/ftp/" + remote));
        assertEquals("remote text", read(cached));
    }

    @Test
    public void aLocalFileIsCopiedToTheServer() throws Exception {
        actMain activity = launch();
        addServer(activity, SFTP, "My SFTP", port, "reader", "secret", "/docs");
        fileMenu(activity, "alpha.txt", R.id.btnFileMenu_Copy);
        pickFolder("My SFTP", "sub");

        waitForToast("Copied.");
        assertEquals("a", read(new File(home, "docs/sub/alpha.txt")));
    }

    @Test
    public void aRemoteFileIsCopiedToALocalFolder() throws Exception {
        // The device's internal storage holds the start folder's files.
        FileUtils.sdPath = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        actMain activity = openServer();
        fileMenu(activity, "remote.txt", R.id.btnFileMenu_Copy);
        pickFolder("Internal sto", "Comics");

        waitForToast("Copied.");
        assertEquals("remote text", read(new File(root, "Comics/remote.txt")));
    }

    @Test
    public void aRemoteFileIsRenamedAndDeleted() throws Exception {
        actMain activity = openServer();
        rename(activity, "remote.txt", "renamed");
        StartSupport.waitForText(activity, "renamed.txt");
        assertTrue(new File(home, "docs/renamed.txt").exists());
        assertFalse(new File(home, "docs/remote.txt").exists());

        delete(activity, "renamed.txt");
        waitGone(activity, "renamed.txt");
        assertFalse(new File(home, "docs/renamed.txt").exists());
    }

    @Test
    public void aWrongPasswordEndsTheConnectWithTheListLeftAsItWas() throws Exception {
        actMain activity = launch();
        StartSupport.waitForText(activity, "alpha.txt");
        addServer(activity, SFTP, "My SFTP", port, "reader", "wrong", "/docs");
        StartSupport.tapText(activity, "My SFTP");
        for (int i = 0; i < 3; i++) {
            StartSupport.settle();
        }
        // The connect error (5004) hides the waiting layer; the local list stays.
        assertEquals(View.GONE, activity.findViewById(R.id.layerDialog_Main).getVisibility());
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "remote.txt"));
        StartSupport.waitForText(activity, "alpha.txt");
    }
}

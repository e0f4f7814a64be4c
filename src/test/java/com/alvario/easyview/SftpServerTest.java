/*
 * Tests the app's SFTP servers against one Apache MINA SSHD server per class. The server listens
 * on loopback on a port the system picks, accepts one user and password, and serves a temporary
 * folder as its root. Before each test the shared fixture fills that folder. Each test then adds
 * the server through the RemoteFixture helpers and checks listing, opening, copying, renaming,
 * deleting or a failed login.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertNull;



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

import java.io.File;
import java.util.Collections;

import start.RemoteFixture;
import start.StartSupport;

/** SFTP servers from the device bar, against Apache MINA SSHD's SFTP subsystem on loopback. */
public class SftpServerTest extends RemoteFixture {
    /**
     * As a class rule, the folder is made before startServer and removed after stopServer.
     */
    @ClassRule
    public static TemporaryFolder serverTemp = new TemporaryFolder();
    /**
     * The server, its port and its root are static because every test of the class shares them.
     */
    private static SshServer server;
    private static int port;
    private static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        home = serverTemp.newFolder("sftphome");
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port; the one actually bound is read after start.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only reader with secret gets in, which the wrong-password test relies on.
        server.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Clients see home as the root, so the start folder /docs is home/docs.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        // Plain Diffie-Hellman: once a test has put Robolectric's security provider first, its
        // curve25519 and EC keys no longer fit the JDK's key agreement.
        server.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                Collections.singletonList(BuiltinDHFactories.dhg14_256), ServerBuilder.DH2KEX));
        server.start();
        // Read after start, since only then is the chosen port known.
        port = server.getPort();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop(true);
    }

    @Before
    public void makeServerFiles() throws Exception {
        // Refills the server's files before each test, because tests rename and delete them.
        makeServerFiles(home);
    }

    /** Starts the main screen, adds the server with the start folder /docs and opens it. */
    private actMain openServer() throws Exception {
        actMain activity = launch();
        // The start folder /docs is opened first when the server is tapped.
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
        // Inside sub, the listing of docs is gone.
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "remote.txt"));

        StartSupport.tapText(activity, "Up");
        StartSupport.waitForText(activity, "remote.txt");
    }

    @Test
    public void aStartFolderThatIsGoneListsTheServersRoot() throws Exception {
        actMain activity = launch();
        addServer(activity, SFTP, "My SFTP", port, "reader", "secret", "/gone/away");
        StartSupport.tapText(activity, "My SFTP");
        // docs/ shows only in the root, so the missing start folder fell back to /.
        StartSupport.waitForText(activity, "docs/");
    }

    @Test
    public void aRemoteTextIsDownloadedToTheCacheAndOpensInTheReader() throws Exception {
        actMain activity = openServer();
        opensFromTheCache(activity, "/docs/remote.txt");
    }

    @Test
    public void aLocalFileIsCopiedToTheServer() throws Exception {
        actMain activity = launch();
        addServer(activity, SFTP, "My SFTP", port, "reader", "secret", "/docs");
        // "sub" is the path of folders picked on the server as the copy's target.
        copiesToTheServer(activity, "My SFTP", new File(home, "docs/sub/alpha.txt"), "sub");
    }

    @Test
    public void aRemoteFileIsCopiedToALocalFolder() throws Exception {
        internalStorage();
        actMain activity = openServer();
        copiesToTheLocalFolder(activity);
    }

    @Test
    public void aRemoteFileIsRenamedAndDeleted() throws Exception {
        actMain activity = openServer();
        // The rename leaves docs/renamed.txt on the server, which the delete then removes.
        renames(activity, new File(home, "docs"));

        deletes(activity, new File(home, "docs/renamed.txt"));
    }

    @Test
    public void aWrongPasswordEndsTheConnectWithTheListLeftAsItWas() throws Exception {
        actMain activity = launch();
        // The local list is awaited first, so its state before the failed connect is known.
        StartSupport.waitForText(activity, "alpha.txt");
        addServer(activity, SFTP, "My SFTP", port, "reader", "wrong", "/docs");
        connectFails(activity, "My SFTP", "remote.txt");
    }
}

/*
 * Tests the app's SMB servers against a real smbd that the class starts as an outside process. It
 * writes a configuration that binds only loopback on a free port and keeps every state folder and
 * the password database under a temporary folder. It adds the current system user with password
 * secret through smbpasswd, then waits until the port takes connections. After the class it stops
 * smbd and any process started with the same configuration. Before each test the shared fixture
 * fills the share.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;



import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import start.RemoteFixture;
import start.StartSupport;

/**
 * SMB servers from the device bar, against Samba's smbd (Debian's samba package) started on a
 * free loopback port with a configuration, share and password database of its own.
 */
public class SmbServerTest extends RemoteFixture {
    @ClassRule
    public static TemporaryFolder serverTemp = new TemporaryFolder();
    private static Process smbd;
    private static int port;
    private static File share;
    /**
     * The system user running the tests; smbpasswd -a adds this name and the tests log in with it.
     */
    private static final String USER = System.getProperty("user.name");

    @BeforeClass
    public static void startServer() throws Exception {
        File base = serverTemp.getRoot();
        share = serverTemp.newFolder("share");
        // Binding port 0 finds a free port; the socket is closed so smbd can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\n")
                .append("smb ports = ").append(port).append("\ninterfaces = 127.0.0.1\nbind interfaces only = yes\n")
                .append("disable netbios = yes\nload printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n")
                .append("server min protocol = SMB2\n");
        // Each directory setting gets a folder of its own under the temporary root, with spaces
        // made underscores: "private dir" becomes base/private_dir.
        for (String dir : new String[] {"pid directory", "lock directory", "state directory", "cache directory", "private dir", "ncalrpc dir"}) {
            File folder = new File(base, dir.replace(' ', '_'));
            folder.mkdir();
            conf.append(dir).append(" = ").append(folder).append('\n');
        }
        // The password database lies in the private_dir folder the loop made, so it stays inside
        // the temporary root.
        conf.append("passdb backend = tdbsam:").append(base).append("/private_dir/passdb.tdb\n")
                .append("log file = ").append(base).append("/log\n")
                .append("[share]\npath = ").append(share).append("\nread only = no\n");
        File config = new File(base, "smb.conf");
        Files.write(config.toPath(), conf.toString().getBytes());

        // -c points smbpasswd at this configuration and its password database; -s reads the
        // password from standard input; -a adds the user.
        Process passwd = new ProcessBuilder("/usr/bin/smbpasswd", "-c", config.getPath(), "-s", "-a", USER).redirectErrorStream(true).start();
        // The password is written twice, as the new one and its confirmation, and closing the
        // stream ends the input.
        passwd.getOutputStream().write("secret\nsecret\n".getBytes());
        passwd.getOutputStream().close();
        // A nonzero exit means the user was not added, and the class stops here.
        assertEquals(0, passwd.waitFor());
        // smbd signals its whole process group when it stops: it gets a session of its own.
        smbd = new ProcessBuilder("setsid", "/usr/sbin/smbd", "--foreground", "--no-process-group", "--configfile=" + config, "--debug-stdout")
                .redirectErrorStream(true).redirectOutput(new File(base, "smbd.out")).start();
        // Up to 100 connect tries with 100 ms pauses, about 10 seconds; the first successful
        // connect returns.
        for (int i = 0; i < 100; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return;
            }
            catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("smbd did not start");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Stops smbd and waits for its end before the remaining processes are searched.
        smbd.destroy();
        smbd.waitFor();
        // The RPC helpers that smbd started leave its process tree: each is known by the config.
        String config = new File(serverTemp.getRoot(), "smb.conf").getPath();
        // Processes with no readable command line count as an empty string and are left alone.
        ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(config)).forEach(ProcessHandle::destroy);
    }

    @Before
    public void makeServerFiles() throws Exception {
        // Refills the share before each test, because tests rename, move and delete files there.
        makeServerFiles(share);
    }

    /** Starts the main screen, adds the server, opens it (its shares), the share and docs. */
    private actMain openServer() throws Exception {
        actMain activity = launch();
        // With an empty start folder, tapping the server lists its shares.
        addServer(activity, SMB, "My SMB", port, USER, "secret", "");
        StartSupport.tapText(activity, "My SMB");
        StartSupport.tapText(activity, "share/");
        StartSupport.tapText(activity, "docs/");
        StartSupport.waitForText(activity, "remote.txt");
        return activity;
    }

    @Test
    public void theServerListsItsSharesAndTheirFolders() throws Exception {
        actMain activity = openServer();
        assertTrue(deviceNames(activity).contains("My SMB"));
        StartSupport.waitForText(activity, "sub/");
        StartSupport.tapText(activity, "sub/");
        StartSupport.waitForText(activity, "inner.txt");
    }

    @Test
    public void aRemoteTextIsDownloadedToTheCacheAndOpensInTheReader() throws Exception {
        actMain activity = openServer();
        opensFromTheCache(activity, "/share/docs/remote.txt");
    }

    @Test
    public void aLocalFileIsUploadedToAShareFolder() throws Exception {
        actMain activity = launch();
        addServer(activity, SMB, "My SMB", port, USER, "secret", "");
        // The target is picked folder by folder on the server: the share, then docs, then sub.
        copiesToTheServer(activity, "My SMB", new File(share, "docs/sub/alpha.txt"), "share", "docs", "sub");
    }

    @Test
    public void aRemoteFileIsDownloadedToALocalFolder() throws Exception {
        internalStorage();
        actMain activity = openServer();
        copiesToTheLocalFolder(activity);
    }

    @Test
    public void aRemoteFileIsRenamedMovedAndDeleted() throws Exception {
        actMain activity = openServer();
        renames(activity, new File(share, "docs"));

        // After the move the renamed file lies in docs/sub, so the delete opens sub/ and removes
        // it there.
        movesIntoSub(activity, new File(share, "docs"));

        StartSupport.tapText(activity, "sub/");
        deletes(activity, new File(share, "docs/sub/renamed.txt"));
    }

    @Test
    public void aWrongPasswordEndsTheConnectWithTheListLeftAsItWas() throws Exception {
        actMain activity = launch();
        // The local list is awaited first, so its state before the failed connect is known.
        StartSupport.waitForText(activity, "alpha.txt");
        addServer(activity, SMB, "My SMB", port, USER, "wrong", "");
        connectFails(activity, "My SMB", "share/");
    }
}

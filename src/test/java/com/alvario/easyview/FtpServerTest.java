/*
 * Runs an Apache FtpServer on the loopback address for the whole class and drives the main screen,
 * reader and image viewer against it through the RemoteFixture helpers. startServer binds to a
 * port the system chooses and reads the bound port back, and every addServer call in the tests
 * uses that port. The static home folder is shared by all tests, and makeServerFiles rebuilds its
 * content before each one. Two accounts exist: "reader" with a password and write permission, and
 * "anonymous" with neither set.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.EditText;

import com.alvario.easyview.image.R;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.settings.AppSettings;
import app.settings.CacheRetention;
import app.settings.StoragePaths;
import start.RemoteFixture;
import start.StartSupport;

/** FTP servers from the device bar, against Apache FtpServer on loopback. */
public class FtpServerTest extends RemoteFixture {
    /**
     * As a class rule the folder is created before startServer runs and removed after stopServer,
     * so home lasts for every test in the class.
     */
    @ClassRule
    public static TemporaryFolder serverTemp = new TemporaryFolder();
    private static FtpServer server;
    /**
     * Holds the port the listener really bound, read back after start, not the 0 that was
     * requested.
     */
    private static int port;
    private static File home;

    @BeforeClass
    public static void startServer() throws Exception {
        home = serverTemp.newFolder("ftphome");
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick any free port, so no fixed port can already be taken; the
        // chosen one is only known once the server has started.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reader");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        // Write permission is what lets the copy, rename and delete tests change files under home
        // over FTP.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        BaseUser guest = new BaseUser();
        // A user named "anonymous" with no password is what an empty user name and password log in
        // as, which the guest-server test relies on.
        guest.setName("anonymous");
        guest.setHomeDirectory(home.getAbsolutePath());
        factory.getUserManager().save(guest);
        server = factory.createServer();
        server.start();
        // The FtpServer interface exposes no listeners, so the cast is needed to reach the
        // "default" listener and its bound port.
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void makeServerFiles() throws Exception {
        // Runs before each test because home is shared by the class and several tests write,
        // rename or delete files in it.
        makeServerFiles(home);
    }

    /** Starts the main screen, adds the server with the start folder /docs and opens it. */
    private actMain openServer() throws Exception {
        actMain activity = launch();
        addServer(activity, FTP, "My FTP", port, "reader", "secret", "/docs");
        StartSupport.tapText(activity, "My FTP");
        // Waiting for remote.txt makes sure the /docs listing has arrived before a test starts
        // tapping rows.
        StartSupport.waitForText(activity, "remote.txt");
        return activity;
    }

    @Test
    public void anAddedServerShowsInTheBarAndStaysAfterARestart() throws Exception {
        actMain activity = launch();
        addServer(activity, FTP, "My FTP", port, "reader", "secret", "");
        assertTrue(deviceNames(activity).contains("My FTP"));

        // Closing and launching again makes the second check read the server list back from stored
        // settings rather than from the running screen.
        close();
        activity = launch();
        assertTrue(deviceNames(activity).contains("My FTP"));
        // The stored device list has to hold the host, not just the display name, for the entry to
        // connect after the restart.
        assertTrue(stored("devices").contains("127.0.0.1"));
    }

    @Test
    public void editRenamesMoveReordersAndDeleteRemovesAServer() throws Exception {
        actMain activity = launch();
        addServer(activity, FTP, "One", port, "reader", "secret", "");
        // A second entry with another user gives the bar two names whose order Move can swap.
        addServer(activity, FTP, "Two", port, "other", "secret", "");
        assertEquals(Arrays.asList("One", "Two"), deviceNames(activity));

        deviceMenu(activity, "One", "Edit");
        EditText name = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edDeviceName);
        assertEquals("One", name.getText().toString());
        name.setText("First");
        // The rename only applies once the dialog's OK button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnDeviceAdd_Ok).performClick();
        assertEquals(Arrays.asList("First", "Two"), deviceNames(activity));

        deviceMenu(activity, "First", "Move");
        // Moving "First" right by one swaps it with its neighbour, giving "Two", "First".
        tap(activity.findViewById(R.id.imgDeviceMoveRight));
        assertEquals(Arrays.asList("Two", "First"), deviceNames(activity));
        // The swapped order must also reach the stored device string, checked by where each name
        // first appears in it.
        assertTrue(stored("devices").indexOf("Two") < stored("devices").indexOf("First"));

        deviceMenu(activity, "Two", "Delete");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Collections.singletonList("First"), deviceNames(activity));
        assertFalse(stored("devices").contains("Two"));
    }

    @Test
    public void theStartFolderListsFoldersOpenAndUpGoesBack() throws Exception {
        actMain activity = openServer();
        StartSupport.tapText(activity, "sub/");
        StartSupport.waitForText(activity, "inner.txt");
        // remote.txt being gone shows the listing of sub replaced the /docs rows instead of being
        // added to them.
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "remote.txt"));

        StartSupport.tapText(activity, "Up");
        StartSupport.waitForText(activity, "remote.txt");
    }

    @Test
    public void aRemoteTextIsDownloadedToTheCacheAndOpensInTheReader() throws Exception {
        actMain activity = openServer();
        opensFromTheCache(activity, "/docs/remote.txt");
    }

    @Test
    public void anAnonymousServerListsWithNoUserOrPassword() throws Exception {
        actMain activity = launch();
        // Empty user and password with the trailing true add a server that logs in as the
        // anonymous account.
        addServer(activity, FTP, "Guest FTP", port, "", "", "/docs", true);
        StartSupport.tapText(activity, "Guest FTP");
        StartSupport.waitForText(activity, "remote.txt");
    }

    @Test
    public void aStartFolderThatIsGoneListsTheServersRoot() throws Exception {
        actMain activity = launch();
        addServer(activity, FTP, "My FTP", port, "reader", "secret", "/gone/away");
        StartSupport.tapText(activity, "My FTP");
        // "docs/" is a folder in home's root, so seeing it means the missing start folder fell
        // back to the server's root.
        StartSupport.waitForText(activity, "docs/");
    }

    @Test
    public void aLocalFileIsCopiedToTheServer() throws Exception {
        actMain activity = launch();
        addServer(activity, FTP, "My FTP", port, "reader", "secret", "/docs");
        // Expects alpha.txt to reach docs/sub on the server; "sub" names the remote folder picked
        // as the target.
        copiesToTheServer(activity, "My FTP", new File(home, "docs/sub/alpha.txt"), "sub");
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
        // rename leaves the file as docs/renamed.txt, which is the file deletes expects, so this
        // order matters.
        renames(activity, new File(home, "docs"));

        deletes(activity, new File(home, "docs/renamed.txt"));
    }

    /** The user leaves the app with Back (back key mode 1: out at once); the main screen finishes. */
    private void leave(actMain activity) throws Exception {
        // Both the down and the up event are sent, as a real key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper 150 ms lets delayed back-key handling run before the finishing
        // check.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        close();
    }

    @Test
    public void theFinishCleansListingsAndDownloadsOlderThanTheCacheSettingsUnlessKept() throws Exception {
        // Back key mode 1 has to be stored before the screen starts so that leave can finish it
        // with one press.
        prefs("back_key", 1);
        actMain activity = openServer();
        StartSupport.tapText(activity, "remote.txt");
        // The device name is the first part of every cache path for this server, for downloads on
        // disk and listing rows alike.
        String name = AppSettings.devices().get(0).getName();
        // The LIKE pattern name + "/%" matches every cached listing row of this server.
        String[] listings = {name + "/%"};
        File cached = new File(StoragePaths.resolvePath(activity, name + "/docs/remote.txt"));
        assertEquals("remote text", read(cached));
        // With both retentions on KEEP, the first finish must leave the aged download and its
        // listing rows alone.
        AppSettings.setCacheTime(CacheRetention.KEEP);
        AppSettings.setCacheTimeDown(CacheRetention.KEEP);
        // 2 days in milliseconds: 2 × 24 × 60 × 60 × 1000 = 172,800,000.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        cached.setLastModified(twoDaysAgo);
        // This handle to cache.db stays open across both finishes so the rows can be counted after
        // each one; it is closed at the end.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppSettings.getDataDir(), "cache.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Ages the listing rows by the same two days as the downloaded file, so both kinds of
        // cache are past a one-day limit.
        db.execSQL("UPDATE t_cache SET mdate = ? WHERE path LIKE ?", new Object[] {twoDaysAgo, listings[0]});

        leave(activity);
        assertTrue(cached.exists());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "t_cache", "path LIKE ?", listings));

        activity = launch();
        // Retention is switched to one day only after the new launch, so the next finish applies
        // it to entries two days old.
        AppSettings.setCacheTime(CacheRetention.DAY);
        AppSettings.setCacheTimeDown(CacheRetention.DAY);
        leave(activity);
        assertFalse(cached.exists());
        // After the DAY finish both the downloaded copy and the listing row must be gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "t_cache", "path LIKE ?", listings));
        db.close();
    }

    @Test
    public void aWrongPasswordEndsTheConnectWithTheListLeftAsItWas() throws Exception {
        actMain activity = launch();
        // The local listing is loaded first so connectFails has a list that must still be shown
        // after the failed login.
        StartSupport.waitForText(activity, "alpha.txt");
        addServer(activity, FTP, "My FTP", port, "reader", "wrong", "/docs");
        connectFails(activity, "My FTP", "remote.txt");
    }

    @Test
    public void aRemoteOpenSaysToWaitNotThatFilesFailed() throws Exception {
        actMain activity = openServer();
        StartSupport.tapText(activity, "remote.txt");
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("Still working, please wait."));
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast("Some files could not be processed."));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aRemoteTextPickedInTheReaderDownloadsIntoThatReader() throws Exception {
        // A second text file on the server that the reader can open, leaving remote.txt to be
        // reached through its bookmark.
        java.nio.file.Files.write(new File(home, "docs/other.txt").toPath(), "other text".getBytes());
        deviceStorage();
        org.robolectric.android.controller.ActivityController<actMain> main = start();
        addServer(main.get(), FTP, "My FTP", port, "reader", "secret", "/docs");
        StartSupport.tapText(main.get(), "My FTP");
        StartSupport.tapText(main.get(), "remote.txt");
        org.robolectric.android.controller.ActivityController<app.reader.ReaderActivity> reader = followReader(main);
        // Bookmarks remote.txt in the first reader so the second reader can pick it from its
        // bookmark list.
        tap(reader.get().findViewById(R.id.btnBookmark_Add));
        reader.pause().stop().destroy();
        main.restart().resume();
        // The cache cleaning has removed the downloaded copy since: a pick downloads it again (5041).
        new File(StoragePaths.resolvePath(main.get(), AppSettings.devices().get(0).getName() + "/docs/remote.txt")).delete();
        StartSupport.tapText(main.get(), "other.txt");
        reader = followReader(main);
        tap(reader.get().findViewById(R.id.btnBookmark));
        // Picks remote.txt from the bookmark dialog of the reader that is showing other.txt.
        tap(StartSupport.findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "remote.txt"));
        com.alvario.easyview.ezview.TEzViewText view = reader.get().findViewById(R.id.EzViewText);
        // The picked file must load into the same reader, which stays open, shows the downloaded
        // text and starts no new screen.
        assertFalse(reader.get().isFinishing());
        assertEquals("remote text", view.getPageText(0, false, false).trim());
        assertNull(StartSupport.startedScreen(reader.get()));
    }

    @Test
    public void aLongDownloadOpensInTheReaderWithNoFreeSpaceMessage() throws Exception {
        // 200 × 1024 = 204,800 bytes of 'a', large enough that the download is not instant.
        byte[] text = new byte[200 * 1024];
        Arrays.fill(text, (byte) 'a');
        java.nio.file.Files.write(new File(home, "docs/big.txt").toPath(), text);
        actMain activity = openServer();
        StartSupport.tapText(activity, "big.txt");
        assertEquals("app.reader.ReaderActivity", StartSupport.startedScreen(activity).getComponent().getClassName());
        assertFalse(org.robolectric.shadows.ShadowToast.showedToast("There is not enough free space."));
    }

    @Test
    public void nextPastTheLastPageOpensTheNextImageOfTheRemoteFolder() throws Exception {
        // Two PNGs of different sizes, a1 and a2, so the size of the shown picture tells which one
        // is on screen.
        int[][] sizes = {{40, 60}, {30, 50}};
        for (int i = 0; i < sizes.length; i++) {
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(sizes[i][0], sizes[i][1], android.graphics.Bitmap.Config.ARGB_8888);
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(home, "docs/a" + (i + 1) + ".png"))) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out);
            }
        }
        org.robolectric.android.controller.ActivityController<actMain> main = start();
        addServer(main.get(), FTP, "My FTP", port, "reader", "secret", "/docs");
        StartSupport.tapText(main.get(), "My FTP");
        StartSupport.tapText(main.get(), "a1.png");
        // Main is paused and stopped as it would be once the viewer covers it, before the viewer
        // is followed.
        main.pause().stop();
        actViewImage viewer = follow(main.get(), actViewImage.class).get();
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        StartSupport.settle();
        android.graphics.drawable.Drawable shown = ((com.alvario.easyview.ezview.TEzViewImage) viewer.findViewById(R.id.EzViewImg)).getDrawable();
        // 30x50 is a2.png's size, so the right key past a1's last page loaded the next image of
        // the remote folder.
        assertEquals("30x50", shown.getIntrinsicWidth() + "x" + shown.getIntrinsicHeight());
    }

    @Test
    public void aFileOfMoreThan2GbIsListedWithItsSize() throws Exception {
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(home, "docs/big.txt"), "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647), so a size
            // held in an int would overflow; it must show as "3.0 GB".
            big.setLength(3L << 30);
        }
        actMain activity = openServer();
        StartSupport.waitForText(activity, "3.0 GB");
    }

    @Test
    public void aRemoteTextChangedOnTheServerIsFetchedAgainOnceTheFolderIsListedAgain() throws Exception {
        java.nio.file.Files.write(new File(home, "docs/other.txt").toPath(), "other text".getBytes());
        org.robolectric.android.controller.ActivityController<actMain> main = start();
        addServer(main.get(), FTP, "My FTP", port, "reader", "secret", "/docs");
        StartSupport.tapText(main.get(), "My FTP");
        // Opening the reader downloads remote.txt into the cache once; the reader is then closed
        // and main brought back.
        openReader(main, "remote.txt").pause().stop().destroy();
        main.restart().resume();
        // The new text is 20 bytes against the old 11, so the listed length differs from the
        // cached copy's.
        java.nio.file.Files.write(new File(home, "docs/remote.txt").toPath(), "remote text, changed".getBytes());
        // A rename in the folder lists it again from the server, with the new length of remote.txt.
        rename(main.get(), "other.txt", "renamed");
        StartSupport.waitForText(main.get(), "renamed.txt");
        StartSupport.tapText(main.get(), "remote.txt");
        File cached = new File(StoragePaths.resolvePath(main.get(), AppSettings.devices().get(0).getName() + "/docs/remote.txt"));
        // Tapping remote.txt after the new listing must fetch it again and overwrite the cached
        // copy with the changed text.
        assertEquals("remote text, changed", read(cached));
    }
}

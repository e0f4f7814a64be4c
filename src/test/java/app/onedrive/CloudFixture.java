/*
 * Runs one set of account tests for each cloud that the main screen can add, each against a local
 * service holding a small fixed tree. makeFiles writes that tree and then calls startServer, and
 * every test begins with addAccount, which drives the add menu and the subclass's sign-in until
 * the root listing shows. The helpers poll: each waits up to fifteen settle rounds for a text, a
 * file or a started screen, then asserts, so a slow answer still passes and a missing one fails.
 * The tests check the cloud folder on disk as well as the screen.
 */
package app.onedrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alvario.easyview.actMain;
import com.alvario.easyview.image.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.settings.AppSettings;
import app.settings.DisplayType;
import app.settings.StorageHelper;
import app.util.CatalogEntry;
import app.settings.StoragePaths;
import start.MainScreenFixture;
import start.StartSupport;

/**
 * The jobs every cloud account offers from the main screen, against a replacement of its service
 * on this machine: add the account from the add menu, list, open a text, upload, delete, rename
 * and remove the account. A subclass gives the cloud, its replacement and the end of its sign-in.
 */
public abstract class CloudFixture extends MainScreenFixture {
    /** The cloud's files: notes.txt and Books/inside.txt. */
    protected File cloud;

    @Override
    protected void makeFiles() throws Exception {
        // The parent's files come first: the copy tests take alpha.txt from the root folder and
        // expect its content "a" to arrive in the cloud.
        super.makeFiles();
        cloud = temp.newFolder("cloud");
        new File(cloud, "Books").mkdir();
        Files.write(new File(cloud, "notes.txt").toPath(), "hello cloud".getBytes());
        Files.write(new File(cloud, "Books/inside.txt").toPath(), "in a folder".getBytes());
        // startServer runs last because it builds on the cloud field, which must already be
        // assigned, and it should serve a tree that is already written.
        startServer();
    }

    /** Starts the cloud's replacement on the cloud folder and points the app at it. */
    protected abstract void startServer() throws Exception;

    /** The add menu's item of the cloud. */
    protected abstract int addMenuItem();

    /** What the sign-in screen and the user do once the app has asked for a sign-in. */
    protected abstract void finishSignIn(ActivityController<actMain> controller) throws Exception;

    /** The account's name in the device bar. */
    protected abstract String deviceName();

    /** Adds the account from the add menu; the main screen then shows the cloud's root. */
    protected actMain addAccount() throws Exception {
        return addAccount(start());
    }

    protected actMain addAccount(ActivityController<actMain> controller) throws Exception {
        actMain activity = controller.get();
        activity.findViewById(R.id.btnMainDevice_Add).performClick();
        // The add button opens a popup menu, and this cloud's item is triggered by its id on the
        // newest popup rather than by a click on a drawn row.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(addMenuItem(), 0);
        // Settling first lets the app ask for its sign-in before finishSignIn answers it;
        // GoogleDriveTest, for one, asserts that a sign-in screen was started.
        StartSupport.settle();
        finishSignIn(controller);
        // notes.txt lies only in the cloud's root, so its text showing means the root listing has
        // arrived.
        StartSupport.waitForText(activity, "notes.txt");
        return activity;
    }

    private static View row(actMain activity, String name) throws Exception {
        // The found view is the row's text; walking up to the first long-clickable ancestor gives
        // the row that takes the long press. The loop stops at the top of the hierarchy, whose
        // parent is not a View, and returns that top view.
        View view = StartSupport.waitForText(activity, name);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void tapMenu(actMain activity, int id) throws Exception {
        // findVisible is given the pager, and assertNotNull fails at once if the file menu's
        // button is not there.
        View button = findVisible(activity.findViewById(R.id.viewPager), id);
        assertNotNull(button);
        button.performClick();
        StartSupport.settle();
    }

    private static void waitGone(actMain activity, String name) throws Exception {
        // At most fifteen rounds; the assertion after the loop fails if the text is still shown.
        for (int i = 0; i < 15 && StartSupport.findText(activity.getWindow().getDecorView(), name) != null; i++) {
            StartSupport.settle();
        }
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), name));
    }

    protected static void waitFor(File file) throws Exception {
        // The same bound as waitGone; the failure message is the file's path.
        for (int i = 0; i < 15 && !file.exists(); i++) {
            StartSupport.settle();
        }
        assertTrue(file.getPath(), file.exists());
    }

    @Test
    public void theAccountShowsInTheDeviceBarWithItsRootAndFolders() throws Exception {
        actMain activity = addAccount();
        assertNotNull(StartSupport.findText(activity.findViewById(R.id.lvDevice), deviceName()));
        // Opening Books/ must replace the listing: inside.txt appears, and notes.txt, a root
        // entry, is gone from the whole window.
        StartSupport.tapText(activity, "Books/");
        StartSupport.waitForText(activity, "inside.txt");
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "notes.txt"));
    }

    @Test
    public void aTextIsDownloadedToTheCacheAndOpensInTheReader() throws Exception {
        actMain activity = addAccount();
        StartSupport.startedScreen(activity);
        StartSupport.tapText(activity, "notes.txt");
        Intent reader = null;
        // The reader may start only after further rounds of work, so the started screen is polled
        // up to fifteen times.
        for (int i = 0; i < 15 && reader == null; i++) {
            StartSupport.settle();
            reader = StartSupport.startedScreen(activity);
        }
        assertNotNull(reader);
        // The text opens in ReaderActivity, and the reader's intent carries the file's entry in
        // its "file" extra.
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        // The reader then has the file downloaded to the cache, as it does when it starts.
        String file = reader.getStringExtra("file");
        java.util.List<Integer> codes = new java.util.ArrayList<>();
        // The callback records each message's what code; add returns true, so the handler treats
        // the message as handled.
        android.os.Handler readerHandler = new android.os.Handler(android.os.Looper.getMainLooper(), m -> codes.add(m.what));
        StorageHelper.getManager().openWithMode(activity, readerHandler, file, DisplayType.AUTO, false);
        // Waits at most fifteen settle rounds for code 5040; if it does not come, the assertion
        // prints every code received.
        for (int i = 0; i < 15 && !codes.contains(5040); i++) {
            StartSupport.settle();
        }
        assertTrue(codes.toString(), codes.contains(5040));
        // The entry's name resolves to a local path, which must lie under the app's cache
        // directory and hold the cloud file's text, "hello cloud".
        File copy = new File(StoragePaths.resolvePath(activity, CatalogEntry.parse(file).getName()));
        assertTrue(copy.getPath().startsWith(activity.getCacheDir().getPath()));
        assertEquals("hello cloud", new String(Files.readAllBytes(copy.toPath())));
    }

    /** Copies the start folder's alpha.txt to the account: to its root, or into the folder (such as "Books/") picked there. */
    protected void copyToAccount(String folder) throws Exception {
        // The account is added on one main screen, then a second screen is launched with the start
        // folder set, so its list shows the local files and its picker still lists the account.
        addAccount();
        StartSupport.setStartFolder(root.getAbsolutePath());
        actMain activity = launch();
        View alpha = row(activity, "alpha.txt");
        // Long-pressing the alpha.txt row opens the file menu, whose Copy button brings up the
        // picker dialog.
        longPress(alpha);
        tapMenu(activity, R.id.btnFileMenu_Copy);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View devices = picker.findViewById(R.id.lvDevice);
        tap(StartSupport.findText(devices, deviceName()));
        // "Books/" showing in the picker means the account's root listing has loaded.
        for (int i = 0; i < 15 && StartSupport.findText(picker.getWindow().getDecorView(), "Books/") == null; i++) {
            StartSupport.settle();
        }
        // Given a folder such as "Books/", a tap opens it, and the wait ends once "Books/" is no
        // longer shown, since that folder holds only inside.txt; null copies to the root.
        if (folder != null) {
            tap(StartSupport.findText(picker.getWindow().getDecorView(), folder));
            for (int i = 0; i < 15 && StartSupport.findText(picker.getWindow().getDecorView(), "Books/") != null; i++) {
                StartSupport.settle();
            }
        }
        picker.findViewById(R.id.btnOk).performClick();
        StartSupport.settle();
    }

    @Test
    public void aLocalFileCopiedToTheAccountIsUploaded() throws Exception {
        copyToAccount(null);
        waitFor(new File(cloud, "alpha.txt"));
        assertEquals("a", new String(Files.readAllBytes(new File(cloud, "alpha.txt").toPath())));
        // Copying leaves the local file in place.
        assertTrue(new File(root, "alpha.txt").exists());
    }

    @Test
    public void deleteRemovesTheFileFromTheAccount() throws Exception {
        actMain activity = addAccount();
        longPress(row(activity, "notes.txt"));
        tapMenu(activity, R.id.btnFileMenu_Delete);
        // After the confirmation the row must go from the list, and only notes.txt may leave the
        // cloud; Books/inside.txt stays.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        waitGone(activity, "notes.txt");
        assertFalse(new File(cloud, "notes.txt").exists());
        assertTrue(new File(cloud, "Books/inside.txt").exists());
    }

    @Test
    public void renameThenRemoveTheAccount() throws Exception {
        actMain activity = addAccount();
        longPress(row(activity, "notes.txt"));
        tapMenu(activity, R.id.btnFileMenu_Rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edFileRenameNew)).setText("letters");
        confirm(dialog);
        StartSupport.waitForText(activity, "letters.txt");
        assertTrue(new File(cloud, "letters.txt").exists());
        assertFalse(new File(cloud, "notes.txt").exists());

        // Long-pressing the account in the device bar opens its popup; action 14 and its
        // confirmation must take the name from the bar and leave AppSettings with no device.
        longPress(StartSupport.findText(activity.findViewById(R.id.lvDevice), deviceName()));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(14, 0);
        StartSupport.settle();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(StartSupport.findText(activity.findViewById(R.id.lvDevice), deviceName()));
        assertEquals(0, AppSettings.devices().size());
    }
}

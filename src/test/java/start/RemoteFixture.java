package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.alvario.easyview.actMain;
import com.alvario.easyview.image.R;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import app.settings.StoragePaths;
import app.util.FileUtils;

/**
 * What the remote storage tests share: adding a server through the device bar's form, the
 * device's long-press menu, the file list's select mode and the folder picker, and the steps that
 * each protocol's test takes alike on the server's files.
 */
public abstract class RemoteFixture extends MainScreenFixture {
    /** Add menu ids of the device bar's "+" button. */
    protected static final int FTP = 40, SFTP = 41, SMB = 42, WEBDAV = 45;

    /**
     * Adds a server as a user does: "+" in the device bar, the protocol, then the form (name,
     * 127.0.0.1 and the port, user, password, start folder) and Save.
     */
    protected static void addServer(actMain activity, int type, String name, int port, String user, String password, String folder) throws Exception {
        addServer(activity, type, name, port, user, password, folder, false);
    }

    /** As above, with "anonymous login" ticked or not. */
    protected static void addServer(actMain activity, int type, String name, int port, String user, String password, String folder, boolean anonymous) throws Exception {
        activity.findViewById(R.id.btnMainDevice_Add).performClick();
        pickPopup(ShadowPopupMenu.getLatestPopupMenu(), type);
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        ((CheckBox) form.findViewById(R.id.chkDeviceAnonymous)).setChecked(anonymous);
        ((EditText) form.findViewById(R.id.edDeviceName)).setText(name);
        ((EditText) form.findViewById(R.id.edDeviceHost)).setText("127.0.0.1");
        ((EditText) form.findViewById(R.id.edDevicePort)).setText("" + port);
        ((EditText) form.findViewById(R.id.edDeviceUserID)).setText(user);
        ((EditText) form.findViewById(R.id.edDeviceUserPW)).setText(password);
        ((EditText) form.findViewById(R.id.edDeviceInitPath)).setText(folder);
        form.findViewById(R.id.btnDeviceAdd_Ok).performClick();
        StartSupport.settle();
    }

    private static void pickPopup(PopupMenu popup, int id) throws Exception {
        MenuItem item = popup.getMenu().findItem(id);
        assertNotNull(item);
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        StartSupport.settle();
    }

    /** Long-presses the device in the bar and picks the menu item with the title (Edit, Delete, Move). */
    protected static void deviceMenu(actMain activity, String device, String title) throws Exception {
        longPress(StartSupport.waitForText(activity, device));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                pickPopup(popup, popup.getMenu().getItem(i).getItemId());
                return;
            }
        }
        throw new AssertionError("no device menu item \"" + title + "\"");
    }

    /** The names the device bar shows, in order. */
    protected static List<String> deviceNames(actMain activity) throws Exception {
        StartSupport.settle();
        ViewGroup bar = activity.findViewById(R.id.lvDevice);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) {
            names.add(((TextView) bar.getChildAt(i).findViewById(R.id.txtDevice_Name)).getText().toString());
        }
        return names;
    }

    /** The row of the file list that shows the name (the nearest long-clickable view). */
    protected static View row(actMain activity, String name) throws Exception {
        View view = StartSupport.waitForText(activity, name);
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Long-presses the file (select mode) and taps the file menu button with the id. */
    protected static void fileMenu(actMain activity, String name, int id) throws Exception {
        longPress(row(activity, name));
        View button = findVisible(activity.findViewById(R.id.viewPager), id);
        assertNotNull(button);
        button.performClick();
        StartSupport.settle();
    }

    /** In the folder picker: the device (when not null), then each folder, then OK. */
    protected static void pickFolder(String device, String... folders) throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.getWindow().getDecorView();
        if (device != null) {
            tap(waitIn(content, device));
        }
        for (String folder : folders) {
            tap(waitIn(content, folder + "/"));
        }
        content.findViewById(R.id.btnOk).performClick();
        StartSupport.settle();
    }

    private static View waitIn(View content, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            View view = StartSupport.findText(content, text);
            if (view != null) {
                return view;
            }
            StartSupport.settle();
        }
        throw new AssertionError("no \"" + text + "\" in the dialog");
    }

    /** Renames the file of the list through select mode's Rename (the new name without extension). */
    protected static void rename(actMain activity, String name, String newName) throws Exception {
        fileMenu(activity, name, R.id.btnFileMenu_Rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edFileRenameNew)).setText(newName);
        confirm(dialog);
    }

    /** Deletes the file of the list through select mode's Delete and the confirmation. */
    protected static void delete(actMain activity, String name) throws Exception {
        fileMenu(activity, name, R.id.btnFileMenu_Delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
    }

    protected static void waitForToast(String text) throws Exception {
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            StartSupport.settle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    protected static void waitGone(actMain activity, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            StartSupport.settle();
            if (StartSupport.findText(activity.getWindow().getDecorView(), name) == null) {
                return;
            }
        }
        throw new AssertionError("still shown: " + name);
    }

    /** Empties the folder (a server's files, made anew before each test). */
    protected static void clearFolder(File folder) {
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                clearFolder(file);
            }
            file.delete();
        }
    }

    /** Waits until the file exists (a transfer runs in the background). */
    protected static File waitForFile(File file) throws Exception {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            StartSupport.settle();
        }
        return file;
    }

    /** The server's files in its folder, made anew before each test: docs/remote.txt, docs/sub/inner.txt. */
    protected static void makeServerFiles(File home) throws Exception {
        clearFolder(home);
        new File(home, "docs/sub").mkdirs();
        Files.write(new File(home, "docs/remote.txt").toPath(), "remote text".getBytes());
        Files.write(new File(home, "docs/sub/inner.txt").toPath(), "inner".getBytes());
    }

    protected static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Taps remote.txt in the open server folder: it is downloaded to the cache under the device's
     * name and the path (from the device on) and opens in the reader.
     */
    protected static void opensFromTheCache(actMain activity, String path) throws Exception {
        StartSupport.tapText(activity, "remote.txt");

        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        String remote = AppSettings.devices().get(0).getName() + path;
        File cached = new File(StoragePaths.resolvePath(activity, remote));
        assertTrue(cached.getPath().endsWith("/ezview/ftp/" + remote));
        assertEquals("remote text", read(cached));
    }

    /** Copies the local alpha.txt into the device's folders; it lands as the target file. */
    protected static void copiesToTheServer(actMain activity, String device, File target, String... folders) throws Exception {
        fileMenu(activity, "alpha.txt", R.id.btnFileMenu_Copy);
        pickFolder(device, folders);
        waitForToast("Copied.");
        assertEquals("a", read(target));
    }

    /** The device's internal storage holds the start folder's files (before the main screen starts). */
    protected void internalStorage() {
        FileUtils.sdPath = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
    }

    /** Copies remote.txt of the open server folder into the internal storage's Comics. */
    protected void copiesToTheLocalFolder(actMain activity) throws Exception {
        fileMenu(activity, "remote.txt", R.id.btnFileMenu_Copy);
        pickFolder("Internal sto", "Comics");
        waitForToast("Copied.");
        assertEquals("remote text", read(new File(root, "Comics/remote.txt")));
    }

    /** Renames remote.txt of the open folder (the server's docs) to renamed.txt. */
    protected static void renames(actMain activity, File docs) throws Exception {
        rename(activity, "remote.txt", "renamed");
        StartSupport.waitForText(activity, "renamed.txt");
        assertTrue(new File(docs, "renamed.txt").exists());
        assertFalse(new File(docs, "remote.txt").exists());
    }

    /** Moves renamed.txt of the open folder (the server's docs) into sub. */
    protected static void movesIntoSub(actMain activity, File docs) throws Exception {
        fileMenu(activity, "renamed.txt", R.id.btnFileMenu_Move);
        pickFolder(null, "sub");
        waitGone(activity, "renamed.txt");
        assertEquals("remote text", read(new File(docs, "sub/renamed.txt")));
    }

    /** Deletes renamed.txt of the open folder, the server's file. */
    protected static void deletes(actMain activity, File file) throws Exception {
        delete(activity, "renamed.txt");
        waitGone(activity, "renamed.txt");
        assertFalse(file.exists());
    }

    /**
     * Taps the device added with a wrong password: the connect error (5004) hides the waiting
     * layer, the server's entry never shows and the local list stays.
     */
    protected static void connectFails(actMain activity, String device, String serverEntry) throws Exception {
        StartSupport.tapText(activity, device);
        for (int i = 0; i < 3; i++) {
            StartSupport.settle();
        }
        assertEquals(View.GONE, activity.findViewById(R.id.layerDialog_Main).getVisibility());
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), serverEntry));
        StartSupport.waitForText(activity, "alpha.txt");
    }
}

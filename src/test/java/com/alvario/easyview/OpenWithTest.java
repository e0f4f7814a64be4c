/*
 * Tests actMain's links to other apps through Robolectric's package manager and content providers.
 * Before each test three apps with launcher entries are registered. The app picker, reached from
 * the device bar's add menu, turns a picked app into an APP device in AppSettings.devices(); that
 * device's row launches the app, and its long-press menu can switch it to another app or remove
 * it. Other tests hand actMain an ACTION_VIEW intent, either at launch or through newIntent on a
 * running activity, with a file Uri or a content Uri served by OtherAppProvider, and check which
 * screen it starts.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import app.util.ServerInfo;
import app.settings.AppSettings;
import start.MainScreenFixture;
import start.StartSupport;

/** Other apps: the app shortcuts of the device bar, and files other apps hand over. */
public class OpenWithTest extends MainScreenFixture {
    /**
     * Replaces the fixture's file set so the start folder holds only alpha.txt for these tests.
     */
    @Override
    protected void makeFiles() throws Exception {
        write("alpha.txt", "a".getBytes());
    }

    /**
     * Runs before every test, so each test starts with the same three apps in the package manager.
     */
    @Before
    public void installApps() {
        installApp("org.example.viewer", "Viewer");
        installApp("org.example.atlas", "Atlas");
        // Registered like the other two, yet the picker test expects this label to be missing from
        // the list.
        installApp("org.example.maru", "Hidden");
    }

    /** An installed app with a launcher screen, as the package manager lists it. */
    private static void installApp(String pkg, String label) {
        // The package manager is taken from the Robolectric application, which is the same one the
        // activity under test queries.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // The label is set as a non-localized label, so it is returned as given with no string
        // resource lookup.
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        // Installing the package alone lists no screens; this ResolveInfo is what a MAIN/LAUNCHER
        // query for the package returns.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        // Sharing the package's ApplicationInfo gives the launcher entry the same label as the
        // package.
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        // The intent is bound to the package, so the entry answers only launcher queries made for
        // that one app.
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg), launcher);
    }

    /** Add device → "App shortcut" → the app picker, as a user opens it. */
    private Dialog openAppPicker(actMain activity) throws Exception {
        // A real click on the add button, so the popup menu is built exactly as it is for a user.
        activity.findViewById(com.alvario.easyview.image.R.id.btnMainDevice_Add).performClick();
        // Fires the popup item by its identifier instead of tapping a row; settle then lets the
        // picker dialog appear.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(48, 0);
        StartSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without this check, a picker that never opened would leave later lookups searching an
        // older dialog.
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void theAppPickerListsOtherAppsByLabelAndKeepsThePickedOne() throws Exception {
        actMain activity = launch(null);
        Dialog picker = openAppPicker(activity);
        View list = picker.getWindow().getDecorView();
        View viewer = StartSupport.findText(list, "Viewer");
        // Atlas above Viewer: rows are in label order, not in installation order.
        assertTrue(top(StartSupport.findText(list, "Atlas")) < top(viewer));
        assertNull(StartSupport.findText(list, "Hidden"));

        // Picking closes the picker and adds one device, so the newest entry of the device list is
        // the one checked.
        tap(viewer);
        assertTrue(!picker.isShowing());
        ServerInfo device = AppSettings.devices().get(AppSettings.devices().size() - 1);
        assertEquals(ServerInfo.Protocol.APP, device.getProtocol());
        // An APP device stores the package name as its URL.
        assertEquals("org.example.viewer", device.getUrl());
    }

    @Test
    public void anAppShortcutShowsInTheDeviceBarAndATapLaunchesTheApp() throws Exception {
        actMain activity = launch(null);
        tap(StartSupport.findText(openAppPicker(activity).getWindow().getDecorView(), "Atlas"));
        StartSupport.startedScreen(activity); // none so far; clears the list of started screens

        // The shortcut row in the device bar shows the app's label.
        StartSupport.tapText(activity, "Atlas");
        Intent started = StartSupport.startedScreen(activity);
        assertNotNull(started);
        // Only the package is checked, since the launcher entry gives the component as the package
        // name plus ".Main".
        assertEquals("org.example.atlas", started.getComponent().getPackageName());

        // Kept for the next start.
        actMain again = launch(null);
        // A fresh launch rebuilds the device bar from the stored devices, so the shortcut survives
        // the restart.
        StartSupport.waitForText(again, "Atlas");
    }

    @Test
    public void anAppShortcutCanBeSwitchedToAnotherAppAndRemoved() throws Exception {
        actMain activity = launch(null);
        tap(StartSupport.findText(openAppPicker(activity).getWindow().getDecorView(), "Atlas"));

        // The long press opens the shortcut's popup menu; the item fired below opens the app
        // picker again.
        longPress(StartSupport.waitForText(activity, "Atlas"));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(13, 0);
        StartSupport.settle();
        tap(StartSupport.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Viewer"));
        StartSupport.waitForText(activity, "Viewer");
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "Atlas"));
        // Switching replaces the shortcut in place: there is still only one device.
        assertEquals(1, AppSettings.devices().size());

        longPress(StartSupport.waitForText(activity, "Viewer"));
        // This item asks for confirmation, which the positive button below gives.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(14, 0);
        StartSupport.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "Viewer"));
        // After removal the device list is empty, as it was before the test added one.
        assertEquals(0, AppSettings.devices().size());
    }

    /** A document provider of another app, serving one file. */
    public static class OtherAppProvider extends ContentProvider {
        /**
         * Must be set before the provider is queried or opened; query and openFile use it for
         * every Uri.
         */
        static File file;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the Uri, projection and selection and always returns one row with the file's
         * display name and size.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_display_name", "_size"});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }
        /**
         * Opened read-only, which is all the app needs to copy or show the bytes.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Every Uri is reported as a PNG image, which steers the app toward the image viewer.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Writes are not supported: insert returns null and delete and update change nothing.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aFileHandedOverByAnotherAppOpensInItsViewer() throws Exception {
        File text = new File(root, "alpha.txt");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain");
        // The manifest offers the app for it.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // resolveActivity confirms that the manifest's intent filter matches a text file view
        // request.
        assertEquals(actMain.class.getName(), pm.resolveActivity(view, 0).activityInfo.name);

        actMain activity = launch(view);
        // A text file handed over at launch goes straight to the reader, with no question asked.
        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("file").contains(text.getAbsolutePath()));

        File shared = temp.newFile("shared.png");
        Files.write(shared.toPath(), new byte[] {1, 2, 3});
        OtherAppProvider.file = shared;
        // Registers the provider under the authority of the Uri below, so the content resolver
        // sends its queries and opens to OtherAppProvider.
        Robolectric.setupContentProvider(OtherAppProvider.class, "org.example.files");
        // The path part is ignored by the provider; any document id would serve.
        Uri uri = Uri.parse("content://org.example.files/doc/7");
        actMain second = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/png"));
        Intent viewer = StartSupport.startedScreen(second);
        assertEquals("com.alvario.easyview.actViewImage", viewer.getComponent().getClassName());
        // Only the name is checked: the file sits outside the start folder and reaches the app
        // only through the provider's cursor and descriptor.
        assertTrue(viewer.getStringExtra("file").contains("shared.png"));
    }

    @Test
    public void aTextOfAnUnknownKindOpensAsTextWhenTheUserSaysSo() throws Exception {
        File log = new File(root, "notes.log");
        Files.write(log.toPath(), "line".getBytes());
        // The type is text/plain, but the .log extension is not one the app opens as text on its
        // own.
        actMain activity = launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(log), "text/plain"));
        // Nothing starts until the user answers the question dialog.
        assertNull(StartSupport.startedScreen(activity));

        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(StartSupport.findText(ask.getWindow().getDecorView(),
                activity.getString(com.alvario.easyview.image.R.string.dlg_open_text_select)));
        // The positive answer opens the file as text, which starts the reader.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
        Intent reader = StartSupport.startedScreen(activity);
        assertNotNull(reader);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("file").contains(log.getAbsolutePath()));
    }

    @Test
    public void aFileHandedToTheRunningAppOpensToo() throws Exception {
        // start() keeps the controller, so a second intent can be delivered to the same running
        // activity through newIntent instead of a fresh launch.
        ActivityController<actMain> running = start();
        File text = new File(root, "alpha.txt");
        running.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "text/plain"));
        // settle lets the activity handle the new intent and queue its screen start before the
        // check.
        StartSupport.settle();
        Intent reader = StartSupport.startedScreen(running.get());
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("file").contains(text.getAbsolutePath()));
    }
}

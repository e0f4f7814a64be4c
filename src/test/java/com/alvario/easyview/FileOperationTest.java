/*
 * Tests of the main screen's select-mode jobs: select, delete, rename, copy, move, the overwrite
 * choice and cancel. They run on a fixture root holding a Target folder and three one-byte text
 * files. Helpers find a row by its text and climb to the long-clickable parent, tap menu buttons
 * by id under the view pager, and drive the folder picker in the latest AlertDialog. Waits are
 * bounded loops of StartSupport.settle. Results are checked on disk, in the list, in toasts and in
 * the waiting layer layerDialog_Main, which must end up GONE.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.alvario.easyview.image.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import start.MainScreenFixture;
import start.StartSupport;

/** The select-mode file jobs of the main screen, on local files from the start folder. */
public class FileOperationTest extends MainScreenFixture {
    /**
     * One-letter contents a, b and c let the tests tell copies and replaced files from their
     * sources.
     */
    @Override
    protected void makeFiles() throws Exception {
        new File(root, "Target").mkdir();
        write("alpha.txt", "a".getBytes());
        write("beta.txt", "b".getBytes());
        write("gamma.txt", "c".getBytes());
    }

    /** Starts the main screen and waits for the listing. */
    @Override
    protected actMain launch() throws Exception {
        actMain activity = super.launch();
        // The listing is filled asynchronously; waiting for a known name keeps row lookups from
        // racing it.
        StartSupport.waitForText(activity, "alpha.txt");
        return activity;
    }

    private static View row(actMain activity, String name) throws Exception {
        View view = StartSupport.waitForText(activity, name);
        // The matched text view itself is not long-clickable, so parents are climbed until one is;
        // the root is returned if none is.
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Long-presses the row of the name: select mode starts with that row checked. */
    private static void longPress(actMain activity, String name) throws Exception {
        longPress(row(activity, name));
    }

    private static boolean isChecked(actMain activity, String name) throws Exception {
        View row = row(activity, name);
        // A row counts as checked only when its check mark is both visible and checked.
        CheckedTextView check = row.findViewById(R.id.checkedTextView);
        return check.getVisibility() == View.VISIBLE && check.isChecked();
    }

    private static void tapId(actMain activity, int id) throws Exception {
        // Buttons are looked up under the view pager; assertNotNull fails the test when the id is
        // not shown there.
        View menu = activity.findViewById(R.id.viewPager);
        View button = findVisible(menu, id);
        assertNotNull(button);
        button.performClick();
        StartSupport.settle();
    }

    /** Picks the folder in the folder picker: opens it, then OK. */
    private static void pickFolder(String folder) throws Exception {
        openFolder(folder).findViewById(R.id.btnOk).performClick();
        StartSupport.settle();
    }

    /** Opens the folder in the folder picker, whose dialog it returns. */
    private static AlertDialog openFolder(String folder) throws Exception {
        // The picker is the newest AlertDialog; folders appear with a trailing slash, e.g.
        // "Target/".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View content = dialog.getWindow().getDecorView();
        View entry = null;
        // Up to 200 settles for the picker's listing to show the folder.
        for (int i = 0; i < 200 && entry == null; i++) {
            StartSupport.settle();
            entry = StartSupport.findText(content, folder + "/");
        }
        assertNotNull(entry);
        // As with rows, climb from the text to the clickable entry.
        while (!entry.isClickable() && entry.getParent() instanceof View) {
            entry = (View) entry.getParent();
        }
        entry.performClick();
        StartSupport.settle();
        return dialog;
    }

    private static void waitForToast(String text) throws Exception {
        // Stops as soon as the latest toast matches or after 100 settles; the assertEquals then
        // reports any mismatch.
        for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            StartSupport.settle();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()));
    }

    private static void waitGone(actMain activity, String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            StartSupport.settle();
            // Returns once the name is no longer found anywhere in the window; otherwise fails
            // after 100 settles.
            if (StartSupport.findText(activity.getWindow().getDecorView(), name) == null) {
                return;
            }
        }
        throw new AssertionError("still shown: " + name);
    }

    @Test
    public void longPressSelectsOneTapsAddMoreAndAllChecksEvery() throws Exception {
        actMain activity = launch();
        longPress(activity, "alpha.txt");
        assertTrue(isChecked(activity, "alpha.txt"));
        assertFalse(isChecked(activity, "beta.txt"));

        StartSupport.tapText(activity, "beta.txt");
        assertTrue(isChecked(activity, "beta.txt"));
        assertFalse(isChecked(activity, "gamma.txt"));

        // All checks every row, the Target folder included.
        tapId(activity, R.id.btnFileMenu_All);
        assertTrue(isChecked(activity, "gamma.txt"));
        assertTrue(isChecked(activity, "Target/"));
    }

    @Test
    public void deleteAfterTheConfirmRemovesTheFilesFromDiskAndList() throws Exception {
        actMain activity = launch();
        longPress(activity, "alpha.txt");
        StartSupport.tapText(activity, "beta.txt");
        tapId(activity, R.id.btnFileMenu_Delete);
        // Reset after the menu tap, so the count below covers only toasts from the delete, which
        // must be exactly one.
        ShadowToast.reset();
        confirm(ShadowAlertDialog.getLatestAlertDialog());

        waitGone(activity, "alpha.txt");
        waitGone(activity, "beta.txt");
        assertFalse(new File(root, "alpha.txt").exists());
        assertFalse(new File(root, "beta.txt").exists());
        assertTrue(new File(root, "gamma.txt").exists());
        StartSupport.waitForText(activity, "gamma.txt");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Deleted.", ShadowToast.getTextOfLatestToast());
        // The waiting layer must be hidden again once the job is done.
        assertEquals(View.GONE, activity.findViewById(R.id.layerDialog_Main).getVisibility());
    }

    @Test
    public void renameGivesTheFileTheNewNameOnDiskAndInTheList() throws Exception {
        actMain activity = launch();
        longPress(activity, "alpha.txt");
        tapId(activity, R.id.btnFileMenu_Rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.edFileRenameNew);
        // The field holds the name without its extension; the extension is kept, so "omega" gives
        // omega.txt.
        assertEquals("alpha", name.getText().toString());
        name.setText("omega");
        confirm(dialog);

        StartSupport.waitForText(activity, "omega.txt");
        assertTrue(new File(root, "omega.txt").exists());
        assertFalse(new File(root, "alpha.txt").exists());
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "alpha.txt"));
    }

    @Test
    public void copyToAPickedFolderKeepsTheSource() throws Exception {
        actMain activity = launch();
        longPress(activity, "alpha.txt");
        tapId(activity, R.id.btnFileMenu_Copy);
        // Reset before picking, so only the copy's own toast is counted.
        ShadowToast.reset();
        pickFolder("Target");

        waitForToast("Copied.");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("a", read("Target/alpha.txt"));
        assertTrue(new File(root, "alpha.txt").exists());
        assertEquals(View.GONE, activity.findViewById(R.id.layerDialog_Main).getVisibility());
    }

    @Test
    public void moveToAPickedFolderTakesTheFileFromDiskAndList() throws Exception {
        actMain activity = launch();
        longPress(activity, "beta.txt");
        tapId(activity, R.id.btnFileMenu_Move);
        pickFolder("Target");

        waitGone(activity, "beta.txt");
        assertTrue(new File(root, "Target/beta.txt").exists());
        assertFalse(new File(root, "beta.txt").exists());
    }

    @Test
    public void renameOntoAnExistingNameChangesNothing() throws Exception {
        actMain activity = launch();
        longPress(activity, "alpha.txt");
        tapId(activity, R.id.btnFileMenu_Rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edFileRenameNew)).setText("beta");
        // Renaming alpha onto the existing beta must leave both files and both contents unchanged.
        confirm(dialog);

        assertEquals("a", read("alpha.txt"));
        assertEquals("b", read("beta.txt"));
        StartSupport.waitForText(activity, "alpha.txt");
    }

    @Test
    public void anExistingFileOfTheSameSizeIsKeptUnderSkipAndReplacedUnderOverwrite() throws Exception {
        // Target gets a same-size alpha (one byte, z) and a different-size beta (two bytes, zz).
        Files.write(new File(root, "Target/alpha.txt").toPath(), "z".getBytes());
        Files.write(new File(root, "Target/beta.txt").toPath(), "zz".getBytes());
        actMain activity = launch();
        longPress(activity, "alpha.txt");
        StartSupport.tapText(activity, "beta.txt");
        tapId(activity, R.id.btnFileMenu_Copy);
        pickFolder("Target");
        waitForToast("Copied.");
        // Under the default choice the same-size alpha is kept as z, while beta, whose size
        // differs, is replaced by b.
        assertEquals("z", read("Target/alpha.txt"));
        assertEquals("b", read("Target/beta.txt"));

        // The settings screen's "overwrite" choice (arrFileOverWrite position 1).
        prefs("file_overwrite", 1);
        ShadowToast.reset();
        // A fresh launch after the preference is changed; this time only alpha is copied, and
        // under overwrite the same-size target becomes a.
        activity = launch();
        longPress(activity, "alpha.txt");
        tapId(activity, R.id.btnFileMenu_Copy);
        pickFolder("Target");
        waitForToast("Copied.");
        assertEquals("a", read("Target/alpha.txt"));
    }

    @Test
    public void cancelInTheWaitingLayerStopsACopyAndLeavesNoPart() throws Exception {
        // A 64 MiB file (64L << 20 = 67,108,864 bytes), sized with setLength rather than written.
        try (RandomAccessFile big = new RandomAccessFile(new File(root, "big.txt"), "rw")) {
            big.setLength(64L << 20);
        }
        actMain activity = launch();
        longPress(activity, "big.txt");
        tapId(activity, R.id.btnFileMenu_Copy);
        // OK is clicked without pickFolder's settle, so the test can still catch the waiting layer
        // while the copy runs.
        openFolder("Target").findViewById(R.id.btnOk).performClick();

        View layer = activity.findViewById(R.id.layerDialog_Main);
        // Up to 5000 passes of idling the main looper with 1 ms sleeps, until the layer shows.
        for (int i = 0; i < 5000 && layer.getVisibility() != View.VISIBLE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(1);
        }
        // Cancel is found by the btn_cancel text inside the layer.
        StartSupport.findText(layer, activity.getString(R.string.btn_cancel)).performClick();
        for (int i = 0; i < 5; i++) {
            StartSupport.settle();
        }
        assertEquals(View.GONE, layer.getVisibility());
        // No partial copy may remain in Target, and the source keeps its full length.
        assertFalse(new File(root, "Target/big.txt").exists());
        assertEquals(64L << 20, new File(root, "big.txt").length());
    }
}

/*
 * Starts actMain on the root folder that MainScreenFixture prepares and checks the path bar,
 * reload, tab switching, Back, rotation and recreation, results from viewers and the pass lock.
 * The asserts fix the tab order: Files 0, History 1, 2, Bookmarks 3, Find 4. A viewer coming back
 * is played out step by step: main is stopped, the history pref is written, settings are reloaded,
 * the tabs are marked for refresh, a result is delivered, then main restarts. The small helpers
 * read the tabs and the page on screen, press Back and swipe the pager, and each lets the looper
 * run before returning.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.image.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.settings.TabRefresher;
import start.MainScreenFixture;
import start.StartSupport;

/** The main screen's own jobs: path bar, reload, tabs, back key, rotation, return from a viewer, pass lock. */
public class MainScreenTest extends MainScreenFixture {
    private static TabLayout tabs(actMain activity) {
        return activity.findViewById(R.id.tabMain);
    }

    private static boolean shown(actMain activity, String text) {
        // Searches the whole window, off-screen pager pages included, so it cannot tell which tab
        // shows a text; currentPage does that.
        return StartSupport.findText(activity.getWindow().getDecorView(), text) != null;
    }

    /** The rows of the page the pager shows (the other pages stay attached but off screen). */
    private static View currentPage(actMain activity) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        androidx.recyclerview.widget.RecyclerView inner = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
        return inner.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }

    private static void pressBack(actMain activity) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // 150 ms of looper time lets delayed back-key handling run, then settle finishes what it
        // started.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        StartSupport.settle();
    }

    /** A finger drag from right to left over the pager (the next tab). */
    private static void swipeLeft(actMain activity) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // Ten steps of a tenth of the width each, negative so the content moves left toward the
        // next page.
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-pager.getWidth() / 10f);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        pager.endFakeDrag();
        // One second of looper time lets the pager finish settling on the new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void aPathBarSegmentListsThatFolder() throws Exception {
        actMain activity = start().get();
        StartSupport.tapText(activity, "Comics/");
        StartSupport.waitForText(activity, "page1.png");

        StartSupport.tapText(activity, "books");
        StartSupport.waitForText(activity, "alpha.txt");
        // page1.png gone means the books listing replaced the Comics rows.
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "page1.png"));
    }

    @Test
    public void reloadListsAFileAddedMeanwhile() throws Exception {
        actMain activity = start().get();
        StartSupport.waitForText(activity, "alpha.txt");
        Files.write(new File(root, "gamma.txt").toPath(), "g".getBytes());
        // The list does not pick up a new file by itself; only Reload shows gamma.txt.
        assertFalse(shown(activity, "gamma.txt"));

        StartSupport.tapText(activity, "Reload");
        StartSupport.waitForText(activity, "gamma.txt");
    }

    @Test
    public void tabsSwitchByTapAndSwipeAndAReTapTogglesTheStorageBar() throws Exception {
        prefs("history", new File(root, "beta.png").getAbsolutePath());
        prefs("open_start", 0);
        actMain activity = start().get();
        ViewPager2 pager = activity.findViewById(R.id.viewPager);

        StartSupport.tapText(activity, "History");
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs(activity).getSelectedTabPosition());
        assertNotNull(StartSupport.findText(currentPage(activity), "beta.png"));

        swipeLeft(activity);
        StartSupport.settle();
        // One swipe from History (1) lands on tab 2.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(2, tabs(activity).getSelectedTabPosition());

        StartSupport.tapText(activity, "Find");
        assertEquals(4, pager.getCurrentItem());
        StartSupport.tapText(activity, "Files");
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(StartSupport.findText(currentPage(activity), "alpha.txt"));

        View storage = activity.findViewById(R.id.id_main_storage);
        assertEquals(View.VISIBLE, storage.getVisibility());
        // Tapping the already selected Files tab hides the storage bar, and a second tap shows it
        // again.
        StartSupport.tapText(activity, "Files");
        assertEquals(View.GONE, storage.getVisibility());
        StartSupport.tapText(activity, "Files");
        assertEquals(View.VISIBLE, storage.getVisibility());
    }

    @Test
    public void backGoesUpThenAsksBeforeLeaving() throws Exception {
        actMain activity = start().get();
        StartSupport.tapText(activity, "Comics/");
        StartSupport.waitForText(activity, "page1.png");

        pressBack(activity);
        StartSupport.waitForText(activity, "alpha.txt");

        // Up to the top folder (the one under "/"), then one more back asks.
        int levels = root.getAbsolutePath().split("/").length - 2;
        for (int i = 0; i < levels; i++) {
            pressBack(activity);
            // No dialog may show while Back is still going up.
            assertNull(ShadowDialog.getLatestDialog());
        }
        pressBack(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The question is showing but nothing finishes until it is answered.
        assertFalse(activity.isFinishing());
        ((AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheFolderAndTheTab() throws Exception {
        ActivityController<actMain> controller = start();
        StartSupport.tapText(controller.get(), "Comics/");
        StartSupport.waitForText(controller.get(), "page1.png");
        StartSupport.tapText(controller.get(), "Bookmarks");

        // Turning the device: the screen takes the change itself and stays as it is.
        actMain before = controller.get();
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        StartSupport.settle();
        // The same activity after the orientation change means the screen handled it without being
        // recreated.
        assertSame(before, controller.get());
        assertEquals(3, tabs(before).getSelectedTabPosition());

        // A change it does not take (recreate): the same tab and folder come back.
        controller.recreate();
        StartSupport.settle();
        actMain activity = controller.get();
        assertEquals(3, tabs(activity).getSelectedTabPosition());
        assertEquals(3, ((ViewPager2) activity.findViewById(R.id.viewPager)).getCurrentItem());

        StartSupport.tapText(activity, "Files");
        // Files still lists Comics after the recreation.
        StartSupport.waitForText(activity, "page1.png");
    }

    @Test
    public void aFileAViewerAddsShowsInTheHistoryTab() throws Exception {
        ActivityController<actMain> controller = start();
        actMain activity = controller.get();
        StartSupport.tapText(activity, "alpha.txt");
        Intent reader = StartSupport.startedScreen(activity);
        assertNotNull(reader);

        // The reader covers the main screen, records the file in the history and marks the tabs.
        controller.pause().stop();
        String record = reader.getStringExtra("file");
        // Writes the reader's "file" extra as the history, the record the reader would have added.
        prefs("history", record);
        app.settings.AppSettings.loadSettings(activity);
        TabRefresher.refreshAllTabs();
        // The reader's result must arrive before main resumes so it is handled on return.
        Shadows.shadowOf(activity).receiveResult(reader, android.app.Activity.RESULT_OK, null);
        controller.restart().resume();
        StartSupport.settle();

        swipeLeft(activity);
        StartSupport.settle();
        // One swipe from Files lands on History, which must already list alpha.txt.
        assertEquals(1, tabs(activity).getSelectedTabPosition());
        assertNotNull(StartSupport.findText(currentPage(activity), "alpha.txt"));
    }

    @Test
    public void withNoPasswordTheTabsComeAtOnce() throws Exception {
        actMain activity = start().get();
        assertNull(StartSupport.startedScreen(activity));
        // With no password the pager gets its adapter during start.
        assertNotNull(((ViewPager2) activity.findViewById(R.id.viewPager)).getAdapter());
        StartSupport.waitForText(activity, "alpha.txt");
    }

    @Test
    public void withAPasswordThePassLockComesFirstAndTheTabsWait() throws Exception {
        prefs("app_password", "1234");
        actMain activity = start().get();
        Intent lock = StartSupport.startedScreen(activity);
        assertNotNull(lock);
        assertEquals("com.alvario.easyview.actPassDialog", lock.getComponent().getClassName());
        // Until the pass lock answers, the pager has no adapter and no file rows are shown.
        assertNull(((ViewPager2) activity.findViewById(R.id.viewPager)).getAdapter());
        assertFalse(shown(activity, "alpha.txt"));

        // The right PIN: the pass lock answers 2300 and the tabs come.
        Shadows.shadowOf(activity).receiveResult(lock, 2300, null);
        StartSupport.waitForText(activity, "alpha.txt");
    }

    @Test
    public void withAnotherStartTabFilesOpensTheStartFolderAndARecreationKeepsTheTab() throws Exception {
        // Makes History (tab 1) the tab the screen starts on.
        prefs("menu_tab_start", 1);
        ActivityController<actMain> controller = start();
        assertEquals(1, tabs(controller.get()).getSelectedTabPosition());
        // Nothing was opened in the folder tab yet: it opens the start folder.
        StartSupport.tapText(controller.get(), "Files");
        StartSupport.tapText(controller.get(), "Comics/");
        StartSupport.waitForText(controller.get(), "page1.png");

        controller.recreate();
        StartSupport.settle();
        actMain activity = controller.get();
        // After recreation the screen stays on Files (0), not the start tab, and still lists
        // Comics.
        assertEquals(0, tabs(activity).getSelectedTabPosition());
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.viewPager)).getCurrentItem());
        assertNotNull(StartSupport.findText(currentPage(activity), "page1.png"));
    }

    @Test
    public void backClosesTheSelectionFirstAndFollowsTheBackKeyMode() throws Exception {
        // A long press starts the selection; back closes its menu and stays in the folder.
        actMain activity = start().get();
        // The long press starts the selection, whose menu shows "Delete".
        longPress(StartSupport.waitForText(activity, "alpha.txt"));
        StartSupport.waitForText(activity, "Delete");
        pressBack(activity);
        assertFalse(shown(activity, "Delete"));
        assertTrue(shown(activity, "alpha.txt"));
        assertNull(ShadowDialog.getLatestDialog());

        // Mode 4: a short back does nothing.
        prefs("back_key", 4);
        // Reloading the settings makes the running screen use the back key mode just written.
        app.settings.AppSettings.loadSettings(activity);
        pressBack(activity);
        assertTrue(shown(activity, "alpha.txt"));
        assertFalse(activity.isFinishing());

        // Mode 5: up, and at the top out without a question.
        prefs("back_key", 5);
        app.settings.AppSettings.loadSettings(activity);
        StartSupport.tapText(activity, "Comics/");
        StartSupport.waitForText(activity, "page1.png");
        pressBack(activity);
        StartSupport.waitForText(activity, "alpha.txt");
        // One more part than the earlier count, so the loop can go up to / and press once more; it
        // stops as soon as the screen finishes.
        int levels = root.getAbsolutePath().split("/").length - 1;
        for (int i = 0; i < levels && !activity.isFinishing(); i++) {
            pressBack(activity);
        }
        assertTrue(activity.isFinishing());
        // Mode 5 leaves without a question dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backInModeOneLeavesAtOnce() throws Exception {
        prefs("back_key", 1);
        actMain activity = start().get();
        StartSupport.tapText(activity, "Comics/");
        StartSupport.waitForText(activity, "page1.png");
        pressBack(activity);
        // Mode 1 finishes even from a subfolder, without going up.
        assertTrue(activity.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCancelledPassLockClosesTheApp() throws Exception {
        prefs("app_password", "1234");
        actMain activity = start().get();
        Intent lock = StartSupport.startedScreen(activity);
        Shadows.shadowOf(activity).receiveResult(lock, android.app.Activity.RESULT_CANCELED, null);
        StartSupport.settle();
        assertTrue(activity.isFinishing());
        // A cancelled pass lock finishes the screen before the pager ever gets its adapter.
        assertNull(((ViewPager2) activity.findViewById(R.id.viewPager)).getAdapter());
    }

    @Test
    public void reloadKeepsTheFirstRowShown() throws Exception {
        // 80 files, file10 to file89, make the list long enough to scroll.
        for (int i = 10; i < 90; i++) {
            Files.write(new File(root, "file" + i + ".txt").toPath(), "f".getBytes());
        }
        actMain activity = start().get();
        StartSupport.waitForText(activity, "alpha.txt");
        androidx.recyclerview.widget.RecyclerView list = currentPage(activity).findViewById(R.id.lvMainFile);
        list.scrollToPosition(50);
        StartSupport.settle();
        androidx.recyclerview.widget.LinearLayoutManager rows = (androidx.recyclerview.widget.LinearLayoutManager) list.getLayoutManager();
        int first = rows.findFirstVisibleItemPosition();
        // More than 20 shows the scroll really moved the list.
        assertTrue(first > 20);

        Files.write(new File(root, "zeta.txt").toPath(), "z".getBytes());
        StartSupport.tapText(activity, "Reload");
        // 84 rows: the 80 numbered files, zeta.txt, and three rows from the fixture's files.
        assertEquals(84, list.getAdapter().getItemCount());
        // Reload keeps the same first visible row instead of jumping to the top.
        assertEquals(first, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void theHistoryTabShownWhenAViewerReturnsShowsWhatItAdded() throws Exception {
        String beta = new File(root, "beta.png").getAbsolutePath();
        prefs("history", beta);
        prefs("open_start", 0);
        ActivityController<actMain> controller = start();
        actMain activity = controller.get();
        StartSupport.tapText(activity, "History");
        StartSupport.tapText(activity, "beta.png");
        Intent viewer = StartSupport.startedScreen(activity);
        assertNotNull(viewer);

        controller.pause().stop();
        // The viewer put alpha.txt on top of beta.png in the history.
        prefs("history", new File(root, "alpha.txt").getAbsolutePath() + "\n" + beta);
        app.settings.AppSettings.loadSettings(activity);
        TabRefresher.refreshAllTabs();
        Shadows.shadowOf(activity).receiveResult(viewer, android.app.Activity.RESULT_OK, null);
        controller.restart().resume();
        StartSupport.settle();

        // History stays the selected tab after the return and lists alpha.txt, the file the viewer
        // added.
        assertEquals(1, tabs(activity).getSelectedTabPosition());
        assertNotNull(StartSupport.findText(currentPage(activity), "alpha.txt"));
    }

    @Test
    public void theHistoryTabKeepsTheHistorySizeSet() throws Exception {
        deviceStorage();
        write("gamma.txt", "g".getBytes());
        write("delta.txt", "d".getBytes());
        ActivityController<actMain> main = start();
        actOption option = openOptions(openReader(main, "alpha.txt").get()).get();
        StartSupport.tapText(option, "Application");
        StartSupport.tapText(option, "History size");
        AlertDialog size = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) StartSupport.findText(size.getWindow().getDecorView(), "100")).setText("2");
        confirm(size);
        for (String name : new String[] {"gamma.txt", "delta.txt"}) {
            main.restart().resume();
            ActivityController<app.reader.ReaderActivity> reader = openReader(main, name);
            // Settles up to 100 times until the text is loaded, so the reader has opened the file
            // before it is closed.
            for (int i = 0; i < 100 && ((com.alvario.easyview.ezview.TEzViewText) reader.get().findViewById(R.id.EzViewText)).getCount() == 0; i++) {
                StartSupport.settle();
            }
            reader.pause().stop().destroy();
        }
        main.restart().resume();
        StartSupport.settle();

        StartSupport.tapText(main.get(), "History");
        assertNotNull(StartSupport.findText(currentPage(main.get()), "delta.txt"));
        assertNotNull(StartSupport.findText(currentPage(main.get()), "gamma.txt"));
        // With a history size of 2, opening gamma.txt and then delta.txt pushed out alpha.txt, the
        // file opened first.
        assertNull(StartSupport.findText(currentPage(main.get()), "alpha.txt"));
    }
}

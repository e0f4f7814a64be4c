/*
 * Tests of the main screen's favourites, bookmarks and history tabs. Each starts from the
 * fixture's launch, then finds rows by the first line of their text, walking the window's view
 * tree. Views that are invisible or outside the window are skipped, because the pager keeps the
 * other tabs' pages attached. Bookmarks and history are seeded before launch as newline-joined
 * CatalogEntry strings written through prefs. Favourites are added with long-press menus. Results
 * are checked on screen and in the stored preference values. Those values are read back after
 * close() in the deletion tests.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import java.io.File;

import app.util.CatalogEntry;
import start.MainScreenFixture;
import start.StartSupport;

/** The main screen's favourites, bookmarks and history tabs, driven from the app's start. */
public class FavoritesHistoryTest extends MainScreenFixture {
    /** The view showing the text on the screen (the pager keeps the other tabs' pages beside it), or null. */
    private static View onScreen(View view, String text) {
        // An invisible view hides its whole subtree, so the search does not descend into its
        // children.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // getGlobalVisibleRect returns false for a view lying outside the window, which rules out
        // the neighbouring pager pages. Only the first line is compared, so a text "beta.png\n…"
        // still matches "beta.png".
        if (view instanceof android.widget.TextView && view.getGlobalVisibleRect(new android.graphics.Rect())
                && ((android.widget.TextView) view).getText().toString().split("\n")[0].equals(text)) {
            return view;
        }
        // Depth-first in child order; the first match found is returned.
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = onScreen(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(actMain activity, String text) {
        return onScreen(activity.getWindow().getDecorView(), text) != null;
    }

    /**
     * Up to 100 tries, each idling the main looper so posted work can run, with 50 ms sleeps,
     * about five seconds in all before failing with the missing text.
     */
    private static View waitOnScreen(actMain activity, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            View view = onScreen(activity.getWindow().getDecorView(), text);
            if (view != null) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not on screen: \"" + text + "\"");
    }

    private static void tap(actMain activity, String text) throws Exception {
        tap(waitOnScreen(activity, text));
    }

    private static void longPress(actMain activity, String text) throws Exception {
        longPress(waitOnScreen(activity, text));
    }

    /** The selection menu's Delete, confirmed. */
    private static void deleteSelected(actMain activity) throws Exception {
        StartSupport.tapText(activity, "Delete");
        confirm(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void favouritesAddListFilterAndRemove() throws Exception {
        actMain activity = launch();
        // One file and one folder, so each filter below leaves exactly one of them shown.
        longPress(activity, "beta.png");
        pickMenu(activity, "Add to favorites");
        longPress(activity, "Comics/");
        pickMenu(activity, "Add to favorites");

        StartSupport.tapText(activity, "Favorites");
        waitOnScreen(activity, "beta.png");
        waitOnScreen(activity, "Comics/");

        // shows ignores rows outside the window, so these checks see only the current Favorites
        // page.
        pickMenu(activity, "Show favorite folders");
        assertTrue(shows(activity, "Comics/"));
        assertFalse(shows(activity, "beta.png"));
        pickMenu(activity, "Show favorite files");
        assertTrue(shows(activity, "beta.png"));
        assertFalse(shows(activity, "Comics/"));

        longPress(activity, "beta.png");
        pickMenu(activity, "Remove from favorites");
        assertFalse(shows(activity, "beta.png"));
        // Removal must reach the stored favourites too, while the folder's entry stays stored.
        assertFalse(stored("favorites").contains("beta.png"));
        assertTrue(stored("favorites").contains("Comics"));

        // A favourite folder opens in the file list tab.
        pickMenu(activity, "Show all favorites");
        tap(activity, "Comics/");
        // page1.png is a file inside Comics, so seeing it shows that the list has entered the
        // folder.
        waitOnScreen(activity, "page1.png");
    }

    /**
     * Builds a stored record line: value 0 is the absolute path under root, then the page and the
     * page count, so CatalogEntry.parse can read it back.
     */
    private String record(String name, int page, int pages) {
        CatalogEntry entry = new CatalogEntry().setValue(0, new File(root, name).getAbsolutePath()).setPage(page);
        entry.ensurePageCount(pages);
        return entry.toString();
    }

    @Test
    public void bookmarksListedAndDroppedWithTheirDeletedFile() throws Exception {
        // As the reader and the image viewer leave them: newest first, one per line.
        prefs("bookmarks", record("alpha.txt", 4, 10) + "\n" + record("beta.png", 2, 3) + "\n" + record("beta.png", 0, 3));
        // beta.png carries two bookmarks, at pages 2 and 0, so deleting the file must drop both
        // lines and leave only alpha's.
        actMain activity = launch();
        StartSupport.tapText(activity, "Bookmarks");
        waitOnScreen(activity, "beta.png");
        // A bookmark opens its file at the bookmarked place.
        tap(activity, "alpha.txt");
        android.content.Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        // The started screen gets the entry as a string extra; parsed back, its page is the
        // bookmarked 4.
        assertEquals(4, CatalogEntry.parse(reader.getStringExtra("file")).getPage());

        longPress(activity, "beta.png");
        deleteSelected(activity);

        assertFalse(new File(root, "beta.png").exists());
        assertFalse(shows(activity, "beta.png"));
        assertTrue(shows(activity, "alpha.txt"));
        // The stored bookmarks are read only after the screen is closed.
        close();
        assertFalse(stored("bookmarks").contains("beta.png"));
        // Of the three seeded lines, exactly one remains.
        assertEquals(1, stored("bookmarks").split("\n").length);
    }

    @Test
    public void historyListsTheOpenedFilesNewestFirstAndOpensThem() throws Exception {
        // beta.png comes first in the stored order, which the screen must keep.
        prefs("history", record("beta.png", 2, 3) + "\n" + record("alpha.txt", 0, 1));
        actMain activity = launch();
        StartSupport.tapText(activity, "History");
        int[] beta = new int[2];
        int[] alpha = new int[2];
        waitOnScreen(activity, "beta.png").getLocationInWindow(beta);
        waitOnScreen(activity, "alpha.txt").getLocationInWindow(alpha);
        // Index 1 is the y position in the window; a smaller y puts beta above alpha, matching the
        // stored newest-first order.
        assertTrue(beta[1] < alpha[1]);

        tap(activity, "alpha.txt");
        android.content.Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        // getName of the parsed extra gives back the absolute path that record stored as value 0.
        assertEquals(new File(root, "alpha.txt").getAbsolutePath(), CatalogEntry.parse(reader.getStringExtra("file")).getName());
    }

    @Test
    public void aDeletedFolderTakesTheBookmarksAndHistoryOfItsFilesAlong() throws Exception {
        // Records for a file inside Comics and for alpha.txt in both lists; only the Comics ones
        // should go with the folder.
        prefs("bookmarks", record("Comics/page1.png", 1, 2) + "\n" + record("alpha.txt", 0, 1));
        prefs("history", record("Comics/page1.png", 1, 2) + "\n" + record("alpha.txt", 0, 1));
        actMain activity = launch();
        longPress(activity, "Comics/");
        deleteSelected(activity);
        assertFalse(new File(root, "Comics").exists());
        close();

        assertFalse(stored("bookmarks").contains("page1.png"));
        assertFalse(stored("history").contains("page1.png"));
        assertTrue(stored("bookmarks").contains("alpha.txt"));
        assertTrue(stored("history").contains("alpha.txt"));
    }
}

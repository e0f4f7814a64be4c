/*
 * Tests the main screen's sort dialog, file type filter and find tab, driven through Robolectric's
 * dialogs, tabs and clicks over a small folder of real files. waitIn polls the main looper because
 * find results arrive from a background search. findByName drives FileSearch directly and waits on
 * a latch, to check that a listing during a find leaves the find running and that file sizes above
 * 2 GB survive.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.util.FileExtensions;
import app.util.FileSearch;
import app.util.SearchMode;

import com.alvario.easyview.image.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import start.MainScreenFixture;
import start.StartSupport;

/** The main screen's sort, file type filter and find tab, used as a user does from the start. */
public class SortFindTest extends MainScreenFixture {
    /**
     * Replaces the fixture's files with one folder, one text file and one image, so sorting and
     * filtering have each kind.
     */
    @Override
    protected void makeFiles() throws Exception {
        new File(root, "Comics").mkdir();
        write("alpha.txt", "a".getBytes());
        write("beta.png", new byte[] {1});
    }

    private static void click(AlertDialog dialog, int id) throws Exception {
        // A missing id fails here with a clear assertion rather than a null click.
        View view = dialog.findViewById(id);
        assertNotNull(view);
        view.performClick();
        StartSupport.settle();
    }

    /** Waits until the view shows the text (results come from a background search), at most 10 s. */
    private static View waitIn(View view, String text) throws Exception {
        // 200 rounds of 50 ms, so at most 10 seconds.
        for (int i = 0; i < 200; i++) {
            // Runs the work the background search posted to the main thread, so its results reach
            // the views.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            View found = StartSupport.findText(view, text);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        // The failure message lists every text in the view with its visibility.
        throw new AssertionError("no visible \"" + text + "\" in " + texts(view));
    }

    private static String texts(View view) {
        if (view instanceof android.widget.TextView) {
            // Visibility prints as its constant: 0 visible, 4 invisible, 8 gone.
            return ((android.widget.TextView) view).getText() + "(" + view.getVisibility() + ") ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    @Test
    public void theChosenSortIsKeptAndOrdersTheList() throws Exception {
        actMain activity = launch();
        // The list starts in its default order, alpha.txt above beta.png.
        assertTrue(top(activity, "alpha.txt") < top(activity, "beta.png"));

        pickMenu(activity, activity.getString(R.string.menu_sort));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        // With this choice the folder comes first and beta.png moves above alpha.txt; the choice
        // is stored as 1.
        click(sort, R.id.rgFileSort_name_folder);
        confirm(sort);

        assertEquals(1, storedInt("view_file_sort"));
        assertTrue(top(activity, "Comics/") < top(activity, "beta.png"));
        assertTrue(top(activity, "beta.png") < top(activity, "alpha.txt"));
    }

    @Test
    public void theFileTypeFilterIsKeptAndHidesTheOtherKinds() throws Exception {
        actMain activity = launch();
        StartSupport.waitForText(activity, "alpha.txt");

        pickMenu(activity, activity.getString(R.string.menu_sort));
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        click(sort, R.id.btnFileFilter_Select);
        AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
        // After this box is toggled, text files are hidden while the folder and the image stay.
        click(types, R.id.chkFileFilter_Text);
        confirm(types);
        confirm(sort);

        StartSupport.waitForText(activity, "beta.png");
        StartSupport.waitForText(activity, "Comics/");
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "alpha.txt"));

        // A new start keeps the filter.
        actMain again = launch();
        StartSupport.waitForText(again, "beta.png");
        assertNull(StartSupport.findText(again.getWindow().getDecorView(), "alpha.txt"));
    }

    @Test
    public void theFindTabFindsByContentAndNameUnderAFolderAndOpensAResult() throws Exception {
        File notes = new File(root, "notes");
        notes.mkdir();
        Files.write(new File(notes, "story.txt").toPath(), "Once a dragon slept here.".getBytes());
        Files.write(new File(notes, "dragon.png").toPath(), new byte[] {1});
        Files.write(new File(root, "dragon-elsewhere.txt").toPath(), "dragon".getBytes());
        actMain activity = launch();
        // The folder opened last is where the folder picker of the find type starts.
        StartSupport.tapText(activity, "notes/");
        StartSupport.waitForText(activity, "story.txt");

        ((TabLayout) activity.findViewById(R.id.tabMain)).getTabAt(4).select();
        StartSupport.settle();
        View page = findVisible(activity.getWindow().getDecorView(), R.id.edFile_FindText);
        // Climbs from the find field to its page, so the later lookups stay within the find page.
        while (page.getId() != R.id.layerMainPage) {
            page = (View) page.getParent();
        }
        findVisible(page, R.id.btnFile_FindType).performClick();
        StartSupport.settle();
        AlertDialog type = ShadowAlertDialog.getLatestAlertDialog();
        // Find in the current folder and in all kinds. The folder picker that opens next starts at
        // notes, and OK keeps it.
        click(type, R.id.chkFindOption_FindPathCur);
        click(type, R.id.rgFindOption_all);
        confirm(type);
        AlertDialog folder = ShadowAlertDialog.getLatestAlertDialog();
        click(folder, R.id.btnOk);

        ((EditText) findVisible(page, R.id.edFile_FindText)).setText("Dragon");
        findVisible(page, R.id.btnFile_Find).performClick();
        waitIn(page, "dragon.png");
        View story = waitIn(page, "story.txt");
        assertNull(StartSupport.findText(page, "dragon-elsewhere.txt"));

        // Climbs from the text to the nearest clickable view, the result row.
        while (!story.isClickable()) {
            story = (View) story.getParent();
        }
        story.performClick();
        StartSupport.settle();
        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        // The reader gets the found file's path in its "file" extra, and not the image.
        assertTrue(reader.getStringExtra("file").contains(new File(notes, "story.txt").getAbsolutePath()));
        assertFalse(reader.getStringExtra("file").contains("dragon.png"));
    }

    /** Finds by name under the folder as the find tab does; onFirstFound runs when the first file is found. */
    private static List<String> findByName(File folder, String pattern, Runnable onFirstFound) throws Exception {
        // Synchronized because the listener is called from the search's thread while the test
        // thread reads the list.
        List<String> found = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch finished = new CountDownLatch(1);
        FileSearch.setSearchMode(SearchMode.FILENAME);
        new FileSearch().startSearch(RuntimeEnvironment.getApplication(), folder.getAbsolutePath(), FileExtensions.getAllExtensions(),
                FileExtensions.getTextAndHtmlExtensions(), pattern, new FileSearch.SearchListener() {
            @Override
            public void onSearchFinished(FileSearch search) {
                finished.countDown();
            }

            @Override
            public void onFileFound(FileSearch search, String path) {
                // Runs on each onFileFound that comes before any results were added, so at least
                // once for a search that finds something.
                if (found.isEmpty()) {
                    onFirstFound.run();
                }
            }

            @Override
            public void onResultsFound(FileSearch search, List<String> values) {
                found.addAll(values);
            }
        });
        // The search must finish within 10 seconds.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        return found;
    }

    /** A folder listing (another FileSearch) while a find runs leaves the find running to its end. */
    @Test
    public void aListingDuringAFindLeavesTheFindRunning() throws Exception {
        File many = new File(root, "many");
        many.mkdir();
        // Thirty files page0.txt to page29.txt, all matching "page".
        for (int i = 0; i < 30; i++) {
            Files.write(new File(many, "page" + i + ".txt").toPath(), "x".getBytes());
        }
        Context context = RuntimeEnvironment.getApplication();
        // The listing starts once the first file is found, and the find must still deliver all 30.
        assertEquals(30, findByName(many, "page", () -> new FileSearch().listDirectory(context, root.getAbsolutePath())).size());
    }

    /** A found file keeps its whole size, which the size sort compares, also past 2 GB. */
    @Test
    public void aFoundFileOfMoreThan2GbKeepsItsSize() throws Exception {
        File big = new File(root, "big.txt");
        try (java.io.RandomAccessFile file = new java.io.RandomAccessFile(big, "rw")) {
            // 3L << 30 is 3,221,225,472 bytes, past the int maximum of 2,147,483,647.
            file.setLength(3L << 30);
        }
        List<String> found = findByName(root, "big", () -> { });
        assertEquals(1, found.size());
        // The found entry is parsed back and its start offset must hold the full long size.
        assertEquals(3L << 30, app.util.CatalogEntry.parse(found.get(0)).getStartOffset());
    }
}

/*
 * Checks actMain's start screen against the files the fixture puts in the start folder: the
 * listing follows the stored sort setting, a folder row replaces the listing with that folder's
 * contents and Up brings the old one back, and a tap on a file starts the reader or the image
 * viewer with the file's path in the "file" extra.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

import start.MainScreenFixture;
import start.StartSupport;

/** The start: the start folder's listing in the chosen order, folder taps, opening files. */
public class MainStartTest extends MainScreenFixture {
    @Test
    public void launchShowsTheStartFolderInTheChosenOrder() throws Exception {
        // The list sort setting: by name, descending (arrViewFileSort position 1).
        prefs("view_file_sort", 1);
        // The preference is written before launch so that the first listing already uses it.
        actMain activity = launch();

        // The folder row sits above both files, and with the descending name sort beta.png comes
        // before alpha.txt.
        assertTrue(top(activity, "Comics/") < top(activity, "beta.png"));
        assertTrue(top(activity, "beta.png") < top(activity, "alpha.txt"));
    }

    @Test
    public void aFolderTapListsItAndUpComesBack() throws Exception {
        actMain activity = launch();
        StartSupport.tapText(activity, "Comics/");
        StartSupport.waitForText(activity, "page1.png");
        // alpha.txt is in the start folder, so its absence shows that the Comics listing replaced
        // the old rows rather than being added below them.
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "alpha.txt"));

        StartSupport.tapText(activity, "Up");
        StartSupport.waitForText(activity, "alpha.txt");
    }

    @Test
    public void aTextFileOpensTheReaderAndAnImageTheImageViewer() throws Exception {
        actMain activity = launch();
        StartSupport.tapText(activity, "alpha.txt");
        // startedScreen gives back the intent of the screen the activity asked to start, so the
        // test inspects the request instead of a running reader.
        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        // contains only asks that the absolute path appear somewhere in the extra.
        assertTrue(reader.getStringExtra("file").contains(new File(root, "alpha.txt").getAbsolutePath()));

        StartSupport.tapText(activity, "beta.png");
        Intent viewer = StartSupport.startedScreen(activity);
        assertEquals("com.alvario.easyview.actViewImage", viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("file").contains(new File(root, "beta.png").getAbsolutePath()));
    }
}

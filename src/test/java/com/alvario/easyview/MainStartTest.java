package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import start.StartSupport;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File root;

    @Before
    public void makeFolder() throws Exception {
        root = temp.newFolder("books");
        new File(root, "Comics").mkdir();
        Files.write(new File(root, "Comics/page1.png").toPath(), new byte[] {1, 2});
        Files.write(new File(root, "alpha.txt").toPath(), "a".getBytes());
        Files.write(new File(root, "beta.png").toPath(), new byte[] {1});
        StartSupport.grantPermissions();
        StartSupport.setStartFolder(root.getAbsolutePath());
    }

    private actMain launch() throws Exception {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        StartSupport.settle();
        return activity;
    }

    private int top(actMain activity, String text) throws Exception {
        int[] xy = new int[2];
        StartSupport.waitForText(activity, text).getLocationInWindow(xy);
        return xy[1];
    }

    @Test
    public void launchShowsTheStartFolderInTheChosenOrder() throws Exception {
        // The list sort setting: by name, descending (arrViewFileSort position 1).
        RuntimeEnvironment.getApplication().getSharedPreferences("easyview_settings", Context.MODE_PRIVATE)
                .edit().putInt("view_file_sort", 1).commit();
        actMain activity = launch();

        assertTrue(top(activity, "Comics/") < top(activity, "beta.png"));
        assertTrue(top(activity, "beta.png") < top(activity, "alpha.txt"));
    }

    @Test
    public void aFolderTapListsItAndUpComesBack() throws Exception {
        actMain activity = launch();
        StartSupport.tapText(activity, "Comics/");
        StartSupport.waitForText(activity, "page1.png");
        assertNull(StartSupport.findText(activity.getWindow().getDecorView(), "alpha.txt"));

        StartSupport.tapText(activity, "Up");
        StartSupport.waitForText(activity, "alpha.txt");
    }

    @Test
    public void aTextFileOpensTheReaderAndAnImageTheImageViewer() throws Exception {
        actMain activity = launch();
        StartSupport.tapText(activity, "alpha.txt");
        Intent reader = StartSupport.startedScreen(activity);
        assertEquals("app.reader.ReaderActivity", reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("file").contains(new File(root, "alpha.txt").getAbsolutePath()));

        StartSupport.tapText(activity, "beta.png");
        Intent viewer = StartSupport.startedScreen(activity);
        assertEquals("com.alvario.easyview.actViewImage", viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("file").contains(new File(root, "beta.png").getAbsolutePath()));
    }
}

package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.alvario.easyview.actMain;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

import start.MainScreenFixture;
import start.StartSupport;

/** The text reader, opened as a user does: a tap on a text file in the main screen's list. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ReaderTest extends MainScreenFixture {
    @Override
    protected void makeFiles() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 400; i++) {
            text.append("Line ").append(i).append(i == 250 ? " needle" : "").append('\n');
        }
        write("story.txt", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The app is installed under its uid, as on a device (the storage access check looks it up). */
    @org.junit.Before
    public void installedUnderItsUid() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        org.robolectric.shadows.ShadowEnvironment.addExternalDir(temp.getRoot().getAbsolutePath());
    }

    /** Taps the file in the list and starts the reader with the intent the main screen started. */
    private ActivityController<ReaderActivity> open(actMain main, String name) throws Exception {
        StartSupport.tapText(main, name);
        Intent intent = StartSupport.startedScreen(main);
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        StartSupport.settle();
        return reader;
    }

    private static TEzViewText view(ReaderActivity reader) {
        return reader.findViewById(R.id.EzViewText);
    }

    @Test
    public void theFirstPageShows() throws Exception {
        actMain m = launch();
        String e1; try { e1 = "" + android.os.Environment.isExternalStorageManager(); } catch (Throwable t) { e1 = t.toString(); t.printStackTrace(); }
        System.err.println("DBG0 ready=" + app.settings.AppSettings.isStorageReady() + " esm=" + e1 + " perm=" + m.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE));
        ActivityController<ReaderActivity> reader = open(m, "story.txt");
        TEzViewText view = view(reader.get());
        for (int i = 0; i < 40 && view.getInfo_PageMax() == 0; i++) {
            StartSupport.settle();
        }
        System.err.println("DBG current=" + app.settings.AppSettings.currentFile + " name=" + view.getFileName() + " loading=" + view.isLoading() + " max=" + view.getInfo_PageMax() + " ready=" + app.settings.AppSettings.isStorageReady() + " history=" + app.settings.AppSettings.getReadPosition() + " extra=" + reader.get().getIntent().getStringExtra("file") + " w=" + view.getWidth() + " h=" + view.getHeight() + " count=" + view.getCount() + " pl=" + view.getPageLine() + " status=" + app.settings.StorageHelper.getManager().getStatus());
        assertTrue(view.getFileName().contains("story.txt"));
        assertEquals(0, view.getInfo_Page());
        assertTrue(view.getInfo_PageMax() > 1);
    }
}

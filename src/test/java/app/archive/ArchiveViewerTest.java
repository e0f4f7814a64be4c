package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.image.R;

import net.lingala.zip4j.ZipFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

import start.MainScreenFixture;
import start.StartSupport;

/**
 * Archives opened from a tap in the main screen: a zip of two images, p1.png (40x60) and
 * p2.png (30x50), shown by the image viewer page by page.
 */
public class ArchiveViewerTest extends MainScreenFixture {
    private ActivityController<actMain> main;
    private ActivityController<actViewImage> viewer;

    @Override
    protected void makeFiles() throws Exception {
        File p1 = image("p1.png", 40, 60);
        File p2 = image("p2.png", 30, 50);
        new ZipFile(new File(root, "pages.zip")).addFiles(java.util.Arrays.asList(p1, p2));
        p1.delete();
        p2.delete();
    }

    private File image(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(temp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        }
        return file;
    }

    private actViewImage open(String name) throws Exception {
        main = start();
        StartSupport.tapText(main.get(), name);
        Intent intent = StartSupport.startedScreen(main.get());
        assertEquals("com.alvario.easyview.actViewImage", intent.getComponent().getClassName());
        main.pause().stop();
        viewer = Robolectric.buildActivity(actViewImage.class, intent).setup();
        StartSupport.settle();
        return viewer.get();
    }

    @After
    public void closeViewer() {
        if (viewer != null && !viewer.get().isDestroyed()) {
            viewer.pause().stop().destroy();
        }
    }

    private static String shown(actViewImage activity) {
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        Drawable drawable = view.getDrawable();
        assertNotNull(drawable);
        return drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    private static void next(actViewImage activity) throws Exception {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        StartSupport.settle();
    }

    @Test
    public void aZipOfImagesPagesThrough() throws Exception {
        actViewImage activity = open("pages.zip");
        assertEquals("40x60", shown(activity));
        next(activity);
        assertEquals("30x50", shown(activity));
    }
}

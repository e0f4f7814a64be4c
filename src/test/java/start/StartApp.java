/*
 * Drives one start of the app under Robolectric and saves what the window then shows. StartSupport
 * sets the folder and grants the permissions before the activity is built, because setup() takes
 * the activity through create, start and resume in one call. settle() then idles the main looper,
 * so messages posted in the meantime are run before the texts are read and the view is drawn.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvario.easyview.actMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as a user opens it (actMain, the launcher screen) on the folder named by the
 * system property start.folder (a folder with a few files of its own when none is given), then
 * leaves the visible texts of the window in target/start/texts.txt and a screenshot in
 * target/start/screen.png. README: mvn test -Dtest=StartApp -Dstart.folder=/some/folder
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void startOnFolder() throws Exception {
        String folder = System.getProperty("start.folder", "");
        // An empty or absent property gives a fresh temporary folder with one subfolder and two
        // files; the png holds a single byte, so it is no real image.
        if (folder.isEmpty()) {
            File dir = Files.createTempDirectory("start").toFile();
            new File(dir, "Comics").mkdir();
            Files.write(new File(dir, "notes.txt").toPath(), "Hello".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "picture.png").toPath(), new byte[] {1});
            folder = dir.getAbsolutePath();
        }
        StartSupport.grantPermissions();
        StartSupport.setStartFolder(folder);

        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        StartSupport.settle();

        File out = new File("target/start");
        out.mkdirs();
        StringBuilder texts = new StringBuilder();
        collectTexts(activity.getWindow().getDecorView(), texts);
        Files.write(new File(out, "texts.txt").toPath(), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("Visible texts:\n" + texts);

        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws for a width or height of 0, which a view that was never laid
        // out reports; the floor of 1 gives a blank 1x1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    public static void collectTexts(View view, StringBuilder texts) {
        // A view that is not VISIBLE stops the walk for its whole subtree, so texts under a GONE
        // or INVISIBLE parent are never listed; the rest come out in depth-first tree order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

package start;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the settings a user would have made before a start, and waiting for the app's
 * background jobs and the messages they post.
 */
public final class StartSupport {
    private StartSupport() {
    }

    /** The start folder setting (settings screen, "start folder"), with no last folder yet. */
    public static void setStartFolder(String folder) {
        RuntimeEnvironment.getApplication().getSharedPreferences("easyview_settings", Context.MODE_PRIVATE)
                .edit().putString("init_path", folder).remove("last_path").commit();
    }

    /** Runs the main looper until the background jobs have had time to post their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}

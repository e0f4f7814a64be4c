package start;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the settings a user would have made before a start, and waiting for the app's
 * background jobs and the messages they post.
 */
public final class StartSupport {
    private StartSupport() {
    }

    /**
     * The permissions a user grants when the app asks on its first start (INTERNET and the other
     * normal ones are granted at install on a device), so that the start goes on to the tabs.
     */
    public static void grantPermissions() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE,
                android.Manifest.permission.WAKE_LOCK, android.Manifest.permission.VIBRATE);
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

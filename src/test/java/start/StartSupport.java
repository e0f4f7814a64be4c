package start;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.settings.AppSettings;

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
        // As in a new process: no folder, tab or list place of an earlier start in memory.
        AppSettings.lastPath = "";
        AppSettings.currentFolder = "";
        AppSettings.selectedTab = 0;
        AppSettings.listPosition = 0;
        AppSettings.lastListPath = "";
        AppSettings.currentList.path = "";
        AppSettings.currentList.position = 0;
        AppSettings.lastFileHandled = false;
    }

    /** Runs the main looper until the background jobs have had time to post their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The visible view whose text is the given one, or null. */
    public static android.view.View findText(android.view.View view, String text) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return null;
        }
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row (the nearest clickable view) that shows the text, then lets the app work. */
    public static void tapText(android.app.Activity activity, String text) throws InterruptedException {
        android.view.View view = waitForText(activity, text);
        while (!view.isClickable() && view.getParent() instanceof android.view.View) {
            view = (android.view.View) view.getParent();
        }
        view.performClick();
        settle();
    }

    /** Lets the app work until the text shows (the listing comes from a background job), at most 10 s. */
    public static android.view.View waitForText(android.app.Activity activity, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            android.view.View view = findText(activity.getWindow().getDecorView(), text);
            if (view != null) {
                return view;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no visible \"" + text + "\"");
    }

    /** The screen the app started last (system dialogs such as the permission request left out). */
    public static android.content.Intent startedScreen(android.app.Activity activity) {
        android.content.Intent screen = null;
        for (android.content.Intent next = Shadows.shadowOf(activity).getNextStartedActivity(); next != null;
                next = Shadows.shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null) {
                screen = next;
            }
        }
        return screen;
    }
}

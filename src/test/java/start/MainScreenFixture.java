package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.alvario.easyview.actMain;
import com.alvario.easyview.actOption;
import com.alvario.easyview.image.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.reader.ReaderActivity;

/**
 * What the main screen tests share: a start folder "books" (Comics/page1.png, alpha.txt and
 * beta.png, unless a test class makes its own files), the permissions granted, the main screen
 * started as the launcher does, the reader and the settings screen opened from it, each screen
 * closed after each test, and small helpers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreenFixture {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /** The start folder. */
    protected File root;
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Before
    public void makeStartFolder() throws Exception {
        root = temp.newFolder("books");
        makeFiles();
        StartSupport.grantPermissions();
        StartSupport.setStartFolder(root.getAbsolutePath());
    }

    /** The files of the start folder; a test class that needs others makes them instead. */
    protected void makeFiles() throws Exception {
        new File(root, "Comics").mkdir();
        write("Comics/page1.png", new byte[] {1, 2});
        write("alpha.txt", "a".getBytes());
        write("beta.png", new byte[] {1});
    }

    /** Writes the file (a path under the start folder). */
    protected void write(String name, byte[] bytes) throws Exception {
        Files.write(new File(root, name).toPath(), bytes);
    }

    /** Starts the main screen (with the intent of another app, or as the launcher does when null) and lets it settle. */
    protected ActivityController<actMain> start(Intent intent) throws Exception {
        ActivityController<actMain> controller = Robolectric.buildActivity(actMain.class, intent).setup();
        started.add(controller);
        StartSupport.settle();
        return controller;
    }

    protected ActivityController<actMain> start() throws Exception {
        return start(null);
    }

    protected actMain launch() throws Exception {
        return start(null).get();
    }

    protected actMain launch(Intent intent) throws Exception {
        return start(intent).get();
    }

    /** The screen that the activity started last, built from the intent as the system builds it. */
    protected <T extends Activity> ActivityController<T> follow(Activity from, Class<T> screen) throws Exception {
        Intent intent = StartSupport.startedScreen(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        StartSupport.settle();
        return controller;
    }

    /** The reader, opened as a user does: a tap on the text file in the main screen's list. */
    protected ActivityController<ReaderActivity> openReader(ActivityController<actMain> main, String name) throws Exception {
        StartSupport.tapText(main.get(), name);
        return followReader(main);
    }

    /** The reader that the main screen started; the main screen goes to the back. */
    protected ActivityController<ReaderActivity> followReader(ActivityController<actMain> main) throws Exception {
        main.pause().stop();
        return follow(main.get(), ReaderActivity.class);
    }

    /** The settings screen, as a viewer's option button opens it. */
    protected ActivityController<actOption> openOptions(Activity viewer) throws Exception {
        tap(viewer.findViewById(R.id.btnOptionApp));
        return follow(viewer, actOption.class);
    }

    /** Taps the settings row, then the item of the picker it opens. */
    protected static void pick(actOption option, String row, String item) throws Exception {
        StartSupport.tapText(option, row);
        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.contentEquals(items.getItem(i).toString())) {
                Shadows.shadowOf(dialog).clickOnItem(i);
                StartSupport.settle();
                return;
            }
        }
        throw new AssertionError("no item \"" + item + "\" in " + row);
    }

    /** From the viewer's option button, the Design tab's "Title bar": the items tapped, then OK. */
    protected void titleBar(Activity viewer, String... items) throws Exception {
        actOption option = openOptions(viewer).get();
        StartSupport.tapText(option, "Design");
        StartSupport.tapText(option, "Title bar");
        AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        for (String item : items) {
            tap(StartSupport.findText(dialog.getWindow().getDecorView(), item));
        }
        confirm(dialog);
    }

    /** The device's storage, with the app installed under its uid (the reader's storage check looks both up). */
    protected void deviceStorage() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(android.os.Process.myUid(), app.getPackageName());
        ShadowEnvironment.addExternalDir(temp.getRoot().getAbsolutePath());
    }

    /** The user leaves the app: the screens started close, the last started first, as before the next start. */
    @After
    public void close() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** The app's settings ("easyview_settings"). */
    protected static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("easyview_settings", Context.MODE_PRIVATE);
    }

    /** Stores a setting as the settings screen does: an int, or else a string. */
    protected static void prefs(String key, Object value) {
        SharedPreferences.Editor editor = settings().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        }
        else {
            editor.putString(key, value.toString());
        }
        editor.commit();
    }

    protected static String stored(String key) {
        return settings().getString(key, "");
    }

    protected static int storedInt(String key) {
        return settings().getInt(key, -1);
    }

    /** The top of the view in its window. */
    protected static int top(View view) {
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        return xy[1];
    }

    /** The top of the row that shows the text, once it shows. */
    protected static int top(actMain activity, String text) throws Exception {
        return top(StartSupport.waitForText(activity, text));
    }

    /** The visible view with the id, or null. */
    protected static View findVisible(View view, int id) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findVisible(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view (the nearest clickable one), then lets the app work. */
    protected static void tap(View view) throws Exception {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        StartSupport.settle();
    }

    /** Long-presses the view (the nearest long-clickable one), then lets the app work. */
    protected static void longPress(View view) throws Exception {
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        StartSupport.settle();
    }

    /** The dialog's OK. */
    protected static void confirm(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartSupport.settle();
    }

    /** Opens the page's menu (toolbar "Menu") and picks the item with the given title. */
    protected static void pickMenu(actMain activity, String title) throws Exception {
        StartSupport.tapText(activity, "Menu");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            MenuItem item = popup.getMenu().getItem(i);
            if (title.contentEquals(item.getTitle())) {
                Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
                StartSupport.settle();
                return;
            }
        }
        throw new AssertionError("no menu item \"" + title + "\"");
    }
}

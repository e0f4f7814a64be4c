package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListAdapter;

import com.alvario.easyview.image.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.settings.AppSettings;
import start.MainScreenFixture;
import start.StartSupport;

/**
 * The settings screen, opened as the reader's option button opens it: each change is what the
 * screen it belongs to then uses, a backup brings the old settings back, the theme repaints and
 * the language reloads the strings.
 */
public class OptionScreenTest extends MainScreenFixture {
    private final List<ActivityController<actOption>> options = new ArrayList<>();

    /** The settings screen, started with the intent of the reader's option button (btnOptionClick). */
    private actOption openOptions() throws Exception {
        ActivityController<actOption> controller = Robolectric.buildActivity(actOption.class,
                new Intent(RuntimeEnvironment.getApplication(), actOption.class)).setup();
        options.add(controller);
        StartSupport.settle();
        return controller.get();
    }

    @After
    public void closeOptions() {
        for (ActivityController<actOption> controller : options) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        Locale.setDefault(Locale.ENGLISH);
    }

    /** Taps the row, then the item of the picker it opens. */
    private static void pick(actOption option, String row, String item) throws Exception {
        StartSupport.tapText(option, row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.contentEquals(items.getItem(i).toString())) {
                Shadows.shadowOf(dialog).clickOnItem(i);
                StartSupport.settle();
                return;
            }
        }
        throw new AssertionError("no item \"" + item + "\" in " + row);
    }

    @Test
    public void theStartTabChosenIsTheOneANewStartShows() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Application");
        pick(option, "Start tab", "History");
        StartSupport.waitForText(option, "History");

        actMain activity = launch();
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabMain)).getSelectedTabPosition());
    }

    @Test
    public void aRestoredBackupBringsTheOldSortBack() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Back up settings");
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // One file, named after the app and the time, in the storage root that the backup list reads.
        List<File> backups = AppSettings.getConfigBackupFiles(option);
        assertEquals(1, backups.size());
        assertTrue(backups.get(0).getName().matches("EasyView_\\d{8}_\\d{6}\\.ezvcfg"));

        StartSupport.tapText(option, "Application");
        pick(option, "List sort", "Name, descending");
        actMain changed = launch();
        assertTrue(top(changed, "beta.png") < top(changed, "alpha.txt"));

        option.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        StartSupport.tapText(option, "Restore settings");
        tap(StartSupport.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), backups.get(0).getName()));
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        StartSupport.settle();
        assertTrue(option.isFinishing());

        actMain restored = launch();
        assertTrue(top(restored, "alpha.txt") < top(restored, "beta.png"));
    }

    @Test
    public void aThemeChangeRepaintsTheScreen() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Design");
        pick(option, "Theme", "Light");

        int back = option.getResources().getColor(R.color.theme_light_color_back, null);
        assertEquals(back, ((ColorDrawable) option.findViewById(R.id.layoutOption_Design).getBackground()).getColor());
    }

    @Test
    public void aLanguageChangeReloadsTheStrings() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Design");
        pick(option, "Language", "한국어");

        actMain activity = launch();
        StartSupport.waitForText(activity, "기록");
    }
}

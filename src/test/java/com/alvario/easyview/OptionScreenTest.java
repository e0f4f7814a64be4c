/*
 * Tests the settings screen, actOption, reached as a user reaches it: actMain, a tap on a text
 * file, then the reader's option button. Each test changes one setting through the screen's rows
 * and dialogs, then starts a new main screen, reader or image viewer, or returns a result to the
 * running reader, and checks that the change took effect there. Helpers poll dialogs until their
 * rows appear and build multi-touch events for pinches on the reader's text view. The default
 * locale is saved when the test object is created and restored after each test, so a language
 * change does not carry over into the next test.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Locale;

import app.reader.ReaderActivity;
import app.settings.AppSettings;
import start.MainScreenFixture;
import start.StartSupport;

/**
 * The settings screen, opened as the reader's option button opens it: each change is what the
 * screen it belongs to then uses, a backup brings the old settings back, the theme repaints and
 * the language reloads the strings.
 */
public class OptionScreenTest extends MainScreenFixture {
    /**
     * JUnit builds a new instance for each test, so this holds the locale in force before that
     * test ran.
     */
    private final Locale locale = Locale.getDefault();

    /** The settings screen as a user reaches it: actMain, a tap on alpha.txt, the reader's option button. */
    private actOption openOptions() throws Exception {
        // openReader drives the main screen's tap on the file; openOptions then presses the
        // reader's option button and follows the screen it starts.
        return openOptions(openReader(start(), "alpha.txt").get()).get();
    }

    @After
    public void restoreLocale() {
        // The language test can switch the default locale, and later tests look for English row
        // texts.
        Locale.setDefault(locale);
    }

    /** Taps the row of the dialog shown last that shows the text, once it shows (at most 10 s). */
    private static void tapInDialog(String text) throws Exception {
        // 200 tries with a 50 ms sleep each give the ten-second limit. Idling the main looper runs
        // queued UI work so the dialog's rows can fill in, and the sleep gives any background
        // loading time to finish.
        for (int i = 0; i < 200; i++) {
            android.view.View row = StartSupport.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
            if (row != null) {
                tap(row);
                return;
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The missing text is named in the error, so a timeout shows which row never appeared.
        throw new AssertionError("no \"" + text + "\" in the dialog");
    }

    @Test
    public void theStartTabChosenIsTheOneANewStartShows() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Application");
        // pick chooses the item in the row's selection dialog.
        pick(option, "Start tab", "History");
        // The chosen value shows on the row once the setting is stored.
        StartSupport.waitForText(option, "History");

        actMain activity = launch();
        // History is the second tab, position 1.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabMain)).getSelectedTabPosition());
    }

    @Test
    public void theStartFolderChosenIsTheOneANewStartLists() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Application");
        StartSupport.tapText(option, "Start folder");
        // The folder dialog lists the start folder's contents; tapping Comics/ enters that folder,
        // and OK below chooses it.
        tapInDialog("Comics/");
        tap(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnOk));
        // The row shows the chosen folder as an absolute path.
        StartSupport.waitForText(option, new File(root, "Comics").getAbsolutePath());

        // A new process: the stored start folder, no folder of this run in memory.
        StartSupport.setStartFolder(stored("init_path"));
        actMain activity = launch();
        // page1.png lives in Comics, so seeing it proves the new start listed the stored folder.
        StartSupport.waitForText(activity, "page1.png");
    }

    @Test
    public void aRestoredBackupBringsTheOldSortBack() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Back up settings");
        // confirm presses the dialog's positive button, which writes the backup file.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // One file, named after the app and the time, in the storage root that the backup list reads.
        List<File> backups = AppSettings.getConfigBackupFiles(option);
        assertEquals(1, backups.size());
        // The name must be EasyView_, eight digits, an underscore, six digits, and the .ezvcfg
        // extension.
        assertTrue(backups.get(0).getName().matches("EasyView_\\d{8}_\\d{6}\\.ezvcfg"));

        StartSupport.tapText(option, "Application");
        // The change made after the backup is the one the restore must undo.
        pick(option, "List sort", "Name, descending");
        actMain changed = launch();
        // The descending name sort puts beta.png above alpha.txt.
        assertTrue(top(changed, "beta.png") < top(changed, "alpha.txt"));

        // The back key leaves the Application section, so the top-level Restore settings row can
        // be tapped.
        option.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        StartSupport.tapText(option, "Restore settings");
        tapInDialog(backups.get(0).getName());
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // The dialog still showing after the confirmation is dismissed; only then does the restore
        // finish the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        StartSupport.settle();
        assertTrue(option.isFinishing());

        actMain restored = launch();
        // The order from before the backup, with alpha.txt above beta.png, is back.
        assertTrue(top(restored, "alpha.txt") < top(restored, "beta.png"));
    }

    @Test
    public void aThemeChangeRepaintsTheScreen() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Design");
        pick(option, "Theme", "Light");

        int back = option.getResources().getColor(R.color.theme_light_color_back, null);
        // The Design section's background is checked on the same open screen, so the theme change
        // repaints it without a restart.
        assertEquals(back, ((ColorDrawable) option.findViewById(R.id.layoutOption_Design).getBackground()).getColor());
    }

    @Test
    public void aTextViewerSettingIsWhatTheReaderUsesOnReturn() throws Exception {
        ActivityController<ReaderActivity> reader = openReader(start(), "alpha.txt");
        ActivityController<actOption> option = openOptions(reader.get());
        StartSupport.tapText(option.get(), "Text viewer");
        // The tap toggles the checkbox row once it has appeared.
        tap(StartSupport.waitForText(option.get(), "Keep the last line of the page"));
        // Close backs out of the section, then closes the screen; its result goes back to the reader.
        tap(option.get().findViewById(R.id.btnOptionClose));
        tap(option.get().findViewById(R.id.btnOptionClose));
        assertTrue(option.get().isFinishing());
        // Robolectric does not pass a finished screen's result back on its own, so the settings
        // screen's result code and intent are delivered to the reader here by hand.
        Shadows.shadowOf(reader.get()).receiveResult(option.get().getIntent(),
                Shadows.shadowOf(option.get()).getResultCode(), Shadows.shadowOf(option.get()).getResultIntent());
        StartSupport.settle();
        // The reader applies the returned setting to its text view, which now keeps the last line
        // of the page.
        assertTrue(((TEzViewText) reader.get().findViewById(R.id.EzViewText)).getPagePrevLine());
    }

    @Test
    public void aLanguageChangeReloadsTheStrings() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Design");
        // The language is picked by its own name, as the dialog lists it.
        pick(option, "Language", "한국어");

        actMain activity = launch();
        // The new main screen shows a Korean tab label, so its strings were loaded again.
        StartSupport.waitForText(activity, "기록");
    }

    /** The reader that the main screen opens on a tap on the file, once its text is laid out. */
    private TEzViewText readerView(String name) throws Exception {
        // deviceStorage is called first so the reader opens against the fixture's storage setup.
        deviceStorage();
        TEzViewText view = openReader(start(), name).get().findViewById(R.id.EzViewText);
        // Settles up to 100 times until the view has text, since the reader lays out its pages
        // after opening; after 100 tries the view is returned even if its count is still zero.
        for (int i = 0; i < 100 && view.getCount() == 0; i++) {
            StartSupport.settle();
        }
        return view;
    }

    /** Two fingers on the text move from one distance apart to another: level (horizontal) or one above the other. */
    private static void pinch(TEzViewText view, boolean horizontal, float from, float to) {
        // Every event shares one time stamp, so the gesture depends only on finger positions.
        long time = android.os.SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP below refer to
        // the second finger.
        int second = 1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger goes down alone; touch gives a single pointer when apart is 0.
        view.dispatchTouchEvent(touch(time, android.view.MotionEvent.ACTION_DOWN, horizontal, 0));
        view.dispatchTouchEvent(touch(time, android.view.MotionEvent.ACTION_POINTER_DOWN | second, horizontal, from));
        // A move at the start distance comes before the move to the end distance, so the view sees
        // the change between the two.
        view.dispatchTouchEvent(touch(time, android.view.MotionEvent.ACTION_MOVE, horizontal, from));
        view.dispatchTouchEvent(touch(time, android.view.MotionEvent.ACTION_MOVE, horizontal, to));
        view.dispatchTouchEvent(touch(time, android.view.MotionEvent.ACTION_POINTER_UP | second, horizontal, to));
        view.dispatchTouchEvent(touch(time, android.view.MotionEvent.ACTION_UP, horizontal, 0));
    }

    private static android.view.MotionEvent touch(long time, int action, boolean horizontal, float apart) {
        // One pointer when apart is 0, two otherwise.
        int count = apart > 0 ? 2 : 1;
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[count];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new android.view.MotionEvent.PointerCoords();
            // Pointer i is placed i times apart from (100, 100); for example, horizontal with
            // apart 200 gives fingers at (100, 100) and (300, 100).
            at[i].x = 100 + (horizontal ? i * apart : 0);
            at[i].y = 100 + (horizontal ? 0 : i * apart);
        }
        // The arguments after the pointers set meta state, buttons, precision 1 on both axes,
        // device, edge flags, source and flags.
        return android.view.MotionEvent.obtain(time, time, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A new reader, opened after the Design tab's row was set to the item. */
    private ReaderActivity readerAfterDesign(String row, String item) throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Design");
        pick(option, row, item);
        // The reader is opened after the change, so it reads the new setting when it is created.
        return openReader(start(), "alpha.txt").get();
    }

    @Test
    public void theOptionButtonCornerChosenIsWhereANewReaderShowsIt() throws Exception {
        ReaderActivity reader = readerAfterDesign("Option button position", "Top left");
        assertEquals(android.view.View.VISIBLE, reader.findViewById(R.id.fabTextViewOption_TopL).getVisibility());
        // Only the chosen corner's option button shows; the default bottom-right one is checked to
        // be hidden.
        assertTrue(reader.findViewById(R.id.fabTextViewOption_BottomR).getVisibility() != android.view.View.VISIBLE);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPinchZoomSwitchedOffLeavesTheReadersFontSize() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Text viewer");
        // The tap turns the horizontal pinch zoom off.
        tap(StartSupport.waitForText(option, "Pinch zoom, horizontal"));

        TEzViewText view = readerView("alpha.txt");
        float size = view.getFontSize();
        int space = view.getLineSpace();
        // The vertical pinch, still on, widens the lines; the horizontal one leaves the font size.
        pinch(view, false, 100, 200);
        assertTrue(view.getLineSpace() > space);
        pinch(view, true, 200, 400);
        // The zero tolerance makes the font size match exactly.
        assertEquals(size, view.getFontSize(), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSecondPinchCountsFromWhereItsFingersWentDown() throws Exception {
        TEzViewText view = readerView("alpha.txt");
        pinch(view, false, 100, 200);
        int space = view.getLineSpace();
        // Two fingers put down 100 apart and kept there leave the lines as they are.
        pinch(view, false, 100, 100);
        assertEquals(space, view.getLineSpace());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTextPageAnimationChosenPlaysOnTheNextPage() throws Exception {
        StringBuilder text = new StringBuilder();
        // 300 lines are more than one page holds, so a next page exists to turn to.
        for (int i = 1; i <= 300; i++) {
            text.append("Line ").append(i).append('\n');
        }
        write("long.txt", text.toString().getBytes());
        actOption option = openOptions();
        StartSupport.tapText(option, "Text viewer");
        pick(option, "Page animation", "Rotate");

        TEzViewText view = readerView("long.txt");
        ((android.app.Activity) view.getContext()).findViewById(R.id.btnPageNext).performClick();
        // An animation is attached when the page turns, which shows the chosen animation was
        // applied.
        assertNotNull(view.getAnimation());
    }

    @Test
    public void naturalNumberOrderListsTwoBeforeTen() throws Exception {
        write("2-report.txt", "2".getBytes());
        write("10-report.txt", "10".getBytes());
        // The preference is set to false first so the checkbox tap below is sure to turn natural
        // order on.
        settings().edit().putBoolean("file_sort_ai", false).commit();
        actOption option = openOptions();
        StartSupport.tapText(option, "Application");
        tap(option.findViewById(R.id.chkFileSortAI));

        actMain activity = launch();
        // In plain character order 10-report.txt would come first, since '1' sorts before '2';
        // natural order compares the numbers 2 and 10.
        assertTrue(top(activity, "2-report.txt") < top(activity, "10-report.txt"));
    }

    @Test
    public void aWhiteImageBackgroundIsWhiteInTheViewer() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Image viewer");
        pick(option, "Background colour", "White");

        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new File(root, "red.png"))) {
            // A 4 by 4 bitmap saved as PNG gives the main list an image file to tap.
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 90, out);
        }
        ActivityController<actMain> main = start();
        StartSupport.tapText(main.get(), "red.png");
        // The main screen is paused and stopped as it would be when the viewer covers it; follow
        // then creates the screen it asked to start.
        main.pause().stop();
        actViewImage viewer = follow(main.get(), actViewImage.class).get();
        // The viewer's image view carries the background setting chosen in the settings screen.
        assertEquals(com.alvario.easyview.ezview.ColorMode.WHITE, ((com.alvario.easyview.ezview.TEzViewImage) viewer.findViewById(R.id.EzViewImg)).getBackColorMode());
    }

    @Test
    public void theLightThemeGivesTheListRowsItsTextColour() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Design");
        pick(option, "Theme", "Light");

        actMain activity = launch();
        android.widget.TextView row = (android.widget.TextView) StartSupport.waitForText(activity, "alpha.txt");
        assertEquals(activity.getResources().getColor(R.color.theme_light_color_text, null), row.getCurrentTextColor());
    }

    @Test
    public void anImageViewerAsksBeforeClosingWhenTheSettingSaysAsk() throws Exception {
        actOption option = openOptions();
        StartSupport.tapText(option, "Application");
        pick(option, "Confirm before closing", "Ask");

        ActivityController<actMain> main = start();
        StartSupport.tapText(main.get(), "beta.png");
        main.pause().stop();
        actViewImage viewer = follow(main.get(), actViewImage.class).get();
        // A back key-up on the viewer, where the close check happens.
        viewer.onKeyUp(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        StartSupport.settle();
        // With Ask set, the viewer stays open and shows a question dialog instead of finishing.
        assertTrue(!viewer.isFinishing());
        assertNotNull(StartSupport.findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Close the viewer?"));
    }

    @Test
    public void hidingTheNavigationBarTooHidesItInTheReader() throws Exception {
        ReaderActivity reader = readerAfterDesign("Full screen", "Hide the status and navigation bars");
        int flags = reader.getWindow().getDecorView().getSystemUiVisibility();
        // Masking with the flag checks only the navigation bar bit, whatever other system UI flags
        // are set.
        assertEquals(android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}

package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.alvario.easyview.actMain;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;

import app.util.CatalogEntry;
import start.MainScreenFixture;
import start.StartSupport;

/** The text reader, opened as a user does: a tap on a text file in the main screen's list. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends MainScreenFixture {
    @Override
    protected void makeFiles() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= 400; i++) {
            text.append("Line ").append(i).append(i == 250 ? " needle" : "").append('\n');
        }
        write("story.txt", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void storage() {
        deviceStorage();
    }

    /** The reader that the main screen started, once the text shows. */
    private ActivityController<ReaderActivity> follow(ActivityController<actMain> main) throws Exception {
        return laidOut(followReader(main));
    }

    private ActivityController<ReaderActivity> open(ActivityController<actMain> main) throws Exception {
        return laidOut(openReader(main, "story.txt"));
    }

    private static ActivityController<ReaderActivity> laidOut(ActivityController<ReaderActivity> reader) throws Exception {
        TEzViewText view = view(reader.get());
        // At most one hundred settle rounds while the view has no content; the name check then
        // fails if another file opened.
        for (int i = 0; i < 100 && view.getCount() == 0; i++) {
            StartSupport.settle();
        }
        assertTrue(view(reader.get()).getFileName().contains("story.txt"));
        return reader;
    }

    /** The user goes back from the reader to the file list. */
    private static void back(ActivityController<ReaderActivity> reader, ActivityController<actMain> main) throws Exception {
        // The reader is destroyed before the main screen restarts, as the system does when the
        // user goes back, and the settle lets the list update.
        reader.pause().stop().destroy();
        main.restart().resume();
        StartSupport.settle();
    }

    private static TEzViewText view(ReaderActivity reader) {
        return reader.findViewById(R.id.EzViewText);
    }

    private static int page(ActivityController<ReaderActivity> reader) {
        return view(reader.get()).getInfo_Page();
    }

    private static void tap(ReaderActivity reader, int id) throws Exception {
        reader.findViewById(id).performClick();
        StartSupport.settle();
    }

    /** Types the page number into the page box that a tap on the page number opens. */
    /** Opens story.txt from the main screen and finds the word forward from the find bar. */
    private ActivityController<ReaderActivity> find(String word) throws Exception {
        // Each call starts a new main screen and reader.
        ActivityController<ReaderActivity> reader = open(start());
        tap(reader.get(), R.id.btnFind_Text);
        ((EditText) reader.get().findViewById(R.id.edFindText)).setText(word);
        // The find runs on a tap of the bar's "Next" text.
        StartSupport.tapText(reader.get(), "Next");
        return reader;
    }

    /** Opens story.txt from the main screen, adds a bookmark at each page, goes back and shows the Bookmarks tab. */
    private ActivityController<actMain> bookmarks(int... pages) throws Exception {
        ActivityController<actMain> main = start();
        ActivityController<ReaderActivity> reader = open(main);
        // Each page is given as the user types it, from 1, and a bookmark is added there.
        for (int page : pages) {
            goToPage(reader.get(), page);
            tap(reader.get(), R.id.btnBookmark_Add);
        }
        back(reader, main);
        // The Bookmarks tab is opened on the main screen after going back.
        StartSupport.tapText(main.get(), "Bookmarks");
        return main;
    }

    /** The texts of the shown views with the id, in layout order. */
    private static java.util.List<String> shownTexts(android.app.Activity activity, int id) {
        // Breadth first from the window's root view; a shown view with the id must be a TextView,
        // or the cast throws.
        java.util.List<String> texts = new java.util.ArrayList<>();
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v.getId() == id && v.isShown()) {
                texts.add(((android.widget.TextView) v).getText().toString());
            }
            // The instanceof test is part of the loop condition, so leaf views add no children.
            for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return texts;
    }

    private static void goToPage(ReaderActivity reader, int page) throws Exception {
        // A tap on the page count opens the page box; the typed number takes effect on the Enter
        // key's down event alone.
        tap(reader, R.id.txtPageMax);
        EditText box = reader.findViewById(R.id.edPage_Dialog);
        box.setText(String.valueOf(page));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        StartSupport.settle();
    }

    @Test
    public void theFirstPageShows() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        // The first page is index 0, the file spans more than ten pages, and page 0 starts with
        // the first line.
        assertEquals(0, page(reader));
        assertTrue(view(reader.get()).getInfo_PageMax() > 10);
        assertTrue(view(reader.get()).getPageText(0, false, false).startsWith("Line 1"));
    }

    @Test
    public void theTextShowsInTheStoredTextAndBackgroundColours() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        // The stored colours are black text on white.
        assertEquals("#FF000000", view(reader.get()).getFontColor().toUpperCase());
        assertEquals("#FFFFFFFF", view(reader.get()).getBackColor().toUpperCase());
    }

    @Test
    public void theNextPageButtonTurnsThePage() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        tap(reader.get(), R.id.btnPageNext);
        // One tap of next goes from index 0 to 1.
        assertEquals(1, page(reader));
    }

    @Test
    public void aPageTypedOrPickedOnTheBarShows() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        goToPage(reader.get(), 10);
        assertEquals(9, page(reader));
        SeekBar bar = reader.get().findViewById(R.id.seekPageMove);
        // The bar's progress is a page index, so progress 4 shows page 4, unlike the page box,
        // where 10 gives 9.
        Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4, true);
        StartSupport.settle();
        assertEquals(4, page(reader));
    }

    @Test
    public void aBookmarkShowsInTheBookmarksTabAndOpensAtItsPage() throws Exception {
        ActivityController<actMain> main = bookmarks(6);
        StartSupport.tapText(main.get(), "story.txt");
        // Page 6 typed is index 5, and opening the bookmark from its tab starts the reader there.
        assertEquals(5, page(follow(main)));
    }

    @Test
    public void aWordFoundShowsItsPage() throws Exception {
        ActivityController<ReaderActivity> reader = find("needle");
        androidx.recyclerview.widget.RecyclerView list = reader.get().findViewById(R.id.lvFindList);
        // Waits up to fifty rounds for the result list's adapter to hold items.
        for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            StartSupport.settle();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // The list is measured and laid out by hand so that it creates row views to tap.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(200, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 200);
        MainScreenFixture.tap(list.getChildAt(0).findViewById(R.id.txtFindMemo));
        // "needle" is on line 250.
        assertEquals(249 / view(reader.get()).getPageLine(), page(reader));
    }

    @Test
    public void reopeningReturnsToTheSavedPageAndTheFileIsFirstInHistory() throws Exception {
        ActivityController<actMain> main = start();
        ActivityController<ReaderActivity> reader = open(main);
        goToPage(reader.get(), 8);
        back(reader, main);
        // The newest history entry is the first line of the stored "history" setting.
        CatalogEntry newest = CatalogEntry.parse(stored("history").split("\n")[0]);
        assertTrue(newest.getName().endsWith("story.txt"));

        reader = open(main);
        // Page 8 typed was index 7, and the reopened reader returns there.
        assertEquals(7, page(reader));
        back(reader, main);
        StartSupport.tapText(main.get(), "History");
        StartSupport.waitForText(main.get(), "story.txt");
    }

    /** The speech engine starts up, as the device's engine does once it is bound. */
    private static android.speech.tts.TextToSpeech engineReady() {
        android.speech.tts.TextToSpeech engine = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine does not start by itself here, so its listener is told SUCCESS by hand.
        Shadows.shadowOf(engine).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        return engine;
    }

    @Test
    public void readAloudSpeaksThePagePartAfterPart() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        android.speech.tts.TextToSpeech engine = engineReady();
        tap(reader.get(), R.id.btnTTS);
        // The language list; the first row is the system language.
        Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        org.robolectric.shadows.ShadowTextToSpeech speech = Shadows.shadowOf(engine);
        // The engine reports each part done as it ends it, and the reader then gives it the next.
        for (int i = 0; i < 20 && speech.getSpokenTextList().size() < 2; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(speech.getSpokenTextList().get(0).startsWith("Line 1"));
        // The first two parts begin with the first two lines, in order.
        assertTrue(speech.getSpokenTextList().get(1).startsWith("Line 2"));
    }

    @Test
    public void aBiggerFontFromTheOptionLayerLaysThePageOutAgain() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        int pages = view(reader.get()).getInfo_PageMax();
        // "++" beside the font size, twice.
        android.view.View inc = reader.get().findViewById(R.id.btnOptFontSizeInc);
        android.view.ViewGroup row = (android.view.ViewGroup) inc.getParent();
        // The button after the font-size increase button in its row.
        android.view.View more = row.getChildAt(row.indexOfChild(inc) + 1);
        MainScreenFixture.tap(more);
        MainScreenFixture.tap(more);
        // A bigger font fits fewer lines on a page, so the page count grows.
        assertTrue(view(reader.get()).getInfo_PageMax() > pages);
    }

    @Test
    public void anEncodingPickedFromTheMenuBarShowsTheTextAgain() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        int pages = view(reader.get()).getInfo_PageMax();
        tap(reader.get(), R.id.fabTextViewOption_TopR);
        tap(reader.get(), R.id.btnTextEncode);
        // The list follows the encodings' codes: UTF-8 is the second row.
        Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StartSupport.settle();
        // Picking UTF-8 again must keep the same page count and first text.
        assertEquals(pages, view(reader.get()).getInfo_PageMax());
        assertTrue(view(reader.get()).getPageText(0, false, false).startsWith("Line 1"));
    }

    @Test
    public void backStopsAutoScroll() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        tap(reader.get(), R.id.btnTextView_Side_AutoScroll);
        assertTrue(view(reader.get()).isScrolling());
        // A back press, both down and up, must stop the scrolling and leave the reader open.
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        reader.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartSupport.settle();
        org.junit.Assert.assertFalse(view(reader.get()).isScrolling());
        org.junit.Assert.assertFalse(reader.get().isFinishing());
    }

    @Test
    public void aDeleteConfirmedFromItsTapZoneDeletesTheFile() throws Exception {
        // The left middle zone is set to delete the file.
        prefs("touch_TEXT_SINGLE_TAP_0_1", com.alvario.easyview.ezview.ViewAction.FILE_DELETE.getCode());
        ActivityController<ReaderActivity> reader = open(start());
        TEzViewText text = view(reader.get());
        long time = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at x = 5 and half the view's height make one short tap in
        // the left middle zone.
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, 5, text.getHeight() / 2f, 0));
        text.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, 5, text.getHeight() / 2f, 0));
        StartSupport.settle();
        confirm(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
        java.io.File file = new java.io.File(root, "story.txt");
        // Waits up to fifty rounds for the file to go after the confirmation.
        for (int i = 0; i < 50 && file.exists(); i++) {
            StartSupport.settle();
        }
        org.junit.Assert.assertFalse(file.exists());
    }

    @Test
    public void aChapterPickedFromTheContentsOpens() throws Exception {
        // An EPUB of three chapters, with its contents in toc.ncx.
        String items = "", spine = "", nav = "";
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            // Each chapter adds a manifest item, a spine reference and a navigation point labelled
            // "Part c".
            for (int c = 1; c <= 3; c++) {
                zip.putNextEntry(new java.util.zip.ZipEntry("ch" + c + ".xhtml"));
                zip.write(("<html><body><p>Chapter " + c + " text</p></body></html>").getBytes(StandardCharsets.UTF_8));
                items += "<item id=\"c" + c + "\" href=\"ch" + c + ".xhtml\" media-type=\"application/xhtml+xml\"/>";
                spine += "<itemref idref=\"c" + c + "\"/>";
                nav += "<navPoint id=\"n" + c + "\"><navLabel><text>Part " + c + "</text></navLabel><content src=\"ch" + c + ".xhtml\"/></navPoint>";
            }
            // container.xml points to content.opf, whose spine names toc.ncx as its contents.
            String[][] files = {{"META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"content.opf\"/></rootfiles></container>"},
                    {"content.opf", "<package><manifest>" + items + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                            + "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>"},
                    {"toc.ncx", "<ncx><navMap>" + nav + "</navMap></ncx>"}};
            for (String[] file : files) {
                zip.putNextEntry(new java.util.zip.ZipEntry(file[0]));
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        write("book.epub", bytes.toByteArray());
        // openReader is used directly because laidOut asserts the name story.txt.
        ActivityController<ReaderActivity> reader = openReader(start(), "book.epub");
        for (int i = 0; i < 100 && view(reader.get()).getCount() == 0; i++) {
            StartSupport.settle();
        }
        tap(reader.get(), R.id.btnFileList);
        android.view.View contents = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The contents dialog lists the entries by file name, so the tap looks for "ch2.xhtml".
        androidx.recyclerview.widget.RecyclerView list = contents.findViewById(R.id.lvZipFolder);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
        MainScreenFixture.tap(StartSupport.findText(list, "ch2.xhtml"));
        // Waits up to twenty rounds for the first page to show chapter 2.
        for (int i = 0; i < 20 && !view(reader.get()).getPageText(0, false, false).contains("Chapter 2"); i++) {
            StartSupport.settle();
        }
        assertTrue(view(reader.get()).getPageText(0, false, false).contains("Chapter 2"));
    }

    @Test
    public void aFileDeletedAfterTheListShowedItStartsNoSecondReader() throws Exception {
        ActivityController<actMain> main = start();
        // The file goes after the list has loaded, so the list still shows it.
        new java.io.File(root, "story.txt").delete();
        ActivityController<ReaderActivity> reader = openReader(main, "story.txt");
        StartSupport.settle();
        // The reader starts no further screen and shows a file-not-found toast.
        org.junit.Assert.assertNull(StartSupport.startedScreen(reader.get()));
        assertEquals(reader.get().getString(R.string.msg_file_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNextFileQuestionAtTheLastPageNamesTheNextFile() throws Exception {
        write("tale.txt", "Once\n".getBytes(StandardCharsets.UTF_8));
        ActivityController<ReaderActivity> reader = open(start());
        // Typing the page count goes to the last page, and next then asks about opening the next
        // file.
        goToPage(reader.get(), view(reader.get()).getInfo_PageMax());
        tap(reader.get(), R.id.btnPageNext);
        android.app.AlertDialog question = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        EditText name = question.findViewById(R.id.edConfirmText);
        // The question's text box holds the next file's name, which ends in tale.txt.
        assertTrue(name.getText().toString().endsWith("tale.txt"));
    }

    @Test
    public void aWordNotFoundSaysSo() throws Exception {
        ActivityController<ReaderActivity> reader = find("zeppelin");
        assertEquals(reader.get().getString(R.string.msg_find_result_no), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twoBookmarksOfOneFileShowTheirLines() throws Exception {
        ActivityController<actMain> main = bookmarks(3, 6);
        // The rows of the two bookmarks, each with the line it was added at under the name.
        java.util.Set<String> rows = new java.util.HashSet<>(shownTexts(main.get(), R.id.txtFileName));
        rows.removeIf(row -> !row.startsWith("story.txt"));
        assertEquals(2, rows.size());
    }

    @Test
    public void aTextBookmarkShowsHowFarInTheTextItIs() throws Exception {
        // Page 14 of story.txt's 29.
        ActivityController<actMain> main = bookmarks(14);
        // The row's percent: the bookmark's place in the text, near the middle.
        String percent = shownTexts(main.get(), R.id.txtFilePer).get(0);
        // The "%" sign is stripped before the number is parsed.
        int value = Integer.parseInt(percent.replace("%", ""));
        assertTrue(percent, value >= 40 && value <= 60);
    }

    @Test
    public void theTitleBarShowsTheBatteryClockNameAndPageUntilItsSettingTurnsItOff() throws Exception {
        ActivityController<ReaderActivity> reader = open(start());
        // A battery broadcast with level 57 feeds the title bar's percent.
        reader.get().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 57));
        StartSupport.settle();
        android.widget.TextView bar = reader.get().findViewById(R.id.txtTitleBar);
        String pages = "/" + view(reader.get()).getInfo_PageMax();
        // The bar reads the percent, a clock time, the file name and the 1-based page over the
        // page count, each part divided by two spaces.
        assertTrue(bar.getText().toString(), bar.getText().toString().matches("57%  .*\\d:\\d\\d.*  story\\.txt  1" + pages));
        tap(reader.get(), R.id.btnPageNext);
        // After next the bar shows page 2.
        assertTrue(bar.getText().toString(), bar.getText().toString().endsWith("story.txt  2" + pages));

        // Turning the title bar setting off must hide the bar.
        titleBar(reader.get(), "Show the title bar");
        org.junit.Assert.assertFalse(bar.isShown());
    }
}

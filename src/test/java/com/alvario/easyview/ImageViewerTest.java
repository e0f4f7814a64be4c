/*
 * Opens actViewImage the way a tap in the main screen does and checks paging, rotation, split,
 * slideshow, save, share, swipe and drag on three red images that makeFiles writes into the root
 * folder. open keeps both the main screen and the viewer controllers in fields so tests can return
 * to main and closeViewer can destroy the viewer. Most checks compare the intrinsic size of the
 * drawable TEzViewImage shows, which tells the three images and their halves apart. Key and touch
 * events are dispatched straight to the activity or view, and StartSupport.settle runs before any
 * result is read.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.image.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import start.MainScreenFixture;
import start.StartSupport;

/**
 * The image viewer, opened from a tap on an image in the main screen's list: a folder of three
 * images, a1.png (40x60), a2.jpg (30x50) and a3.png (120x50, wide).
 */
public class ImageViewerTest extends MainScreenFixture {
    private ActivityController<actMain> main;
    private ActivityController<actViewImage> viewer;

    @Override
    protected void makeFiles() throws Exception {
        // Each image has a different size so the shown size names it; a3 is the only one wider
        // than tall.
        image("a1.png", 40, 60, Bitmap.CompressFormat.PNG);
        image("a2.jpg", 30, 50, Bitmap.CompressFormat.JPEG);
        image("a3.png", 120, 50, Bitmap.CompressFormat.PNG);
    }

    private void image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(root, name))) {
            // Quality 90 only affects the JPEG; PNG is lossless and ignores it.
            bitmap.compress(format, 90, out);
        }
    }

    /** Taps the file in the main screen and starts the viewer with the intent the tap made. */
    private actViewImage open(String name) throws Exception {
        main = start();
        StartSupport.tapText(main.get(), name);
        Intent intent = StartSupport.startedScreen(main.get());
        // Checks the tap really started the viewer before that intent is used to build one.
        assertEquals("com.alvario.easyview.actViewImage", intent.getComponent().getClassName());
        // Main is paused and stopped as it would be when the viewer covers it.
        main.pause().stop();
        viewer = Robolectric.buildActivity(actViewImage.class, intent).setup();
        StartSupport.settle();
        return viewer.get();
    }

    /** The user leaves the viewer too (its slideshow stops with it). */
    @After
    public void closeViewer() {
        // Some tests call closeViewer themselves, and then the @After call finds the viewer
        // destroyed and skips it so it is not destroyed twice.
        if (viewer != null && !viewer.get().isDestroyed()) {
            viewer.pause().stop().destroy();
        }
    }

    /** The size of the picture the viewer shows, as "width x height". */
    private static String shown(actViewImage activity) {
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        Drawable drawable = view.getDrawable();
        // A missing picture fails here as an assertion instead of a NullPointerException on the
        // next line.
        assertNotNull(drawable);
        return drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    private static void next(actViewImage activity) throws Exception {
        // One right key press: a down then an up event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        StartSupport.settle();
    }

    @Test
    public void theTappedImageShows() throws Exception {
        actViewImage activity = open("a1.png");
        assertEquals("40x60", shown(activity));
        // Its option button opens the settings screen.
        activity.findViewById(R.id.btnOptionApp).performClick();
        assertEquals(actOption.class.getName(), StartSupport.startedScreen(activity).getComponent().getClassName());
    }

    @Test
    public void nextShowsTheSecondImage() throws Exception {
        actViewImage activity = open("a1.png");
        next(activity);
        assertEquals("30x50", shown(activity));
    }

    @Test
    public void rotateRightTurnsTheImage() throws Exception {
        // No split: the turned page (landscape) stays whole.
        prefs("image_split_mode", 0);
        actViewImage activity = open("a1.png");
        // Calls the rotate-right click handler directly; it does not use its view argument here.
        activity.btnRotate_RightClick(null);
        StartSupport.settle();
        // The 40x60 picture turned a quarter shows as 60x40.
        assertEquals("60x40", shown(activity));
    }

    @Test
    public void aWideImageSplitsIntoTwoPages() throws Exception {
        actViewImage activity = open("a3.png");
        // a3 (120x50) is split down the middle into two 60x50 pages.
        assertEquals("60x50", shown(activity));
        next(activity);
        assertEquals("60x50", shown(activity));
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        // After next the file is still a3, so the second 60x50 came from the other half of a3 and
        // not from another image.
        assertTrue(view.getFileName().contains("a3.png"));
    }

    @Test
    public void theSlideshowMovesOnByItself() throws Exception {
        // Sets the slideshow delay before the viewer starts so it reads the short value.
        prefs("image_auto_time", 1000);
        actViewImage activity = open("a1.png");
        activity.onAutoScrollClick(null);
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        // Polls at most 200 times with a 50 ms sleep, about 10 s of real time, until the slideshow
        // has moved on to a2.jpg.
        for (int i = 0; i < 200 && !view.getFileName().contains("a2.jpg"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(view.getFileName().contains("a2.jpg"));
    }

    @Test
    public void saveCopiesTheImageUnderItsNameNumberAndDate() throws Exception {
        actViewImage activity = open("a1.png");
        activity.findViewById(R.id.btnFileSave).performClick();
        StartSupport.settle();
        File[] saved = new File(app.settings.StoragePaths.getPicDir(activity)).listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        // The saved name is the source name, a four-digit number, an 8-digit date and a 6-digit
        // time, for example a1_0001_20000101_120000.png.
        assertTrue(saved[0].getName(), saved[0].getName().matches(".*a1_0001_\\d{8}_\\d{6}\\.png"));
        // Same byte count as a1.png, so the file was copied, not encoded again.
        assertEquals(new File(root, "a1.png").length(), saved[0].length());
    }

    @Test
    public void theOpenedFileIsFirstInTheHistory() throws Exception {
        // The history starts with a2.jpg only, so a1.png can only get into it by being opened.
        prefs("history", new File(root, "a2.jpg").getAbsolutePath());
        actViewImage activity = open("a1.png");
        activity.onBackPressed();
        StartSupport.settle();
        closeViewer();
        // The viewer is gone and main comes back as it would after Back.
        main.restart().resume();
        StartSupport.settle();
        StartSupport.tapText(main.get(), "History");
        View page = currentPage(main.get());
        // a1.png's row lying above a2.jpg's shows the file just opened went to the top of the
        // history.
        assertTrue(top(StartSupport.findText(page, "a1.png")) < top(StartSupport.findText(page, "a2.jpg")));
    }

    /** The rows of the page the main screen's pager shows. */
    private static View currentPage(actMain activity) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // ViewPager2's only child is its inner RecyclerView; the row at the current item is the
        // page on screen.
        androidx.recyclerview.widget.RecyclerView inner = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
        return inner.getLayoutManager().findViewByPosition(pager.getCurrentItem());
    }
    /** Picking "Webtoon" closes the viewer; the main screen opens the image shown again (message 2022). */
    @Test
    public void webtoonReopensTheImageFromTheMainScreen() throws Exception {
        actViewImage activity = open("a1.png");
        // next first, so the picture shown when the split mode changes is a2.jpg and not the
        // tapped a1.png.
        next(activity);
        activity.onSplitModeClick(null);
        // Item 9 is the tenth entry of the split mode dialog's list.
        org.robolectric.Shadows.shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).clickOnItem(9);
        StartSupport.settle();
        assertTrue(activity.isFinishing());
        Intent again = StartSupport.startedScreen(main.get());
        assertEquals(actViewImage.class.getName(), again.getComponent().getClassName());
        // The new intent's "file" extra must name a2.jpg, the image shown when the viewer closed,
        // not the one first tapped.
        assertTrue(again.getStringExtra("file").contains("a2.jpg"));
    }

    /** A one-finger swipe across the picture; a positive dx moves the finger right. */
    private static void swipe(TEzViewImage view, float dx) throws Exception {
        long time = android.os.SystemClock.uptimeMillis();
        // Starts half of dx left of the centre so the swipe is centred; width 400 and dx 240 give
        // down at 80, move at 200 and up at 320.
        float x = view.getWidth() / 2f - dx / 2;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 100, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
        StartSupport.settle();
    }

    @Test
    public void swipeRightForTheNextPageTurnsThePageOnASwipeRight() throws Exception {
        actViewImage activity = open("a1.png");
        actOption option = openOptions(activity).get();
        StartSupport.tapText(option, "Image viewer");
        pick(option, "Horizontal swipe", "Swipe right for the next page");

        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        // A rightward swipe of 0.6 of the view's width.
        swipe(view, view.getWidth() * 0.6f);
        // With the option set, a right swipe shows a2 (30x50) instead of going back.
        assertEquals("30x50", shown(activity));
    }

    /** Two pages side by side: when the view takes a new size, the picture it still shows stays usable. */
    @Test
    public void twoPagesSideBySideStayDrawableWhenTheViewIsResized() throws Exception {
        prefs("image_split_mode", 5);
        actViewImage activity = open("a1.png");
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        // The two halves show together a little after the second is drawn.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap();
        // Two pages side by side make one bitmap twice the view's width.
        assertEquals(view.getWidth() * 2, shown.getWidth());
        // Laying the view out 10 px shorter gives it a new size while that bitmap is still shown.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom() - 10);
        assertTrue(!shown.isRecycled());
    }

    /** The left edge of the picture in the view, in pixels. */
    private static float left(TEzViewImage view) {
        float[] values = new float[9];
        // getValues fills the 3x3 matrix row by row; MTRANS_X is the slot of the horizontal
        // translation.
        view.getImageMatrix().getValues(values);
        return values[android.graphics.Matrix.MTRANS_X];
    }

    /** Zoomed in, a drag far past the picture's left edge and a little back moves the picture back at once. */
    @Test
    public void aZoomedPictureDraggedPastItsEdgeFollowsTheFingerBack() throws Exception {
        actViewImage activity = open("a1.png");
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        view.setZoom(3);
        long time = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Three view widths to the right of the centre, far past what a 3x zoom lets the picture
        // move.
        float far = x + view.getWidth() * 3;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_MOVE, far, y, 0));
        // The drag far to the right stops with the picture's left edge at 0.
        assertEquals(0f, left(view), 0.5f);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 100, android.view.MotionEvent.ACTION_MOVE, far - 40, y, 0));
        // Moving the finger 40 px back moves the picture 40 px at once, with no dead distance to
        // win back first.
        assertEquals(-40f, left(view), 0.5f);
        // Cancel ends the gesture so no touch stays open on the view.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 150, android.view.MotionEvent.ACTION_CANCEL, far - 40, y, 0));
    }

    /** Share hands the shown picture to another app by a content:// URI that app can read. */
    @Test
    public void shareHandsThePictureOverByAContentUri() throws Exception {
        actViewImage activity = open("a1.png");
        StartSupport.startedScreen(activity); // clears the list of started screens
        activity.btnShareClick(null);
        // Share starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Left open: closing the provider's descriptor needs java.io opened to Robolectric.
        byte[] read = activity.getContentResolver().openInputStream(uri).readAllBytes();
        // The bytes read through the URI are the bytes of a1.png.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(new File(root, "a1.png").toPath()), read);
    }

    @Test
    public void theTitleBarAtTheBottomWithNoFileNameShowsBelowThePicture() throws Exception {
        actViewImage activity = open("a1.png");
        // Sets the title bar to the bottom and turns the file name off in the options.
        titleBar(activity, "At the bottom", "File name");
        android.widget.TextView bar = activity.findViewById(R.id.txtTitleBar);
        View picture = activity.findViewById(R.id.EzViewImg);
        // The bar's top lies below the middle of the picture, that is, under it.
        assertTrue(top(bar) > top(picture) + picture.getHeight() / 2);
        String text = bar.getText().toString();
        // "  1/3" is picture 1 of the 3 in the folder, and the file name is not in the text.
        assertTrue(text, text.endsWith("  1/3") && !text.contains("a1.png"));
    }
}

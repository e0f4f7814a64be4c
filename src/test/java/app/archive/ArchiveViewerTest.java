/*
 * Robolectric tests that build archives and TIFF files, open each one by tapping its name on the
 * main screen, and check the image viewer that the tap starts. open drives that path: it starts
 * the main screen, taps the row, checks that the started intent names actViewImage, stops the main
 * screen and builds the viewer from the same intent. shown and next then read and turn pages, and
 * closeViewer takes the viewer down after each test. Pages are told apart by their size alone.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.image.R;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import app.reader.ReaderActivity;
import start.MainScreenFixture;
import start.StartSupport;

/**
 * Archives opened from a tap in the main screen: a zip of two images, p1.png (40x60) and
 * p2.png (30x50), shown by the image viewer page by page; the same in the folders one/ and two/.
 */
public class ArchiveViewerTest extends MainScreenFixture {
    private ActivityController<actMain> main;
    /**
     * Set by open and destroyed by closeViewer; it stays null when a test fails before the viewer
     * is built.
     */
    private ActivityController<actViewImage> viewer;

    @Override
    protected void makeFiles() throws Exception {
        // The images are written under temp.getRoot() and the archives under root. chapters.zip
        // reads the images back by name from temp.getRoot().
        File p1 = image("p1.png", 40, 60);
        File p2 = image("p2.png", 30, 50);
        new ZipFile(new File(root, "pages.zip")).addFiles(Arrays.asList(p1, p2));
        // Each 7z entry needs putArchiveEntry, then its bytes, then closeArchiveEntry, before the
        // next entry starts.
        try (SevenZOutputFile out = new SevenZOutputFile(new File(root, "pages.7z"))) {
            for (File page : new File[] {p1, p2}) {
                out.putArchiveEntry(out.createArchiveEntry(page, page.getName()));
                out.write(Files.readAllBytes(page.toPath()));
                out.closeArchiveEntry();
            }
        }
        ZipFile chapters = new ZipFile(new File(root, "chapters.zip"));
        // Each pair is the name inside the zip and then the source file, so p1 goes into folder
        // one/ and p2 into two/; the entry-list test picks the folder by its name.
        for (String[] entry : new String[][] {{"one/p1.png", "p1.png"}, {"two/p2.png", "p2.png"}}) {
            ZipParameters in = new ZipParameters();
            in.setFileNameInZip(entry[0]);
            chapters.addFile(new File(temp.getRoot(), entry[1]), in);
        }
        ZipParameters secret = new ZipParameters();
        secret.setEncryptFiles(true);
        secret.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        // The pages are encrypted with standard zip encryption, and no test ever supplies the
        // password.
        new ZipFile(new File(root, "locked.zip"), "right".toCharArray()).addFiles(Arrays.asList(p1, p2), secret);
        File story = new File(temp.getRoot(), "story.txt");
        Files.write(story.toPath(), "Once upon a time in a zip".getBytes("UTF-8"));
        new ZipFile(new File(root, "story.zip")).addFile(story);
        byte[] grey = new byte[20 * 30];
        Arrays.fill(grey, (byte) 0x80);
        // An 8-bit grey strip: compression 1 (none), predictor 1 (none), and 600 bytes, one per
        // pixel.
        tiff(new File(root, "scan.tif"), 20, 30, 8, 1, 1, grey);
    }

    /** A grey TIFF of one strip (of the given bits, compression and predictor), little-endian. */
    private static void tiff(File file, int width, int height, int bits, int compression, int predictor, byte[] strip) throws Exception {
        // Each row holds a TIFF tag number, a field type (3 for SHORT, 4 for LONG) and a value,
        // and every entry has a count of 1. Tag 273 is the strip offset. It adds up the 8-byte
        // header, the 2-byte entry count, ten 12-byte entries and the 4-byte next-directory
        // offset, giving 134, so the literal 10 must match the number of tags.
        int[][] tags = {{256, 3, width}, {257, 3, height}, {258, 3, bits}, {259, 3, compression}, {262, 3, 1},
                {273, 4, 8 + 2 + 10 * 12 + 4}, {277, 3, 1}, {278, 3, height}, {279, 4, strip.length}, {317, 3, predictor}};
        ByteBuffer buffer = ByteBuffer.allocate(8 + 2 + tags.length * 12 + 4 + strip.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) tags.length);
        for (int[] tag : tags) {
            buffer.putShort((short) tag[0]).putShort((short) tag[1]).putInt(1);
            // A SHORT value fills the first two bytes of the four-byte value field and is padded
            // with a zero short.
            if (tag[1] == 3) {
                buffer.putShort((short) tag[2]).putShort((short) 0);
            } else {
                buffer.putInt(tag[2]);
            }
        }
        // A next-directory offset of zero ends the directory list; the strip data follows straight
        // after it, at offset 134.
        buffer.putInt(0).put(strip);
        Files.write(file.toPath(), buffer.array());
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
        View window = StartSupport.waitForText(main.get(), "chapters.zip").getRootView();
        // Seeing chapters.zip means the list has loaded. A name that is not on screen yet is
        // brought into view by scrolling to the last row.
        if (StartSupport.findText(window, name) == null) {
            // The user scrolls down to the last rows.
            RecyclerView list = (RecyclerView) findVisible(window, R.id.lvMainFile);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            StartSupport.settle();
        }
        StartSupport.tapText(main.get(), name);
        Intent intent = StartSupport.startedScreen(main.get());
        // Every file tried here, the TIFF and the text zip included, first goes to the image
        // viewer.
        assertEquals("com.alvario.easyview.actViewImage", intent.getComponent().getClassName());
        // The main screen is paused and stopped before the viewer is built from the same intent,
        // as when one screen covers another.
        main.pause().stop();
        viewer = Robolectric.buildActivity(actViewImage.class, intent).setup();
        StartSupport.settle();
        return viewer.get();
    }

    @After
    public void closeViewer() {
        // A viewer that a test has already destroyed is not taken through its lifecycle again.
        if (viewer != null && !viewer.get().isDestroyed()) {
            viewer.pause().stop().destroy();
        }
    }

    private static String shown(actViewImage activity) {
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        Drawable drawable = view.getDrawable();
        // A missing drawable fails here instead of in the size comparison.
        assertNotNull(drawable);
        return drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight();
    }

    private static void next(actViewImage activity) throws Exception {
        // One full press of the right key, down and then up, turns one page; settle lets that page
        // load before the caller reads it.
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

    @Test
    public void aSevenZipOfImagesPagesThrough() throws Exception {
        actViewImage activity = open("pages.7z");
        assertEquals("40x60", shown(activity));
        next(activity);
        assertEquals("30x50", shown(activity));
    }

    @Test
    public void aTiffShows() throws Exception {
        assertEquals("20x30", shown(open("scan.tif")));
    }

    /** A 16-bit TIFF, Deflate with the horizontal predictor: each pixel of a row is 0x0c00 above the last, grey 12 more. */
    @Test
    public void aSixteenBitTiffWithThePredictorShowsItsGreys() throws Exception {
        ByteBuffer rows = ByteBuffer.allocate(20 * 30 * 2).order(ByteOrder.LITTLE_ENDIAN);
        // Every row is 20 pixels of two bytes. The first pixel of each row stores 0 and the others
        // store 0x0c00, the difference from the pixel before, which the horizontal predictor adds
        // back.
        for (int i = 0; i < 20 * 30; i++) {
            rows.putShort((short) (i % 20 == 0 ? 0 : 0x0c00));
        }
        ByteArrayOutputStream strip = new ByteArrayOutputStream();
        // Closing the stream finishes the zlib data before toByteArray reads it. Compression 8 in
        // the tags names that Deflate format.
        try (DeflaterOutputStream out = new DeflaterOutputStream(strip)) {
            out.write(rows.array());
        }
        tiff(new File(root, "scan16.tif"), 20, 30, 16, 8, 2, strip.toByteArray());
        Drawable shown = ((TEzViewImage) open("scan16.tif").findViewById(R.id.EzViewImg)).getDrawable();
        // Pixel x of a row decodes to x times 0x0c00, so x = 10 gives 0x7800. Its top byte, 0x78 =
        // 120, is the grey expected. Row 5 makes no difference, because every row starts again at
        // 0.
        assertEquals(Color.rgb(120, 120, 120), ((BitmapDrawable) shown).getBitmap().getPixel(10, 5));
    }

    /** The entry list (the viewer's folder button) shows the zip's folders; a tap on one shows its first page. */
    @Test
    public void theEntryListOfAZipJumpsToTheFolderPicked() throws Exception {
        actViewImage activity = open("chapters.zip");
        assertEquals("40x60", shown(activity));
        // The folder button opens the entry list as a dialog, which is read back as the latest
        // dialog once the looper settles.
        activity.findViewById(R.id.btnFolderList).performClick();
        StartSupport.settle();
        android.app.Dialog list = ShadowDialog.getLatestDialog();
        tap(StartSupport.findText(list.getWindow().getDecorView(), "two"));
        assertEquals("30x50", shown(activity));
    }

    @Test
    public void aTextInAZipOpensInTheReader() throws Exception {
        deviceStorage();
        actViewImage activity = open("story.zip");
        // The viewer hands the text on after a short delay.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        TEzViewText text = follow(activity, ReaderActivity.class).get().findViewById(R.id.EzViewText);
        // Waits for up to 60 settles until the reader has laid out at least one page.
        for (int i = 0; i < 60 && text.getCount() == 0; i++) {
            StartSupport.settle();
        }
        assertEquals("Once upon a time in a zip", text.getPageText(0, false, false).trim());
    }

    @Test
    public void aLockedZipShowsNoPageWithoutItsPassword() throws Exception {
        actViewImage activity = open("locked.zip");
        TEzViewImage view = activity.findViewById(R.id.EzViewImg);
        // Without a password neither page can be taken out, so no drawable is ever set.
        org.junit.Assert.assertNull(view.getDrawable());
    }
    /** Past the last page of a zip, "Open the next file?" and OK shows the next file of the folder (scan.tif). */
    @Test
    public void pastTheLastPageTheNextFileOpens() throws Exception {
        actViewImage activity = open("pages.zip");
        // The first next shows p2. The second goes past the last page and raises the question that
        // confirm answers.
        next(activity);
        next(activity);
        confirm((android.app.AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("20x30", shown(activity));
    }
    /** A zip whose pages cannot be taken out without the password shows the viewer's message as it closes. */
    @Test
    public void aLockedZipSaysSoAsTheViewerCloses() throws Exception {
        actViewImage activity = open("locked.zip");
        assertEquals(activity.getString(R.string.msg_file_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(true, activity.isFinishing());
    }
    /** In webtoon mode the pages of a zip show one under another, each in a row of the list. */
    @Test
    public void webtoonShowsThePagesOneUnderAnother() throws Exception {
        // Set before open so that the viewer reads split mode 9 when it is created.
        prefs("image_split_mode", 9);
        actViewImage activity = open("pages.zip");
        RecyclerView list = activity.findViewById(R.id.rvImage);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        Drawable page = ((TEzViewImage) second.findViewById(R.id.EzViewImg)).getDrawable();
        assertEquals("30x50", page.getIntrinsicWidth() + "x" + page.getIntrinsicHeight());
        // The edges touch, so the two pages stand one under the other with no gap between the
        // rows.
        assertEquals(first.getBottom(), second.getTop());
    }
}

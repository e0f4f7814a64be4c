package com.alvario.easyview.ezview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.actMain;
import com.alvario.easyview.image.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.util.TextBuffer;
import encoding.TextEncoding;
import start.MainScreenFixture;
import start.StartSupport;

/**
 * The text view as the reader uses it: a file the test writes, loaded through the view's loader
 * (encoding detected from the bytes), laid out into pages in a 480 x 800 view, page moves and
 * find.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextViewLayoutTest extends MainScreenFixture {

    @Override
    protected void makeFiles() {
    }

    private static String lines(String word, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= count; i++) {
            text.append(word).append(' ').append(i).append('\n');
        }
        return text.toString();
    }

    /** Loads the file into a 480 x 800 view as the reader's open job does, and lays it out. */
    private TEzViewText open(actMain activity, String name) throws Exception {
        TEzViewText view = new TEzViewText(activity, null);
        view.setRootActivity(activity);
        // The reader layout's preview TextView lends the view its paint.
        view.setTextView(new TextView(activity));
        view.setFontSize(20);
        view.setMarginWidth(10);
        view.setMarginTop(10);
        view.setMarginBottom(10);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        TextBuffer buffer = new TextBuffer();
        List<Integer> lineStarts = new ArrayList<>();
        String path = new File(root, name).getAbsolutePath();
        assertTrue(view.loadFile(buffer, lineStarts, path, -1));
        assertTrue(view.loadText(buffer, lineStarts, path, -1));
        view.onFileLoaded();
        StartSupport.settle();
        return view;
    }

    /** The text of the rows on a page (0-based). */
    private static String pageText(TEzViewText view, int page) {
        StringBuilder text = new StringBuilder();
        for (int row = page * view.getPageLine(); row < Math.min(view.getCount(), (page + 1) * view.getPageLine()); row++) {
            text.append(view.getPageText(row, false, false));
        }
        return text.toString();
    }

    @Test
    public void utf8TextIsPagedDrawnAndMoved() throws Exception {
        StringBuilder paragraph = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            paragraph.append("word").append(i).append(' ');
        }
        write("utf8.txt", (paragraph + "\n" + lines("Line", 95)).getBytes("UTF-8"));
        TEzViewText view = open(launch(), "utf8.txt");

        assertEquals(TextEncoding.ttUTF8, view.bidiModeValue);
        // The paragraph wraps into 10 rows; with 22 rows a page, 95 more lines end on page 5.
        assertEquals(22, view.getPageLine());
        assertEquals(5, view.getPageMax());
        String first = pageText(view, 0);
        assertTrue(first, first.startsWith("word0 word1 "));
        assertTrue(first, first.endsWith("Line 12\n"));
        String last = pageText(view, 4);
        assertTrue(last, last.startsWith("Line 79\n") && last.contains("Line 95\n"));

        view.setPage(3);
        assertEquals(3, view.getInfo_Page());
        assertEquals(66, view.getRow());

        // The current page is drawn: text pixels differ from the background.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int background = bitmap.getPixel(1, 1);
        boolean drawn = false;
        for (int y = 0; y < 800 && !drawn; y += 2) {
            for (int x = 0; x < 480 && !drawn; x += 2) {
                drawn = bitmap.getPixel(x, y) != background;
            }
        }
        assertTrue(drawn);
    }

    @Test
    public void aCharAfterAnEmojiIsDrawnOnceBesideIt() throws Exception {
        write("emoji.txt", (lines("a", 5) + "\uD83D\uDE00b\n" + lines("a", 5)).getBytes("UTF-8"));
        TEzViewText view = open(launch(), "emoji.txt");
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int background = bitmap.getPixel(1, 1);
        int right = 0;
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 480; x++) {
                if (bitmap.getPixel(x, y) != background) right = Math.max(right, x);
            }
        }
        // The widest row is the emoji with "b" beside it, about 90 px: no more text after the
        // emoji, nor its second half alone, is drawn on its row.
        assertTrue(String.valueOf(right), right < 100);
    }

    @Test
    public void cp949TextIsPagedAndFound() throws Exception {
        String text = lines("가나다 줄", 44) + "여기 찾을말 있음\n" + lines("라마바 줄", 55);
        write("korean.txt", text.getBytes("x-windows-949"));
        actMain activity = launch();
        TEzViewText view = open(activity, "korean.txt");

        assertEquals(TextEncoding.ttKS, view.bidiModeValue);
        assertEquals(5, view.getPageMax());
        assertTrue(pageText(view, 0).startsWith("가나다 줄 1\n가나다 줄 2\n"));
        assertTrue(pageText(view, 4).startsWith("라마바 줄 44\n") && pageText(view, 4).contains("라마바 줄 55\n"));
        assertFalse(pageText(view, 4).contains("가나다"));

        // The find worker's search, and the reader's find list (lvFindList) showing the hit: the
        // 45th line is the first of page 3, counted from 1; tapping the hit moves the view there.
        int found = view.indexOfForward(0, "찾을말".toCharArray(), false);
        assertEquals(text.indexOf("찾을말"), found);
        RecyclerView list = new RecyclerView(activity);
        list.setId(R.id.lvFindList);
        activity.addContentView(list, new ViewGroup.LayoutParams(480, 400));
        FindListController finder = new FindListController(activity);
        finder.setViewText(view);
        finder.attach(activity);
        finder.setAccelString("찾을말");
        finder.addResult(found, true);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);
        View row = list.getChildAt(0);
        assertEquals("3", ((TextView) row.findViewById(R.id.txtFindRow)).getText().toString());
        row.findViewById(R.id.txtFindMemo).performClick();
        assertEquals(2, view.getInfo_Page());
        assertTrue(pageText(view, 2).contains("찾을말"));
    }
}

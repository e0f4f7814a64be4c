package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.widget.TextView;
import com.alvario.ezlib.text.CharKind;
import com.alvario.ezlib.text.ReadingDirection;
import encoding.TextEncoding;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import markup.CharClass;
import app.util.FileUtils;
import app.util.TextBuffer;

public class TEzViewText extends ReaderView {

    private FlingTask flinger;

    public final TextBuffer textBuffer = new TextBuffer();
    private final RectF      drawRect     = new RectF();
    private final Bounds     padding   = new Bounds();
    private final List<Integer> lineStarts   = new ArrayList<>();

    /**
     * One entry for each of the 65536 char values.
     */
    private final float[] charWidthCache = new float[0x10000];

    public int anchorLine = -1;

    public TextEncoding encodeType = bidiModeValue = TextEncoding.ttAuto;

    public int currentPage = 0;
    public int currentRow = 0;
    protected int contentHeight = 0;

    private Bitmap backImage = null;

    private String closeMark = "》";

    private Paint textPaint = null;

    private float extraSpace = 0;
    private float lineSpacing2 = 0;
    private int bookmark = 0;
    private int lineCount2 = 0;
    private int lineHeight = 0;

    private int baseLineHeight = 0;
    private float ascentHeight = 0f;

    private int leftOffset = 0;
    private int marginWidth = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int splitMargin = 0;
    private int linesPerColumn = 0;
    private int pageCount = 0;
    private String fontColor = "#FFFFFFFF";
    private int textColor = 0;
    private int blockColor = 0;
    private int linkColor = 0;
    private boolean compact = false;
    private int rubyColor = 0;
    private boolean imageEnabled = true;
    private boolean imageMode = false;

    private int imageIndex = 0;

    private int imageHeight = 0;

    private float imageBoxHeight = 0.0F;
    private int dragOffset = 0;
    private boolean vertical = false;
    private ReadingDirection bidiMode;
    private ReadingDirection arrangeType = bidiMode = ReadingDirection.AUTO;


    private int ttsBegin = -1;
    private int blockEndRow = -1;

    private boolean autoLineBreak = false;
    private int imageCount = 0;

    private TextView textView = null;

    private boolean fling = false;
    private String commentKey = "";
    private String commentText = "";
    private String pendingText = "";
    private int touchState = 0;
    private boolean closed = false;
    private int scrollSpeed = 1;

    private Timer scrollTimer = null;
    private boolean autoScroll = false;
    private int lastRow = -1;

    /**
     * A character range from start to end, with the kind COLOR by default.
     */
    private static class BlockInfo { int start = 0, end = 0; BlockType kind = BlockType.COLOR;
        BlockInfo() { } BlockInfo(int s, int e) { this.start = s; this.end = e; }
    }

    @Override
    public void getTextInfo() {
        try {
            super.getTextInfo();
            if (getOption().textAlign == ReadingDirection.AUTO) {
                arrangeType = bidiMode;
            } else {
                arrangeType = getOption().textAlign;
            }
            if (horizontalOnly) {
                arrangeType = ReadingDirection.HORZ;
            }
            ReadingDirection direction = arrangeType;
            // Only the two vertical directions stay as they are; any other direction is stored as
            // HORZ.
            if (direction == ReadingDirection.VERT_RTL) {
                vertical = true;
            } else if (direction == ReadingDirection.VERT_LTR) {
                vertical = true;
            } else {
                vertical = false;
                arrangeType = ReadingDirection.HORZ;
            }
            // Direction is resolved before this early return so callers still see the current
            // orientation.
            if (isSkip()) {
                return;
            }
            if (vertical) {
                getTextInfo_Vert();
                return;
            }
            initTextPaint();
            ascentHeight = 0.0F;
            Paint paint = this.textPaint;
            int textHeight;
            if (paint == null) {
                textHeight = getLineHeight();
                ascentHeight = textHeight;
            } else {
                ascentHeight = Math.abs(paint.ascent());
                textHeight = (int) (this.textPaint.ascent() + this.textPaint.descent());
                // Metric sums of 5 or less use getLineHeight() instead.
                if (textHeight <= 5.0F) {
                    textHeight = getLineHeight();
                }
            }
            float height = textHeight;
            baseLineHeight = (int) (height + extraLineSpace(height));
            updateDrawRect();
            this.viewMaxWidth = drawRect.width() - marginWidth * 2;
            compact = false;
            // two columns side by side when forced, or automatically on a wide view
            if (getOption().splitMode != SplitMode.NONE
                    && (getOption().splitMode == SplitMode.SPLIT
                        || getOption().splitMode == SplitMode.AUTO && clientWidth > clientHeight * 1.2F)) {
                float columnWidth = drawRect.width() / 2.0F - marginWidth - splitMargin;
                // Two columns are used only if each would be wider than 100 px. Example: width
                // 1200, marginWidth 20, splitMargin 10 gives 600 - 20 - 10 = 570.
                if (columnWidth > 100.0F) {
                    compact = true;
                    this.viewMaxWidth = columnWidth;
                }
            }
            this.viewMaxHeight = drawRect.height() - marginTop - marginBottom;
            // The gap is also kept in bookmark for the lines-per-column sum below. Example:
            // baseLineHeight 40 at 50% spacing gives gap 20 and lineHeight 60.
            int gap = bookmark = (int) (baseLineHeight * getOption().lineSpacing / 100.0F);
            this.lineHeight = baseLineHeight + gap;
            if (isRubyActive()) {
                this.lineHeight = (int) (this.lineHeight + extraSpace);
            }
            RectF rect = drawRect;
            leftOffset = (int) (rect.left + marginWidth);
            if (this.lineHeight > 0) {
                float topSpace = getPaddingTop() + marginTop;
                // The extra 5 px and one line gap (bookmark) let a last line fit without its
                // trailing gap. Example: clientHeight 1000, top and bottom space 40 in all, gap
                // 20, lineHeight 60 gives (1000 - 40 + 5 + 20) / 60 = 16 lines.
                linesPerColumn = (int) ((clientHeight - (getPaddingBottom() + marginBottom) - topSpace + 5.0F + bookmark) / this.lineHeight);
            } else {
                linesPerColumn = 1;
            }
            if (linesPerColumn < 1) {
                linesPerColumn = 1;
            }
            dragOffset = 0;
            float maxHeight = this.viewMaxHeight;
            // Image box: 60% of the text height, no wider than the text, at most 30% in two-column
            // mode, never more than all rows but one, and never under 50 px.
            float boxHeight = 60 * maxHeight / 100.0F;
            float maxWidth = this.viewMaxWidth;
            if (boxHeight > maxWidth) {
                boxHeight = maxWidth;
            }
            imageBoxHeight = boxHeight;
            if (compact) {
                float percent = 30;
                if (boxHeight > maxHeight * percent / 100.0F) {
                    imageBoxHeight = maxHeight * percent / 100.0F;
                }
            }
            float currentBox = imageBoxHeight;
            int rows = linesPerColumn;
            int rowHeight = this.lineHeight;
            if (currentBox > (rows - 1) * rowHeight) {
                imageBoxHeight = (rows - 1) * rowHeight;
            }
            // This floor comes last, so with a single row the box is still 50 px.
            if (imageBoxHeight < 50.0F) {
                imageBoxHeight = 50.0F;
            }
            // Image mode shows one image per page, so the page count is the image count.
            if (isImageMode()) {
                compact = false;
                dragOffset = 1;
                linesPerColumn = 1;
                pageCount = getImageCount();
            } else {
                // number of text lines an inline image occupies
                if ((dragOffset = (int) ((imageBoxHeight + this.lineHeight + 1.0F - getLineSpace_Real()) / this.lineHeight)) < 1) {
                    dragOffset = 1;
                }
                int size = lineStarts.size();
                int perPage = linesPerColumn;
                // Pages round up: 100 lines at 16 per page give 7 pages, never fewer than 1.
                if ((pageCount = (size + perPage - 1) / perPage) < 1) {
                    pageCount = 1;
                }
            }
            int lastPageRow = (pageCount - 1) * linesPerColumn;
            int rowStep = this.lineHeight;
            // Scroll height reaches the top of the last page, at least one row.
            if ((this.contentHeight = lastPageRow * rowStep) <= rowStep) {
                this.contentHeight = rowStep;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Returns 1 when no preview TextView is found or it fails.
     */
    public synchronized float getTextSize() { try { if (getTextView() != null) return getTextView().getTextSize(); } catch (Exception ignored) { } return 1; }

    public TextView getTextView() {
        if (this.textView == null && (((getRootActivity()) != null))) {
            this.textView = ((TextView)((getRootActivity()).findViewById(com.alvario.easyview.image.R.id.txtPreview)));
        }
        return this.textView;
    }

    /**
     * Horizontal layouts report the line height, vertical ones lineCount2.
     */
    public float getTextWidth() { return arrangeType == ReadingDirection.HORZ ? lineHeight : lineCount2; }

    public boolean getTrimLeft() { return getOption().fullscreen; }

    public boolean getTrimRight() { return getOption().smoothScroll; }

    public boolean getUnicodeDecimal() { return getOption().showRuler; }

    public ReadingDirection getVerticalMode() { return getOption().textAlign; }

    public ReadingDirection getVerticalMode_Real() { return this.arrangeType; }

    public SelectionUnit getWordWrapType() { return getOption().wordMode; }

    public void redrawBlock(boolean force) {
        try {
            BlockInfo item = getBlockInfo();
            if (item == null) return;
            refreshRange(item.start , item.end, force);
        } catch (Exception ignored) { }
    }

    public void redrawCurrent(boolean force) {
        try {
            refreshRange(this.ttsBegin, this.blockEndRow, force);
        } catch (Exception ignored) { }
    }

    /**
     * Redraws first because redrawCurrent reads the range that is cleared afterwards.
     */
    public void redrawAndReset(boolean force) { redrawCurrent(force); this.ttsBegin = -1; this.blockEndRow = -1; }

    public boolean hasDecoration() { return ((getOption().rotation > 0) || (!getOption().fontFamily.isEmpty())); }

    public void reflow() { wrapLines(this.textBuffer, this.lineStarts); }

    public void wrapLines(TextBuffer text, List<Integer> lines) {
        if (isLoading()) return;
        if (isSkip()) return;
        if (!getFileName().isEmpty() && text.length() > 0) {
            try {
                int lastBreak = -1;
                anchorLine = -1;
                clearChapters();
                clearLayoutItems();
                // Metrics are recomputed first so objectWidth and dragOffset match the current
                // view.
                getTextInfo();
                lines.clear();
                // Widths are cached per UTF-16 code unit and must be cleared because font settings
                // may have changed since the last pass.
                Arrays.fill(charWidthCache, 0f);
                float startWidth;
                if (getIndent()) {
                    startWidth = getIndentSize();
                } else {
                    startWidth = 0f;
                }
                applyArrange(text);
                decodeHtmlEntities(text);
                // The first line always starts at index 0.
                lines.add(0);
                float objectWidth = this.viewMaxWidth;
                if (vertical) objectWidth = this.viewMaxHeight;
                // Keeps a positive width limit when the view has no room yet.
                if (objectWidth <= 1f) objectWidth = 1f;
                float lineStartWidth = startWidth + 0f;
                if (isImageMode()) {
                    lines.clear();
                    int j = 0;
                    // Image mode: each line start is one image marker (7 characters), CR and LF
                    // are skipped, and the scan stops at the first non-image; with no images one
                    // line at 0 remains.
                    while (j < text.length() && j >= 0) {
                        char[] chars = text.chars;
                        if ((chars[j] == '\r') || (chars[j] == '\n')) {
                            j++;
                            continue;
                        }
                        if (CharClass.nextCharKind(chars, j) != CharKind.IMG) break;
                        lines.add(j);
                        j += 7;
                    }
                    if (lines.size() == 0) lines.add(0);
                    return;
                }
                float rowWidth = lineStartWidth;
                int stuckCount = -1;
                int i = 0;
                int crChecked = 0;
                int crIsNewline = 0;
                while (i < text.length() && i >= 0) {
                    CharKind kind = CharClass.nextCharKind(text.chars, i);
                    if (kind != CharKind.RUBY) {
                        if (kind == CharKind.IMG) {
                            // An image marker spans 8 characters and adds dragOffset line starts
                            // at the same index, one per text line the image covers.
                            i += 8;
                            // an image takes several lines
                            for (int k = 0; k < this.dragOffset; k++) {
                                lines.add(i);
                            }
                            continue;
                        }
                        if (kind != CharKind.CMT_BEG && kind != CharKind.CMT_END) {
                            // With indent on, blanks at the start of an indented row are skipped
                            // rather than measured.
                            if (getIndent() && rowWidth == startWidth && isBlankChar(text.chars[i], false)) {
                                i++;
                                continue;
                            }
                            float size = getCharWidth(text.chars[i]);
                            if (size <= 0f) {
                                int next = i + 1;
                                // the first '\r' decides whether a lone '\r' counts as a line break
                                if (crChecked == 0) {
                                    char[] chars = text.chars;
                                    if (chars[i] == '\r') {
                                        if (chars[next] != '\n' && (i < 1 || chars[i - 1] != '\n')) {
                                            crIsNewline = 1;
                                        }
                                        crChecked = 1;
                                    }
                                }
                                if (crIsNewline != 0) {
                                    char[] chars = text.chars;
                                    if (chars[i] == '\r') {
                                        chars[i] = '\n';
                                    }
                                }
                                if (text.chars[i] == '\n') {
                                    // With ruby active, the scan walks back up to 8 characters for
                                    // a ruby marker; if one is found the new line starts at that
                                    // marker instead of after the break, so the marker stays with
                                    // its text.
                                    lineBreak: {
                                        if (isRubyActive()) {
                                            for (i = next; i >= 0 && i >= next - 7 - 1; i--) {
                                                if (CharClass.nextCharKind(text.chars, i) == CharKind.RUBY) {
                                                    break lineBreak;
                                                }
                                            }
                                        }
                                        i = next;
                                    }
                                    lines.add(i);
                                    rowWidth = lineStartWidth;
                                    continue;
                                }
                                i = next;
                                continue;
                            }
                            rowWidth += size;
                            if (rowWidth > objectWidth) {
                                if (isRubyActive()) {
                                    // Backs up to a ruby marker within 8 characters so the wrap
                                    // never separates ruby text from its marker.
                                    for (int j = i; j >= 0 && j >= i - 7 - 1; j--) {
                                        if (CharClass.nextCharKind(text.chars, j) == CharKind.RUBY) {
                                            i = j;
                                            break;
                                        }
                                    }
                                }
                                i = wrapBreakBefore(i - 1);
                                // Guards against a wrap point that never advances: the same break
                                // 10 more times ends the pass, and the finally block still
                                // refreshes the metrics.
                                if (lastBreak == i) {
                                    if (++stuckCount > 10) return;
                                } else {
                                    lastBreak = i;
                                    stuckCount = 1;
                                }
                                lines.add(i);
                                // Wrapped lines restart at 0, so only lines after a hard break get
                                // the indent width.
                                rowWidth = 0f;
                                continue;
                            }
                            i++;
                            continue;
                        }
                    }
                    // Ruby and comment markers take 7 characters and add no width.
                    i += 7;
                }
            } catch (OutOfMemoryError | Exception ignored) {
            } finally {
                getTextInfo();
                // Runs on every exit so the anchor row matches the new line starts.
                this.anchorLine = getRowToPosition();
            }
        }
    }

    public boolean isImageMode2() { return this.imageMode; }

    @Override
    public boolean isFlinging() { try { return ((this.flinger != null)&&(this.flinger.flinging)); } catch (Exception ignored) { } return false; }

    /**
     * autoLineBreak blocks re-entry, and returns false for empty text; with refresh, the old page
     * number becomes a row clamped to 0..getRowLast() and currentPage resets to 0.
     */
    public boolean prepareLayout(boolean refresh) { try { if (this.textBuffer.length() <= 0)return false; if (this.autoLineBreak)return false; try { this.autoLineBreak = true; this.blockColor = Color.parseColor(FileUtils.blendHexColors("#F9A825", this.backColor,0.8f)); this.blockColor = FileUtils.blendColors(this.blockColor, this.textColor, 0.8f); this.rubyColor = Color.parseColor(FileUtils.blendHexColors(fontColor, this.backColor, 0.7f)); if (FileUtils.isLightColor(this.backColor)) { this.linkColor = Color.parseColor(FileUtils.blendHexColors("#0000FF", this.backColor, 0.7f)); this.linkColor = FileUtils.blendColors(this.linkColor, this.textColor, 0.7f); } else { this.linkColor = Color.parseColor(FileUtils.blendHexColors("#0000FF", "#FFFFFF", 0.8f)); this.linkColor = FileUtils.blendColors(this.linkColor, this.layoutMode, 0.8f); this.linkColor = FileUtils.blendColors(this.linkColor, this.textColor, 0.7f); } getTextInfo(); if ((refresh)&&(this.currentPage > 0)&&(getCount() > 0)) { this.currentRow = findLineIndex(this.currentPage, false, false); int last = getRowLast(); if (this.currentRow > last) this.currentRow = last; if (this.currentRow < 0) this.currentRow = 0; this.currentPage = 0; } drawVisiblePages(); } finally { this.autoLineBreak = false; } return true; } catch (Exception ignored) { return true; } }

    public boolean isImageEnabled() { return this.imageEnabled; }

    public void drawVisiblePages() {
        try {
            Point cached = getDrawCache_Line();
            int columns = getPageLine();
            // Two columns in horizontal mode double the lines per page.
            if ((this.compact) && (!this.vertical)) columns += getPageLine();
            int start = cached.x - 0;
            int end = cached.y + 0;
            if (start < 0) start = 0;
            if (end >= getCount()) end = getCount() - 1;
            if (end < 0) end = 0;
            // Cached lines more than one page outside the visible range are released.
            releaseLinesBefore(start - columns);
            releaseLinesAfter(columns + end);
            if (isImageMode2()) {
                // images may start up to one image height above the first visible line
                int i = start - this.dragOffset;
                TextBuffer imageSrc = new TextBuffer();
                for (; i <= end; i++) {
                    BitmapBuffer bitmapBuffer = getCacheLine(i);
                    if ((bitmapBuffer != null) && (!bitmapBuffer.isPending())) {
                        Canvas canvas = new Canvas(bitmapBuffer.getBuffer());
                        canvas.drawPaint(this.textPaint);
                        canvas.drawColor(0, PorterDuff.Mode.SRC);
                        BlockInfo rangItem = getPageSpan(i);
                        if (rangItem != null && CharClass.nextCharKind(this.textBuffer.chars, rangItem.start) == CharKind.IMG) {
                            imageSrc.clear();
                            // The image key is the 5 characters after the marker's first 2.
                            imageSrc.append(this.textBuffer.chars, rangItem.start + 2, 5);
                            String key = imageSrc.toText();
                            addImageEntry(key, i, null, CharClass.getImageResolver().resolve(key));
                        }
                        if ((this.compact) && (!this.vertical)) {
                            int endLine = getPageLine() + i;
                            BlockInfo secondItem = getPageSpan(endLine);
                            if (secondItem != null && CharClass.nextCharKind(this.textBuffer.chars, secondItem.start) == CharKind.IMG) {
                                imageSrc.clear();
                                imageSrc.append(this.textBuffer.chars, secondItem.start + 2, 5);
                                String key = imageSrc.toText();
                                addImageEntry(key, endLine, null, CharClass.getImageResolver().resolve(key));
                            }
                        }
                    }
                }
            }
            for (; start <= end; start++) {
                BitmapBuffer bitmapBuffer = getCacheLine(start);
                if ((bitmapBuffer != null) && (!bitmapBuffer.isPending())) {
                    // Marked pending before drawing so the same buffer is not drawn twice.
                    bitmapBuffer.setPending(true);
                    Canvas canvas = new Canvas(bitmapBuffer.getBuffer());
                    canvas.drawPaint(this.textPaint);
                    canvas.drawColor(0, PorterDuff.Mode.SRC);
                    // The second column is drawn only if the first one reports it drew.
                    if ((drawSegment(canvas, false, start, this.textPaint, false)) && (this.compact) && (!this.vertical)) {
                        drawSegment(canvas, true, start + getPageLine(), this.textPaint, false);
                    }
                }
            }
        } catch (Exception ignored) { }
    }

    @Override
    protected void onDraw(Canvas canvas) { if (this.closed) return; try { this.closed = true; if (isImageMode()) { super.onDraw(canvas); } else { if (!isLoading()) { drawPage(canvas); } } } catch (Exception ignored) { } finally { this.closed = false; } }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { super.onMeasure(widthMeasureSpec, heightMeasureSpec); }

    @Override
    protected void onSizeChanged(int widthSize, int heightSize, int oldWidth, int oldHeight) { try { if (PageMoveDialog.isPageDialogShown()) return; super.onSizeChanged(widthSize, heightSize, oldWidth, oldHeight); if (widthSize <= 0 || heightSize <= 0) return; if ((this.clientWidth == widthSize)&&(this.clientHeight == heightSize)) return; this.clientWidth = widthSize; this.clientHeight = heightSize; this.imageIndex = widthSize; this.imageHeight = heightSize; updateDrawRect(); loadBackImage(); if (widthSize != oldWidth) { clearLayoutItems(); setViewSize("", this.clientWidth, this.clientHeight); } else if ((heightSize != oldHeight) && (FileUtils.isWindowResized(getRootActivity()))) setViewSize("", this.clientWidth, this.clientHeight); } catch (Exception ignored) { } }
}

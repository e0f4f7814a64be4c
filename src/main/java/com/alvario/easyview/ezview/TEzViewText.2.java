package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import charset.CharsetDetector;
import encoding.TextEncoding;
import com.alvario.ezlib.text.CharType;
import com.alvario.ezlib.text.ReadingDirection;
import markup.CharClass;
import imagetransform.ImageQualityManager;
import imagetransform.QualityLevel;
import app.util.FileUtils;
import app.util.StringStore;
import app.util.TextBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends ReaderView {
    private FlingTask flinger;
    public final TextBuffer textBuffer = new TextBuffer();
    private final RectF drawRect = new RectF();
    private final List<Integer> lineStarts = new ArrayList<>();
    private final List<ImageEntry> chapters = new ArrayList<>();
    private final List<LayoutItem> layoutItems = new ArrayList<>();
    public TextEncoding encodeType = bidiModeValue = TextEncoding.ttAuto;
    public int currentRow = 0;
    protected int contentHeight = 0;
    private Bitmap backImage = null;
    private String closeMark = "\u300b";
    private Paint textPaint = null;
    private float extraSpace = 0.0F;
    private float lineSpacing2 = 0.0F;
    private boolean hasRuby = false;
    private int lineCount = 0;
    private int bookmark = 0;
    private int lineCount2 = 0;
    private int lineHeight = 0;
    private int baseLineHeight = 0;
    private float ascentHeight = 0.0F;
    private int leftOffset = 0;
    private int marginWidth = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int linesPerColumn = 0;
    private int pageCount = 0;
    private boolean compact = false;
    private float imageAreaSize = 0.0F;
    private int dragOffset = 0;
    private boolean vertical = false;
    private ReadingDirection bidiMode;
    private ReadingDirection arrangeType = bidiMode = ReadingDirection.AUTO;
    private boolean flagZ1 = false;
    private boolean autoLineBreak = false;
    private boolean hasImages = false;
    private int imageCount = 0;
    private volatile boolean loading3 = false;
    private TextView textView = null;
    private boolean animating = false;
    private String pendingText = "";
    private FontLoadListener listener = null;
    private int flagK2 = 0;
    private boolean layoutFlag = false;
    private int columnCount = 1;

    private class LayoutItem extends BitmapBuffer {
        @Override
        public void computeSize() {
            width = (int) clientWidth;
            height = (int) getTextHeight();
            // Width rounds up when clientWidth has a fraction: 320.5 becomes 321. Vertical layout
            // replaces both sizes.
            if (clientWidth > width) {
                width++;
            }
            if (vertical) {
                width = (int) getTextWidth();
                height = (int) clientHeight;
                if (clientHeight > height) {
                    height++;
                }
            }
        }
    }

    private static class Bounds {
        float left = 0.0F;
        float top = 0.0F;
        float right = 0.0F;
        float bottom = 0.0F;
    }

    private void setViewSize(String preset, float mw, float mh) {
        Paint paint = textPaint = getPaint();
        // Paint errors are ignored so the size is still applied.
        try {
            paint.setColor(getTextColors().getDefaultColor());
            textPaint.setTextSize(getTextSize());
        } catch (Exception e) {}
        // Passing -1 for both keeps the current client size. A width of zero or less skips the
        // reflow.
        if (mw == -1.0F && mh == -1.0F) {
            mw = clientWidth;
            mh = clientHeight;
        }
        if (mw > 0.0F) {
            clientWidth = mw;
            clientHeight = mh;
            CharsetDetector.prepare();
            reflow();
        }
    }

    private boolean onTouchLine(MotionEvent e, boolean pr) {
        try {
            // Once a row has started animating, multiTouch stays set and later touches return
            // false at once. Without pr, touches act only while loading3 is set.
            if (multiTouch) {
                return false;
            }
            if (!pr && !loading3) {
                return false;
            }
            Point marker = getDrawCache_Line();
            int start = marker.x;
            int marker_2 = marker.y;
            getRow();
            int line_1 = getPaddingLeft() + getMarginWidth();
            int line_2 = getPaddingTop() + getMarginTop();
            if (vertical) {
                line_1 = line_1 + getPositionPixel() + getLineSpace_Real();
                if (arrangeType == ReadingDirection.VERT_RTL) {
                    // Right-to-left vertical columns start at the right content edge and advance
                    // leftward, as in the step at the end of the loop.
                    line_1 = (int) (clientWidth - (getPaddingRight() + getMarginWidth()) - getTextWidth()) - getPositionPixel();
                }
            } else {
                // The top of the first visible line is moved by the scroll pixel and by the rows
                // between currentRow and the first cached line.
                line_2 = line_2 + getPositionPixel() - (currentRow - start) * (int) getTextHeight();
            }
            float cantor_1 = clientWidth - (getPaddingRight() + marginWidth);
            float cantor_2 = clientHeight - (getPaddingBottom() + marginBottom);
            float touchPos = e.getX();
            float textHeight = getTextHeight();
            if (vertical) {
                touchPos = e.getY();
                cantor_1 = getTextWidth();
            } else {
                cantor_2 = textHeight;
            }
            // walk the visible lines and hand the touch to the line under it
            for (int ci = start; ci <= marker_2; ci++) {
                float left = line_1;
                // A horizontal line spans from the left edge to the right content edge. A vertical
                // line is one text width wide.
                float right = vertical ? left + cantor_1 : cantor_1;
                if (e.getX() >= left && e.getX() <= right) {
                    float y = e.getY();
                    float top = line_2;
                    if (y >= top && e.getY() <= top + cantor_2) {
                        animating = false;
                        drawRow(null, false, ci, null, pr, touchPos);
                        if (!animating && compact && !vertical) {
                            // In two-page horizontal layout the same line on the following page is
                            // also tried, for the other half of the screen.
                            drawRow(null, true, ci + getPageLine(), null, pr, touchPos);
                        }
                        // Only a drawRow call that sets animating ends the walk with true.
                        if (animating) {
                            multiTouch = true;
                            return true;
                        }
                    }
                }
                if (vertical) {
                    line_1 = (int) (arrangeType == ReadingDirection.VERT_RTL ? left - getTextWidth() : left + getTextWidth());
                } else {
                    line_2 = (int) (line_2 + getTextHeight());
                }
            }
        } catch (Exception ex) {}
        return false;
    }

    private boolean drawImage(Canvas object, int shift_1, int shift_2, boolean left, int shift_k) {
        try {
            // In two-page mode with right-to-left pages the halves swap. In single-page mode only
            // the non-left call draws.
            if (compact && getBidiMode() == PageDirection.RIGHT_LEFT) {
                left = !left;
            }
            if (left && !compact) {
                return false;
            }
            PageMemo image_e = findImageAt(shift_k);
            if (image_e == null) {
                return false;
            }
            if (image_e.getImage() == null) {
                return false;
            }
            if (isImageMode()) {
                setImageBitmap(image_e.getImage());
                return true;
            }
            Rect targetRect = new Rect();
            targetRect.left = getMarginWidth();
            targetRect.right = (int) clientWidth - getMarginWidth();
            targetRect.top = 0;
            targetRect.bottom = (int) (getTextHeight() * dragOffset - getLineSpace_Real());
            if (compact) {
                if (!left) {
                    targetRect.left = getMarginWidth();
                    targetRect.right = (int) clientWidth / 2 - getMarginSplit();
                    targetRect.top = 0;
                    targetRect.bottom = (int) (getTextHeight() * dragOffset - getLineSpace_Real());
                } else {
                    targetRect.left = (int) clientWidth / 2 + getMarginSplit();
                    targetRect.right = (int) clientWidth - getMarginWidth();
                    targetRect.top = 0;
                    targetRect.bottom = (int) (getTextHeight() * dragOffset - getLineSpace_Real());
                }
            }
            if (vertical) {
                targetRect.left = 0;
                targetRect.right = (int) getTextWidth() * dragOffset;
                targetRect.top = getMarginTop();
                targetRect.bottom = (int) clientHeight - getMarginBottom();
            }
            int zoom_1 = image_e.getImage().getWidth();
            int zoom_2 = image_e.getImage().getHeight();
            // Zero or negative bitmap sizes are clamped to 1 so the scale division cannot divide
            // by zero.
            int srcWidth = zoom_1 <= 0 ? 1 : zoom_1;
            int srcHeight = zoom_2 <= 0 ? 1 : zoom_2;
            float scale_1 = (float) targetRect.width() / srcWidth;
            float scale_2 = (float) targetRect.height() / srcHeight;
            // The smaller of the two ratios keeps the aspect ratio. For example, a 400x300 target
            // and an 800x400 image give 0.5 and 0.75, so 0.5 is used: the image is drawn at
            // 400x200 and centred with offsetY 50.
            if (scale_1 > scale_2) {
                scale_1 = scale_2;
            }
            int drawWidth = (int) (srcWidth * scale_1);
            int drawHeight = (int) (scale_1 * srcHeight);
            int offsetY = (targetRect.height() - drawHeight) / 2;
            int line_h = (targetRect.width() - drawWidth) / 2;
            if (!isImageMode()) {
                // An image on row 0 is pinned instead of centred: to the top in horizontal layout,
                // and to the starting column edge in vertical layout.
                if (image_e.getRowNumber() == 0) {
                    if (vertical) {
                        line_h = arrangeType == ReadingDirection.VERT_RTL ? targetRect.width() - drawWidth : 0;
                    } else {
                        offsetY = 0;
                    }
                }
                if (vertical && arrangeType == ReadingDirection.VERT_RTL) {
                    // In right-to-left vertical layout the image spans dragOffset columns
                    // leftward, so the origin moves left by the extra columns.
                    shift_1 -= (dragOffset - 1) * (int) getTextWidth();
                }
            }
            object.drawBitmap(Bitmap.createScaledBitmap(image_e.getImage(), drawWidth, drawHeight, false),
                    shift_1 + targetRect.left + line_h,
                    shift_2 + targetRect.top + offsetY, getPaint());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private boolean loadImage(int filter) {
        if (!isImageMode()) {
            return false;
        }
        try {
            ImageQualityManager.saveLevel();
            ImageQualityManager.setLevel(this, QualityLevel.AUTO);
            // The index is clamped into range. With no images it becomes -1 and then 0.
            if (filter >= getImageCount()) {
                filter = getImageCount() - 1;
            }
            if (filter < 0) {
                filter = 0;
            }
            StringStore images = CharClass.getImageStore();
            if (images == null) {
                return false;
            }
            String imageFile = images.getValueAt(filter);
            if (imageFile.isEmpty()) {
                return false;
            }
            if (!new File(imageFile).exists()) {
                return false;
            }
            FileUtils.touchFile(imageFile);
            Glide.with(this).asBitmap().load(imageFile).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(Bitmap original, Transition<? super Bitmap> pausing) {
                    try {
                        // The bitmap arrives asynchronously, after this method has returned.
                        TEzViewText.this.getView().setImageBitmap(original);
                        TEzViewText.this.sendRootMessageDelayed(2501, 0L);
                    } catch (Exception e) {}
                }

                @Override
                public void onLoadCleared(Drawable c) {}
            });
        } catch (Exception ex) {}
        // True once the checks pass, even if starting the load threw.
        return true;
    }

    private void clearChapters() {
        chapters.clear();
    }

    private int indexOfChapter(String s) {
        // Returns the first chapter whose memo equals s, or -1.
        for (int i = 0; i < chapters.size(); i++) {
            if (chapters.get(i).getMemo().equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfCacheLine(int idx) {
        if (idx >= 0 && idx < getCount()) {
            for (int i = 0; i < layoutItems.size(); i++) {
                if (layoutItems.get(i).getMarkIndex() == idx) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void arrangeText(TextBuffer dst, boolean remove_colon, boolean espaco) {
        // With both flags off, dst is left untouched.
        if (!remove_colon && !espaco) {
            return;
        }
        try {
            TextBuffer src = new TextBuffer();
            TextBuffer csp = new TextBuffer();
            // dst is rebuilt from this copy, so it must be copied before dst is cleared.
            src.copyFrom(dst);
            src.normalize();
            src.append('\n');
            dst.clear();
            int i = 0;
            boolean pending = false;
            while (i < src.length()) {
                // classified sequences are skipped as a whole
                if (CharClass.classify(src.chars, i) != CharType.NONE) {
                    // These sequences are not copied into dst.
                    i += 7;
                    continue;
                }
                char[] chars = src.chars;
                // Middle dot, two-dot leader and ellipsis become commas. Quote characters become
                // spaces, which espaco may then drop.
                if (chars[i] == '\u00b7' || chars[i] == '\u2025' || chars[i] == '\u2026') {
                    chars[i] = ',';
                }
                if (FileUtils.isQuoteChar(chars[i])) {
                    src.chars[i] = ' ';
                }
                // Non-space white and gaiji characters are gathered in csp. They are handed to
                // splitWordSegment when the next other character arrives.
                if (FileUtils.isWhite(src.chars[i]) || FileUtils.isGaiji(src.chars[i], false)) {
                    if (src.chars[i] != ' ') {
                        csp.append(src.chars[i]);
                        i++;
                        pending = true;
                        continue;
                    }
                }
                if (csp.length() > 0) {
                    splitWordSegment(dst, csp, src, i);
                }
                // With espaco set, space characters are dropped from the output.
                if (!espaco || !CharsetDetector.isSpaceChar(src.chars[i])) {
                    dst.append(src.chars[i]);
                }
                i++;
                pending = false;
            }
            // A run still gathered at the end is flushed with no following character.
            if (pending && csp.length() > 0) {
                splitWordSegment(dst, csp, null, -1);
            }
        } catch (Exception ex) {}
    }

    private LayoutItem getFreeCache_Line() {
        for (int i = 0; i < layoutItems.size(); i++) {
            try {
                LayoutItem c = layoutItems.get(i);
                // A free entry has a buffer but no line index. It is removed from the list and
                // returned for the caller to reinsert. Otherwise a new item is made.
                if (c.getBuffer() != null && c.getMarkIndex() < 0) {
                    runSizeTask(c);
                    layoutItems.remove(i);
                    return c;
                }
            } catch (Exception ex) {}
        }
        return new LayoutItem();
    }

    private int getImageCount() {
        return imageCount;
    }

    private float getRubyTextHeight() {
        try {
            lineSpacing2 = 0.0F;
            Paint paint = textPaint;
            int fallback;
            float h;
            if (paint == null) {
                fallback = getLineHeight();
            } else {
                Math.abs(paint.descent());
                lineSpacing2 = Math.abs(textPaint.ascent()) - Math.abs(textPaint.descent());
                h = textPaint.ascent() + textPaint.descent();
                // Sums of 5 or less, including negative ones, fall back to the view's line height.
                // Any exception yields 3.
                if (!(h <= 5.0F)) {
                    return h;
                }
                fallback = getLineHeight();
            }
            h = fallback;
            return h;
        } catch (Exception ex) {
            return 3.0F;
        }
    }

    private String getString(String texto_1) {
        if (texto_1 != null && !texto_1.isEmpty()) {
            // Characters are mapped only when invert or vertical is set. Null or empty input
            // yields "".
            if (!getOption().invert && !getOption().vertical) {
                return texto_1;
            }
            try {
                TextBuffer texto_0 = new TextBuffer(texto_1);
                TextBuffer texto = new TextBuffer();
                for (int i = 0; i < texto_0.length(); i++) {
                    texto.append(mapCharacter(texto_0.chars[i]));
                }
                texto_1 = texto.getText();
            } catch (Exception e) {}
            return texto_1;
        }
        return "";
    }

    private void getTextInfo_Vert() {
        if (!vertical) {
            return;
        }
        try {
            updateRubyHeight();
            ascentHeight = 0.0F;
            Paint paint = textPaint;
            int s1;
            if (paint == null) {
                s1 = getLineHeight();
                ascentHeight = s1;
            } else {
                ascentHeight = paint.ascent();
                s1 = (int) (textPaint.ascent() + textPaint.descent());
                // Paint.ascent() is negative, so this sum is the descent minus the ascent's size.
                // At 5 pixels or less the view's line height is used instead.
                if (s1 <= 5.0F) {
                    s1 = getLineHeight();
                }
            }
            float base = s1;
            baseLineHeight = (int) (base + toOptionPercent(base));
            updateDrawRect();
            compact = false;
            this.viewMaxWidth = drawRect.width() - marginWidth * 2;
            this.viewMaxHeight = drawRect.height() - marginTop - marginBottom;
            // The gap is lineSpacing percent of the base height. A base of 40 at 50 percent gives
            // a gap of 20 and a line step of 60, plus extraSpace when ruby is active.
            int gap = (int) (baseLineHeight * getOption().lineSpacing / 100.0F);
            bookmark = gap;
            int lineBase = baseLineHeight;
            lineHeight = lineBase + gap;
            lineCount2 = lineBase + gap;
            if (isRubyActive()) {
                float extra = extraSpace;
                lineHeight = (int) (lineHeight + extra);
                lineCount2 = (int) (lineCount2 + extra);
            }
            RectF rect = drawRect;
            leftOffset = (int) (rect.left + marginWidth);
            float top = rect.top;
            if (lineHeight > 0) {
                // Line steps that fit across the width, with half a gap added to the width. Width
                // 1000, gap 10 and step 60 give (1000 + 5) / 60 = 16.
                linesPerColumn = (int) ((viewMaxWidth + bookmark / 2) / lineCount2);
            } else {
                linesPerColumn = 1;
            }
            if (linesPerColumn < 1) {
                linesPerColumn = 1;
            }
            dragOffset = 0;
            // the image area is 20 percent of the page, bounded by the width and the columns
            float maxHeight = this.viewMaxHeight;
            float percent = 20;
            float area = maxHeight * percent / 100.0F;
            float maxWidth = this.viewMaxWidth;
            if (area > maxWidth) {
                area = maxWidth;
            }
            imageAreaSize = area;
            if (compact && area > maxHeight * percent / 100.0F) {
                imageAreaSize = maxHeight * percent / 100.0F;
            }
            float size = imageAreaSize;
            int columns = linesPerColumn;
            int step = lineCount2;
            // The image may use at most all but one column of line steps, and never less than 50
            // pixels.
            if (size > (columns - 1) * step) {
                imageAreaSize = (columns - 1) * step;
            }
            if (imageAreaSize < 50.0F) {
                imageAreaSize = 50.0F;
            }
            if (isImageMode()) {
                compact = false;
                dragOffset = 1;
                linesPerColumn = 1;
                pageCount = getImageCount();
            } else {
                // How many line steps an image takes, rounded up after removing one line gap. With
                // imageAreaSize 120, lineCount2 50 and a real line space of 10, (120 + 49 - 10) /
                // 50 = 3. It is never less than one.
                if ((dragOffset = (int) ((imageAreaSize + lineCount2 - 1.0F - getLineSpace_Real()) / lineCount2)) < 1) {
                    dragOffset = 1;
                }
                int lineTotal = lineStarts.size();
                int perPage = linesPerColumn;
                // Ceiling division. 25 lines at 10 per column give 3 pages, and an empty text
                // still counts as one page.
                if ((pageCount = (lineTotal + perPage - 1) / perPage) < 1) {
                    pageCount = 1;
                }
            }
            int lines = (pageCount - 1) * linesPerColumn;
            int lineStep = lineCount2;
            // Covers every page but the last: 3 pages of 10 lines at step 50 give 1000. It is
            // floored at one line step so it is never zero.
            if ((this.contentHeight = lines * lineStep) < lineStep) {
                this.contentHeight = lineStep;
            }
        } catch (Exception _e) {}
    }

    private void resetLineCount() {
        lineCount = 0;
    }

    private void resetImageCount() {
        imageCount = 0;
    }

    private LayoutItem getCacheLine(int p) {
        try {
            if (p >= 0 && p < getCount()) {
                int marker = indexOfCacheLine(p);
                if (marker >= 0) {
                    LayoutItem c = layoutItems.get(marker);
                    if (c != null) {
                        // An entry is reused only when it still has a buffer and the same index.
                        // Bufferless entries are removed, and others are passed to runSizeTask
                        // before a free entry is taken.
                        if (c.getBuffer() != null && c.getMarkIndex() == p) {
                            return c;
                        }
                        if (c.getBuffer() == null) {
                            layoutItems.remove(marker);
                        } else {
                            runSizeTask(c);
                        }
                    }
                }
                LayoutItem freeCache_Line = getFreeCache_Line();
                freeCache_Line.setMarkIndex(p);
                // keep the cache ordered by line index
                int insertAt = -1;
                // The new entry goes before the first entry with a higher index, or at the end.
                // Indexes outside 0 to getCount() - 1 yield null.
                for (int i = 0; i < layoutItems.size(); i++) {
                    if (layoutItems.get(i).getMarkIndex() > p) {
                        insertAt = i;
                        break;
                    }
                }
                if (insertAt >= 0) {
                    layoutItems.add(insertAt, freeCache_Line);
                } else {
                    layoutItems.add(freeCache_Line);
                }
                return freeCache_Line;
            }
        } catch (Exception ex) {}
        return null;
    }

    private void releaseLinesBefore(int marker) {
        if (marker >= 0 && marker < getCount()) {
            try {
                // Walks from the end and includes the marker line itself.
                for (int i = layoutItems.size() - 1; i >= 0; i--) {
                    if (layoutItems.get(i).getMarkIndex() <= marker) {
                        runSizeTask(layoutItems.get(i));
                    }
                }
            } catch (Exception ex) {}
        }
    }

    private boolean isImageMode() {
        return hasImages && getImageCount() > 0;
    }

    private void releaseLinesAfter(int marker) {
        if (marker >= 0 && marker < getCount()) {
            try {
                // Walks from the end and includes the marker line itself.
                for (int i = layoutItems.size() - 1; i >= 0; i--) {
                    if (layoutItems.get(i).getMarkIndex() >= marker) {
                        runSizeTask(layoutItems.get(i));
                    }
                }
            } catch (Exception ex) {}
        }
    }

    private void applyArrange(TextBuffer texto) {
        try {
            LineEditMode mode2 = getTextArrangeType();
            // NONE or empty text leaves the buffer as it is.
            if (mode2 == LineEditMode.NONE) {
                return;
            }
            if (texto.isEmpty()) {
                return;
            }
            if (mode2 == LineEditMode.REARRANGE) {
                rearrangeText(texto);
            } else if (mode2 == LineEditMode.DELETE_LINE) {
                deleteLines(texto);
            }
        } catch (Exception ex) {}
    }

    private void rearrangeText(TextBuffer texto) {
        wrapText(texto, 3);
    }

    private void deleteLines(TextBuffer texto) {
        wrapText(texto, 1);
    }

    private boolean isNumberComma(TextBuffer texto, int idx) {
        boolean result = false;
        // A comma counts only between two digit characters, as in "1,000", and never at the first
        // or last position.
        if (texto != null && idx > 0 && idx < texto.length() - 1) {
            char[] chars = texto.chars;
            if (chars[idx] != ',' && chars[idx] != '，') {
                return false;
            }
            if (FileUtils.isDigitChar(texto.chars[idx - 1]) && FileUtils.isDigitChar(texto.chars[idx + 1])) {
                result = true;
            }
        }
        return result;
    }
}

package com.alvario.easyview.ezview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.TextBuffer;
import encoding.TextEncoding;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends ReaderView {

    public final TextBuffer textBuffer = new TextBuffer();
    private final Bounds padding = new Bounds();

    private final List<ImageEntry> chapters = new ArrayList<>();
    private final List<LayoutItem> layoutItems = new ArrayList<>();

    public TextEncoding encodeType = bidiModeValue = TextEncoding.ttAuto;

    public int currentPage = 0;
    public int selectedIndex = -1;

    protected int contentHeight = 0;
    private Bitmap backImage = null;
    private String closeMark = "》";
    private int lineCount = 0;
    private int bookmark = 0;
    private int lineHeight = 0;
    private int baseLineHeight = 0;
    private float ascentHeight = 0.0f;
    private int leftOffset = 0;
    private int marginSplit = 0;
    private int textColor = 0;
    private int blockColor = 0;
    private int linkColor = 0;
    private boolean compact = false;
    private int dragOffset = 0;
    private boolean vertical = false;
    private boolean hasImages = false;
    private int imageCount = 0;
    private volatile boolean loading3 = false;
    private TextView textView = null;
    private String pendingText = "";
    private TEzViewText.FontLoadListener listener = null;
    private TEzViewText.FlingTask flinger;

    private void wrapText(TextBuffer src, int wrapWidth) {
        try {
            if (src.isEmpty()) return;
            int lfCount = 0;
            int crCount = 0;
            for (int i = 0; i < src.length() && i < 1000; i++) {
                if ((src.chars[i] == '\r') || (src.chars[i] == '\n')) {
                    if (src.chars[i] == '\r')
                        ++lfCount;
                    else
                        ++crCount;
                }
            }

            boolean hasOnlyLfLf = false;
            if (lfCount > 0 && crCount == 0) hasOnlyLfLf = true;

            TextBuffer tmp = new TextBuffer();
            tmp.assign(src.chars, src.length());
            src.clear();

            // lines are split on '\r' only when the sample holds no '\n' at all
            char separator = '\n';
            if (hasOnlyLfLf) separator = '\r';

            int maxRun = 16;
            if (compact) maxRun = 8;

            if (wrapWidth < 1) wrapWidth = 1;
            int lastStart = 0;
            int lineBreaks = 0;
            int lineEnd;

            do {
                lineEnd = tmp.indexOf(lastStart, separator, false);
                if (lineEnd < 0) lineEnd = tmp.length() - 1;
                if (lineEnd < 0) break;

                int bufStart = tmp.skipSpaces(lastStart, lineEnd);
                if (bufStart < 0) break;

                int lineLen = tmp.trimmedLength(bufStart, lineEnd);
                int charCount = tmp.visibleCount(bufStart, lineEnd);
                if (charCount < 0) break;

                if (charCount == 0) {
                    lineBreaks++;
                } else {
                    int breakCount = 1 + lineBreaks;
                    if (breakCount < 2) breakCount = 1;
                    if (breakCount > 3) breakCount = 3;
                    if (wrapWidth <= 1) breakCount = 1;
                    for (int n = 0; n < breakCount; n++)
                        src.append('\n');

                    // a line made only of line characters is cut to at most maxRun of them
                    int embeddedBreakCount = 0;
                    if (isLineChar(tmp.chars[bufStart])) {
                        embeddedBreakCount = 1;
                        for (int i = 1; i < lineLen; i++) {
                            if (!isLineChar(tmp.chars[i + bufStart]))
                                embeddedBreakCount = 0;
                            else
                                ++embeddedBreakCount;
                        }
                    }

                    if (embeddedBreakCount >= maxRun) embeddedBreakCount = maxRun;
                    if (embeddedBreakCount != 0) lineLen = embeddedBreakCount;

                    src.appendChars(tmp.chars, bufStart, lineLen);
                    lineBreaks = 0;
                }

                lastStart = lineEnd + 1;
            }
            while (lastStart < tmp.length() - 1 && lineEnd < tmp.length() - 1);
        } catch (Exception ignored) {
        }
    }

    private boolean handleTouch(MotionEvent event) {
        if (this.isLoading()) return false;
        ScreenCorner corner = this.getTouchZone(event);
        if (corner != ScreenCorner.NONE && this.touchUserListener != null)
            return this.touchUserListener.onZoneTouch(corner);
        PageAnimation anim = PageAnimation.fromCode(AppSettings.getTouchMode());
        if (this.isRightToLeft()) {
            if (anim == PageAnimation.TOP_BOTTOM)
                anim = PageAnimation.TOP_BOTTOM_REVERSE;
            else if (anim == PageAnimation.TOP_BOTTOM_REVERSE)
                anim = PageAnimation.TOP_BOTTOM;
            else if (anim == PageAnimation.LEFT_RIGHT)
                anim = PageAnimation.LEFT_RIGHT_REVERSE;
            else if (anim == PageAnimation.LEFT_RIGHT_REVERSE)
                anim = PageAnimation.LEFT_RIGHT;
        }

        if (anim == PageAnimation.TOP_BOTTOM) {
            if (this.isInTopZone(event))
                this.movePage(false);
            else {
                if (!this.isInBottomZone(event)) return false;
                this.movePage(true);
            }
        } else if (anim == PageAnimation.TOP_BOTTOM_REVERSE) {
            if (this.isInTopZone(event))
                this.movePage(true);
            else {
                if (!this.isInBottomZone(event)) return false;
                this.movePage(false);
            }
        } else if (anim == PageAnimation.LEFT_RIGHT) {
            if (this.isInLeftZone(event))
                this.movePage(false);
            else {
                if (!this.isInRightZone(event)) return false;
                this.movePage(true);
            }
        } else if (anim == PageAnimation.LEFT_RIGHT_REVERSE) {
            if (this.isInLeftZone(event))
                this.movePage(true);
            else {
                if (!this.isInRightZone(event)) return false;
                this.movePage(false);
            }
        } else if (anim == PageAnimation.NEXT_PAGE) {
            this.movePage(true);
        } else if (anim == PageAnimation.DRAG_VERT) {
            return true;
        } else if (anim == PageAnimation.DRAG_HORZ) {
            return true;
        } else if (anim == PageAnimation.USER_TOUCH) {
            ViewAction action = this.findTouchedSegment(TapGesture.SINGLE_TAP, event);
            if (this.isRightToLeft()) {
                if (action == ViewAction.PAGE_PREV)
                    action = ViewAction.PAGE_NEXT;
                else if (action == ViewAction.PAGE_NEXT)
                    action = ViewAction.PAGE_PREV;
            }

            if (this.touchUserListener != null)
                return this.touchUserListener.onPageTouch(action);
            return false;
        }

        return true;
    }

    private boolean openLink(String url) {
        if (!AppSettings.isLinkEnabled())
            return false;
        try {
            String lowerUrl = url.toLowerCase();
            if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://"))
                return FileUtils.openUrl(this.getContext(), url);

            if (lowerUrl.startsWith("mailto:"))
                return FileUtils.sendEmail(this.getContext(), url);

            if (this.getFileName().isEmpty()) return false;

            CatalogEntry entry = CatalogEntry.fromPath(this.getFileName());
            if (entry == null) return false;

            int hashIndex = url.indexOf("#");
            if (hashIndex > 0) {
                this.pendingText = url.substring(hashIndex);
                url = url.substring(0, hashIndex);
            }

            List<String> metaFile = entry.getPathList();
            StorageHelper.getSettings().applyLink(this.getContext(), metaFile, url);
            entry.setPageIndex(-1);
            entry.setLineIndex(0);
            entry.setColumnIndex(0);
            entry.setStartOffset(0L);
            entry.setEndOffset(0L);
            if (!new File(entry.getFilePath()).exists()) return false;

            return this.loadPath(entry.toString());
        } catch (Exception exp) {
            return false;
        }
    }

    private void setImageCount(int value) {
        this.imageCount = value;
        if (value <= 0)
            this.hasImages = false;
    }

    private void setImageOnly(boolean imgOnly) {
        this.hasImages = imgOnly;
        if (!imgOnly)
            this.resetImageCount();
    }

    private void setLastPos(int position) {
        try {
            if (position < 0 || position >= this.getCount()) return;
            int start = this.getColumnIndex(position);
            int end = start < this.getCount() - 1 ? this.getColumnIndex(position + 1) : this.textBuffer.length();
            int length = end - start;
            if (length < this.lineCount) return;
            this.lineCount = length;
        } catch (Exception exp) {
        }
    }

    private void setTextData_Buffer(TextBuffer buffer) {
        try {
            if (buffer.length() <= 0) return;
            int idx = buffer.length() - 1;

            while (idx >= 0 && buffer.chars[idx] == '\n') {
                buffer.chars[idx] = '\u0000';
                --buffer.count;
                --idx;
            }

            buffer.append('\n');
            buffer.append('\n');
            int rPos = buffer.indexOfRange(0, 512, '\r', false);
            if (rPos >= 0 && rPos < buffer.length() - 1 && buffer.indexOfRange(0, 512, '\n', false) < 0) {
                for (int i = 0; i < buffer.length() && i < 200; i++) {
                    if (buffer.chars[i] == '\r')
                        buffer.chars[i] = '\n';
                }
            }
        } catch (Exception exp) {
        }
    }

    private void drawChar(Canvas canvas, char ch, float x, float y, float cellWidth, BlockType blockType, Paint paint) {
        this.drawText(canvas, String.valueOf(ch), x, y, cellWidth, blockType, paint);
    }

    private boolean isRightToLeft() {
        if (this.vertical) return false;
        return AppSettings.isBidiEnabled() && this.getBidiMode() == PageDirection.RIGHT_LEFT;
    }

    private void drawRotatedChar(Canvas canvas, String text, float x, float y, float cellWidth, BlockType blockType, Paint paint) {
        float angle = 90.0f;
        try {
            try {
                float tx;
                float ty;
                // these marks are turned upside down instead of sideways
                if (text.equals("。") || text.equals("、") || text.equals("〃")) {
                    angle = 180.0f;
                    tx = y + this.baseLineHeight * 0.75f;
                    ty = x - this.baseLineHeight * 0.95f;
                } else {
                    tx = y - this.baseLineHeight * 0.125f;
                    ty = x - this.baseLineHeight * 0.8f;
                }

                canvas.rotate(angle, x, y);
                this.drawText(canvas, text, ty, tx, cellWidth, blockType, paint);
            } finally {
                canvas.rotate(-angle, x, y);
            }
        } catch (Exception ignored) {
        }
    }

    private void drawText(Canvas canvas, String text, float x, float y, float cellWidth, BlockType blockType, Paint paint) {
        if (text == null || text.isEmpty()) return;

        try {
            if (this.dragEnabled)
                paint.setColor(Color.parseColor("#000000"));
            else if (blockType == BlockType.LINK)
                paint.setColor(this.linkColor);
            else if (blockType == BlockType.COLOR)
                paint.setColor(this.blockColor);
            else if (blockType == BlockType.BLOCK)
                paint.setColor(this.blockColor);

            canvas.drawText(text, x, y, paint);
        } catch (Exception ex) {
        } finally {
            if (blockType == BlockType.LINK)
                paint.setColor(this.textColor);
            else if (blockType == BlockType.COLOR)
                paint.setColor(this.textColor);
            else if (blockType == BlockType.BLOCK)
                paint.setColor(this.textColor);
        }
    }

    private void openFile(CatalogEntry pageInfo) {
        try {
            if (this.flinger != null)
                if (this.isFlinging())
                    this.flinger.stop();

            if (pageInfo != null)
                AppSettings.openEntry((Activity) this.getContext(), pageInfo.getName());
        } catch (Exception ex) {
        }
    }

    private void refresh(View view) {
        this.clearBlockInfo();
    }

    private TEzViewText.ImageEntry findImageAt(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= this.getCount()) return null;
        for (TEzViewText.ImageEntry entry : this.chapters) {
            if (entry.getPosition() == pageIndex)
                return entry;
        }
        return null;
    }

    private boolean handleLoadMessage(Message msg) {
        switch (msg.what) {
            case 900097:
                this.stopAutoScroll();
                return true;
            case 900099:
                this.setLoading(false);
                this.selectedIndex = -1;
                this.onScrollStopped();
                return true;
            case 900101:
                this.selectedIndex = -1;
                this.onScrollStopped();
                return true;
            case 900200:
                this.setLoading(false);
                this.selectedIndex = -1;
                try {
                    this.sendRootMessage(2114);
                } catch (Exception ignored) {
                }
                this.onScrollStopped();
                return true;
            case 900201:
                this.setLoading(false);
                try {
                    this.sendRootMessage(2114);
                } catch (Exception ignored) {
                }
                this.refreshPage(true, true);
                this.selectedIndex = -1;
                return true;
            default:
                return false;
        }
    }

    private TEzViewText.ImageEntry findImageBefore(int position) {
        if (position < 0 || position >= this.getCount()) return null;
        for (TEzViewText.ImageEntry entry : this.chapters) {
            if (entry.getPosition() >= 0 && entry.getPosition() >= position - this.dragOffset + 1 && entry.getPosition() < position)
                return entry;
        }
        return null;
    }

    private TEzViewText.LayoutItem findLinkAt(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= this.getCount()) return null;
        for (LayoutItem item : this.layoutItems) {
            if (item.getPageIndex() == pageIndex && item.isValid())
                return item;
        }
        return null;
    }

    public boolean loadText(String path, int startPage) {
        if (this.isLoading()) return false;
        boolean result;
        try {
            TextBuffer buffer = new TextBuffer();
            List<Integer> segmentPoints = new ArrayList<>();
            boolean loaded = false;
            try {
                loaded = this.loadFile(buffer, segmentPoints, path, startPage);
                if (loaded) this.applyTextData(buffer, segmentPoints, path, startPage);
            } finally {
                this.onFileLoaded();
            }
            result = loaded;
        } catch (Exception ex) {
            this.sendRootMessage(5005);
            this.sendViewMessage(900201);
            return false;
        }

        return result;
    }

    private enum BlockType {
        NONE,
        BLOCK,
        COLOR,
        LINK
    }

    private static class ImageEntry extends PageMemo {
    }

    private class LayoutItem extends BitmapBuffer {
        @Override
        public void measure() {
            this.width = (int) TEzViewText.this.clientWidth;
            this.height = (int) TEzViewText.this.getTextHeight();
            if (TEzViewText.this.clientWidth > (float) this.width)
                ++this.width;

            if (TEzViewText.this.vertical) {
                this.width = (int) TEzViewText.this.getTextWidth();
                this.height = (int) TEzViewText.this.clientHeight;
                if (TEzViewText.this.clientHeight > (float) this.height)
                    ++this.height;
            }

        }
    }

}

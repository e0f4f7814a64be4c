package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.DashPathEffect;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.alvario.ezlib.text.MarkType;

import app.util.CatalogEntry;
import app.util.Document;
import app.util.FileType;
import app.util.GlobalState;
import app.util.TextBuffer;
import encoding.TextEncoding;
import markup.CharClass;
import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.TabRefresher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TEzViewText extends ReaderView {
    protected int contentHeight = 0;
    private int lineCount = 0;
    public int currentPage = 0;
    public int currentRow = 0;
    public int anchorLine = -1;
    public int selectedIndex = -1;
    private boolean vertical = false; // 가로 보기 or 세로 보기
    private float indentOffset = 0.0f;
    /**
     * This chained assignment also sets the inherited bidiModeValue to automatic.
     */
    public TextEncoding encodeType = bidiModeValue = TextEncoding.ttAuto;
    private Bitmap backImage = null;
    private String closeMark = "》";
    private float charSpacing = 0.0f; // 좌우 정렬 시 글자 사이에 더할 간격
    private boolean selectionActive = true;

    private final Bounds padding = new Bounds();

    private int imageWidth = 0;
    private final List<Integer> lineStarts = new ArrayList<>();
    private boolean refreshing = false;
    private int refreshState = 0;

    public final TextBuffer textBuffer = new TextBuffer();

    private TextView textView1 = null;
    private boolean animating = false;
    private String state2Text = "";
    private boolean onSizeFirst = false;
    private boolean closing = false;

    public synchronized boolean loadText(TextBuffer textBuffer, List<Integer> lines, String displayText, int page) {
        // A second load is refused while one is still running, and false is returned.
        if (isLoading()) {
            return false;
        }
        int pageIndex;
        int oldPage = currentPage;
        try {
            textBuffer.copyTo(this.textBuffer);
            lineStarts.clear();
            lineStarts.addAll(lines);
            pageIndex = oldPage;
            currentPage = pageIndex;
            selectedIndex = pageIndex;
            anchorLine = getXOffset(getLineIndex(pageIndex));
            CatalogEntry file = StorageHelper.getSettings().getCurrentFile(getContext());
            if (file != null && !file.isEmpty()) {
                File fpath = new File(file.getName());
                if (fpath.exists()) {
                    file.setModifiedTime(fpath.lastModified());
                }
                file.setPage(currentPage).ensurePageCount(lineCount).setStartOffset(this.textBuffer.length()).setCreatedTime(System.currentTimeMillis()).setKindValue(getEncodeType());
                AppSettings.saveCatalogEntry(getRootActivity(), file);
                setFileName(file.toString());
                setFileNameOld(getFileName());
            }
            AppSettings.lastFileName = getFileName();
            AppSettings.currentFileName = getFileName();
            AppSettings.addRecentFile(getContext(), getFileName(), true, true);
            AppSettings.setLastOpened(getFileName());
			StorageHelper.getManager().setMode(0);
            TabRefresher.refreshAllTabs();
        } catch (OutOfMemoryError oome) {
            return (false);
        } catch (Exception e) {
            return (false);
        } finally {
            // Here textBuffer is the parameter, not the field. The caller's buffer is cleared
            // after its content has been copied, and only when GlobalState.getCurrent() is not 0.
            if (GlobalState.getCurrent() != 0) {
                textBuffer.clear();
            }
        }
        return (true);
    }

    public CatalogEntry findRecentFile(boolean isOld) {
        Document item;
        CatalogEntry objResult;
        String kind;
        String targpath;

        targpath = getFileName();
        if (targpath.isEmpty()) {
            return null;
        }
        if (CatalogEntry.parse(targpath) == null) {
            return null;
        }

        if (isOld) {
            item = StorageHelper.getSettings().getOlderDocument();
        } else {
            item = StorageHelper.getSettings().getNewerDocument();
        }
        if (item == null) {
            return null;
        }
        objResult = StorageHelper.getSettings().toCatalogEntry(getContext(), item);

        if (objResult != null && !objResult.isEmpty()) {
            // The file type is taken from the formatted values, with tabs replaced by '/'.
            kind = objResult.formatValues(false).replace('\t', '/');
            FileType zType = FileType.fromFileName(kind);
            // Older entries get page -2 and newer entries get -3. Image, PDF and TIFF entries
            // always get -99.
            int iKind = isOld ? -2 : -3;
            if ((zType == FileType.IMAGE) || (zType == FileType.PDF) || (zType == FileType.TIFF)) {
                objResult.setPage(-99);
            } else {
                objResult.setPage(iKind);
            }
            return (objResult);
        }
        return null;
    }

    public void openFile(String filetext) {
        openFileWithMode(false, filetext);
    }

    public void openFileAt(String filetext, int page) {
        try {
            CatalogEntry fileName = CatalogEntry.parse(filetext);
			if (fileName == null) {return;}
            String targpath = fileName.getName();
            // For a missing file, the requested page is stored with its name in missingFileName
            // before message 2021 is sent.
            if (!new File(targpath).exists()) {
                fileName.setPage(page);
                AppSettings.missingFileName = fileName.toString();
                this.sendRootMessage(2021);
            } else {
                openFileAtPage(filetext, page);
            }
        } catch (Exception e) {}
    }

    public String getPageText(int page, boolean settings, boolean fixed) {
        BlockInfo sel = this.computePageSpan(page, false, settings, fixed);
        return (this.getBlockText(sel));
    }

    /**
     * The page to open comes from the parsed entry itself. Unparsable text opens nothing.
     */
    public void openFileWithMode(boolean force, String args) {
        CatalogEntry fileName = CatalogEntry.parse(args);
		if (fileName == null) {return;}
        openFileWithPosition(force, fileName.toString(), fileName.getPage());
    }

    public BlockInfo getPageSpan(int page) {
        boolean settings = this.getTrimLeft();
        boolean fixed = this.getTrimRight();
        // Indent mode forces trimming on both sides.
        if (this.getIndent()) {
            settings = true;
            fixed = true;
        }
        return computePageSpan(page, true, settings, fixed);
    }

    public void openFileWithPosition(boolean keepFav, String filetext, int page) {
        try {
            CatalogEntry fileName = CatalogEntry.parse(filetext);
			if (fileName == null) {return;}
            String targpath = fileName.getName();
            if (!new File(targpath).exists()) {
                fileName.setPage(page);
                AppSettings.missingFileName = fileName.toString();
                this.sendRootMessage(2021);
            } else {
                // keepFav chooses openFileAtPage, and otherwise openTextFile is used.
                if (keepFav) {
                    openFileAtPage(filetext, page);
                } else {
                    openTextFile(filetext, page);
                }
            }
        } catch (Exception e) {}
    }

    public BlockInfo computePageSpan(int page, boolean second, boolean flag1, boolean flag2) {
        BlockInfo sel = null;
        boolean bFirstAdded = false;
        int startPos, endPos;
        int iSelStart, iSelEnd;
        float fFirstSize = 0.0f;
        char chTmp;
        MarkType chart;
        try {
            // The spacing is reset only on the drawing pass, so a page that is not justified never
            // keeps the spacing of the previous page.
            if (second) {
                indentOffset = 0.0f;
                charSpacing = 0.0f;
            }
            if (lineStarts == null) {
                return null;
            }
            if (textBuffer == null) {
                return null;
            }
            if (page < 0 || page >= getCount()) {
                return null;
            }
            if (getCount() <= 0) {
                return null;
            }

            startPos = getColumnIndex(page);
            endPos = textBuffer.length();
            if (page < getCount() - 1) {
                endPos = getColumnIndex(page + 1);
            }
            // ruby 텍스트는 인위적으로 연장한다.
            if (isRubyActive()) {
                for (int xx = startPos; xx >= 0; xx--) {
                    if (xx < startPos - 7) {
                        break;
                    }
                    if (CharClass.typeAt(textBuffer.data, xx) == MarkType.RUBY) {
                        startPos = xx;
                        break;
                    }
                }

                // The end moves to 7 past a ruby mark found within the 7 chars before it, so the
                // whole mark stays on this page. For example, endPos 100 with a ruby mark at 96
                // gives endPos 103.
                for (int xx = endPos; xx >= 0; xx--) {
                    if (xx < endPos - 7) {
                        break;
                    }
                    if (CharClass.typeAt(textBuffer.data, xx) == MarkType.RUBY) {
                        endPos = xx + 7;
                        break;
                    }
                }
            }

            if (startPos >= endPos) {
                return null;
            }

            // 앞부분의 Indent 작업
            bFirstAdded = false;
            if (getIndent()) {
                if (page == 0) {
                    bFirstAdded = true;
                } else {
                    int iPrev = startPos - 1;
                    if (iPrev >= 0) {
                        // The page starts a paragraph if the previous char is a newline, or if a
                        // ruby mark sits just before the start and a newline precedes that mark.
                        iSelStart = iPrev - 7;
                        if (iPrev > iSelStart) {
                            if (textBuffer.data[iPrev] == '\n' || (CharClass.typeAt(textBuffer.data, iSelStart + 1) == MarkType.RUBY && iSelStart >= 0 && textBuffer.data[iSelStart] == '\n')) {
                                bFirstAdded = true;
                            }
                        }
                    }
                }

                if (bFirstAdded) {
                    fFirstSize = getIndentSize();
                }
            }

            // 뒷부분의 줄바꿈
            bFirstAdded = false;
            if ((endPos > 0) && (endPos < textBuffer.length()) && (textBuffer.data[endPos - 1] == '\n')) {
                bFirstAdded = true;
            }

            iSelEnd = endPos - startPos;

            if (flag2) {
                for (int xx = endPos - 1; xx >= startPos; xx--) {
                    chTmp = textBuffer.data[xx];
                    if (!isBlankChar(chTmp, true)) {
                        break;
                    }
                    iSelEnd--;
                }
            }

            // 앞부분의 공백은 선택 범위에서 뺀다.
            iSelStart = startPos;
            if (flag1) {
                for (int xx = startPos; xx < endPos; xx++) {
                    chTmp = (char) (textBuffer.data[xx] & 0xFFFF);
                    if (!isBlankChar(chTmp, true)) {
                        break;
                    }
                    iSelStart++;
                    iSelEnd--;
                }
            }

            if (iSelEnd <= 0) {
                return null;
            }
            if (iSelStart + iSelEnd > endPos) {
                return null;
            }

            // 좌우 정렬화
            if (second && flag2) {
                // Only full pages are justified. Pages ending on a newline and the last page keep
                // zero spacing.
                if (!bFirstAdded && page < getCount() - 1) {
                    indentOffset = 0.0f;
                    charSpacing = 0.0f;
                    float fSize = fFirstSize;
                    int xx = iSelStart;
                    int iBlank = 0;
                    while (xx < iSelStart + iSelEnd) {
                        chart = CharClass.typeAt(textBuffer.data, xx);
                        if (chart != MarkType.NONE) {
                            xx += 7;
                            continue;
                        }
                        fSize += getCharWidth(textBuffer.data[xx]);
                        if (textBuffer.data[xx] == ' ') {
                            iBlank++;
                        }
                        xx++;
                    }

                    // Each space counts as 4 spacing units. For example, 20 chars with 3 spaces
                    // gives 17 + 12 = 29 units, and width 300 with text 242 gives 58 / 29 = 2.0
                    // per unit.
                    int iSpaceCount = iSelEnd - iBlank + iBlank * 4; // 공백을 4칸으로 친다.
                    if (vertical) {
                        if (iSpaceCount > 0) {
                            charSpacing = (imageHeight - fSize) / iSpaceCount;
                        }
                    } else {
                        if (iSpaceCount > 0) {
                            charSpacing = (viewMaxWidth - fSize) / iSpaceCount;
                        }
                    }

                    // A space gets 4 units of extra width, which matches the weight used in
                    // iSpaceCount.
                    indentOffset = charSpacing * 4;
                }
            }

            // The span is clamped to the buffer, with the end exclusive. An empty buffer gives
            // start -1, which is then raised to 0.
            sel = new BlockInfo();
            sel.start = iSelStart;
            sel.end = iSelStart + iSelEnd;
            if (sel.start >= textBuffer.length()) {
                sel.start = textBuffer.length() - 1;
            }
            if (sel.start < 0) {
                sel.start = 0;
            }
            if (sel.end < sel.start) {
                sel.end = sel.start;
            }
            if (sel.end > textBuffer.length()) {
                sel.end = textBuffer.length();
            }
            if (sel.end < 0) {
                sel.end = 0;
            }
        } catch (Exception e) {
            sel = null;
        }
        return sel;
    }

    public String readPageAloud(int startPos) {
        int sentenceEnd, sentenceMinEnd;
        boolean viaUpper;
        boolean viaNumber;
        String ttsText = "";
        TextBuffer ttsBuff = new TextBuffer();

        try {
            redrawCurrent(false);

            // tts의 최대 read 사이즈를 구한다.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                try {
                    int iMaxTTSText = 0;
                    iMaxTTSText = TextToSpeech.getMaxSpeechInputLength();
                    if (iMaxTTSText > 100 && animDelay > iMaxTTSText) {
                        animDelay = iMaxTTSText;
                    }
                } catch (Exception e) {}
            }

            viaUpper = false;
            viaNumber = false;
            HanjaMode replaceType = AppSettings.getHanjaMode();
            if (replaceType == HanjaMode.SPEC) {
                viaUpper = true;
            } else if (replaceType == HanjaMode.HANJA) {
                viaNumber = true;
            } else if (replaceType == HanjaMode.SPEC_HANJA) {
                viaUpper = true;
                viaNumber = true;
            }

            // startPos ~ endPos 선택
            selectionActive = true;
            blockEndRow = -1;

            if (lineStarts == null) {
                return (ttsBuff.toString());
            }
            if (textBuffer == null) {
                return (ttsBuff.toString());
            }
            if (startPos < 0) {
                startPos = getLineStart(currentRow); // 시작점 설정
            }
            if (startPos < 0 || startPos >= textBuffer.length()) {
                return (ttsBuff.toString());
            }

            ttsBegin = startPos;
        } catch (Exception e) {
            return (ttsText);
        }

        try {
            startPos = CharClass.adjustStart(textBuffer.data, startPos, textBuffer.length() - startPos);
        } catch (Exception e) { }

        try {
            // 해당부분까지 한문장으로 cut처리한다.
            int xx = getLineIndex(startPos) + 1;
            if (xx >= getCount()) {
                sentenceEnd = textBuffer.length();
            } else {
                sentenceEnd = getLineStart(xx);
            }
            ttsBegin = startPos;
            blockEndRow = sentenceEnd;

            // 버퍼 공간 자르기
            ttsBegin = startPos;
            blockEndRow = sentenceEnd;

            // 줄 끝이 문장의 끝이 아니면 뒤쪽에서 문장이 끝나는 곳을 찾는다.
            String strTmp = textBuffer.getText(startPos, sentenceEnd - startPos);
            boolean bReturnComma = strTmp.endsWith("\n");
            strTmp = strTmp.trim();
            // If the line ends in a newline, '.' or ',', the line itself is the chunk to read.
            // Otherwise the scan looks further on for a sentence end.
            if (!bReturnComma && (!strTmp.endsWith(".") && !strTmp.endsWith(","))) {
                xx = sentenceEnd;
                sentenceMinEnd = xx;
                while (xx < textBuffer.length() && xx >= 0) {
                    try {
                        if (CharClass.typeAt(textBuffer.data, xx) != MarkType.NONE) {
                            xx += 7;
                            sentenceMinEnd = xx;
                            continue;
                        }

                        sentenceMinEnd = xx + 1;
                        if (textBuffer.data[xx] == '\n' || textBuffer.data[xx] == '\r') {
                            break;
                        }
                        // 소수점이 기준이 되지 않도록 한다. 오직 공백이 뒤따를 때만
                        if (xx < textBuffer.length() - 1) {
                            if ((textBuffer.data[xx] == '.' && textBuffer.data[sentenceMinEnd] == ' ')
                                    || (textBuffer.data[xx] == ',' && textBuffer.data[sentenceMinEnd] == ' ')) {
                                break;
                            }
                        }

                        // 전체 길이가 현재 문자열이 tts 큐사이즈보다 작으면 패스한다.
                        if (countVisibleChars(textBuffer, startPos, sentenceMinEnd) < (int) (animDelay * 1.2f)) {
                            xx = sentenceMinEnd;
                            continue;
                        }

                        // 마침표, 넘버, 공백에서 끊는다.
                        if (textBuffer.data[xx] != '.' && !isNumberComma(textBuffer, xx)) {
                            if (textBuffer.data[xx] != ' ' && textBuffer.data[xx] != '\u3000') {
                                xx = sentenceMinEnd;
                                continue;
                            }
                        }
                        break;
                    } catch (Exception e) {
                        continue;
                    }
                }
                sentenceEnd = sentenceMinEnd;
                blockEndRow = sentenceEnd;
            }
            // ttsBuff에 넣기
            ttsBuff.append(textBuffer.data, ttsBegin, blockEndRow - ttsBegin);

            arrangeText(ttsBuff, viaUpper, viaNumber);
            blockEndRow = sentenceEnd;
            if (blockEndRow < 0) {
                blockEndRow = textBuffer.length();
                return (ttsBuff.toString());
            }
            // An empty result lets the caller move on to the next page.
            if (ttsBuff.contentLength() <= 0) { // 읽어줄 내용이 없으면 다음장으로 넘어가도록 한다.
                return (ttsBuff.toString());

            }

            selectionActive = false;
            // This highlights the span being read, from ttsBegin up to the exclusive end
            // blockEndRow.
            setBlock(ttsBegin, blockEndRow, false);
            ttsText = new String(ttsBuff.data, 0, ttsBuff.length());
            selectionActive = false;
        } catch (Exception e) {
            ttsText = "";
        }

        return (ttsText);
    }

    public boolean refreshPage(boolean second, boolean andRefresh) {
        // This re-entry guard is reset in the finally block, including on the early return when
        // refreshState is not 0.
        if (this.refreshing) {
            return false;
        }
        try {
            boolean flag1;
            refreshing = true;
            flag1 = refreshState == 0;
            if (!flag1) {
                return false;
            }

            if (this.selectedIndex >= 0) {
                if (isImageMode()) {
                    // Image mode groups pages by 8. Index 19 gives row 2, and without andRefresh
                    // the page snaps to 16.
                    int xx = this.selectedIndex / 8;
                    currentRow = xx;
                    currentPage = this.selectedIndex;
                    if (!andRefresh) {
                        currentPage = xx * 8;
                    }
                    anchorLine = getXOffset(getLineIndex(currentPage)) + 0;
                    // selectedIndex is consumed here, so the jump happens only once.
                    this.selectedIndex = -1;
                } else {
                    int xx = findLineIndex(this.selectedIndex, true, false);
                    currentPage = getLineStart(xx);
                    anchorLine = getXOffset(xx) + 0;
                    this.selectedIndex = -1;
                    goToPage(xx, false);
                }
            }

            refreshBlocks();
            prepareLayout(andRefresh);

            this.selectedIndex = -1;
            invalidate();
            if (second && canHandleTouch()) {
                sendRootMessageDelayed(2500, 0L);
            }
        } catch (Exception e) {
            return false;
        } finally {
            refreshing = false;
        }
        return true;
    }

    public int getLineStart(int page) {
        try {
            if (lineStarts == null) {
                return 0;
            }
            if (textBuffer.isEmpty()) {
                return 0;
            }
            if (getCount() <= 0) {
                return 0;
            }
            // A negative page means the current row. Larger values are clamped to the last line,
            // and anything still invalid falls back to line 0.
            if (page < 0) {
                page = currentRow; // 현재선택된 라인
            }
            if (page >= getCount()) {
                page = getCount() - 1;
            }
            if (page < 0 || page >= getCount() || getCount() <= 0 || page > lineStarts.size() - 1) {
                page = 0;
            }
            return (getColumnIndex(page));
        } catch (Exception e) {
        }
        return 0;
    }

    public int findSentenceStart(int anchor) {
        try {
            if (lineStarts == null) {
                return 0;
            }
            if (textBuffer.isEmpty()) {
                return 0;
            }
            if (getCount() <= 0) {
                return 0;
            }
            if (anchor < 0) {
                anchor = getLineStart(getRow());
            }
            if (anchor < 0 || anchor >= textBuffer.length()) {
                return (anchor);
            }
            int sentenceCount = 0;
            int poz = anchor;
            // The walk goes back at most 50 chars to the char after the nearest newline, ',' or
            // '.'. If none is found, the anchor is left unchanged.
            for (int xx = poz; xx >= 0; xx--, poz--, sentenceCount++) {
                if (sentenceCount >= 50) { // 50자 이상 못가도록
                    break;
                }
                if ((textBuffer.data[xx] == '\n') || (textBuffer.data[xx] == ',') || (textBuffer.data[xx] == '.')) {
                    anchor = poz + 1;
                    break;
                }
            }
        } catch (Exception e) {
            anchor = 0;
        }
        return (anchor);
    }

    @Override
    protected void onZoomOut(float multiplier) {
        try {
            float fTextSize = 0.0f;
            if (isImageMode()) {
                return;
            }
            // Each pinch step changes the font size by 0.5. Settings are saved only if the size
            // really changed.
            int iCount = multiplier < 1.0f ? -1 : 1;
            fTextSize = getFontSize();
            setFontSize(getFontSize() + iCount * 0.5f);
            if (getFontSize() != fTextSize) {
                AppSettings.saveFontSize(getFontSize());
                AppSettings.save(getRootActivity());
                sendRootMessage(2508); // 글자크기 변경
            }
        } catch (Exception e) {
        }
    }

    public int getLineOffset(int y) {
        int offset;
        offset = y % (int) getTextHeight();

        if (vertical) {
            offset = y % (int) getTextWidth();
        }
        // The offset is returned as a negative remainder of the text height, or of the width when
        // vertical. For example, y 130 with height 48 gives -34.
        offset = -offset;
        return (offset);
    }

    @Override
    protected void onZoomIn(float multiplier) {
        try {
            if (isImageMode()) {
                return;
            }
            // Each pinch step changes the line space by 10. Settings are saved only if the value
            // really changed.
            int iCount = multiplier < 1.0f ? -1 : 1;
            int temp = getLineSpace();
            setLineSpace(getLineSpace() + iCount * 10);
            if (getLineSpace() != temp) {
                AppSettings.saveLineSpace(getLineSpace());
                AppSettings.save(getRootActivity());
                sendRootMessage(2509); // 라인높이변경
            }
        } catch (Exception e) {
        }
    }

    public int getColumnOf(int point) {
        // The row is the pixel offset divided by the truncated text width. For example, 250 / 48
        // gives row 5.
        return point / (int) getTextWidth();
    }

    public void refreshBookmark() {
        try {
            if (AppSettings.updateBookmark(this, getLineStart(getRow()))) {
                sendRootMessage(2501);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void openAppFile() {
        super.openAppFile();
        textBuffer.clear();
    }

    public int getLineIndex(int position) {
        return findLineIndex(position, false, false);
    }

    public boolean scrollBy(int amount) {
        int lineIndex;
        if (amount == 0) {
            return false;
        }

        try {
            // Scrolling past either end does nothing and returns false. Otherwise the anchor is
            // clamped to 0..contentHeight.
            if (amount < 0 && anchorLine <= 0) {
                return false; // 이동 불가능하다면
            }
            if (amount > 0 && anchorLine >= contentHeight) {
                return false; // 이동 불가능하다면
            }
            // 값을 이동시킨다.
            anchorLine += amount;

            if (anchorLine > contentHeight) {
                anchorLine = contentHeight;
            }
            if (anchorLine < 0) {
                anchorLine = 0;
            }

            // 라인 변경점 체크
            lineIndex = currentRow;
            currentRow = getColumnOf(anchorLine); // 현재 줄의 row위치를 수정한다.
            drawVisiblePages();

            postInvalidate();
            // The row-change message is sent only when the row actually changed.
            if (getRootHandler() != null && currentRow != lineIndex && canHandleTouch()) {
                sendRootMessage(2501);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void applyScroll(boolean isEasyScroll) {
        applyAnimation(AppSettings.getScrollEffect(), isEasyScroll);
    }

    public int findLineIndex(int position, boolean truncateTail, boolean direction) {
        int iIndex = 0;
        try {
            if (lineStarts == null) {
                return 0;
            }
            if (textBuffer.isEmpty()) {
                return 0;
            }
            if (position < 0) {
                return 0;
            }
            // With direction set, the position first moves back to its sentence start.
            if (direction) {
                position = findSentenceStart(position);
            }

            iIndex = -1;
            // The scan goes backward to find the last line start at or before the position.
            // Positions before the first start map to line 0.
            for (int xx = lineStarts.size() - 1; xx >= 0; xx--) {
                if (position >= getColumnIndex(xx)) {
                    iIndex = xx;
                    break;
                }
            }
            if (iIndex < 0) {
                iIndex = 0;
            }
            if (iIndex >= lineStarts.size()) {
                iIndex = lineStarts.size() - 1;
            }
            if (iIndex < 0) {
                iIndex = 0;
            }

            // 현재 줄의 라인번호를 page번호로 바꾼다.
            if (truncateTail) {
                // This is the number of pages, rounded up. For example, 45 lines at 10 per page
                // gives 5 pages. A fixed page max above 1 overrides it.
                int pageLineCount = (lineStarts.size() + getPageLine() - 1) / getPageLine();
                if (pageLineCount < 1) {
                    pageLineCount = 1;
                }

                // 고정 PAGE사용시
                if (getPageMax() > 1) {
                    pageLineCount = getPageMax();
                }
                int pageIndex = iIndex / getPageLine();

                if (pageIndex >= pageLineCount) {
                    pageIndex = pageLineCount - 1;
                }

                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                // Only on the last page is the index snapped to that page's first line, for
                // example line 43 becomes line 40. Other pages keep the line index.
                if (pageIndex >= pageLineCount - 1) {
                    iIndex = pageIndex * getPageLine();
                }
            }
        } catch (Exception e) {
            iIndex = 0;
        }

        return iIndex;
    }

    /**
     * A span of buffer positions, with start inclusive and end exclusive.
     */
    private static class BlockInfo {
        int start = 0;
        int end = 0;
        BlockType kind = BlockType.COLOR;

        BlockInfo() {
        }

        BlockInfo(int a, int b) {
            start = a;
            end = b;
        }
    }

    private static int animDelay = 200;
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3.0F, 6.0F}, 1.0F);
    private int ttsBegin = -1;
    private int blockEndRow = -1;
    private boolean autoLineBreak = false;
    private Timer aniTimer = null;
    private TEzViewText.TaskRunner taskRunner;
}

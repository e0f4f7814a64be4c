/*
 * Renders the first page of a catalog entry's book into a bitmap for IconCache, or passes an image
 * file to the cache instead. prepareCache returns an existing cache path at once; otherwise
 * loadFile resolves the entry through BookNavigator, picks text or image from file names (and, for
 * short EPUB .txt files, from a leading tag) and fills text. For text, drawPage runs layoutLines,
 * which measures characters with the view's paint, records line starts in lineStarts and stops a
 * few lines past one page, then draws the lines with tags removed. Page size, margins, colors and
 * options must be set before layout reads them.
 */
package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;

import androidx.appcompat.widget.AppCompatTextView;

import com.alvario.ezlib.text.CharKind;

import imagetransform.IconCache;
import app.settings.AppSettings;
import app.settings.StoragePaths;
import markup.CharClass;
import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileType;
import app.util.FileUtils;
import app.util.TextBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class TextPageView extends AppCompatTextView {
    /**
     * Characters of the loaded file; layoutLines indexes text.chars directly, up to text.length().
     */
    public final TextBuffer text = new TextBuffer();
    /**
     * Offsets into text where each laid-out line begins; getLine treats each entry and the next
     * one as a line's start and end.
     */
    private final List<Integer> lineStarts = new ArrayList<>();
    private final ViewSettings2 options = new ViewSettings2();
    protected int backColor=Color.WHITE;
    protected int textColor = Color.BLACK;
    protected int pageWidth=0,pageHeight=0;
    protected int contentWidth=0,contentHeight = 0;
    /**
     * Drawing surface over bitmap, recreated by every layoutLines call; drawPage depends on that
     * call having run first.
     */
    private Canvas canvas=null;
    /**
     * Size as the caller set it; the view's real text size is 10 more, added in setTextSize.
     */
    private float fontSize = 25;
    /**
     * Margins in pixels, kept within 0..500 by their setters.
     */
    private int marginWidth=50,marginTop=50,marginBottom=50;
    private int textX=0,textY = 0;
    /**
     * lineGap, lineHeight, charWidth and ascent are refreshed by getLineHeight at the start of
     * each layout.
     */
    private int lineGap = 0;
    private int lineHeight=0;
    private float charWidth=0,ascent=0;
    /**
     * Whole lines fitting contentHeight; layoutLines stops recording lines at linesPerPage + 3.
     */
    private int linesPerPage = 0;
    /**
     * Reused across layouts while its size matches pageWidth x pageHeight.
     */
    private Bitmap bitmap=null;

    private String fileName = "";
    /**
     * Path of the file actually loaded (the text file or the image), empty until loadFile picks
     * one.
     */
    private String tempFile = "";
    private FileType fileType = FileType.NONE;
    /**
     * Result of the last IconCache save in prepareCache; reset to false when prepareCache starts.
     */
    private boolean cached=false;
    /**
     * pageLeft 60 makes the line gap 60% of the measured character width; setTextSize(25) gives
     * the view a size of 35.
     */
    public TextPageView(Context context) {
        super(context);
        getOption().pageLeft=60;
        setTextSize(25);
        setTypeface(Typeface.DEFAULT);
    }
    /**
     * Only stores the size; the bitmap and line layout follow it on the next layoutLines.
     */
    public void setPageSize(int w,int h) {
        this.pageWidth = w;
        this.pageHeight = h;

    }
    private boolean isRubyWrap() {
        return false;
    }
    private void layoutLines() {
        try {
            // A new bitmap is made only when the page size changed; a zero size makes createBitmap
            // throw, which the outer catch swallows.
            if(bitmap == null || bitmap.getWidth() !=pageWidth || bitmap.getHeight() != pageHeight) {
                bitmap = Bitmap.createBitmap(pageWidth,pageHeight, Bitmap.Config.ARGB_8888);
            }
            canvas = new Canvas(bitmap);
            canvas.drawColor(backColor);
            getPaint().setColor(textColor);
            // Called for its side effects: it refreshes charWidth, ascent, lineGap and lineHeight;
            // its return value is not used.
            getLineHeight();
            // Example: pageWidth 600, margin 50 and no padding give contentWidth 500 and textX 50.
            contentWidth = pageWidth -(getMarginWidth()*2)-getPaddingLeft()-getPaddingRight();
            contentHeight = pageHeight -  getMarginTop()-getMarginBottom()-getPaddingTop()-getPaddingBottom();
            textX =getMarginWidth()+getPaddingLeft();
            // Baseline of the first line: the top offset plus the font ascent, so glyph tops sit
            // at the margin.
            textY = getMarginTop()+Math.abs((int) ascent)+getPaddingTop();

            // Example: contentHeight 800 and lineHeight 56 give 14 lines; a lineHeight of 0 throws
            // here and leaves lineStarts from the previous layout.
            linesPerPage = contentHeight / lineHeight;

            int start = 0;
            lineStarts.clear();
            text.length();
            // The first line always starts at offset 0.
            lineStarts.add(start);
            float remain = (contentWidth <= 1) ? 1 : contentWidth;
            // A newline resets current to 2 but a wrap resets it to 0, so blanks are skipped only
            // at the text start and after a newline, not at the start of a wrapped line.
            int startLine=2;
            // leading blanks are skipped only while the width is still at this start value
            float current = startLine;

            char[] data = text.chars;
            // Tag markers found by CharClass.tagTypeAt are stepped over without width: 7 chars for
            // ruby and comment markers, 8 for an image.
            final int TAG = 7;
            // Last wrap offset and how often it came back in a row, used to stop a layout that
            // makes no progress.
            int r_errorpos=-1;
            int r_errcount=-1;
            for (int i = 0; i < text.length(); ) {
                // findWrapPoint returns a negative index unchanged, for example when the first
                // character overflows at i 0, which ends layout here.
                if (i < 0) break;
                // Only enough lines for one page plus three are recorded.
                if(lineStarts.size() >= linesPerPage + 3) break;
                CharKind c = CharClass.tagTypeAt(data, i);
                if (c == CharKind.RUBY) {
                    i += TAG;
                }else if (c == CharKind.IMG) {
                    i += (TAG + 1);
                }else if (c == CharKind.CMT_BEG || c == CharKind.CMT_END) {
                    i += TAG;
                }else if (current == startLine && getIndent() && isIndentChar(data[i], false)) {
                    ++i;
                } else {
                    float charWidth = 0;
                    // '\r' adds no width and no line; '\n' starts a new line at its own offset, so
                    // that line's text begins with the newline.
                    if (data[i] == '\r' || data[i] == '\n') {
                        if (data[i] == '\n') {
                            lineStarts.add(i);
                            current = startLine;
                            ++i;
                            continue;
                        }
                    } else {
                        charWidth = 1 * getPaint().measureText(data, i, 1);
                    }
                    current += charWidth;
                    // Overflow: the character at i no longer fits in remain.
                    if (current > remain) {
                        if (isRubyWrap()) {
                            int s = i;
                            for (int j = i; j >= 0 && j >= i - TAG - 1; --j) {
                                if (CharClass.tagTypeAt(text.chars, j) == CharKind.RUBY) {
                                    s = j;
                                    break;
                                }
                            }
                            i = s;
                        }
                        i = findWrapPoint(i - 1);
                        // stop when the same break position keeps repeating
                        if (r_errorpos == i) {
                            // The first hit sets the count to 1 and the eleventh consecutive hit
                            // breaks; each earlier hit also adds a duplicate entry to lineStarts.
                            if (++r_errcount > 10) {
                                break;
                            }
                        } else {
                            r_errorpos = i;
                            r_errcount =1;
                        }
                        lineStarts.add(i);
                        current = 0;
                        continue;
                    }
                    ++i;
                }
            }
        } catch (Exception ignored) {
        }
    }
    private void drawPage(Context context) {
        try {
            layoutLines();
            canvas.drawColor(backColor);
            getPaint().setColor(textColor);
            for (int i = 0; i < linesPerPage; i++) {
                try {
                    String line = getLine(i);
                    line = CharClass.stripTags(line);
                    canvas.drawText(line, textX, textY + i * lineHeight,getPaint());
                }catch(Exception de) {}
            }
        }catch(Exception me){}
    }

    /**
     * Returns the cache path without loading when that file exists. Otherwise it loads the entry;
     * a text file is drawn and its bitmap saved, an image file is handed to IconCache.saveImage,
     * and in both cases outpath is returned even if saving failed, with cached telling the
     * outcome. A null or empty path, an entry that does not parse, a failed load or any other type
     * gives an empty string.
     */
    public String prepareCache(Context context, String path, int type ) {
        cached=false;
        if(path==null || path.isEmpty()) return "";
        String fname = StoragePaths.resolvePath(context, path);
        CatalogEntry ent = CatalogEntry.parse(fname);
        if (ent==null) return "";
        String cname = ent.getName();
        String outpath = IconCache.getCachePath(context,cname,type,false);
        if ((new File(outpath).exists())) {
            return  outpath;
        }
        boolean ret = loadFile(context,cname);
        if(ret ==false) return "";
        if(getFileType() == FileType.TEXT) {
            drawPage(context);
            cached= IconCache.saveBitmap(context,cname,bitmap,type);
            return outpath;
        }else if(getFileType() == FileType.IMAGE) {
            cached = IconCache.saveImage(context,cname,getTempFile(),type);
            return outpath;
        }

        return "";

    }

    /**
     * Asks BookNavigator for the entry's book at index 0, uses its current title as the file path,
     * and loads that file as text or records it as an image. BookNavigator's static two-page,
     * dirty and closed flags are forced for the load and restored from AppSettings in the finally,
     * so every return, and any exception, which this try does not catch, leaves them as the
     * settings say. Returns true only when fileType ends as something other than NONE.
     */
    public boolean loadFile(Context context, String catpath) {
        FileInputStream fin =null;
        boolean ret = true;
        try {
            fileName =catpath;

            char[] buff;
            tempFile = "";
            fileType = FileType.NONE;
            BookNavigator.setTwoPage(true);
            BookNavigator.markDirty(true);
            BookNavigator.setClosed(false);
            CatalogEntry ent = CatalogEntry.parse(catpath);
            if(ent ==null)  return false;
            BookNavigator entry = new BookNavigator();
            if(entry.loadBookAt(context,ent.getName(),0)==false) return false;
            entry.getStateString(context);
            String title = entry.getCurrentTitle(context);
            // The type is guessed from the title's name and, separately, from the entry's
            // formatted values.
            FileType mediatype=FileType.fromFileNameLoose(title);
            FileType catetype = FileType.fromFileNameLoose(ent.getFormattedValues());
            String path = title;
            File file = new File(path);
            if(file.exists()==false) return false;

            // An EPUB entry pointing to a .txt file is inspected first; this branch decides
            // between an image named by a tag and the text itself.
            if(catetype == FileType.EPUB && FileUtils.hasExtension(path,".txt") ) {
                // Only files under 1024 bytes are checked for a tag; its value is read by
                // TextBuffer.readTagValue and resolved by CharClass before the existence check.
                if(file.length()<1024) {
                    FileInputStream fin2 = null;
                    try {
                        fin2 = new FileInputStream(file);
                        char[] buf2 = FileUtils.readTextDefault(context,fin2,1024);
                        if (buf2 != null && buf2.length > 5) {
                            // a short file starting with a tag is used as an image when the tag's path exists
                            if (CharClass.tagTypeAt(buf2, 0) != CharKind.NONE) {
                                String buf3 = TextBuffer.readTagValue(buf2, buf2.length, 2, 5, true);
                                buf3 = CharClass.getInstance().resolvePath(buf3);
                                File t_path = new File(buf3);
                                if (t_path.exists()) {
                                    mediatype = FileType.IMAGE;
                                    tempFile = buf3;
                                    fileType = mediatype;
                                    path = buf3;
                                }
                            }
                        }
                    } catch(Exception e2) {}
                    finally {
                        if (fin2 != null) try {
                            fin2.close()  ;
                        } catch (Exception e22) {
                        }
                    }
                }
                // Not an image: the file is read as text with a limit of 4096 and fileType becomes
                // TEXT; a null read fails the whole load.
                if(mediatype != FileType.IMAGE) {
                    try {
                        fin = new FileInputStream(file);
                        buff = FileUtils.readTextDefault(context,fin,1024*4);
                        if(buff==null) {
                            return false;
                        }
                        setTextData(buff);
                        tempFile = path;
                        fileType = FileType.TEXT;
                    } catch(Exception e1) {}
                    finally {
                        if (fin != null) try {
                            fin.close()  ;
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            // Anything not yet recognised uses the title path from here on.
            if (fileType == FileType.NONE) {
                tempFile = path;
            }
            // Text by file name: HTML extensions are converted by CharClass.convertHtml straight
            // into text, other files are copied as read.
            if (fileType == FileType.NONE && (mediatype == FileType.TEXT)) {
                try {
                    fin = new FileInputStream(file);
                    buff = FileUtils.readTextDefault(context,fin,1024*4);
                    if(buff==null)   {
                        return false;
                    }
                    if(FileUtils.hasExtension(tempFile, FileExtensions.getHtmlExtensions(false))) {
                        TextBuffer htbuff = new TextBuffer(buff);
                        CharClass.convertHtml(this.text,0,htbuff,"","",false,false,false);
                    }else {
                        setTextData(buff);
                    }
                    tempFile = path;
                    fileType = FileType.TEXT;
                } catch(Exception e3) {}
                finally {
                    if (fin != null) try {
                        fin.close()  ;
                    } catch (Exception e) {
                    }
                }
            }else if (fileType == FileType.NONE && mediatype==FileType.IMAGE) {
                // 이미지는 temp_file 해야 한다.
                tempFile = path;
                fileType = FileType.IMAGE;
            }
            // Read or open failures above are swallowed, so they show up only as fileType staying
            // NONE and a false result.
            ret = fileType != FileType.NONE;

        }
        finally{
            BookNavigator.setTwoPage(AppSettings.isTwoPage());
            BookNavigator.markDirty(AppSettings.isMarkDirty());
            BookNavigator.setClosed(AppSettings.isClosed());
        }
        return ret;
    }
    /**
     * Replaces the text only; unlike the char[] overload it does not clear lineStarts.
     */
    public void setTextData(String str) {
        text.setText(str);
    }
    public void setTextData(TextBuffer buff) {
        loadText(buff,-1);
    }
    /**
     * Clears text and lines, then appends the whole array; a null array throws.
     */
    public void setTextData(char[] buff) {
        text.clear();
        lineStarts.clear();
        loadChars(buff,buff.length);
    }
    /**
     * Clears text and lines, then copies the first len characters; a negative len means all,
     * larger values are clamped, and null or empty input leaves the text empty.
     */
    public void loadText(TextBuffer buff,int len){
        text.clear();
        lineStarts.clear();
        if(buff==null) return;
        if(len<0) len = buff.length();
        if(len>buff.length()) len = buff.length();
        if(len==0) return;
        text.copyFrom(buff.chars,len);
    }
    public void loadChars(char[] buff,int len){
        appendChars(buff, 0, len);
    }
    /**
     * Adds to the existing text without clearing it; loadChars relies on a prior clear.
     */
    public void appendChars(char[] buff,int start,int len) {
        text.append(buff,start,len);
    }
    /**
     * Reads the boldText option; when true, layoutLines skips leading blanks and getIndentSize is
     * non-zero.
     */
    public boolean getIndent() {
        return getOption().boldText;
    }
    /**
     * Measures one fixed character and derives the line pitch from its width rather than from font
     * metrics, with lineGap as pageLeft percent of that width. Example: width 35 and pageLeft 60
     * give lineGap 21 and lineHeight 56.
     */
    @Override
    public int getLineHeight() {
        try {
        charWidth = 1 * getPaint().measureText("\ud56d");
        ascent = Math.abs(getPaint().ascent());
        lineGap = (int) (getOption().pageLeft * charWidth / 100);
        lineHeight =(int)(charWidth +lineGap);
        }catch(Exception e) {

        }
        // the measured height is kept in lineHeight; the returned value is fixed
        return 5;
    }
    /**
     * Adds half-character steps, each grown by pageTop percent, up to lineCount steps, and returns
     * the last total that stays below half the content width. Example: charWidth 30, pageTop 0,
     * lineCount 4 and contentWidth 500 give 15, 30, 45, 60 and return 60; any exception gives 0.
     */
    public float getIndentSize() {
        try{
            if (!getIndent()) return 0;
            float width = contentWidth / 2.f;
            float w = charWidth/2.f;
            float t =0;
            for(int i=1;i<=getOption().lineCount;i++) {
                float tmp= i* w;
                float tmp2 = tmp+ toPercent(tmp);
                if(tmp2>=width) {
                    return t;
                }
                t=tmp2;
            }
            return t;
        }catch(Exception e) {
            return 0;
        }
    }
    /**
     * Example: f 30 with pageTop 50 gives 15; a zero input returns before the option is read.
     */
    private float toPercent(float f) {
        if(f==0) return 0;
        return (f * getOption().pageTop / 100);
    }
    public int getMarginWidth() {
        return marginWidth;
    }
    /**
     * A negative margin is reset to 0 and stored, not only clamped in the result.
     */
    public int getMarginTop() {
        if(marginTop<0) marginTop = 0;
        return marginTop;
    }
    public int getMarginBottom() {
        if(marginBottom<0) marginBottom = 0;
        return marginBottom;
    }
    public int getBackColor() { return backColor;}
    public int getTextColor() { return textColor;
    }
    /**
     * Number of line starts from the last layout, at most linesPerPage + 3.
     */
    public int getCount() {
        if (lineStarts == null) return 0;
        return lineStarts.size();
    }
    /**
     * ASCII letters plus CR and LF; digits and punctuation are not word characters for ENG_WORD
     * wrapping.
     */
    boolean isEngWordChar(char c) {
        if ( c >= 'a' && c <= 'z' ) return true;
        if ( c >= 'A' && c <= 'Z' ) return true;
        if ( c == '\r' || c == '\n' ) return true;
        return false;
    }
    /**
     * Space, tab and U+3000 always; CR and LF only when withNewLine is true.
     */
    private boolean isIndentChar(char c, boolean withNewLine) {
        if ( c == ' ' || c == '\t' || c == '\u3000' ) return true;
        if ( withNewLine ) return c == '\r' || c == '\n';
        return false;
    }
    /**
     * Two ranges are excluded first; after that ASCII letters, CR, LF and any character above 255
     * count as word characters, while digits, punctuation and other Latin-1 characters do not.
     */
    boolean isAllWordChar(char c) {
        if ( c >= '\u18F3' && c <= '\u2D7F' ) return false;
        if ( c >= '\uFA70' && c <= '\uFF65' ) return false;
        if ( isEngWordChar(c)  ) return true;
        // other characters above Latin-1 belong to words
        if ( (int)c>255) return true;
        if ( c == '\r' || c == '\n' ) return true;
        return false;
    }
    /**
     * Chooses where the next line starts, given the index before the overflowing character. CHAR
     * mode, the last character or a negative index return idx unchanged. In the word modes, if idx
     * is a word character the scan walks back, stopping short of the current line start, to the
     * first non-word character and returns the index after it; e.g. "hello world" with idx 8
     * returns 6, moving "world" down. A word that fills the whole line returns idx.
     */
    int findWrapPoint(int idx) {
        if(idx<0) return idx;
        try {
            if (idx >= text.length() - 1) return idx;
            if (getWordWrapType() ==SelectionUnit.CHAR) return idx;
            if (getWordWrapType() == SelectionUnit.ENG_WORD) {
                int s = lineStarts.get(lineStarts.size() - 1);
                if(isEngWordChar(text.chars[idx])) {
                    for (int i = idx - 1; i >= 0 && i > s; --i) {
                        if (isEngWordChar(text.chars[i]) == false) return i + 1;
                    }
                }
            }else  if (getWordWrapType() == SelectionUnit.ALL_WORD) {
                int s = lineStarts.get(lineStarts.size() - 1);
                if(isAllWordChar(text.chars[idx])) {
                    for (int i = idx - 1; i >= 0 && i > s; --i) {
                        if (isAllWordChar(text.chars[i]) == false) return i + 1;
                    }
                }
            }
        } catch(Exception me) {}
        return idx;
    }
    /**
     * Runs from a line's start offset to the next line's start, or to the end of text for the last
     * recorded line; an index out of range or a failure gives an empty string.
     */
    public String getLine(int index) {
        try {
            if (index < 0 || index >= lineStarts.size()) return "";
            int start = lineStarts.get(index);
            if(index >= lineStarts.size()-1) {
                return text.getText(start, text.length() - start);
            }
            int end = lineStarts.get(index + 1);
            return text.getText(start, end - start);
        }catch(Exception e) {
        }
        return "";
    }
    /**
     * Clamped to 0..500; an unchanged value returns before the hooks, and the new value is read on
     * the next layoutLines.
     */
    public void setMarginWidth(int width) {
        if (width < 0) width = 0;
        if (width > 500) width = 500;
        if (marginWidth == width) return;
        marginWidth = width;
        invalidateLayout();
        notifyLayoutChanged();
    }
    /**
     * Same clamping and early return as setMarginWidth, but calls the margin hooks instead of the
     * layout ones.
     */
    public void setMarginTop(int top) {
        if (top < 0) top = 0;
        if (top > 500) top = 500;
        if (marginTop == top) return;
        marginTop = top;
        invalidateMargins();
        notifyMarginChanged();
    }
    public void setMarginBottom(int bottom) {
        if (bottom < 0) bottom = 0;
        if (bottom > 500) bottom = 500;
        if (marginBottom == bottom) return;
        marginBottom = bottom;
        invalidateMargins();
        notifyMarginChanged();
    }
    /**
     * Takes effect on the next layoutLines or drawPage, which clear the canvas with it.
     */
    public void setBackColor(int value) {
        if (backColor == value) return;
        backColor = value;
    }
    /**
     * Stores the colour for the paint used in layout and drawing; super.setTextColor is not
     * called.
     */
    @Override
    public void setTextColor(int value) {
        if (textColor == value) return;
        textColor=value;
    }
    /**
     * Clamped to -2..48 before setTextSize adds 10, so the view size ranges from 8 to 58; e.g. 20
     * gives 30.
     */
    public void setFontSize(float value){
        if(value<-2) value = -2;
        if(value>48) value = 48;
        if(fontSize == value) return;
        fontSize=value;
        setTextSize(fontSize);
    }
    public float getFontSize() {
        return fontSize;
    }
    public ViewSettings2 getOption() {
        return options;
    }
    /**
     * Every size given here, including those from the constructor and setFontSize, is raised by
     * 10; errors from the superclass are ignored.
     */
    @Override
    public void setTextSize(float textSize) {
        float t_size = textSize+10;
        try {
            super.setTextSize(t_size);
        } catch(Exception me) {

        }
    }

    public void setIndent(boolean v) {
        if(getOption().boldText == v) return;
        invalidateLayout();
        getOption().boldText=v;
        notifyLayoutChanged();
    }
    /**
     * Clamped to 1..50; the layout hooks run only while the indent option is on, since lineCount
     * affects only getIndentSize.
     */
    public void setIndentSize(int size) {
        if(size < 1) size = 1;
        if(size > 50) size = 50;
        if(getOption().lineCount == size) return;
        getOption().lineCount = size;
        if(getOption().boldText) {
            invalidateLayout();
            notifyLayoutChanged();
        }
    }
    public void setWordWrapType(SelectionUnit value) {
        if(getOption().wordMode == value) return;
        getOption().wordMode=value;
        invalidateLayout();
        notifyLayoutChanged();
    }
    public SelectionUnit getWordWrapType() {
        return getOption().wordMode;
    }
    public void invalidateLayout() {

    }
    public void invalidateMargins() {

    }
    public void notifyMarginChanged() {

    }
    public void notifyLayoutChanged() {

    }
    public String getFileName() {
        return fileName;
    }
    public String getTempFile() {
        return tempFile;
    }
    public FileType getFileType() {
        return fileType;
    }

    public boolean isCached() {
        return cached;
    }
    /**
     * The argument becomes the width, and the height is width / 2 * 3 in integer math; e.g. 401
     * gives 401 x 600.
     */
    public TextPageView(Context context,int pageheight) {
        this(context);
        setPageSize(pageheight,(pageheight/2*3));
    }
}

package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import app.settings.StorageHelper;
import app.util.CatalogEntry;
import app.util.Document;
import app.util.FileType;
import app.util.FileUtils;
import app.util.TextBuffer;

import com.alvario.easyview.other.GestureState;
import com.alvario.ezlib.text.MarkupTag;
import com.alvario.ezlib.text.ReadingDirection;

import charset.CharsetDetector;
import encoding.TextEncoding;

import imagetransform.ImageQualityManager;
import imagetransform.QualityLevel;

import markup.CharClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends ReaderView {
    /*******************************************************************************
     * -- Class Definitions
     *******************************************************************************/
    private enum BlockType {
        NONE, BLOCK, COLOR, LINK
    }

    /*  Others  */
    private class LayoutItem extends BitmapBuffer
    {
        /***************************************************************************
         * -- Compute Image Size
         ***************************************************************************/
        @Override
        public void computeSize () {
            // The size is truncated to an int, then rounded up by 1 if any fraction was lost. A
            // width of 720.4 becomes 721.
            width = (int) clientWidth;
            height = (int) getTextHeight();
            if (clientWidth > width) {
                width = width + 1;
            }
            // In vertical mode, width and height are both replaced. Width comes from the text
            // width, and height comes from the client height, rounded up the same way.
            if (vertical) {
                width = (int) getTextWidth();
                height = (int) clientHeight;
                if (clientHeight > height) {
                    height = height + 1;
                }
            }
        }
    }


    /*******************************************************************************
     * -- Image Entry
     *******************************************************************************/
    private static class ImageEntry extends PageMemo {

    }

    /*  Text range with its block type   */
    private static class BlockInfo {
        /**
         * start is inclusive and end is exclusive, as drawLine checks pos >= start and pos < end.
         */
        int	    start	= 0;
        int	    end		= 0;
        BlockType	kind		= BlockType.COLOR;

        BlockInfo() { }

        BlockInfo (int start, int end) {
            this.start	= start;
            this.end	= end;
        }
    }


    /*  Other   */
    private static class Bounds {
        float   left	= 0;
        float   top		= 0;
        float   right   = 0;
        float   bottom  = 0;
    }

    /*  Listener  */
    public interface FontLoadListener {

        public void onClose ();

        public void onFileChanged (String fileName);
    }

    /*******************************************************************************
     * -- Constants
     *******************************************************************************/
    private static final FileType defaultEncodeType	= FileType.TEXT;
    private static int animDelay = 200;
    public final TextBuffer textBuffer	= new TextBuffer();
    /*******************************************************************************
     * -- Properties
     *******************************************************************************/
    private FlingTask flinger;
    /**
     * The dash pattern is 3 on and 6 off, with a phase of 1.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(new float [] { 3, 6 }, 1);
    private final RectF drawRect		= new RectF();
    private final Paint backPaint		= new Paint();
    private final char charBuf[]		= new char[ 1 ];

    /****************************************************************
     *  Variables
     ***************************************************************/
    private final Bounds padding = new Bounds();
    private final List<Integer> lineStarts = new ArrayList<Integer>();
    /**
     * There is one slot for every possible char value, 0 to 65535.
     */
    private final float charWidthCache [] = new float [ 65536 ];

    /*******************************************************************************
     * -- Others
     *******************************************************************************/
    private final ViewSettings2 option	= new ViewSettings2();
    private final List<ImageEntry> chapters	= new ArrayList<ImageEntry>();
    private final List<LayoutItem> layoutItems	= new ArrayList<LayoutItem>();

    /*******************************************************************************
     * -- Properties
     *******************************************************************************/

    /*  Variables   */
    public  int			    anchorLine = -1;
    public  boolean			autoWrap = false;
    public  TextEncoding		bidiModeValue	= TextEncoding.ttAuto;
    public  TextEncoding		encodeType		= bidiModeValue;
    public  int				currentPage		= 0;
    public  int				currentRow		= 0;
    public  int				selectedIndex	= -1;

    /*******************************************************************************
     * -- Others
     *******************************************************************************/
    /*  Variables   */
    protected  int			    contentHeight   = 0;
    private Bitmap			    backImage	            = null;
    private BlockInfo			blockInfo	            = null;
    private String			    rubyOpen	            = "\u300A";
    private String			    closeMark	            = "\u300B";
    private Paint					textPaint               = null;
    private GestureDetector			gestureDetector         = null;
    private float			extraSpace	            = 0;
    private float			lineSpacing2	        = 0;
    private boolean			hasRuby	        = false;
    private int				lineCount		        = 0;
    private int				bookmark                = 0;
    private int				lineCount2	            = 0;
    private int				lineHeight		        = 0;
    private int				baseLineHeight	        = 0;
    private float			ascentHeight	        = 0;
    private int				leftOffset		        = 0;
    private int				marginWidth		        = 0;
    private int				marginTop		        = 0;
    private int				marginBottom	        = 0;
    private int				marginSplit	            = 0;
    private int				indentPadding	        = 0;
    private int				linesPerColumn          = 0;
    private int				pageCount		        = 0;
    private float			fontSize	            = -1;
    private String			fontColor		        = "#FFFFFFFF";
    private int				layoutGen	            = 0;
    private int				textColor		        = 0;
    private int				blockColor		        = 0;
    private int				linkColor		        = 0;
    private boolean			compact			        = false;
    private int				rubyColor		        = 0;
    private boolean			imageEnabled	        = true;
    private boolean			imageMode		        = false;
    private int				imageIndex		        = 0;
    private int				imageHeight		        = 0;
    private float			lineSpacing	            = 0;
    private int				dragOffset	            = 0;
    private boolean			vertical		        = false;
    private ReadingDirection		bidiMode;
    private ReadingDirection		arrangeType		        = bidiMode = ReadingDirection.AUTO;
    private float			indentOffset	        = 0;
    private float			charSpacing	            = 0;
    private int			   ttsBegin	        = -1;
    private int			   blockEndRow	            = -1;
    private boolean		selectionActive	        = true;
    private boolean		stateFlag	                = false;
    private boolean		autoLineBreak	        = false;
    private boolean			hasImages		        = false;
    private int				imageCount	        = 0;
    private volatile boolean		linksVisible	            = false;
    private TextView			textView	            = null;
    private boolean			animating               = false;
    private String			commentKey	            = "";
    private String			commentText             = "";
    private String			pendingText             = "";
    private FontLoadListener		listener		        = null;
    private int				segmentExtra	        = 0;
    private boolean			closed	        = false;
    private int				columnCount	            = 1;
    private java.util.Timer			scrollTimer             = null;
    private boolean			autoScroll	            = false;
    private int				linkPos	        = -1;

    /***************************************************************************
     * -- Initialize the Base View
     ***************************************************************************/
    public TEzViewText (Context context, AttributeSet attributeset) {
        super(context, attributeset);
        // viewType is set before initView runs.
        this.viewType = FileType.TEXT;
        initView();
    }

    /***************************************************************************
     * -- Scale by the option's percentage.
     ***************************************************************************/
    private float toOptionPercent (float pos) {
        // This scales pos by the option's pageTop percentage. With pos 200 and pageTop 50 the
        // result is 100. Zero returns early.
        if (pos == 0) {
            return 0;
        }
        return pos * getOption().pageTop / 100f;
    }

    /***************************************************************************
     * -- Scale by the option's percentage.
     ***************************************************************************/
    private float toOptionPercentWidth (float width) {
        if (width == 0) {
            return 0;
        }
        return width * getOption().pageTop / 100f;
    }

    /***************************************************************************
     * -- Loading the File Text
     ***************************************************************************/
    private String loadFileText (int index) {
        try {
            if (index < 0) {
                index = 0;
            }
            String fileName	= getView().getFileName();
            if (fileName == null || fileName.isEmpty()) {
                return "";
            }
            // Text is only produced in image mode when there is at most one image. Every other
            // case, and any error, returns "".
            if (isImageMode() && getImageCount() <= 1) {
                Document rootDoc	= StorageHelper.getSettings().getRootDocument();
                if (rootDoc == null) {
                    return "";
                }
                Document currentDoc	= rootDoc.getParentDocument();
                if (currentDoc == null) {
                    return "";
                }
                int childCount		= currentDoc.getChildren().size();
                if (childCount <= 0) {
                    return "";
                }
                // The index is clamped into 0 .. childCount - 1, so an index past the end picks
                // the last child.
                if (index >= childCount) {
                    index = childCount - 1;
                }
                if (index < 0) {
                    index = 0;
                }
                if (index < 0 || index >= childCount) {
                    return "";
                }
                CatalogEntry catalog		= CatalogEntry.parse(getView().getFileName());
                if (catalog == null) {
                    return "";
                }
                List < String > values = catalog.getValues();
                StorageHelper.getSettings().addPathsToCache (
                        getContext(),
                        values,
                        ( (Document) currentDoc.getChildren().get(index)).getPath()
                );
                // The catalog page is reset to -1 before being serialized back to a string.
                catalog.setPage ( -1);
                return catalog.toString();
            }
        } catch (Exception ex) {

        }
        return "";
    }

    /***************************************************************************
     * -- Get the line start at the position
     ***************************************************************************/
    private int getColumnIndex (int position) {
        try {
            if (lineStarts == null) {
                return 0;
            }
            // A position outside lineStarts, or any error, yields 0.
            if (position < 0 || position > lineStarts.size() - 1) {
                return 0;
            }
            return lineStarts.get(position);
        } catch (Exception ex) {
        }
        return 0;
    }

    /*******************************************************************************
     * -- Append the first character of the cleaned word to the output-buffer
     *******************************************************************************/
    private void splitWordSegment (TextBuffer output, TextBuffer input, TextBuffer source, int position) {
        try {
            String string		= null;
            // Ideographic spaces and tabs are turned into plain spaces before trimming. If nothing
            // is left, the word becomes a single space.
            input.replaceChars (0, '\u3000', ' ', false);
            input.replaceChars (0, '\t', ' ', false);
            string				= input.toText().trim();
            if (string.isEmpty()) {
                string			= " ";
            }
            try {
                if (position >= 0 && source != null) {
                    // A word made only of hyphens becomes a space unless the char at position in
                    // source is a digit.
                    if (isAllChar (string, '-') &&
                            !FileUtils.isDigitChar (source.chars[ position ])) {
                        string		= " ";
                    }
                }
            } catch (Exception ex) {

            }
            try {
                input.setText (string.trim ());
                if (input.length() > 0) {
                    char character	= input.chars[ 0 ];
                    // Only the first char of the cleaned word is kept. Any bracket char is written
                    // as a space.
                    switch ( (int) character) {
                        case '(':
                        case ')':
                        case '[':
                        case ']':
                        case '{':
                        case '}':
                            character	= ' ';
                    }
                    output.append (character);
                }
                // input is cleared after use so the next word starts empty.
                input.clear();
            } catch (Exception ex) {

            }
        } catch (Exception ex) {

        }
    }

    /*******************************************************************************
     * -- Loading the Image asynchronously
     *******************************************************************************/
    private boolean loadImageAsync (String cacheFile, int page) {
        int index				= 0;
        try {
            ImageQualityManager.saveLevel();
            ImageQualityManager.setLevel (this, QualityLevel.AUTO);
            index				= indexOfChapter (cacheFile);
            if (index < 0) {
                return false;
            }
            ImageEntry entry	= chapters.get (index);
            if (entry == null) {
                return false;
            }
            // This returns true both when the image is already present and when a load has been
            // started. It returns false when no entry, title or file exists.
            if (entry.getImage() != null) {
                return true;
            }
            if (entry.getTitle() == null || entry.getTitle().isEmpty())
                return false;
            File file			= new File (entry.getTitle());
            if (!file.exists()) {
                return false;
            }
            // The image file's modified time is set to now before loading.
            file.setLastModified (System.currentTimeMillis());
            Glide
                    .with (this)
                    .asBitmap ()
                    .load (entry.getTitle ())
                    .into (new CustomTarget < Bitmap > () {
                        @Override
                        public void onLoadFailed(Drawable p1){super.onLoadFailed(p1);}

                        @Override
                        public void onResourceReady (Bitmap image, Transition < ? super Bitmap > p2) {
                            try {
                                // The callback stores the bitmap and, for a non-negative page, the
                                // row. postInvalidate redraws the view; unlike invalidate, it may
                                // be called off the UI thread.
                                entry.setImage (image);
                                if (page	>= 0) {
                                    entry.setRowNumber (page);
                                }
                                postInvalidate ();
                            } catch (Exception ex) {

                            }
                        }

                        @Override
                        public void onLoadCleared (Drawable p1) {
                        }
                    });
            return true;
        } catch (Exception ex) {

        }
        return false;
    }

    /***************************************************************************
     * -- Execute the Layout Size
     ***************************************************************************/
    private void runSizeTask (LayoutItem container) {
        if (container == null) {
            return;
        }
        try {
            container.clearMark ();
            container.setPending (false);
        } catch (Exception ex) {

        }
    }

    /*******************************************************************************
     * -- Reset the Text-size
     *******************************************************************************/
    private void resetTextSize () {
        try {
            // This restores the normal size of fontSize + 10, for example 30 for fontSize 20.
            applyTextSize (1, fontSize + 10);
        } catch (Exception ex) {

        }
    }

    /***************************************************************************
     * -- Add the Image-Entry
     ***************************************************************************/
    private void addImageEntry (
            String cacheFile, int page, Bitmap image, String title) {
        try {
            int index		= indexOfChapter (cacheFile);
            // Only one entry is kept per cache file. A repeat call returns without adding.
            if (index >= 0) { // If Found it ...
                return;
            }
            ImageEntry entry	= new TEzViewText.ImageEntry();
            entry.setMemo (cacheFile);
            entry.setTitle (title);
            entry.setRowNumber (page);
            // A null image is not stored here; the entry waits for loadImageAsync to fill it.
            if (image != null) {
                entry.setImage (image);
            }
            chapters.add (entry);
        } catch (Exception ex) {

        }
    }

    /***************************************************************************
     * -- Increment the Image Count
     ***************************************************************************/
    private void incrementCount () {
        imageCount++;
    }

    /*******************************************************************************
     * -- Get the String-Character
     *******************************************************************************/
    private String getCharSegment(char[] input, int position, int length) {
        // segmentExtra is reset first so a single char advances the caller by exactly one.
        segmentExtra = 0;
        try {
            // For a multi-byte lead char, length chars are returned as one segment. segmentExtra =
            // length - 1 tells the caller how many extra chars to skip.
            if (CharsetDetector.isMultiByte(input[position])) {
                segmentExtra = length - 1;
                return new String(input, position, length);
            }
            char singleChar = mapCharacter(input[position]);
            // The single char is mapped and copied into the shared one-char buffer before making
            // the string.
            charBuf[0] = singleChar;
            return new String(charBuf, 0, 1);
        } catch (Exception ex) {

        }
        // If an error occurs, a single space is drawn in place of the segment.
        return " ";
    }

    /*******************************************************************************
     * -- Draw the Segment
     *******************************************************************************/
    private boolean drawSegment (Canvas canvas, boolean dryRun,
                                 int line, Paint paint, boolean skip){
        return drawRow (canvas, dryRun, line, paint, skip, -1);
    }

    /*******************************************************************************
     * -- initialize the Reader-View
     *******************************************************************************/
    @SuppressLint("ClickableViewAccessibility")
    private void initView () {
        try {
            textPaint				= getPaint();
            setZoomEnabled (false);
            setState(GestureState.Mode.NONE);
            gestureDetector			= new GestureDetector(getContext(), new GestureHandler());
            setOnTouchListener(new TouchHandler());
            setOnClickListener(this::refresh);
            // The handler runs on the main looper, so load messages are handled on the UI thread.
            setViewHandler(new Handler(Looper.getMainLooper(), this::handleLoadMessage));
        } catch (Exception ex) {

        }
    }

    /***************************************************************************
     * -- Count the visible-chars
     ***************************************************************************/
    private int countVisibleChars (TextBuffer buffer, int startIndex, int endIndex) {
        int count			= 0;
        try {
            // The scan covers the range from startIndex up to but not including endIndex, and
            // stops early at the buffer end.
            while (startIndex < buffer.length() && startIndex < endIndex) {
                if (CharClass.classify (buffer.chars, startIndex) != MarkupTag.NONE) {
                    // A markup tag counts as zero visible chars and is skipped whole. For example,
                    // "ab", a 7-char tag, "\n" and "c" give a count of 3.
                    startIndex		+= 7;
                    continue;
                }
                char character		= buffer.chars[ startIndex ];
                switch ( (int) character) {
                    case '\n':
                    case '\r':
                        break;
                    default:
                        count++;
                }
                startIndex++;
            }
        } catch (Exception ex) {

        }
        return count;
    }

    /*******************************************************************************
     * -- Draw the Line in paging; with a touch position, find the link under it
     *******************************************************************************/
    private boolean drawLine (
            Canvas canvas, boolean dryRun, int line, Paint paint, boolean skip, float touchY) {
        try {
            // linkPos is cleared first so a pass with no hit leaves it at -1.
            linkPos				= -1;
            BlockInfo blockInfo	= getPageSpan (line);
            if (blockInfo == null) {
                return true;
            }
            float lineWidth				= padding.right;
            float textBaseHeight		= Math.abs (ascentHeight);
            float textEndPos			= padding.bottom;
            CharsetDetector.reset ();
            // In a hit test with skip set, every character counts as a link. Otherwise link state
            // only turns on between CMT_BEG and CMT_END.
            boolean dryRun2				= touchY >= 0 && skip;
            int pos						= blockInfo.start;
            String string				= "";
            boolean rubyFlag			= false;
            float rubyPos				= -1;
            // Tags are 7 chars long, a 2-char head then a 5-char key copied from pos + 2. Each
            // branch below skips all 7 so tag chars are never measured or drawn. A negative touchY
            // means draw; otherwise this is a hit test that draws nothing.
            while (pos < blockInfo.end && pos < textBuffer.length() && pos >= 0) {
                MarkupTag sgType		= CharClass.classify (textBuffer.chars, pos);
                if (sgType == MarkupTag.RUBY) {
                    TextBuffer seg2	= new TextBuffer ();
                    seg2.appendChars (textBuffer.chars, pos + 2, 5);
                    string		= seg2.toText ();
                    pos			+= 7;
                    rubyFlag	= true;
                    continue;
                }
                if (sgType == MarkupTag.IMG) {
                    TextBuffer seg2	= new TextBuffer ();
                    seg2.appendChars (textBuffer.chars, pos + 2, 5);
                    String cacheFile = seg2.toText();
                    pos += 7;
                    if (touchY < 0 && isImageMode2()) {
                        addImageEntry(cacheFile, line, null, CharClass.getImageResolver().resolve(cacheFile));
                        loadImageAsync(cacheFile, line);
                    }
                    continue;
                }
                if (sgType == MarkupTag.IMG_BLANK) {
                    pos				+= 7;
                    continue;
                }
                if (sgType == MarkupTag.CMT_BEG) {
                    TextBuffer seg2	= new TextBuffer ();
                    seg2.appendChars (textBuffer.chars, pos + 2, 5);
                    commentKey		= seg2.toText ();
                    commentText		= CharClass.getCommentResolver ().resolve (commentKey);
                    pos				+= 7;
                    if (!skip) {
                        // When not skipping, characters inside a comment are marked as links only
                        // while linksVisible is on. CMT_END turns this off again.
                        dryRun2			= linksVisible;
                    }
                    continue;
                }
                if (sgType == MarkupTag.CMT_END) {
                    pos				+= 7;
                    if (!skip) {
                        dryRun2			= false;
                    }
                    continue;
                }
                String segment		= getCharSegment (textBuffer.chars, pos, blockInfo.end);
                float position		= getStringWidth (segment);
                if (position > 0) {
                    BlockType lineType	= BlockType.NONE;
                    if (getBlockInfo() != null &&
                            pos >= getBlockInfo().start && pos < getBlockInfo().end) {
                        lineType	= getBlockInfo().kind;
                    } else if (dryRun2) {
                        lineType	= BlockType.LINK;
                    }
                    if (touchY < 0) {
                        if (isRubyActive()) {
                            if (rubyFlag && !string.isEmpty()) {
                                String words		= CharClass.getRubyResolver ().resolve (string);
                                if (words != null && !words.isEmpty ()) {
                                    try {
                                        words			= getString (words);
                                        paint.setColor (rubyColor);
                                        enlargeTextSize();
                                        float rubyStart		= textBaseHeight - lineSpacing2;
                                        if (rubyPos < 0) {
                                            rubyPos		= rubyStart;
                                        }
                                        // Center the ruby text over the base character, never overlapping the previous ruby
                                        float centered		= rubyStart + (position - paint.measureText (words)) / 2f;
                                        if (centered >= rubyPos) {
                                            rubyPos		= centered;
                                        }
                                        char  rubyChars[ ] = words.toCharArray();
                                        if (rubyChars != null) {
                                            float rpos = rubyPos;
                                            for (int k = 0; k < rubyChars.length; k++) {
                                                char rubyChar = rubyChars[ k ];
                                                float charWidth = paint.measureText (String.valueOf (rubyChar));
                                                float rubyBase = baseLineHeight + 0f;
                                                drawChar(canvas, rubyChar, extraSpace * 0.01f + rubyBase, rpos, charWidth, lineType, paint);
                                                rpos += charWidth;
                                                rubyPos += charWidth;
                                            }
                                        }
                                    } finally {
                                        resetTextSize();
                                        paint.setColor (textColor);
                                    }
                                }
                            }
                            // Chars at U+0100 and above that are not punctuation go through
                            // drawText. Latin chars and punctuation go through drawRotatedChar.
                            if (textBuffer.chars[ pos ] >= '\u0100' &&
                                    !FileUtils.isPunctuation (textBuffer.chars[ pos ])) {
                                drawText(canvas, segment, 0, textBaseHeight, position, lineType, paint);
                            } else {
                                drawRotatedChar (canvas, segment,
                                        0, textBaseHeight, position, lineType, paint);
                            }
                        } else {
                            if (textBuffer.chars[ pos ] >= '\u0100' &&
                                    !FileUtils.isPunctuation (textBuffer.chars[ pos ])) {
                                drawText(canvas, segment, 0, textBaseHeight, position, lineType, paint);
                            } else {
                                drawRotatedChar (canvas, segment,
                                        0, textBaseHeight, position, lineType, paint);
                            }
                        }
                    }
                    // The pen moves by the glyph width plus a gap. Spaces get indentOffset when it
                    // is positive; all other chars get charSpacing.
                    float nextPos			= textBaseHeight + position + (indentOffset > 0 &&
                            textBuffer.chars[ pos ] == ' ' ? indentOffset : charSpacing);
                    // This is a hit when the character lies in a link span and touchY is at or
                    // before its start position. linkPos keeps the hit char index, and openLink
                    // runs only when skip is false.
                    if (touchY >= 0 && dryRun2 && touchY <= textBaseHeight) {
                        animating 	= true;
                        linkPos = pos;
                        if (!skip) {
                            openLink (commentText);
                        }
                        return true;
                    }
                    textBaseHeight			= nextPos;
                }
                // segmentExtra is set by getCharSegment, so a multi-char segment advances past
                // every char it consumed. rubyFlag is cleared so a ruby tag applies only to the
                // one character right after it.
                pos					+= 1 + segmentExtra;
                rubyFlag			= false;
            }
            return true;
        } catch (Exception ex) {
            // Any error ends this line as if it had been fully drawn.
            return true;
        }
    }

    /*******************************************************************************
     * -- Prepare the Rect for Line
     *******************************************************************************/
    private boolean prepareLineRect (boolean dryRun, int line) {
        // A dry run only proceeds in compact mode. Lines at or past getCount() are rejected and
        // padding stays unchanged.
        if (dryRun) {
            if (!compact) {
                return false;
            }
        }
        if (line >= getCount ()) {
            return false;
        }
        padding.right			= drawRect.width();
        padding.left			= leftOffset;
        padding.top				= ascentHeight;
        padding.bottom			= drawRect.right;
        if (dryRun) {
            // In a dry run, the start is pushed right by half the client width plus indentPadding.
            padding.left		= leftOffset + ( (clientWidth / 2)) + indentPadding;
        }
        if (compact) {
            if (getBidiMode() == PageDirection.RIGHT_LEFT) {
                // In compact right-to-left mode, the text is right-aligned: it starts
                // getTextWidth() before the client's right edge.
                padding.left	= clientWidth - getTextWidth();
            }
        }
        if (isIndentLine (line)) {
            if (vertical) {
                // The indent goes along the reading axis: down in vertical mode, right otherwise.
                padding.top		+= getIndentSize();
            } else {
                padding.left	+= getIndentSize();
            }
        }
        return true;
    }

    /*******************************************************************************
     * -- Compute the auto-scroll steps
     *******************************************************************************/
    private void updateAutoScroll (boolean autoScroll) {
        if (getAutoScrollType() == MoveUnit.PIXEL) {
            pendingEvents					= 0;
            columnCount					= 1;
            pendingCount					= this.loadTimeoutMs / (lineHeight * getPageLine());
            int counter				= 0;
            // In pixel mode, the step count is the timeout divided by the page height in pixels.
            // columnCount is raised until that count reaches 5, with at most 50 tries. With
            // loadTimeoutMs 1000, lineHeight 40 and 25 page lines, the first count is 1 and
            // columnCount 5 gives 5.
            while (pendingCount			< 5) {
                columnCount++;
                pendingCount			= loadTimeoutMs * columnCount / (lineHeight * getPageLine());
                if (++counter			> 50) {
                    break;
                }
            }
            // The pixel-mode step count is never below 10, so the example above ends at 10.
            if (pendingCount			< 10) {
                pendingCount = 10;
            }
        } else if (getAutoScrollType() == MoveUnit.LINE) {
            pendingEvents					= 2000;
            final int pageLine				= getPageLine();
            // This divides the timeout across the page's lines. A page line count of zero is
            // treated as 1 so the division cannot be by zero.
            pendingCount					= this.loadTimeoutMs / (pageLine > 0 ? pageLine : 1);
        } else if (getAutoScrollType() == MoveUnit.PAGE) {
            pendingEvents					= this.loadTimeoutMs;
            pendingCount					= this.loadTimeoutMs;
        }
        // When auto-scroll is off, pendingEvents is forced to 0 whatever the unit.
        if (!autoScroll) {
            pendingEvents					= 0;
        }
        if (isScrolling ()) {
            final long nowTime							= System.currentTimeMillis ();
        }
    }

    /*******************************************************************************
     * -- Prepare the Right-Rect
     *******************************************************************************/
    private boolean prepareRightRect (boolean dryRun, int line) {
        if (dryRun) {
            if (!compact) {
                return false;
            }
        }
        if (line >= getCount()) {
            return false;
        }
        padding.left				= leftOffset;
        padding.top					= ascentHeight;
        // With ruby active, the text is pushed down by extraSpace to leave room above it.
        if (isRubyActive()) {
            padding.top				+= extraSpace;
        }
        padding.bottom			= drawRect.right;
        if (compact) {
            if (!dryRun) {
                // In compact non-dry-run mode, the line ends at the horizontal middle of drawRect.
                padding.bottom		= drawRect.left + (drawRect.width() / 2);
            }
        }
        if (dryRun) {
            padding.left		= (drawRect.width() / 2) + indentPadding;
        }
        if (compact) {
            if (getBidiMode() == PageDirection.RIGHT_LEFT) {
                // In compact right-to-left mode, the two halves swap. The normal pass starts at
                // the middle plus indentPadding, and the dry run starts at leftOffset.
                padding.left	= (drawRect.width() / 2) + indentPadding;
                if (dryRun) {
                    padding.left	= leftOffset;
                }
            }
        }
        if (isIndentLine (line)) {
            padding.left		+= getIndentSize();
        }
        return true;
    }

    /*******************************************************************************
     * -- Enlarge Text-size
     *******************************************************************************/
    private void enlargeTextSize () {
        try {
            // This sets the ruby size to 3/5 of the normal size. With fontSize 20 the normal size
            // is 30 and the ruby size is 18.
            applyTextSize (1, ( (fontSize + 10) * 3f / 5f));
        } catch (Exception ex) {

        }
    }

    /*******************************************************************************
     * -- Check the All-Chars
     *******************************************************************************/
    private boolean isAllChar (String data, char character) {
        TextBuffer buffer		= new TextBuffer (data);
        int index				= 0;
        // A string with no chars counts as all-matching and returns true.
        while (index < buffer.length()) {
            if (buffer.chars[ index ] != character) {
                return false;
            }
            index++;
        }
        return true;
    }

    /*******************************************************************************
     * -- Find the Touched Segment
     *******************************************************************************/
    private ViewAction findTouchedSegment (
            TapGesture gesture, MotionEvent touchEvent) {
        return getTouchResult(
                defaultEncodeType,
                gesture,
                touchEvent
        );
    }

    /*******************************************************************************
     * -- Check the Indent-Line or Not
     *******************************************************************************/
    private boolean isIndentLine (int line) {
        if (!getIndent()) {
            return false;
        }
        BlockInfo blockInfo		= computePageSpan (line, false, false, false);
        if (blockInfo == null) {
            return false;
        }
        // The first line is always indented when indenting is on.
        if (line == 0) {
            return true;
        }
        if (blockInfo.start - 1 < 0) {
            return false;
        }
        if ( (blockInfo.start - 1) <=
                (blockInfo.start - 1 - 7)) {
            return false;
        }
        // A line that starts right after a newline begins a paragraph and is indented.
        if (textBuffer.chars[ blockInfo.start - 1 ] == '\n') {
            return true;
        }
        // The tag before this line starts 7 chars back. If it is a ruby tag, the char just before
        // the tag decides whether the line follows a newline.
        if (CharClass
                .classify((textBuffer.chars), blockInfo.start - 1 - (7 - 1)) ==
                MarkupTag.RUBY &&
                blockInfo.start - 1 - 7 >= 0) {
            return textBuffer.chars[ blockInfo.start - 1 - 7 ] == '\n';
        }
        return false;
    }
}

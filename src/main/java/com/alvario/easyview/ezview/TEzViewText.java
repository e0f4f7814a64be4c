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

import com.alvario.easyview.other.BaseView;
import com.alvario.ezlib.text.CharKind;
import com.alvario.ezlib.text.ReadingDirection;

import charset.CharsetDetector;
import encoding.TextEncoding;

import imagetransform.ImageQualityManager;
import imagetransform.QualityLevel;

import markup.CharClass;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import android.graphics.Point;
import android.graphics.Rect;
import app.util.StringStore;
import android.app.Activity;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import app.settings.AppSettings;
import app.util.BookNavigator;
import app.util.FileExtensions;
import app.settings.StoragePaths;
import app.settings.TabRefresher;
import java.io.FileInputStream;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import app.util.GlobalState;
import java.util.Timer;
import android.graphics.Typeface;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import imagetransform.EzImageGray;
import app.settings.OpenAction;
import android.content.res.ColorStateList;
import java.util.TimerTask;
import android.graphics.PorterDuff;
import java.util.Arrays;
import app.settings.DisplayType;
import android.widget.OverScroller;
import app.util.SwipeDetector;
import app.util.SimpleTask;
import app.queue.ScreenUtil;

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
    public boolean			layoutReady	            = false;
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
	public int blockEndRow = -1;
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
    private volatile boolean	autoScroll	            = false;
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
                Document rootDoc	= StorageHelper.getSettings().getRootNode();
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
                values.add(( (Document) currentDoc.getChildren().get(index)).getPath());
                catalog.setValues(values);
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
            ImageQualityManager.setQualityLevel(this, QualityLevel.AUTO);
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
                        public void onLoadFailed(Drawable errorDrawable){super.onLoadFailed(errorDrawable);}

                        @Override
                        public void onResourceReady (Bitmap image, Transition < ? super Bitmap > transition) {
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
                        public void onLoadCleared (Drawable placeholder) {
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
            setState(BaseView.State.NONE);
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
                if (CharClass.classify (buffer.chars, startIndex) != CharKind.NONE) {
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
                CharKind sgType		= CharClass.classify (textBuffer.chars, pos);
                if (sgType == CharKind.RUBY) {
                    TextBuffer seg2	= new TextBuffer ();
                    seg2.appendChars (textBuffer.chars, pos + 2, 5);
                    string		= seg2.toText ();
                    pos			+= 7;
                    rubyFlag	= true;
                    continue;
                }
                if (sgType == CharKind.IMG) {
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
                if (sgType == CharKind.IMG_BLANK) {
                    pos				+= 7;
                    continue;
                }
                if (sgType == CharKind.CMT_BEG) {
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
                if (sgType == CharKind.CMT_END) {
                    pos				+= 7;
                    if (!skip) {
                        dryRun2			= false;
                    }
                    continue;
                }
                String segment		= getCharSegment (textBuffer.chars, pos, 2);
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
        return getTouchAction(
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
                CharKind.RUBY &&
                blockInfo.start - 1 - 7 >= 0) {
            return textBuffer.chars[ blockInfo.start - 1 - 7 ] == '\n';
        }
        return false;
    }
    private float imageAreaSize = 0.0F;
    private boolean flagZ1 = false;
    private volatile boolean loading3 = false;
    private int flagK2 = 0;
    private boolean layoutFlag = false;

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
            ImageQualityManager.setQualityLevel(this, QualityLevel.AUTO);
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
                public void onLoadCleared(Drawable placeholder) {}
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
                if (CharClass.classify(src.chars, i) != CharKind.NONE) {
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
                if (FileUtils.isWhitespace(src.chars[i]) || FileUtils.isWordChar(src.chars[i], false)) {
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
                LayoutItem item = layoutItems.get(i);
                // A free entry has a buffer but no line index. It is removed from the list and
                // returned for the caller to reinsert. Otherwise a new item is made.
                if (item.getBuffer() != null && item.getMarkIndex() < 0) {
                    runSizeTask(item);
                    layoutItems.remove(i);
                    return item;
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
            int glyphHeight;
            if (paint == null) {
                glyphHeight = getLineHeight();
                ascentHeight = glyphHeight;
            } else {
                ascentHeight = paint.ascent();
                glyphHeight = (int) (textPaint.ascent() + textPaint.descent());
                // Paint.ascent() is negative, so this sum is the descent minus the ascent's size.
                // At 5 pixels or less the view's line height is used instead.
                if (glyphHeight <= 5.0F) {
                    glyphHeight = getLineHeight();
                }
            }
            float base = glyphHeight;
            baseLineHeight = (int) (base + toOptionPercent(base));
            updateDrawRect();
            compact = false;
            this.viewMaxWidth = drawRect.width() - marginWidth * 2;
            this.viewMaxHeight = drawRect.height() - marginTop - marginBottom;
            // The gap is lineSpacing percent of the base height. A base of 40 at 50 percent gives
            // a gap of 20 and a line step of 60, plus extraSpace when ruby is active.
            int gap = (int) (baseLineHeight * getOption().pageLeft / 100.0F);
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
                    LayoutItem item = layoutItems.get(marker);
                    if (item != null) {
                        // An entry is reused only when it still has a buffer and the same index.
                        // Bufferless entries are removed, and others are passed to runSizeTask
                        // before a free entry is taken.
                        if (item.getBuffer() != null && item.getMarkIndex() == p) {
                            return item;
                        }
                        if (item.getBuffer() == null) {
                            layoutItems.remove(marker);
                        } else {
                            runSizeTask(item);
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
        PageAnimation anim = PageAnimation.fromCode(AppSettings.getTextPageMove());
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

            CatalogEntry entry = CatalogEntry.parse(this.getFileName());
            if (entry == null) return false;

            int hashIndex = url.indexOf("#");
            if (hashIndex > 0) {
                this.pendingText = url.substring(hashIndex);
                url = url.substring(0, hashIndex);
            }

            List<String> metaFile = entry.getValues();
            metaFile.set(metaFile.size() - 1, CharClass.resolvePath(FileUtils.getParentPath(metaFile.get(metaFile.size() - 1)), url));
            entry.setValues(metaFile);
            entry.setPage(-1);
            entry.setStartOffset(0L);
            entry.setLength(0L);
            if (!new File(entry.getName()).exists()) return false;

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
                for (int i = 0; i < buffer.length(); i++) {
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
                    this.flinger.finishFling();

            if (pageInfo != null)
                StorageHelper.getManager().openWithMode(getRootActivity(), getRootHandler(), pageInfo.getName(), DisplayType.AUTO, true);
        } catch (Exception ex) {
        }
    }

    private void refresh(View view) {
        this.clearBlockInfo();
    }

    private TEzViewText.ImageEntry findImageAt(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= this.getCount()) return null;
        for (TEzViewText.ImageEntry entry : this.chapters) {
            if (entry.getRowNumber() == pageIndex)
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
            if (entry.getRowNumber() >= 0 && entry.getRowNumber() >= position - this.dragOffset + 1 && entry.getRowNumber() < position)
                return entry;
        }
        return null;
    }

    private TEzViewText.LayoutItem findLinkAt(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= this.getCount()) return null;
        for (LayoutItem item : this.layoutItems) {
            if (item.getMarkIndex() == pageIndex && item.isPending())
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
                if (loaded) this.loadText(buffer, segmentPoints, path, startPage);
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
    // set when ruby display is on but the loaded text holds no ruby
    public boolean rubyMissing = false;

    public boolean loadFile(TextBuffer buffer, List<Integer> list, String fileName, int startPos) {
        if (inProgress) {
            return false;
        }

        if (isLoading()) {
            return false;
        }

        AppSettings.statusText = "";
        loading3 = AppSettings.isClosed();
        selectedIndex = -1;
        anchorLine = -1;

        buffer.clear();
        buffer.release();

        clearChapters();
        refreshBlocks();
        redrawAndReset(false);

        String path = StoragePaths.resolvePath(getContext(), fileName);
        CatalogEntry entry = CatalogEntry.parse(path);

        String pendingKey = pendingText;
        pendingText = "";

        TextEncoding encoding = entry != null ? entry.getKind() : TextEncoding.ttAuto;

        try {
            inProgress = true;

            setImageOnly(false);
            resetImageCount();

            if (fileOpenListener != null) {
                fileOpenListener.onFileClosed(path);
            }

            StorageHelper.getManager().setStatus(-5);
            StorageHelper.getManager().setStatus(-4);

            initAppFile();

            if (entry == null) {
                return false;
            }

            String entryName = entry.getName();
            if (entryName == null || entryName.isEmpty()) {
                return false;
            }

            sendRootMessage(2113);

            StorageHelper.getManager().setStatus(-5);

            String fileNameOld = getFileNameOld();
            if (!fileNameOld.isEmpty()) {
                getAppFile().recordHistory(getRootActivity(), fileNameOld, path, false);

                CatalogEntry oldEntry = CatalogEntry.parse(fileNameOld);
                if (oldEntry != null) {
                    oldEntry.setCreatedTime(System.currentTimeMillis())
                            .setPage(getLineStart(currentRow))
                            .ensurePageCount(getLastPos());
                    AppSettings.saveEntry(getRootActivity(), oldEntry);
                    AppSettings.save(getContext());
                    TabRefresher.refreshAllTabs();

                    if (!oldEntry.getName().equalsIgnoreCase(entryName)) {
                        setFileName("");
                        currentRow = 0;
                        lineStarts.clear();
                        textBuffer.clear();
                        rubyMissing = false;
                        BookNavigator.openPathDirect("");
                    }
                }
            } else {
                rubyMissing = false;
                BookNavigator.openPathDirect("");
            }

            resetLineCount();
            currentRow = 0;
            eventStart.set(0.0F, 0.0F);
            pinchBase = -1.0F;
            pinchCurrent = -1.0F;
            pinchRatio = 0.5F;
            multiTouch = false;
            hasRuby = false;
            setFileName("");
            BookNavigator.setTwoPage(AppSettings.isTwoPage());
            BookNavigator.markDirty(AppSettings.isMarkDirty());
            BookNavigator.setClosed(AppSettings.isClosed());

            if (!getAppFile().openFile(getRootActivity(), path, startPos, false, false)) {
                return false;
            }

            entry.loadFrom(getAppFile().getCurrentFile());
            entry.pageCount = 0;

            setFileName(entry.toString());
            int page = entry.getPage();

            currentPage = page;

            this.textBuffer.clear();

            lineStarts.clear();

            String filePath = StorageHelper.getSettings().getPathStringWith(getContext(), StorageHelper.getSettings().getCurrentNode(), "/", true);

            // a readable side file marks the document as a set of images
            boolean hasEzimg = false;
            if (FileUtils.isFileFresh(filePath + FileExtensions.getEzimgExtensions(), 0L)) {
                byte[] ezimgData;
                try (FileInputStream stream = StorageHelper.openInputStream(getContext(), filePath + FileExtensions.getEzimgExtensions())) {
                    ezimgData = FileUtils.readStreamBytes(stream, 104857600L);
                } catch (Exception ignored) {
                    ezimgData = null;
                }
                hasEzimg = ezimgData != null;
            }

            FileType sourceType = FileType.fromFileNameLoose(entry.formatValues(false).replace('\t', '/'));
            FileType fileType = FileType.fromFileNameLoose(filePath);
            if (hasEzimg
                    || fileType == FileType.IMAGE
                    || fileType == FileType.PDF
                    || fileType == FileType.DOC
                    || sourceType == FileType.IMAGE) {
                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                if (!new File(filePath).exists()) {
                    StorageHelper.getManager().setStatus(-3);
                    AppSettings.showOpenError(getRootActivity());
                    sendRootMessage(2503);
                    return false;
                }

                if (!isImageEnabled()) {
                    if (AppSettings.isExternalViewerEnabled()) {
                        ViewState.reset();
                        BookNavigator.openPathDirect("");
                        StorageHelper.getManager().setStatus(0);
                        AppSettings.pendingFile = entry.toString();
                        AppSettings.postMessage(2022, 50);
                        sendRootMessage(2503);
                        return false;
                    }

                    if (!hasEzimg) {
                        StorageHelper.getManager().setStatus(-12);
                        AppSettings.showOpenError(getRootActivity());
                        sendRootMessage(2503);
                        return false;
                    }
                }

                setImageOnly(true);
                resetImageCount();
                incrementCount();
            }

            StorageHelper.getManager().setStatus(-3);
            if (!FileUtils.isFileFresh(filePath, 0L)) {
                return false;
            }

            if (FileType.fromFileName(filePath) == FileType.IMAGE) {
                setImageOnly(true);
                resetImageCount();
                incrementCount();
            }

            if (!isImageMode()) {
                hasRuby = CharClass.hasRuby();
                CharClass.setRubyFound(false);

                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }
            }

            currentPage = page;

            StorageHelper.getManager().setStatus(0);
            byte[] data = null;

            if (!isImageMode()) {
                try {
                    if (!FileUtils.isSizeWithin(filePath, 104857600L)) {
                        StorageHelper.getManager().setStatus(-6);
                        return false;
                    }
                    data = FileUtils.readStreamBytes(StorageHelper.openInputStream(getContext(), filePath), 104857600L);
                } catch (Exception ignored) {
                }

                if (data == null) {
                    StorageHelper.getManager().setStatus(-6);
                    return false;
                }
            }

            if (data == null || data.length == 0) {
                data = new byte[]{32, 32};
            }

            this.textBuffer.release();
            this.textBuffer.clear();

            if (!isImageMode()) {
                boolean decodeFailed = false;
                try {
                    CharsetDetector.reset();
                    TextEncoding forced = getEncodeType();
                    if (forced != TextEncoding.ttAuto) {
                        encoding = forced;
                    }
                    this.encodeType = encoding;

                    if (encoding == TextEncoding.ttAuto) {
                        encoding = CharsetDetector.detect(data, 4096);

                        CatalogEntry settingsEntry = StorageHelper.getSettings().getProgress(getContext());
                        if (settingsEntry != null && !settingsEntry.isDeleted()
                                && FileExtensions.getFileTypeByPriority(settingsEntry.getFormattedValues()) == FileType.EPUB) {
                            if (encoding != TextEncoding.ttUTF8 && encoding != TextEncoding.ttUNICODE) {
                                encoding = TextEncoding.ttUTF8;
                            }
                        }
                    }

                    // an undetected encoding leaves the buffer empty
                    if (encoding != TextEncoding.ttAuto) {
                        if (encoding == TextEncoding.ttSJIS && !CharsetDetector.isSjisSupported(getContext())) {
                            encoding = TextEncoding.ttKS;
                        }

                        this.bidiModeValue = encoding;

                        try {
                            StorageHelper.getManager().setStatus(-6);

                            int dataLen = data.length;

                            switch (encoding) {
                                case ttKS:
                                    if (!CharsetDetector.decodeKs(getContext(), buffer, data, dataLen)) {
                                        buffer.clear();
                                        decodeFailed = true;
                                    }
                                    break;

                                case ttKSSM:
                                    if (!CharsetDetector.decodeKssm(getContext(), buffer, data, dataLen)) {
                                        buffer.clear();
                                        decodeFailed = true;
                                    }
                                    break;

                                case ttUTF8:
                                    if (!CharsetDetector.decodeUtf8(getContext(), buffer, data, dataLen)) {
                                        buffer.clear();
                                        decodeFailed = true;
                                    }
                                    break;

                                case ttUNICODE: {
                                    int offset = CharsetDetector.utf16LeOffset(data);
                                    buffer.setUtf16Le(data, offset, data.length - offset);
                                    break;
                                }

                                case ttUNICODE_BE: {
                                    int offset = CharsetDetector.utf16BeOffset(data);
                                    buffer.setUtf16Be(data, offset, data.length - offset);
                                    break;
                                }

                                default:
                                    if (!CharsetDetector.decode(getContext(), buffer, data, TextEncoding.toCodePage(encoding))) {
                                        buffer.clear();
                                        decodeFailed = true;
                                    }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    CharsetDetector.reset();
                }

                if (decodeFailed) {
                    return false;
                }
            }

            CatalogEntry progress = StorageHelper.getSettings().getProgress(getContext());
            FileType progressType = FileExtensions.getFileTypeByPriority(progress.getFormattedValues());
            if (progress.isDeleted()) {
                return false;
            }

            StorageHelper.getManager().setStatus(0);

            boolean handledByBookNavigator = false;

            if (!isImageMode()) {
                currentPage = page;

                if (progressType != FileType.EPUB && progressType != FileType.PDF && progressType != FileType.TIFF) {
                    if (AppSettings.isMarkupFile(filePath, false)) {
                        StorageHelper.getManager().setStatus(-2);

                        TextBuffer tempBuffer = new TextBuffer();

                        boolean sqlMode = AppSettings.isClosed();
                        if (CharClass.parseHtmlRuby(tempBuffer, 0, buffer, "", "", isRubyEnabled(), false, sqlMode)) {
                            if (isRubyEnabled() && !CharClass.hasRuby()) {
                                rubyMissing = true;
                            }

                            hasRuby = CharClass.hasRuby();

                            CharClass.setRubyFound(false);

                            tempBuffer.copyTo(buffer);
                        }

                        tempBuffer.release();
                    }

                    currentPage = page;

                    if (!hasRuby && isRubyEnabled()) {
                        TextBuffer tempBuffer = new TextBuffer();

                        if (getRubyType() == TextFormat.HTML_TAG) {
                            boolean sqlMode = AppSettings.isClosed();
                            if (CharClass.parseHtmlRuby(tempBuffer, 0, buffer, "", "", isRubyEnabled(), false, sqlMode)) {
                                if (isRubyEnabled() && !CharClass.hasRuby()) {
                                    rubyMissing = true;
                                }

                                hasRuby = CharClass.hasRuby();

                                CharClass.setRubyFound(false);

                                tempBuffer.copyTo(buffer);

                                tempBuffer.release();
                            }
                        } else {
                            List<String> openList = new ArrayList<>();
                            List<String> closeList = new ArrayList<>();

                            if (getRubyType() == TextFormat.AUTO) {
                                openList.add("\u300a");
                                closeList.add("\u300b");

                                openList.add("(\ub367\ub9d0:");
                                closeList.add(")");
                            } else {
                                openList.add(rubyOpen);
                                closeList.add(closeMark);
                            }

                            if (CharClass.parseRuby(tempBuffer, 0, buffer, openList, closeList)) {
                                if (isRubyEnabled() && !CharClass.hasRuby()) {
                                    rubyMissing = true;
                                }

                                hasRuby = CharClass.hasRuby();

                                CharClass.setRubyFound(false);

                                tempBuffer.copyTo(buffer);
                                tempBuffer.release();
                            }
                        }

                        tempBuffer.release();
                    }
                } else if (progressType == FileType.EPUB
                        && BookNavigator.isScanned()
                        && !BookNavigator.getCurrentPath().isEmpty()) {
                    FontLoadListener currentListener = this.listener;
                    if (currentListener != null) {
                        try {
                            currentListener.onFileChanged(BookNavigator.getCurrentPath());
                        } catch (Exception ignored) {
                        }
                    }
                    handledByBookNavigator = true;
                }
            }

            if (!handledByBookNavigator) {
                FontLoadListener currentListener = this.listener;
                if (currentListener != null) {
                    try {
                        currentListener.onClose();
                    } catch (Exception ignored) {
                    }
                }
            }

            currentPage = page;
            StorageHelper.getManager().setStatus(0);

            CatalogEntry current = StorageHelper.getSettings().getProgress(getContext());

            if (current != null && !current.isDeleted()) {
                File file = new File(current.getName());
                if (file.exists()) {
                    current.setModifiedTime(file.lastModified());
                }
                current.setPage(currentPage)
                        .ensurePageCount(lineCount)
                        .setStartOffset(textBuffer.length())
                        .setCreatedTime(System.currentTimeMillis())
                        .setKindValue(getEncodeType());
                setFileName(current.toString());
                setFileNameOld(getFileName());
            }

            AppSettings.currentFileName = getFileName();
            AppSettings.lastFileName = getFileName();

            if (progressType == FileType.IMAGE && FileType.fromFileName(filePath) == FileType.IMAGE) {
                String pageName = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(pageName);

                TextBuffer tb0 = new TextBuffer();
                CharClass.writeTag(tb0, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb0.append('\n');

                CharClass.clearImages();
                CharClass.addImage(pageName, filePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();

                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb0);

            } else if (progressType == FileType.PDF) {
                String pageName = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(pageName);

                TextBuffer tb0 = new TextBuffer();
                CharClass.writeTag(tb0, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb0.append('\n');

                CharClass.clearImages();
                CharClass.addImage(pageName, filePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb0);

            } else if (progressType == FileType.TIFF) {
                String pageName = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(pageName);

                TextBuffer tb0 = new TextBuffer();
                CharClass.writeTag(tb0, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb0.append('\n');

                CharClass.clearImages();
                CharClass.addImage(pageName, filePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb0);

            } else if (FileUtils.hasExtension(current.getLastValueText(false), FileExtensions.getImageExtensionsBasic())) {
                String innerName = current.getLastValueText(false);
                String fileName0 = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(fileName0);

                TextBuffer tb1 = new TextBuffer();
                String joinedPath = FileUtils.joinPath(current.getFormattedValues(), innerName);

                String cachePath = FileUtils.getCachePath(getContext(), joinedPath);

                Document node = StorageHelper.getSettings().getCurrentNode();
                if (node == null) {
                    return false;
                }
                Document parent = node.getParentDocument();
                if (parent == null) {
                    return false;
                }

                if (parent.getArchive().extractFile(cachePath, innerName)) {
                    Document.addCachedFile(cachePath);
                }

                CharClass.writeTag(tb1, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb1.append('\n');

                CharClass.clearImages();
                CharClass.addImage(fileName0, cachePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb1);

            } else if (FileUtils.hasExtension(filePath, ".txt;.ezimg")) {
                setImageOnly(true);
                resetImageCount();

                // the text counts as an image list only if every line is an image tag
                int idx = 0;
                while (idx < buffer.count) {
                    char[] chars = buffer.chars;
                    if (chars[idx] == '\r' || chars[idx] == '\n') {
                        idx++;
                        continue;
                    }
                    if (CharClass.getTagKind(chars, idx) != CharKind.IMG) {
                        setImageOnly(false);
                        break;
                    }
                    idx += 7;
                    incrementCount();
                }

                if (getImageCount() == 0) {
                    setImageOnly(false);
                }
            }

            setZoomEnabled(false);

            if (StorageHelper.getSettings().isVertical()) {
                bidiMode = StorageHelper.getSettings().getReadingDirection();
            } else {
                bidiMode = ReadingDirection.HORZ;
            }

            setLoading(false);

            setTextData_Buffer(buffer);
            wrapLines(buffer, list);

            if (isImageMode()) {
                int length = buffer.length();
                int imageCount = getImageCount();
                int charsPerImage;
                if (imageCount > 0) {
                    charsPerImage = length / getImageCount();
                } else {
                    charsPerImage = 8;
                }
                int index = page / (charsPerImage > 0 ? charsPerImage : 8);
                if (index >= getImageCount()) {
                    index = getImageCount() - 1;
                }
                loadImage(index < 0 ? 0 : index);
            }

            if (pendingKey != null && !pendingKey.isEmpty()) {
                StringStore store = CharClass.getImageTags();
                if (store.count() > 0) {
                    String imgTag = store.lookup(pendingKey);
                    if (!imgTag.isEmpty()) {
                        TextBuffer searchPattern = new TextBuffer();
                        TextBuffer keyBuffer = new TextBuffer(imgTag);
                        CharClass.writeTag(searchPattern, '\u0003', keyBuffer.chars, 0, keyBuffer.length());

                        int found = buffer.indexOf(0, searchPattern.getText(), false);
                        if (found >= 0) {
                            page = found;
                        }

                        if (found < 0) {
                            int length = buffer.length();
                            for (int x = 0; x < length - 7; x++) {
                                if (FileUtils.matchCharsWithLength(buffer.chars, x, buffer.length(),
                                        searchPattern.chars, searchPattern.length()) == 0) {
                                    page = x;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            currentPage = page;
            selectedIndex = page;

            if (isRubyActive()) {
                updateRubyHeight();
            }

            StorageHelper.getManager().setStatus(0);

            return true;
        } catch (OutOfMemoryError e) {
            StorageHelper.getManager().setStatus(-2);
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    private int imageWidth = 0;
    private boolean refreshing = false;
    private int refreshState = 0;

    private TextView textView1 = null;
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
            CatalogEntry file = StorageHelper.getSettings().getProgress(getContext());
            if (file != null && !file.isBlank()) {
                File fpath = new File(file.getName());
                if (fpath.exists()) {
                    file.setModifiedTime(fpath.lastModified());
                }
                file.setPage(currentPage).ensurePageCount(lineCount).setStartOffset(this.textBuffer.length()).setCreatedTime(System.currentTimeMillis()).setKindValue(getEncodeType());
                AppSettings.saveEntry(getRootActivity(), file);
                setFileName(file.toString());
                setFileNameOld(getFileName());
            }
            AppSettings.lastFileName = getFileName();
            AppSettings.currentFileName = getFileName();
            AppSettings.addHistoryFile(getContext(), getFileName(), true, true);
            AppSettings.lastOpenedPath = getFileName();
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
            item = StorageHelper.getSettings().previousOfCurrent();
        } else {
            item = StorageHelper.getSettings().nextOfCurrent();
        }
        if (item == null) {
            return null;
        }
        objResult = StorageHelper.getSettings().getProgressOf(getContext(), item);

        if (objResult != null && !objResult.isBlank()) {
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

    public boolean openFile(String filetext) {
        openFileWithMode(false, filetext);
        return true;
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
                    loadPageSafely(filetext, page);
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
        CharKind chart;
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
                    if (CharClass.typeAt(textBuffer.data, xx) == CharKind.RUBY) {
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
                    if (CharClass.typeAt(textBuffer.data, xx) == CharKind.RUBY) {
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
                            if (textBuffer.data[iPrev] == '\n' || (CharClass.typeAt(textBuffer.data, iSelStart + 1) == CharKind.RUBY && iSelStart >= 0 && textBuffer.data[iSelStart] == '\n')) {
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
                        if (chart != CharKind.NONE) {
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
                            charSpacing = (viewMaxHeight - fSize) / iSpaceCount;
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
                        if (CharClass.typeAt(textBuffer.data, xx) != CharKind.NONE) {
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
        applyAnimation(AppSettings.getPageTransition(), isEasyScroll);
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
    private Timer aniTimer = null;
    private Runnable taskRunner;
  private static final int CHAR_HANGUL = 0xd55c;
  private static final int CHAR_WIDE = 0x9f9c;
  private static final int MAX_CHAR_CODE = 0x10000;
  private static final int ERROR_CHAR = -1;

  public TextEncoding textEncoding = bidiModeValue = TextEncoding.ttAuto;

  /**
   * Every path ends in onScrollStopped, so the page is redrawn whether the background loads, fails
   * or throws.
   */
  public void loadBackImage() {
    try {
      ImageQualityManager.saveLevel();
      ImageQualityManager.setQualityLevel(this, QualityLevel.AUTO);

      setBackImageFile(getOption().fontFamily);
      setBackImageRes(getOption().rotation);

      backImage = null;
      RequestBuilder<Bitmap> req = null;

      try {
        // A positive rotation is loaded as a resource; otherwise fontFamily is used as a path, and
        // with neither no request is made.
        if (getOption().rotation > 0)
          req = Glide.with(getContext()).asBitmap().load(getOption().rotation);
        else if (getOption().fontFamily != null && !getOption().fontFamily.isEmpty())
          req = Glide.with(getContext()).asBitmap().load(getOption().fontFamily);
      } catch (Exception ignored) {}

      if (req != null) {
        try {
          final boolean blackAndWhite = getBackImageBW();

          // With no disk or memory caching, each call decodes the image again at the size
          // imageIndex by imageHeight.
          RequestOptions options = new RequestOptions()
              .diskCacheStrategy(DiskCacheStrategy.NONE)
              .skipMemoryCache(true)
              .downsample(DownsampleStrategy.AT_MOST)
              .dontAnimate()
              .fitCenter()
              .transform(new EzImageGray(blackAndWhite));

          req.apply(options).override(imageIndex, imageHeight)
              .into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap r, Transition<? super Bitmap> t) {
                  backImage = Bitmap.createBitmap(r, 0, 0, r.getWidth(), r.getHeight());
                  setBackColor(getBackImageColor());
                  onScrollStopped();
                }

                @Override
                public void onLoadFailed(Drawable ph) {
                  onScrollStopped();
                }

                // Clearing leaves backImage as it is, because it holds its own copy of the bitmap.
                @Override
                public void onLoadCleared(Drawable ph) {}
              });
        } catch (Exception ignored) {
          backImage = null;
          onScrollStopped();
        }
      } else {
        onScrollStopped();
      }
    } catch (Exception ignored) {
      onScrollStopped();
    }
  }

  public void resetWidthLimit() {
    layoutGen++;
    selectedIndex = findSentenceStart(-1);
  }

  /**
   * Page is clamped to 0..count-1, e.g. page 3 with a text width of 480 gives 1440; with no pages
   * the result is 0.
   */
  public int getXOffset(int page) {
    if (page >= getCount())
      page = getCount() - 1;
    int xoff = (int) (((page < 0) ? 0 : page) * getTextWidth());
    return xoff >= 0 ? xoff : 0;
  }

  /**
   * Range is start-inclusive, end-exclusive; an invalid range is ignored without touching the
   * current block.
   */
  public void setBlockWithType(int s, int e, BlockType type, boolean invalidate) {
    if (s < 0 || s > e || e > textBuffer.length())
      return;
    blockInfo = new BlockInfo(s, e);
    blockInfo.kind = type;
    redrawBlock(invalidate);
  }

  public void updateWidthLimit() {
    layoutGen++;
    if (!textBuffer.isEmpty())
      selectedIndex = findSentenceStart(-1);
  }

  public void setBlock(int s, int e, boolean invalidate) {
    if (s < 0 || s > e || e > textBuffer.length())
      return;
    blockInfo = new BlockInfo(s, e);
    redrawBlock(invalidate);
  }

  /**
   * Empty for a null block, an empty or reversed range, or a range that fails to copy.
   */
  public String getBlockText(BlockInfo info) {
    String sub = "";
    if (info == null)
      return "";
    int len = info.end - info.start;
    if (len > 0) {
      try {
        sub = new String(textBuffer.chars, info.start, len);
      } catch (Exception ignored) {}
    }
    return sub;
  }

  /**
   * With init below zero the row is drawn; with init zero or more it is hit-tested instead, and
   * nothing is drawn.
   */
  public boolean drawRow(Canvas canvas, boolean flag, int page, Paint p, boolean b, float init) {
    if (flag && !compact)
      return false;
    if (page >= getCount())
      return false;

    try {
      // Cleared first so getWordAtCursor never acts on a position left by an earlier row.
      linkPos = ERROR_CHAR;

      if (vertical) {
        if (!prepareLineRect(flag, page))
          return false;
        return drawLine(canvas, flag, page, p, b, init);
      } else {
        if (!prepareRightRect(flag, page))
          return false;

        BlockInfo info = getPageSpan(page);
        if (info == null)
          return true;
        float right = padding.right;
        float x = padding.left;
        float y = ascentHeight;
        float ymax = padding.bottom;
        // While dragging, pages are stacked vertically on one canvas, so y moves down one text
        // height per page.
        if (dragEnabled) {
          x = marginWidth;
          y = page * getTextHeight() + (marginTop + y);
        }

        CharsetDetector.reset();

        String pno = "";
        boolean ruby = false;
        float mark = -1f;

        // In a hit test with b set, every character counts as a link; otherwise only text between
        // comment markup does.
        boolean calcIsLink = init >= 0 && b;

        int i = info.start;
        while ((i < info.end) && (i < textBuffer.length()) && (i >= 0)) {
          // markup codes are 7 chars long, their 5-char key starts 2 chars in
          CharKind codeType = CharClass.classify(textBuffer.chars, i);
          if (codeType == CharKind.RUBY) {
            TextBuffer tmp = new TextBuffer();
            tmp.copyFrom(textBuffer.chars, i + 2, 5);
            pno = tmp.toText();
            i += 7;
            ruby = true;
            continue;
          } else if (codeType == CharKind.IMG) {
            TextBuffer tmp = new TextBuffer();
            tmp.copyFrom(textBuffer.chars, i + 2, 5);
            String imageKey = tmp.toText();
            i += 7;
            if (init < 0 && isImageMode2()) {
              String mime = CharClass.getImageResolver().resolve(imageKey);
              addImageEntry(imageKey, page, null, mime);
              loadImageAsync(imageKey, page);
            }
            continue;
          } else if (codeType == CharKind.IMG_BLANK) {
            i += 7;
            continue;
          } else if (codeType == CharKind.CMT_BEG) {
            TextBuffer tmp = new TextBuffer();
            tmp.copyFrom(textBuffer.chars, i + 2, 5);
            commentKey = tmp.toText();
            commentText = CharClass.getCommentResolver().resolve(commentKey);
            i += 7;
            // Without b, a comment region is treated as a link only while loading3 is set.
            if (!b)
              calcIsLink = loading3;
            continue;
          } else if (codeType == CharKind.CMT_END) {
            i += 7;
            if (!b)
              calcIsLink = false;
            continue;
          }

          String segment = getCharSegment(textBuffer.chars, i, 2);
          float cnt = getStringWidth(segment);

          // Zero-width segments such as line breaks are skipped, still advance by the step, and
          // drop any pending ruby.
          if (cnt <= 0) {
            i++;
            i += segmentExtra;
            ruby = false;
            continue;
          }

          BlockType type = BlockType.NONE;
          // A selected block takes priority over link highlighting.
          if ((getBlockInfo() != null) && (i >= getBlockInfo().start) && (i < getBlockInfo().end))
            type = getBlockInfo().kind;
          else if (calcIsLink)
            type = BlockType.LINK;

          if (init < 0) {
            if (isRubyActive()) {
              if ((ruby) && (!pno.isEmpty())) {
                String rubyStr = CharClass.getRubyResolver().resolve(pno);
                if (rubyStr != null && !rubyStr.isEmpty()) {
                  try {
                    String rubyDisplay = getString(rubyStr);
                    p.setColor(rubyColor);
                    enlargeTextSize();
                    // mark only moves forward, so a ruby never starts before the current x or
                    // overlaps the previous ruby's end.
                    if (mark < 0)
                      mark = x;
                    if (mark < x)
                      mark = x;
                    float rubyWidth = p.measureText(rubyDisplay);
                    // centre the ruby over its base text, kept inside the row and after the previous ruby
                    float rubyX = x + (cnt - rubyWidth) / 2;
                    if (rubyX + rubyWidth > ymax)
                      rubyX = ymax - rubyWidth;
                    // E.g. x=100, cnt=20, rubyWidth=30 gives rubyX=95; if the previous ruby ended
                    // at mark=110, it is drawn at 110 instead.
                    if (rubyX >= mark)
                      mark = rubyX;
                    drawText(canvas, rubyDisplay, mark, y - lineSpacing2, cnt, type, p);
                    mark += rubyWidth;
                  } finally {
                    resetTextSize();
                    p.setColor(textColor);
                  }
                }
              }
              // With ruby active, base text drops by extraSpace to leave room above it for the
              // ruby.
              drawText(canvas, segment, x, y + extraSpace, cnt, type, p);
            } else {
              drawText(canvas, segment, x, y, cnt, type, p);
            }
          }

          float left = x;
          x += cnt;

          // When an indent offset is set, a space advances by that offset instead of the normal
          // character spacing.
          if (this.indentOffset > 0) {
            if (textBuffer.chars[i] == ' ')
              x += this.indentOffset;
            else
              x += this.charSpacing;
          } else
            x += this.charSpacing;

          // Hit is the first link character whose left edge is at or past init; linkPos keeps its
          // index for getWordAtCursor.
          if (init >= 0 && calcIsLink && init <= left) {
            animating = true;
            linkPos = i;

            if (!b)
              openLink(commentText);

            return true;
          }

          i++;
          i += segmentExtra;
          ruby = false;
        }
      }
    } catch (Exception ignored) {}

    return true;
  }

  /**
   * Read-only mode draws a shadow in a blend of the font and back colours; otherwise a zero-radius
   * transparent shadow removes it.
   */
  public void applyShadow() {
    if (getOption().readOnly) {
      applyShadowLayer(5.0f, 2, 2, Color.parseColor(FileUtils.blendHexColors(fontColor, backColor, 0.700f)));
    } else
      applyShadowLayer(0, 0, 0, Color.parseColor("#00000000"));
  }

  public boolean openLinkAt(int page) {
    boolean result = false;
    try {
      String link = "";
      if (page < 0)
        page = 0;
      link = loadFileText(page);
      if (link == null || link.isEmpty())
        return false;
      result = loadText(link, ERROR_CHAR);
    } catch (Exception ignored) { }
    return result;
  }

  /**
   * Returns false when the target is already the current row, so no reload or refresh happens.
   */
  public boolean goToPage(int page, boolean refresh) {
    try {
      if (lineStarts == null)
        return false;

      // In image mode with at most one image, the page number picks a sibling document of the
      // current node, clamped to the sibling count.
      if (isImageMode() && getImageCount() <= 1) {
        Document node = StorageHelper.getSettings().getCurrentNode();
        if (node != null) {
          node = node.getParentDocument();
          if (node != null) {
            if (page >= node.getChildren().size())
              page = node.getChildren().size() - 1;
            if (page < 0)
              page = 0;
            if (page >= 0 && page < node.getChildren().size()) {
              Document sibling = (Document) node.getChildren().get(page);
              return loadText(sibling.getDisplayPath(getContext(), sibling), 0);
            }
          }
        }
      }

      if (page >= getCount())
        page = getCount() - 1;
      if (page < 0)
        page = 0;

      if (currentRow == page)
        return false;

      currentRow = page;
      anchorLine = getXOffset(page);
      if (isImageMode()) {
        selectedIndex = currentRow * 8;
        return loadImage(page);
      } else {
        if (refresh)
          onScrollStopped();
      }

      return true;
    } catch (Exception ignored) { }
    return false;
  }

  public boolean isRunning() {
    try {
      if (flinger == null)
        return false;

      return flinger.running;
    } catch (Exception ignored) {}
    return false;
  }

  /**
   * Returns the cached raw width plus the option percentage, which is added on every call, so a
   * changed percentage needs no cache reset; CR and LF take no width.
   */
  public float getCharWidth(char ch) {
    if (ch == '\r')
      return 0f;
    if (ch == '\n')
      return 0f;
    int cc = ' ';
    if (ch < 0)
      ch = ' ';
    if (ch >= MAX_CHAR_CODE)
      ch = (char) (MAX_CHAR_CODE - 1);
    try {
      float ret;
      // a tab is measured as four spaces
      boolean tab = (ch == '\t');
      if (!tab) {
        // all Hangul syllables share one cached width, as do all wide characters
        if ((ch >= 0xac00) && (ch <= 0xd79d)) {
          cc = CHAR_HANGUL;
        } else if (CharsetDetector.isWideChar(ch)) {
          cc = CHAR_WIDE;
        } else {
          cc = ch;
        }
      }
      ret = charWidthCache[cc];

      // In vertical layout every character above U+0100 is given the base line height as a square
      // cell instead of being measured.
      if (ret <= 0 && vertical && cc > 0x100) {
        ret = baseLineHeight;
        charWidthCache[cc] = ret;
        ret = ret + toOptionPercentWidth(ret);
        if (tab)
          ret *= 4;
        return ret;
      }

      // A measured width of zero is stored but still counts as unmeasured, so such characters are
      // measured again on the next call.
      if (ret <= 0) {
        if (vertical && cc > 0x100)
          ret = baseLineHeight;
        else {
          charBuf[0] = (char) cc;
          ret = 0f;
          try {
            ret = textPaint.measureText(charBuf, 0, 1);
          } catch (Exception ignored) {
          }
        }
        charWidthCache[cc] = ret;
      }
      ret = ret + toOptionPercentWidth(ret);

      if (tab)
        ret *= 4;

      return ret;
    } catch (Exception e) {
      return 0f;
    }
  }

  public float getStringWidth(String display) {
    try {
      if ((display != null) && (!display.isEmpty())) {
        int length = display.length();
        char[] cs = new char[length];
        display.getChars(0, length, cs, 0);

        float len = 0f;
        for (int i = 0; i < length; i++)
          len += getCharWidth(cs[i]);
        return len;
      }
    } catch (Exception e) {
      return getCharWidth((char) 0);
    }
    return 0f;
  }

  /**
   * extraSpace is the ruby text height measured at the enlarged size; the size is restored even if
   * measuring throws.
   */
  public void updateRubyHeight() {
    try {
      try {
        enlargeTextSize();
        extraSpace = 100f * getRubyTextHeight() / 100f;
      } finally {
        resetTextSize();
      }
    } catch (Exception ignored) { }
  }

  public void applyShadowLayer(float radius, float dx, float dy, int shadowColor) {
    try {
      if (getTextView() != null)
        getTextView().setShadowLayer(radius, dx, dy, shadowColor);
    } catch (Exception ignored) { }
  }

  /**
   * Widens from linkPos to the nearest space, CR, LF or ideographic space on each side; e.g. "ab
   * cd" with pos 4 gives "cd".
   */
  public String getWordAtCursor(boolean select) {
    try {
      String ret = "";
      int pos = linkPos;
      if (pos < 0)
        return "";
      int n = pos;
      int ds = pos;
      while ((--ds) >= 0) {
        if (textBuffer.chars[ds] == ' ' || textBuffer.chars[ds] == '\r' || textBuffer.chars[ds] == '\n' || textBuffer.chars[ds] == '\u3000')
          break;
        n = ds;
      }
      int ds2 = ds = pos;
      while ((++ds) < textBuffer.length() && ds >= 0) {
        if (textBuffer.chars[ds] == ' ' || textBuffer.chars[ds] == '\r' || textBuffer.chars[ds] == '\n' || textBuffer.chars[ds] == '\u3000')
          break;
        ds2 = ds;
      }
      if (select)
        setBlockWithType(n, ds2 + 1, BlockType.BLOCK, true);

      // substring takes a start and a count, hence the +1 for the inclusive end.
      ret = textBuffer.substring(n, ds2 - n + 1);

      return ret;
    } catch (Exception ignored) { }

    return "";
  }

  /**
   * A step past the start is clamped to row 0; only a move from row 0 backward, or at or past
   * (pageMax-1)*pageLine, e.g. row 270 with 10 pages of 30 lines, goes to another file, and only
   * when cycle is set.
   */
  public void scrollRows(int step, boolean cycle) {
    int row = getRow(), newpage;
    newpage = getRow() + step;

    if (newpage < 0 && row > 0)
      newpage = 0;
    if (newpage < 0) {
      if (cycle)
        openAdjacentFileOrPage(false);
    } else {
      if (newpage >= (getPageMax() - 1) * getPageLine()) {
        if (cycle)
          openAdjacentFileOrPage(true);
      } else {
        setRow(newpage);
      }
    }
  }

  public void applyTextSize(int unit, float size) {
    try {
      if (getTextView() != null)
        getTextView().setTextSize(unit, size);
    } catch (Exception ignored) {}
  }

  @Override
  public boolean onScrollStopped() {
    return refreshPage(true, false);
  }

  /**
   * URI files are handed to the storage manager; otherwise an empty neighbour shows the first or
   * last file message.
   */
  public void openAdjacentFile(boolean next) {
    boolean self = (AppSettings.getOpenAction() == OpenAction.OPEN_NOW);
    String cur = getFileName();
    cur = next ? AppSettings.findNextFile(getContext(), cur, false) : AppSettings.findPrevFile(getContext(), cur, false);
    if (cur.isEmpty()) {
      if (!next)
        FileUtils.showToastResource(getRootActivity(), com.alvario.easyview.image.R.string.msg_file_open_first);
      else
        FileUtils.showToastResource(getRootActivity(), com.alvario.easyview.image.R.string.msg_file_open_last);
      return;
    }

    CatalogEntry entry = CatalogEntry.parse(cur);
    if (entry == null)
      return;

    AppSettings.lastOpenedPath = entry.toString();
    if (!self)
      sendRootMessage(2012);
    else {
      openFileAt(entry.toString(), ERROR_CHAR);
    }
  }

  public boolean applyTypeface(Typeface tp, int style) {
    try {
      if (getTextView() == null)
        return false;
      getTextView().setTypeface(tp, style);
      return true;
    } catch (Exception ignored) { }
    return false;
  }

  /**
   * Non-word characters up to U+00FF allow a break only at CR or LF; all other characters outside
   * the two excluded ranges allow one.
   */
  boolean canBreakAt(char c) {
    if ((c >= 0x18f3) && (c <= 0x2d7f))
      return false;
    if ((c >= 0xfa70) && (c <= 0xff65))
      return false;
    if (!isWordChar(c)) {
      if (c <= 0xff) {
        if (c == '\r' || c == '\n')
          return true;
        return false;
      }
      return true;
    }
    return true;
  }

  /**
   * Does nothing when the open action is NONE; a recent file, when one is found, is opened first
   * at its saved page.
   */
  public void openAdjacentFileOrPage(boolean next) {
    try {
      if (AppSettings.getOpenAction() == OpenAction.NONE)
        return;

      boolean self = (AppSettings.getOpenAction() == OpenAction.OPEN_NOW);
      String cur = getFileName();

      final CatalogEntry rec = findRecentFile(next);
      if (rec != null) {
        openFileWithPosition(false, rec.toString(), rec.getPage());
        return;
      }

      cur = next ? AppSettings.findNextFile(getContext(), cur, false) : AppSettings.findPrevFile(getContext(), cur, false);
      if (cur.isEmpty()) {
        if (!next)
          FileUtils.showToastResource(getRootActivity(), com.alvario.easyview.image.R.string.msg_file_open_first);
        else
          FileUtils.showToastResource(getRootActivity(), com.alvario.easyview.image.R.string.msg_file_open_last);
        return;
      }

      CatalogEntry entry = CatalogEntry.parse(cur);
      if (entry == null)
        return;

      // The page value differs by direction and is stored in the entry as well as passed to
      // openFileAt.
      int param = next ? -2 : -3;
      entry.setPage(param);

      AppSettings.lastOpenedPath = entry.toString();

      if (!self)
        sendRootMessage(2012);
      else {
        openFileAt(entry.toString(), param);
      }
    } catch (Exception ignored) {}
  }
	public void updateDrawRect() {
		drawRect.left = 0;
		drawRect.top = getPaddingTop();
		drawRect.right = clientWidth;
		drawRect.bottom = drawRect.top + getRootHeight();
	}
	int wrapBreakBefore(int endOfLine) {
		if (endOfLine < 0) return endOfLine;
		try {
			if (endOfLine >= (textBuffer.length() - 1)) return endOfLine; 
			if (getWordWrapType() == SelectionUnit.CHAR) return endOfLine;
			if (getWordWrapType() == SelectionUnit.ENG_WORD) {
				int begofLine = lineStarts.get(lineStarts.size() - 1);
				if (isWordChar(textBuffer.chars[endOfLine])) {
					for (int i = endOfLine - 1; i >= 0; i--) {
						if (i > begofLine) {
							if (!isWordChar(textBuffer.chars[i])) return i + 1; 
						} else break;
					}
				}
			} else if (getWordWrapType() == SelectionUnit.ALL_WORD) {
				int begofLine = lineStarts.get(lineStarts.size() - 1);
				if (canBreakAt(textBuffer.chars[endOfLine])) {
					for (int i = endOfLine - 1; i >= 0; i--) {
						if (i > begofLine) {
							if (!canBreakAt(textBuffer.chars[i])) return i + 1; 
						} else break;
					}
				}
			}
		} catch (Exception e) {}
		return endOfLine;
	}
	public boolean movePage(boolean down) {// Move to next or prev page
		selectedIndex = -1;
		
		int inc = compact ? 2 : 1;
		int move = getPage() - inc;
		if (down) move = getPage() + inc;
		if (move < 0 && getRow() == 0) {
			openAdjacentFileOrPage(false);
		} else if (move < getPageMax()) {
			applyScroll(down);
			setPageUpDown(down);
			return true;
		} else {
			openAdjacentFileOrPage(true);
		}
		return false;
	}
	@Override
	public void close() {
		stopAutoScroll();
		super.close();
	}
	public void clearBlockInfo() {
		if (blockInfo != null) {
			redrawBlock(true);
			blockInfo = null;
		}
	}
	public int indexOfForward(int begin, char[] subChars, boolean escape) {
		if (subChars == null) return -1;
		if (begin < 0) return -1;
		if (begin >= textBuffer.length()) return -1;
		if (subChars.length <= 0) return -1;
		int ch_begin = FileUtils.toLowerIfIgnoreCase(subChars[0], escape);
		for (int i = begin; i < textBuffer.length(); i++) {
			int ch_idx = FileUtils.toLowerIfIgnoreCase(textBuffer.chars[i], escape) - ch_begin;
			if (ch_idx == 0) {
				int matchResult = FileUtils.matchChars(textBuffer.chars, i, textBuffer.length(), subChars, escape);
				if (matchResult == 0) return i;
			}
		}
		return -1;
	}
	public void startAutoScroll() {
		startAutoScrollTimer(false);
	}
	public void refreshBlocks() {
		for (LayoutItem item : layoutItems) {
			item.clearMark();
			item.setPending(false);
		}
	}
	public void startAutoScrollTimer(boolean relative) {
		try {
			stopAutoScroll();

			if (getAutoScrollType() == MoveUnit.NONE) return;

			// Common settings.
			pendingCount = loadTimeoutMs / lineHeight;
			pendingEvents = 0;
			updateAutoScroll(relative);
			if (pendingCount < 10) pendingCount = 10;
			scrollType = getAutoScrollType();
			closing = false;
			autoScroll = false;
			System.currentTimeMillis();
			scrollTimer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The tick runs on the view's UI thread, which draws from the same rows and
					// layout cache; the timer only posts it.
					if (autoScroll) return;// Skip while the previous tick is still waiting or running.
					autoScroll = true;
					post(() -> {
					try {
						if (!closing && getAutoScrollType() != MoveUnit.NONE && pendingCount > 0) {
							if (getAutoScrollType() == MoveUnit.PIXEL) {// type is pixels?
								if (!scrollBy(columnCount)) sendViewMessage(900097);
							} else if (getAutoScrollType() == MoveUnit.LINE) {// type is lines?
								int row = currentRow + 1;
								if (row >= getCount() - 1) {
									sendViewMessage(900097); return;
								}
								currentRow = row;
								anchorLine = getXOffset(currentRow);
								sendViewMessage(900101);
							} else if (getAutoScrollType() == MoveUnit.PAGE) {// type is pages?
								int page = getPage() + 1;
								if (page >= getPageMax()) {
									sendViewMessage(900097); return;
								}
								currentRow = page * getPageLine();
								anchorLine = getXOffset(currentRow);
								sendViewMessage(900101);
							}
						} else {
							sendViewMessage(900097);
						}
					} catch (Exception ex) {
					} finally { 
						autoScroll = false;
					}
					});
				}
			};
			sendRootMessage(900096);
			scrollTimer.scheduleAtFixedRate(task, pendingEvents, pendingCount);
		} catch (Exception ex) {
		}
	}
	@Override
	protected void finalize() {
		try {
			stopAutoScroll();
		} catch (Exception e) {
		}
	}
	/** Back stops a running auto scroll and says so; otherwise it is left to the activity. */
	public boolean handleBack() {
		if (!isScrolling()) return false;
		stopAutoScroll();
		return true;
	}
	@Override
	public void stopAutoScrollInternal(boolean fromUser) {
		try {
			if (scrollTimer != null) {
				scrollTimer.cancel();
				scrollTimer.purge();
				scrollTimer = null;
			}
		} catch (Exception ex) {}
		scrollTimer = null;
		autoScroll = false;
		if (scrollType != MoveUnit.NONE) {
			try {
				closing = true;
				scrollType = MoveUnit.NONE;
				if (!isScrollSmooth()) anchorLine = getRowToPosition();
				if (fromUser) onScrollStopped();
				sendRootMessage(900097);
			} catch (Exception ex) {
			}
		}
	}
	public void refreshRange( int index_beg, int index_end, boolean fromUser ) {
		if( index_beg < 0 ) return;
		if( index_end < 0 ) return;
		try {
			// Line number range.
			int row_beg = getLineIndex( index_beg );
			int row_end = getLineIndex( index_end );

			// Re-make bitmaps of changed lines.
			int size = layoutItems.size();
			for( int i = size-1; i >= 0; i-- ) {
				BitmapBuffer bitmap = layoutItems.get( i );
				if( bitmap == null )
					layoutItems.remove( i );
				else if( (bitmap.getMarkIndex() >= row_beg) && (bitmap.getMarkIndex() <= row_end) ) {
					bitmap.setPending( false );
				}
			}
			if( fromUser ) onScrollStopped();
		} catch( Exception e ) {}
	}
	public int lastIndexOfBackward(int begin, char[] subChars, boolean escape) {
		if (subChars == null) return -1;
		if (begin < 0) return -1;
		if (begin >= textBuffer.length()) return -1;
		if (subChars.length <= 0) return -1;
		int ch_begin = FileUtils.toLowerIfIgnoreCase(subChars[0], escape);
		for (int i = begin; i >= 0; i--) {
			int ch_idx = FileUtils.toLowerIfIgnoreCase(textBuffer.chars[i], escape) - ch_begin;
			if (ch_idx == 0) {
				int matchResult = FileUtils.matchChars(textBuffer.chars, i, textBuffer.length(), subChars, escape);
				if (matchResult == 0) return i;
			}
		}
		return -1;
	}
	public int getAutoScrollTime() {
		return loadTimeoutMs;
	}
	public int getBackImageAlpha() {
		return getOption().fontSizePercent;
	}
	public boolean getBackImageBW() {
		return getOption().underline;
	}
	public String getBackImageColor() {
		return readBitmapText(backImage);
	}
	public String getBackImageFile() {
		return getOption().fontFamily;
	}
	public BackgroundFit getBackImageMode() {
		return getOption().backgroundFit;
	}
	public int getBackImageRes() {
		return getOption().rotation;
	}

	public PageDirection getBidiMode() {
		return getOption().pageDirection;
	}
	public BlockInfo getBlockInfo() {
		return blockInfo;
	}

	public boolean getChangeHanja() {
		return getOption().invert;
	}
	public boolean getChangeJapan() {
		return getOption().vertical;
	}
	public int getCharSpace() {
		return getOption().pageTop;
	}
	public int getCount() {
		return lineStarts == null ? 0 : lineStarts.size();
	}
	public Point getDrawCache_Line() {// Get the starting line of the cache. Return: x:start, y:end.
		int pos = anchorLine;
		if (getColumnOf(pos) != getRow()) pos = getXOffset(getRow()) + getPositionPixel();
		Point pt = new Point();
		int cy = (int) clientHeight + pos;
		if (vertical) cy = (int) clientWidth + pos;
		pt.x = getColumnOf(pos);
		pt.y = getColumnOf(cy - getLineOffset(cy));
		if (isImageMode()) pt.y = pt.x = getPage();
		if (pt.y < pt.x) pt.y = pt.x;
		if (pt.x < 0) pt.x = 0;
		if (pt.y >= getCount()) pt.y = getCount() - 1;
		if (pt.y < 0) pt.y = 0;
		return pt;
	}

	public TextEncoding getEncodeType() {
		return encodeType;
	}
	public int getFileBufLen() {
		return textBuffer.length();
	}
	public String getFontColor() {
		return fontColor;
	}
	public int getFontScale() {
		if (getOption().zoomPercent < 50) getOption().zoomPercent = 50;
		if (getOption().zoomPercent > 200) getOption().zoomPercent = 200;
		return getOption().zoomPercent;
	}
	public boolean getFontShadow() {
		return getOption().readOnly;
	}
	public float getFontSize() {
		return fontSize;
	}

	public boolean getIndent() {
		return getOption().boldText;
	}
	public float getIndentSize() {
		try {
			if (!getIndent()) return 0;
			float full_size = viewMaxWidth;
			float half_size = (compact) ? full_size / 2f : full_size;
			half_size /= 2f;
			float yj_size = getCharWidth('J');
			float percentSum = 0.0f;
			for (int i = 1; i <= getOption().lineCount; i++) {
				float percentSize = yj_size * i;
				percentSize += toOptionPercentWidth(percentSize);
				if (percentSize >= half_size) break; 
				percentSum = percentSize;
			}
			return percentSum;
		} catch (Exception e) {
			return 0;
		}
	}
	public int getInfo_Page() {
		int result = 0;
		try {
			int page = getRow() / getPageLine();
			if ( isImageMode() && getImageCount() <= 1) {
				Document doc = StorageHelper.getSettings().getCurrentNode();
				if( doc != null ) {
					String curPath = doc.getPath();
					Document parent = doc.getParentDocument();
					if( parent != null ) {
						int idx = parent.indexOfPath( parent.getChildren(), curPath );
						if( idx >= 0 ) page = idx;
					}
				}
			}
			if(page >= getInfo_PageMax()) page = getInfo_PageMax()-1;
			if(page >= 0) result = page;
		} catch(Exception e) {}
		return result;
	}

	public int getInfo_PageMax() {
		int result = 0;
		if(pageCount < 1) pageCount = 1;
		result = pageCount;
		if ( isImageMode() && getImageCount() <= 1) {
			Document doc = StorageHelper.getSettings().getCurrentNode();
			if( doc != null ) {
				Document parent = doc.getParentDocument();
				if( parent != null ) {
					result = parent.getChildren().size();
				}
			}
		}
		if(result < 1 ) result = 1;
		return result;
	}

	public int getLastPos() {
		return lineCount;
	}
	public int getLineHeight() {
		try {
			if (getTextView() == null) return 1;
			return getTextView().getLineHeight();
		} catch (Exception ex) {
			return 5;
		}
	}
	public int getLineSpace() {
		return getOption().pageLeft;
	}
	public int getLineSpace_Real() {
		return bookmark;
	}
	public String getLineText_Bookmark() {
		TextBuffer sb = new TextBuffer();
		for (int i = getLineStart(-1), start = i; i < start + 40 && i < textBuffer.length(); i++) { //max 40chars
			if (CharClass.getTagType(textBuffer.chars, i) != CharKind.NONE) {
				i += 6;// skip the tag: 7 chars together with the loop step
			} else if (textBuffer.chars[i] == '\u3000' || textBuffer.chars[i] == '\n' || textBuffer.chars[i] == '\t' || textBuffer.chars[i] == '\u0001') {
				sb.append(' ');
			} else if (textBuffer.chars[i] == '\r') { 
				continue;
			} else {
				sb.append(textBuffer.chars[i]);
			}
		}
		sb.replace(0, "  ", " ", false);
		String result = sb.trim().asString();
		String prefix = StorageHelper.getSettings().getCurrentRawName(getContext());
		if (!prefix.isEmpty()) prefix = new TextBuffer(prefix).trim().asString();
		if (!prefix.isEmpty()) result = String.format("%s%c%s", prefix, 3, result);
		return result;
	}

	public int getMarginBottom() {
		if (marginBottom < 0) marginBottom = 0;
		return marginBottom;
	}
	public int getMarginSplit() {
		return marginSplit;
	}
	public int getMarginTop() {
		if (marginTop < 0) marginTop = 0;
		return marginTop;
	}

	public int getMarginWidth() {
		return marginWidth;
	}
	public ViewSettings2 getOption() {
		return option;
	}
	public int getPage() {
		int result = 0;
		try {
			result = getRow() / getPageLine();
			if(result >= getPageMax()) result = getPageMax()-1;
			if(result  < 0) result = 0;
		} catch(Exception e) {}
		return result;
	}
	public int getPageLine() {
		if (linesPerColumn < 1) linesPerColumn = 1;
		return linesPerColumn;
	}

	public int getPageMax() {
		if(pageCount < 1) pageCount = 1;
		return pageCount;
	}
	public boolean getPagePrevLine() {
		return getOption().keepScreenOn;
	}
	public Paint getPaint() {
		try {
			if (getTextView() == null) {
				if (textPaint == null) textPaint = new Paint();
				return textPaint;
			}
			return getTextView().getPaint();
		} catch (Exception e) {
			if (textPaint == null) textPaint = new Paint();
			return textPaint;
		}
	}
	public int getPosition() {
		return anchorLine;
	}
	public int getPositionPixel() {
		return getLineOffset(anchorLine);
	}
	public int getPositionToRow() {
		return getColumnOf(anchorLine);
	}
	public int getRow() {
		int result = 0;
		try {
			
			if (currentRow >= lineStarts.size()) currentRow = lineStarts.size() - 1;
			if (currentRow < 0) currentRow = 0;

			result = currentRow;
		} catch(Exception e) {}
		return result;
	}
	protected int getRowLast() {
		int result = 0;
		try {

			for (int i = getCount() - 1; i >= getCount() - getPageLine(); i--) {
				String pageText = getPageText(i, false, true);
				if (!pageText.isEmpty()) {
					return i;
				}
			}
			result = getCount() - 1;
		} catch(Exception e) {}
		return result;
	}
	public int getRowToPosition() {
		return getXOffset(currentRow);
	}

	public TextFormat getRubyType() {
		return getOption().colorMode;
	}
	public boolean getSplitLine() {
		return getOption().showPageNum;
	}

	public SplitMode getSplitMode() {
		return getOption().highlightMode;
	}
	public int getTTS_beg() {
		return ttsBegin;
	}
	public int getTTS_end() {
		return blockEndRow;
	}
	public boolean getTTS_error() {
		return selectionActive;
	}
	public LineEditMode getTextArrangeType() {
		return getOption().shadowMode;
	}
	public ColorStateList getTextColors() {
		if(getTextView() != null) 
			return getTextView().getTextColors();
		else {
			int[][] state = new int[][]{
					new int[]{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())}
			};
			int[] colors = new int[]{
					Color.parseColor(getFontColor()), 
					Color.parseColor(getBackColor())
			};
			return new ColorStateList(state, colors);
		}
	}
	public float getTextHeight() {
		return lineHeight;
	}
    private int splitMargin = 0;

    private float imageBoxHeight = 0.0F;

    private boolean fling = false;
    private int touchState = 0;
    private int scrollSpeed = 1;
    private int lastRow = -1;

    @Override
    public void getTextInfo() {
        try {
            super.getTextInfo();
            if (getOption().textAlign == ReadingDirection.AUTO) {
                arrangeType = bidiMode;
            } else {
                arrangeType = getOption().textAlign;
            }
            if (isImageMode()) {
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
            this.textPaint = getPaint();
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
            baseLineHeight = (int) height;
            updateDrawRect();
            this.viewMaxWidth = drawRect.width() - marginWidth * 2;
            compact = false;
            // two columns side by side when forced, or automatically on a wide view
            if (getOption().highlightMode != SplitMode.NONE
                    && (getOption().highlightMode == SplitMode.SPLIT
                        || getOption().highlightMode == SplitMode.AUTO && clientWidth > clientHeight * 1.2F)) {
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
            int gap = bookmark = (int) (baseLineHeight * getOption().pageLeft / 100.0F);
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

	private static int cacheLimit = 200;

	/**
	 * Draws the cached lines from beginPos through linesPerPage2. Returns false if anything
	 * throws, and the canvas is restored either way.
	 */
	public boolean drawPage(Canvas _canvas) {
		try {
			Point pt = getDrawCache_Line();
			int beginPos = pt.x;
			int linesPerPage2 = pt.y;

			int top = getPaddingTop() + marginTop;
			int left = 0;

			if (vertical) {
				left = getPaddingLeft() + getMarginWidth() + getPositionPixel();

				// Right-to-left vertical text starts from the right edge, and columns advance
				// leftwards.
				if (arrangeType == ReadingDirection.VERT_RTL) {
					float width = getTextWidth() - getLineSpace_Real();
					left = (int) ((clientWidth - (getPaddingRight() + getMarginWidth()) - width)) - getPositionPixel();
				}
			} else {
				// Shifts the first line by the pixel scroll offset, less one line height per row
				// between beginPos and currentRow.
				top += (getPositionPixel() - (currentRow - beginPos) * (int)getTextHeight());
			}

			try {
				_canvas.save();

				float startX = getPaddingLeft() + getMarginWidth();
				float startY = getPaddingTop() + marginTop;
				float endX = clientWidth - (getPaddingRight() + getMarginWidth());
				float endY = clientHeight - (getPaddingBottom() + marginBottom);

				// When not scrolled mid-line, the clip is cut to exactly linesPerColumn lines.
				if (getPositionPixel() == 0) {
					int line = linesPerColumn;
					if (!vertical)
						endY = (int)getTextHeight() * line + startY;
					else {
						if (arrangeType == ReadingDirection.VERT_RTL)
							startX = endX - (int)getTextHeight() * line;
						else
							endX = (int)getTextHeight() * line + startX;
					}
				}

				_canvas.clipRect(startX, startY, endX, endY);

				if (isImageMode2()) {
					PageMemo info = findImageBefore(beginPos);
					if (info != null) {
						int diff = info.getRowNumber() - beginPos;
						int py = top + (int)getTextHeight() * diff;
						int px = left;
						if (vertical) {
							if (arrangeType == ReadingDirection.VERT_RTL)
								px -= diff * (int)getTextWidth();
							else
								px += diff * (int)getTextWidth();
							py = top;
						}
						drawImage(_canvas, px, py, false, info.getRowNumber());
					}
					// In split view the second half starts getPageLine() rows later, so its image
					// is looked up from that row.
					if (compact) {
						info = findImageBefore(beginPos + getPageLine());
						if (info != null) {
							int diff = info.getRowNumber() - (beginPos + getPageLine());
							int py = top + (int)getTextHeight() * diff;
							int px = left;
							if (vertical) {
								if (arrangeType == ReadingDirection.VERT_RTL)
									px -= diff * (int)getTextWidth();
								else
									px += diff * (int)getTextWidth();
								py = top;
							}
							drawImage(_canvas, px, py, true, info.getRowNumber());
						}
					}
				}
				// Position advances only for rows that have a cached bitmap. Rows without one
				// leave no gap.
				for (int index = beginPos; index <= linesPerPage2; index++) {
					BitmapBuffer bmp = findLinkAt(index);
					if (bmp != null) {
						_canvas.drawBitmap(bmp.getBuffer(), left, top, textPaint);
						if (isImageMode2()) {
							drawImage(_canvas, left, top, false, index);
							if (compact)
								drawImage(_canvas, left, top, true, index + getPageLine());
						}
						if (vertical) {
							left = (int)(arrangeType == ReadingDirection.VERT_RTL ? left - getTextWidth() : left + getTextWidth());
						} else {
							top = (int)(top + getTextHeight());
						}
					}
				}
				// 양분 && 줄 분리라면 가운데 점선을 그린다
				if (compact && getSplitLine()) {
					// The paint is shared with text drawing, so its color, style and width are put
					// back after the divider.
					int oldColor = textPaint.getColor();
					Paint.Style oldStyle = textPaint.getStyle();
					float oldWidth = textPaint.getStrokeWidth();
					try {
						textPaint.setColor(rubyColor);
						// The dashed stroke is applied only from API 17 up.
						if (Build.VERSION.SDK_INT >=17) {
							textPaint.setStyle(Paint.Style.STROKE);
							textPaint.setStrokeWidth(1.0f);
							textPaint.setPathEffect(dashEffect);
						}
						_canvas.drawLine((float)clientWidth / 2.0f, 0.0f, (float)clientWidth / 2.0f, clientHeight, textPaint);
					} finally {
						textPaint.setColor(oldColor);
						textPaint.setStyle(oldStyle);
						textPaint.setStrokeWidth(oldWidth);
					}
				}
				return true;
			} finally {
				//백업한 레이아웃 복구
				_canvas.restore();
			}
		} catch  (Exception e) {

		}
		return false;
	}

	/**
	 * Closes one level of a nested update. Only the outermost close stops auto scroll and
	 * notifies. A surplus close resets the counter to zero and does nothing else.
	 */
	public void endUpdate() {
		try {
			layoutGen--;
			if (layoutGen > 0)
				return;
			if (layoutGen < 0) {
				layoutGen = 0;
				return;
			}
			stopAutoScrollInternal(false);
			onScrollStopped();
		} catch (Exception e) {
		}
	}

	/** 루비 유무 */
	public boolean isRubyActive() {
		// Active only when the option is on and the loaded text contains ruby.
		return getOption().showGrid && hasRuby;
	}

	/**
	 * Rewrites numeric character references in place, e.g. "&#65;" becomes 'A'. This runs only
	 * while the unicodeDecimal option is on. Text without any '&' is left as it is.
	 */
	public void decodeHtmlEntities(TextBuffer text) {
		if (text.isEmpty()) return;
		if (!getOption().showRuler) return;
		int index = -1;
		try {
			index = text.indexOf(0, (char)'&', false);
			if (index < 0) return;
		} catch (Exception e) {
		}
		// The original text is copied aside first, so the catch block can put it back unchanged if
		// decoding fails part way.
		TextBuffer original = new TextBuffer();
		try {
			original.setContent(text.chars, text.length());
			text.clear();
			if (index > 0)
				text.append(original.chars, 0, index);
			while (index < original.length()) {
				// A reference is tried only when more than five characters follow the current
				// position. Shorter tails are copied unchanged.
				if (index < original.length() - 5) {
					if (original.chars[index] == (char)'&') {
						if (original.chars[index+1] == (char)'#') {
							//'&#' 이면 숫자 내용만 가져온다.
							int end = original.findInRange(index + 2, 6, ";", false);
							if (end > 0) {
								String digits = original.substring(index + 2, end - index - 2);
								int num = -1;
								try {
									if (!digits.isEmpty())
										num = Integer.parseInt(digits);
								} catch (Exception e) {
								}
								// A body that is empty or not decimal leaves num at -1, and the
								// whole reference is dropped from the output.
								if (num >= 0)
									text.append((char)num);
								index = end + 1;
								continue;
							} else {
								// Without a ';' in range, the next six characters are copied
								// verbatim and scanning resumes after them.
								end = index + 6;
								while  (index < end && index < original.length())
									text.append(original.chars[index++]);
								index = end;
								continue;
							}
						}
						else {
							// An '&' not followed by '#' copies both characters, so the second is
							// never re-examined as the start of a reference.
							text.append(original.chars[index++]);
							text.append(original.chars[index++]);
							continue;
						}
					}
				}
				text.append(original.chars[index++]);
			}
		} catch (Exception e) {
			text.setContent(original.chars, original.length());
			original.clear();
		}
	}

	/**
	 * Same nesting rule as endUpdate, but the outermost close also reflows. It does this only when
	 * text is loaded.
	 */
	public void endUpdateRefresh() {
		try {
			layoutGen--;
			if (layoutGen > 0)
				return;
			if (layoutGen < 0) {
				layoutGen = 0;
				return;
			}
			if (!textBuffer.isEmpty()) {
				stopAutoScrollInternal(false);
				reflow();
				onScrollStopped();
			}
		} catch (Exception e) {
		}
	}

	public boolean isRubyEnabled() {
		return getOption().showGrid;
	}

	// 스크롤 스무딩 유무
	public boolean isScrollSmooth() {
		return getOption().autoLineBreak;
	}

	/**
	 * Accepts 5 s to 1 h in milliseconds. Values outside that range are ignored, not clamped. A
	 * running auto scroll is restarted so the new interval applies at once.
	 */
	public void setAutoScrollTime(int mills) {
		if (mills < 5000)
			return;
		if (mills > 3600000)
			return;
		if (loadTimeoutMs == mills)
			return;
		loadTimeoutMs = mills;
		if (isScrolling()) {
			startAutoScrollTimer(true);
		}
	}

	public void setBackColor(String _color) {
		try {
			// 배경 이미지가 있다면...
			if (backImage != null)
				_color = getBackImageColor();
			// An empty color, including one taken from the background image, keeps the current
			// color.
			if (_color.isEmpty())
				return;
			backColor = _color;
			layoutMode = Color.parseColor(_color);
			applyShadow();
			if (colorListener != null)
				colorListener.onColorChange(backColor);
		} catch (Exception e) {
		}
	}

	public void setBackImageAlpha(int alpha) {
		if (alpha < 10)
			alpha = 10;
		if (alpha > 100)
			alpha = 100;
		getOption().fontSizePercent = alpha;
		if (colorListener != null) {
			try {
				colorListener.onColorChange(backColor);
			} catch (Exception e) {
			}
		}
	}

	public void setBackImageBW(boolean bw) {
		getOption().underline = bw;
		// Clearing backImage makes it get rebuilt with the new setting.
		backImage = null;
	}

	/**
	 * 이미지 파일명 변경
	 *
	 * @param _upload the upload to set
	 */
	public void setBackImageFile(String _upload) {
		getOption().fontFamily = _upload;
		backImage = null;
		// A non-empty file name clears the resource id, so only one background source is set.
		if (getOption().fontFamily != null && !getOption().fontFamily.isEmpty())
			getOption().rotation = 0;
	}

	public void setBackImageMode(BackgroundFit _imageMode) {
		getOption().backgroundFit = _imageMode;
		if (colorListener != null) {
			try {
				colorListener.onColorChange(backColor);
			} catch (Exception e) {
			}
		}
	}

	public void setBackImageRes(int _upload2) {
		getOption().rotation = _upload2;
		backImage = null;
		// A positive resource id clears the file name, the reverse of setBackImageFile.
		if (getOption().rotation > 0)
			getOption().fontFamily = "";
	}

	public void setBidiMode(PageDirection _dir) {
		if (getOption().pageDirection == _dir)
			return;
		updateWidthLimit();
		getOption().pageDirection = _dir;
		endUpdateRefresh();
	}

	/** 한글/한자 <->가나 */
	public void setChangeHanja(boolean enable) {
		if (getOption().invert == enable)
			return;
		resetWidthLimit();
		getOption().invert = enable;
		endUpdate();
	}

	public void setChangeJapan(boolean enable) {
		if (getOption().vertical == enable)
			return;
		resetWidthLimit();
		getOption().vertical = enable;
		endUpdate();
	}

	/**
	 * 글자 간격
	 *
	 * @param _offset the _charSpace to set
	 */
	public void setCharSpace(int _offset) {
		if (_offset > 10)
			_offset = 10;
		if (_offset < -10)
			_offset = -10;
		if (getOption().pageTop == _offset)
			return;
		try {
			updateWidthLimit();
			getOption().pageTop = _offset;
		} finally {
			endUpdateRefresh();
		}
	}

	public void setEncodeType(TextEncoding _type) {
		try {
			if (encodeType == _type)
				return;
			encodeType = _type;
			// 이름도 바꾼다...
			CatalogEntry suc = CatalogEntry.parse(getFileName());
			if (suc != null) {
				suc.setKindValue(encodeType);
				setFileName(suc.toString());
			}
			loadPathSafely(getFileName());
		} catch (Exception e) {

		}
	}

	/**
	 * 글꼴색
	 *
	 * @param _color the color to set
	 */
	public void setFontColor(String _color) {
		if (_color.isEmpty()) return;
		fontColor = _color;
		textColor = Color.parseColor(fontColor);
		setTextColor(textColor);
		if (textPaint != null)
			textPaint.setColor(textColor);
		applyShadow();
	}

	/** 글자비율 */
	public void setFontScale(int scale) {
		if (scale < 50)
			scale = 50;
		if (scale > 200)
			scale = 200;
		if (getOption().zoomPercent == scale)
			return;
		updateWidthLimit();
		getOption().zoomPercent = scale;
		setTextScaleX(getOption().zoomPercent / (float)100.0);
		endUpdateRefresh();
	}

	// 텍스트 그리기 그림자 유무
	public void setFontShadow(boolean enable) {
		if (getOption().readOnly == enable)
			return;
		getOption().readOnly = enable;
		applyShadow();
	}

	/**
	 * 폰트 설정
	 *
	 * @param _fontSize the fontSize to set
	 */
	public void setFontSize(float _fontSize) {
		if (_fontSize < -2.0f)
			_fontSize = -2.0f;
		if (_fontSize > 48.0f)
			_fontSize = 48.0f;
		try {
			// An unchanged size still recomputes the ruby height.
			if (fontSize == _fontSize) {
				updateRubyHeight();
				return;
			}
			try {
				updateWidthLimit();
				fontSize = _fontSize;
				updateRubyHeight();
			} finally {
				endUpdateRefresh();
			}
		} catch (Exception e) {
		}
	}

	//이미지보기
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The zoom range is fixed to 1x..3x before the bitmap is set. The view is then reset to
		// 1x, centered.
		setMinZoom(1.0f);
		setMaxZoom(3.0f);
		super.setImageBitmap(bitmap);
		zoomTo(1.0f, (float)0.5, (float)0.5);
		setMinZoom(1.0f);
	}

	public void setImgUse(boolean _imgUse) {
		if (imageEnabled == _imgUse)
			return;
		imageEnabled = _imgUse;
		reflow();
		onScrollStopped();
	}

	/**
	 * 들여쓰기 유무 설정
	 *
	 * @param _indent the indent to set
	 */
	public void setIndent(boolean _indent) {
		if (getOption().boldText == _indent)
			return;
		updateWidthLimit();
		getOption().boldText = _indent;
		endUpdateRefresh();
	}

	public void setIndentSize(int _indentSize) {
		if (_indentSize < 1)
			_indentSize = 1;
		if (_indentSize > 50)
			_indentSize = 50;
		if (getOption().lineCount == _indentSize)
			return;
		getOption().lineCount = _indentSize;
		// The size matters only while indent is on, so no reflow otherwise.
		if (getOption().boldText) {
			updateWidthLimit();
			endUpdateRefresh();
		}
	}

	/** 줄 간격 */
	public void setLineSpace(int _lineSpace) {
		if (_lineSpace > 200)
			_lineSpace = 200;
		if (_lineSpace < 0)
			_lineSpace = 0;
		if (getOption().pageLeft == _lineSpace)
			return;
		getOption().pageLeft = _lineSpace;
		clearLayoutItems();
		int imageSize = getImageCount();
		// A line spacing change reflows fully only when images are counted. Otherwise endUpdate
		// stops scrolling without reflowing.
		if (imageSize == 0 && isImageMode2()) {
			StringStore memo = CharClass.getImageStore();
			if (memo != null)
				imageSize = memo.count();
		}
		if (imageSize > 0) {
			try {
				updateWidthLimit();
				getTextInfo();
				// Records the row at the current position before the update closes.
				anchorLine = getRowToPosition();
			} finally {
				endUpdateRefresh();
			}
		} else {
			try {
				resetWidthLimit();
				getTextInfo();
				anchorLine = getRowToPosition();
			} finally {
				endUpdate();
			}
		}
	}

	/**
	 * 여백 설정
	 * @param _margin
	 */
	public void setMarginBottom(int _margin) {
		if (_margin < 0)
			_margin = 0;
		if (_margin > 500)
			_margin = 500;
		if (marginBottom == _margin) return;

		marginBottom = _margin;

		// Top and bottom margins reflow only in vertical mode. setMarginWidth does the opposite.
		if (vertical) {
			updateWidthLimit();
			endUpdateRefresh();
		} else {
			resetWidthLimit();
			endUpdate();
		}
	}

	/**
	 * 양분일때 분리선 여백
	 *
	 * @param _margin the marginSplit to set
	 */
	public void setMarginSplit(int _margin) {
		if (_margin < 0)
			_margin = 0;
		if (_margin > 300)
			_margin = 300;
		if (marginSplit == _margin)
			return;
		marginSplit = _margin;
		// indentPadding follows marginSplit. A reflow happens only while split view is active.
		indentPadding = marginSplit;
		if (compact) {
			updateWidthLimit();
			endUpdateRefresh();
		}
	}


	public void setMarginTop(int _margin) {
		if (_margin < 0)
			_margin = 0;
		if (_margin > 500)
			_margin = 500;
		if (marginTop == _margin) return;

		marginTop = _margin;

		if (vertical) {
			updateWidthLimit();
			endUpdateRefresh();
		} else {
			resetWidthLimit();
			endUpdate();
		}
	}

	/**
	 * 여백 설정
	 * @param _margin
	 */
	public void setMarginWidth(int _margin) {
		if (_margin < 0)
			_margin = 0;
		if (_margin > 500)
			_margin = 500;
		if (marginWidth == _margin) return;

		marginWidth = _margin;

		if (vertical) {
			resetWidthLimit();
			endUpdate();
		} else {
			updateWidthLimit();
			endUpdateRefresh();
		}
	}

	/**
	 * @param listener the listener to set
	 */
	public void setOnFontLoad(TEzViewText.FontLoadListener listener) {
		this.listener = listener;
	}

	/**
	 * goto Page
	 *
	 * @param value	value=0,1,2,3,...
	 */
	public synchronized void setPage(int value) {
		try {
			loading3 = ScreenUtil.isLoading();
			// In image mode with at most one image, value is used as a link index instead of a
			// page.
			if (isImageMode() && getImageCount() <= 1) {
				openLinkAt(value);
				return;
			}
			if (lineStarts == null) return;

			// Clamped to 0..getPageMax()-1, then turned into that page's first row. For example,
			// page 3 at 20 lines per page goes to row 60.
			if (value >= getPageMax())
				value = getPageMax() - 1;
			if (value < 0)
				value = 0;
			setRow(value * getPageLine());
		} catch (Exception e) {
		}
	}

	/**
	 * @param enable the pagePrevLine to set
	 */
	public void setPagePrevLine(boolean enable) {
		if (getOption().keepScreenOn == enable)
			return;
		resetWidthLimit();
		getOption().keepScreenOn = enable;
		endUpdate();
	}

	public void setPageUpDown(boolean next) {
		try {
			if (lineStarts == null) return;

			int oldPos = currentRow;
			int pageLine = getPageLine();
			// Split view shows two sets of lines, so a page turn moves twice as far.
			if (compact) pageLine = getPageLine() * 2;

			if (isImageMode()) {
				oldPos = getPage();
				pageLine = 1;
			}

			if (next) {
				oldPos += pageLine;
			} else {
				oldPos -= pageLine;
			}
			// With pagePrevLine on, the move is one row shorter, so one line of the previous page
			// stays visible.
			if (!isImageMode() && getPagePrevLine()) {
				if (!next)
					oldPos++;
				else
					oldPos--;
			}
			// 더 이동 불가
			if (oldPos > (getPageMax()-1) * pageLine)
				oldPos = (getPageMax()-1) * pageLine;

			if (oldPos < 0)
				oldPos = 0;

			setRow(oldPos);
		} catch (Exception e) {
		}

	}

	/**
	 * 위치로 행 지정
	 *
	 * @param position the position to set
	 */
	public void setPos(int position) {
		setRow(getLineIndex(position));
	}

	/**
	 * 지정행으로 이동
	 *
	 * @param row the row to set
	 */
	public void setRow(int row) {
		goToPage(row, true);
	}

	/**
	 * 루비 형식
	 *
	 * @param _rubyType the rubyType to set
	 */
	public void setRubyType(TextFormat _rubyType) {
		if (getOption().colorMode == _rubyType)
			return;
		getOption().colorMode = _rubyType;
		// HWP ruby uses "(덧말:" and ")" as delimiters instead of 《 and 》.
		if (getOption().colorMode == TextFormat.HWP) {
			rubyOpen = "(덧말:";
			closeMark = ")";
		} else {
			rubyOpen = "《";
			closeMark = "》";
		}
	}

	/**
	 * 루비 보기 유무
	 *
	 * @param _rubyEnabled the rubyEnabled to set
	 */
	public void setRubyUse(boolean _rubyEnabled) {
		if (getOption().showGrid == _rubyEnabled)
			return;
		getOption().showGrid = _rubyEnabled;
		resetWidthLimit();
		clearLayoutItems();
		endUpdate();
	}

	//스크롤 스무딩 유무
	public void setScrollSmooth(boolean enable) {
		if (getOption().autoLineBreak == enable)
			return;
		resetWidthLimit();
		getOption().autoLineBreak = enable;
		endUpdate();
	}

	/**
	 * @param enable the splitLine to set
	 */
	public void setSplitLine(boolean enable) {
		if (getOption().showPageNum == enable)
			return;
		if (isImageMode())
			return;
		getOption().showPageNum = enable;
		refreshPage(false, false);
	}

	/**
	 * 양분
	 *
	 * @param splitMode the splitMode to set
	 */
	public void setSplitMode(SplitMode splitMode) {
		if (getOption().highlightMode == splitMode)
			return;
		if (isImageMode())
			return;
		updateWidthLimit();
		// compact is reset whenever the split mode changes.
		compact = false;
		getOption().highlightMode = splitMode;


		endUpdateRefresh();
	}

	/**
	 * @param begin the ttsBegin to set
	 */
	public void setTTS_beg(int begin) {
		ttsBegin = begin;
	}

	/**
	 * 편집방향
	 *
	 * @param _arrangeType the arrangeType to set
	 */
	public void setTextArrangeType(LineEditMode _arrangeType) {
		if (getOption().shadowMode == _arrangeType)
			return;
		resetWidthLimit();
		getOption().shadowMode = _arrangeType;
		endUpdate();
	}

	public void setTextColor(int _color) {
		try {
			if (getTextView() != null)
				getTextView().setTextColor(_color);
		} catch (Exception e) {
		}
	}

	public void setTextScaleX(float _scale) {
		try {
			if (getTextView() != null)
				getTextView().setTextScaleX(_scale);
		} catch (Exception e) {
		}
	}

	/**
	 * @param _ttv the text view to set
	 */
	public void setTextView(TextView _ttv) {
		textView = _ttv;
	}

	/** 좌측 여백 설정 */
	public void setTrimLeft(boolean enable) {
		if (getOption().fullscreen == enable)
			return;
		getOption().fullscreen = enable;
		// Trimming changes the layout only with indent on. Otherwise the page is just refreshed
		// after scrolling stops.
		if (getIndent()) {
			updateWidthLimit();
			endUpdateRefresh();
		} else {
			onScrollStopped();
		}
	}

	/**
	 * 우측 여백 설정
	 * @param enable
	 */
	public void setTrimRight(boolean enable) {
		if (getOption().smoothScroll == enable)
			return;
		getOption().smoothScroll = enable;
		onScrollStopped();
	}

	public void setUnicodeDecimal(boolean enable) {
		updateWidthLimit();
		getOption().showRuler = enable;
		endUpdateRefresh();
	}

	public void setUnicodeDecimal_Value(boolean enable) {
		// Sets the option without the reflow that setUnicodeDecimal does.
		getOption().showRuler = enable;
	}

	private class FlingTask implements Runnable {
		OverScroller scroller;
		int lastPosition;
		boolean flinging, firstFrame;
		int frameCount, direction;
		boolean running;

		FlingTask() {
			this.scroller = new OverScroller(getContext());
			this.lastPosition = anchorLine;
			this.flinging = false;
			this.firstFrame = true;
			this.frameCount = 0;
			this.direction = 0;
			running = false;
		}

		/**
		 * Returns true only if a fling was still moving when stopped. It then sets multiTouch, so
		 * the touch that stopped the fling is not also handled as a tap or a page swipe.
		 */
		public boolean finishFling() {
			try {
				if (scroller != null) {
					boolean flg = this.flinging;
					boolean guide = scroller.isFinished();
					this.flinging = false;
					setState(BaseView.State.NONE);
					if (!guide)scroller.forceFinished(true);
					if (!multiTouch)multiTouch = !guide && flg;
					return !guide && flg;
				}
			} catch (Exception e) {
			}
			return false;
		}

		public void startFling(int velocityX, int velocityY) {
			try {
				setState(BaseView.State.FLING);
				this.flinging = true;
				this.firstFrame = true;
				this.frameCount = 0;
				this.direction = 0;
				// The fling starts from 0 on both axes, so scroller positions are offsets from
				// where the fling began, not absolute lines.
				this.lastPosition = 0;
				// Caps travel at 15 pages each way. For example, a text height of 40 and 20 lines
				// per page give 800 per page and a range of -12000 to 12000.
				int minX = -((int) getTextHeight() * getPageLine()) * 15;
				int maxX = ((int) getTextHeight() * getPageLine()) * 15;
				int minY = minX;
				int maxY = maxX;
				scroller.fling(this.lastPosition, this.lastPosition, velocityX,
						velocityY, minX, maxX, minY, maxY);
			} catch (Exception ex) {
			}
		}

		public boolean isFlingDone() {
			// A null flinger also counts as done, so run ends the fling.
			if (null == scroller || this.scroller.isFinished()
					|| null == flinger) {
				return true;
			}
			return false;
		}

		@Override
		public void run() {


			// A run arriving while another is still in progress does no scrolling. It only ends
			// the fling or re-posts itself, so two frames never call scrollBy at the same time.
			if (this.running) {
				if (!this.flinging || this.isFlingDone()) {
					this.flinging = false;
					finishFling();
					refreshBookmark();
				} else {
					postRunnable(this);
				}
				return;
			} else {
				try {
					this.running = true;
					if (this.flinging && null != scroller && null != flinger) {
						if (this.isFlingDone()) {
							this.flinging = false;
							finishFling();
							refreshBookmark();
						} else {
							if (scroller.computeScrollOffset()) {
								this.frameCount++;
								int x = scroller.getCurrX();
								int y = scroller.getCurrY();
								// Both axes share lastPosition, but only the axis that scrolls is
								// stored back, so the diff for the other axis is never used.
								// Horizontal text scrolls on y with the sign flipped; vertical
								// text scrolls on x, negated unless the direction is VERT_RTL.
								int diff = x - this.lastPosition;
								int diffY = -(y - this.lastPosition);
								this.lastPosition = y;
								if (vertical) {
									lastPosition = x;
									if (arrangeType != ReadingDirection.VERT_RTL)diff = -diff;
								} else {
									diff = diffY;
								}
								// A zero step is allowed on the first frame only. Any later zero
								// step means the scroller has stalled, so the fling ends there.
								if (!this.firstFrame && 0 == diff) {
									this.flinging = false;
									finishFling();
									refreshBookmark();
									return;
								} else {
									this.firstFrame = false;
								}
								if (0 != diff && 0 == this.direction) {
									this.direction = diff < 0 ? -1 : 1;
								}
								if (0 != diff) {
									boolean flag = scrollBy(diff);
									// scrollBy returns false when it can move no further, so the
									// fling stops at that edge instead of re-posting.
									if (!flag) {
										this.flinging = false;
										finishFling();
										refreshBookmark();
										return;
									}
								}
								postRunnable(this);
							} else {
								this.flinging = false;
								finishFling();
								refreshBookmark();
							}
						}
					} else {
						this.flinging = false;
						finishFling();
						refreshBookmark();
					}
				} catch (Exception ex) {
				} finally {
					this.running = false;
				}
			}
		}

	}
	private final char CharBuf[] = new char[1];
	public int blockStartRow = 0;
	protected int topLine = 0;
	private Paint markPaint = null;
	private int textOffsetX = 0;
	private int textOffsetY = 0;
	private int touchedIndex = -1;
	private boolean needRelayout = false;
	private String selectedText = "";

	public void setVerticalMode(ReadingDirection readingDirection){
		// A call with an unchanged value returns before any width update or refresh.
		if (this.getOption().textAlign == readingDirection) {
			return;
		}
		this.updateWidthLimit();
		this.getOption().textAlign = readingDirection;
		this.endUpdateRefresh();
	}

	public void setWordWrapType(SelectionUnit wordWrapType){
		if (this.getOption().wordMode == wordWrapType) {
			return;
		}
		this.updateWidthLimit();
		this.getOption().wordMode = wordWrapType;
		this.endUpdateRefresh();
	}

	public void clearLayoutItems(){
		for (LayoutItem layoutItem : this.layoutItems) {
			layoutItem.release();
		}
		this.layoutItems.clear();
	}

	public Bitmap renderBackground(int w, int h) {
		if (this.backImage == null) return null;
		if (backPaint == null) return null;
		Bitmap bm_bg = null;
		try {
			if (!hasDecoration()) return null;
			Bitmap bm_src = this.backImage;
			int bg_width = bm_src.getWidth(), bg_height = bm_src.getHeight();
			// Sizes are clamped to at least 1, to avoid dividing by zero and creating a bitmap of
			// size zero.
			if (bg_width <= 0) bg_width = 1;
			if (bg_height <= 0) bg_height = 1;
			if (w <= 0) w = 1; if (h <= 0) h = 1;
			float scaleX = w / (float)bg_width;
			if (scaleX <= 0) scaleX = 0.1f;
			// Scaling uses the width ratio only, which keeps the aspect ratio. For example, a
			// 540x960 image at w=1080 becomes 1080x1920.
			int draw_width = (int)(bg_width * scaleX), draw_height = (int)(bg_height * scaleX);
			if (draw_width <= 0) draw_width = 1; if (draw_height <= 0) draw_height = 1;
			Bitmap bm_bg_t = Bitmap.createScaledBitmap(this.backImage, draw_width, draw_height, false);
			// Maps a 0..100 percent onto alpha 0..255. For example, 50 gives 127.
			backPaint.setAlpha(this.getOption().fontSizePercent * 255 / 100);
			bm_bg = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bm_bg);
			cv.drawColor(Color.parseColor(this.getBackImageColor()));
			BackgroundFit backgroundFit = this.getBackImageMode();
			// A resource image is always stretched, whatever mode is set.
			if (this.getBackImageRes() > 0) {
				backgroundFit = BackgroundFit.STRETCH;
			}
			switch(backgroundFit) {
			case STRETCH:
				cv.drawBitmap(Bitmap.createScaledBitmap(this.backImage, w, h, false), 0, 0, backPaint);
				break;
			case CENTER:
				cv.drawBitmap(bm_bg_t, (w - bm_bg_t.getWidth()) / 2.0f, (h - bm_bg_t.getHeight()) / 2.0f, backPaint);
				break;
			case TOP:
				cv.drawBitmap(bm_bg_t, (w - bm_bg_t.getWidth()) / 2.0f, 0, backPaint);
				break;
			case BOTTOM:
				cv.drawBitmap(bm_bg_t, (w - bm_bg_t.getWidth()) / 2.0f, h - bm_bg_t.getHeight(), backPaint);
				break;
			// Any other mode tiles the scaled image from the top-left corner. Tiles at the right
			// and bottom edges are clipped.
			default:
				for (int py = 0; py < h; py += bm_bg_t.getHeight()) {
					for (int px = 0; px < w; px += bm_bg_t.getWidth()) {
						cv.drawBitmap(bm_bg_t, px, py, backPaint);
					}
				}
				break;
			}
			return bm_bg;
		} catch(Exception e) {
			return null;
		}
	}

	public String readBitmapText(Bitmap cover) {
		if (cover != null) {
			String color = FileUtils.getBitmapColorHex(cover, true);
			// If no colour can be read from the bitmap, the previous background colour is kept and
			// returned.
			if (color != null && !color.isEmpty()) {
				this.backColor = color;
			}
		}
		return this.backColor;
	}

	public boolean loadPathSafely(String path) {
		CatalogEntry catalogEntry = CatalogEntry.parse(path);
		if (catalogEntry == null) {
			return false;
		}
		return this.loadPageSafely(catalogEntry.toString(), catalogEntry.getPage());
	}

	public boolean loadPageSafely(String filePath, int parseSectionOrIndex) {
		try {
			return this.loadText(filePath, parseSectionOrIndex);
		}
		catch(Exception e) {
			return false;
		}
	}

	public char mapCharacter(char ch) {
		// Inversion takes precedence, so an invertible character is never also turned into its
		// vertical form.
		if (getOption().invert && CharsetDetector.isInvertible(ch)) {
			return CharsetDetector.invert(this.getContext(), ch);
		}
		if (getOption().vertical && CharsetDetector.isVerticalForm(ch)) {
			return CharsetDetector.toVerticalForm(this.getContext(), ch);
		}
		return ch;
	}

	public boolean loadPath(String path) {
		CatalogEntry catalogEntry = CatalogEntry.parse(path);
		if (catalogEntry == null) {
			return false;
		}
		return this.loadText(catalogEntry.toString(), catalogEntry.getPage());
	}

	private boolean canHandleTouch() {
		return true;
	}

	private boolean isBlankChar(char c, boolean isSlash) {
		switch(c){
		// 0x3000 is the ideographic space. CR and LF count as blank only when isSlash is set.
		case ' ': case '\t': case 0x3000: return true;
		case '\r': case '\n':
			if(isSlash) return true;
		}
		return false;
	}
	private boolean isLineChar(char c) {
		switch(c){
		case '-': case '=': case '+':
		// 0x2500 and 0x2501 are the light and heavy box-drawing horizontals.
		case 0x2500: case 0x2501:
			return true;
		}
		return false;
	}
	// 英文字母 换行键 使用word方式
	boolean isWordChar(char ch) {
		if(ch>='a'&&ch<='z') return true;
		if(ch>='A'&&ch<='Z') return true;
		if(ch=='\r'||ch=='\n') return true;
		return false;
	}

	public interface OnTextListener {
		void onText(String text);

		void onClear();
	}

	private volatile boolean lineTapEnabled = false;
	private class TouchHandler implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try {
				// 加载中不响应触屏
				if (TEzViewText.this.isLoading()) {
					return false;
				}
				int Action = event.getActionMasked();

				if (Action == MotionEvent.ACTION_DOWN) {
					SimpleTask actUpdate = TEzViewText.this.touchUpdateListener;
					if(actUpdate!=null) actUpdate.run();
				}
				TEzViewText.this.eventLast.set(event.getX(), event.getY());

				// 手势识别
				if (null != TEzViewText.this.gestureDetector) {
					TEzViewText.this.gestureDetector.onTouchEvent(event);
				}
				switch (Action) {
				case MotionEvent.ACTION_DOWN: break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// Assumes a second pointer exists. The distance between pointers 0 and 1 is
					// the pinch base.
					float dx = event.getX(0) - event.getX(1);
					float dy = event.getY(0) - event.getY(1);
					TEzViewText.this.pinchBase = (float) Math.sqrt(dx * dx + dy * dy);
					break;
				case MotionEvent.ACTION_MOVE:
					TEzViewText.this.setFingerCount(event);
					if (event.getPointerCount() == 2 && TEzViewText.this.isImageMode()) {
						return true;
					}
					TEzViewText.this.handleMultiTouch(event, true);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					TEzViewText.this.pinchBase = TEzViewText.this.pinchCurrent = -1;
					break;
				case MotionEvent.ACTION_UP:
					if (event.getPointerCount() > 2) {
						return false;
					}
					// A gesture already consumed by a scroll, fling stop or tap must not also turn
					// the page.
					if (TEzViewText.this.multiTouch) {
						break;
					}
					TEzViewText.this.pinchBase = TEzViewText.this.pinchCurrent = -1;
					TEzViewText.this.horzSwipe.computeMotionFromPoints(TEzViewText.this.eventLast,
						TEzViewText.this.eventStart);

					if (AppSettings.isVertDragEnabled() || AppSettings.isHorzDragEnabled()) {
						double angle = FileUtils.angleOfAbs(
							TEzViewText.this.eventStart.x - event.getX(),
							TEzViewText.this.eventStart.y - event.getY());
						PageAnimation dragOrientation = PageAnimation.NONE;
						// Drags within 30 degrees of horizontal count as horizontal, and drags
						// over 60 degrees count as vertical. Between 30 and 60 degrees no page
						// turn happens.
						if (angle <= 30f) {
							dragOrientation = PageAnimation.DRAG_HORZ;
						}
						if (angle > 60f) {
							dragOrientation = PageAnimation.DRAG_VERT;
						}
						if ( (!AppSettings.isVertDragEnabled()) &&
							dragOrientation == PageAnimation.DRAG_VERT) {
							dragOrientation = PageAnimation.NONE;
						}
						if (!AppSettings.isHorzDragEnabled()
							&& dragOrientation == PageAnimation.DRAG_HORZ) {
							dragOrientation = PageAnimation.NONE;
						}
						if (dragOrientation != PageAnimation.NONE) {
							float offset = TEzViewText.this.eventStart.y
								- event.getY();
							if (dragOrientation == PageAnimation.DRAG_HORZ) {
								offset = TEzViewText.this.eventStart.x - event.getX();
								if (vertical && arrangeType == ReadingDirection.VERT_RTL)offset = -offset;
							}
							if (Math.abs(offset) > SwipeDetector.vertMinDistance) {
								// A drag up or left, which makes the offset zero or positive,
								// moves forward. Right-to-left vertical text flips the horizontal
								// sign.
								boolean forward = !(offset < 0.0f);
								TEzViewText.this.movePage(forward);
							}
						}
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}

				return true;
			} catch (Exception e) {
			}
			return false;
		}
	}

	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(final MotionEvent event) {
			// 此时这相当于位移的起始点
			TEzViewText.this.resetFingerCount();
			if (TEzViewText.this.isLoading()) {
				return true;
			}

			TEzViewText.this.eventStart.set(event.getX(), event.getY());
			TEzViewText.this.eventDown.set(event.getX(), event.getY());
			// multiTouch must be cleared before finishFling, because finishFling sets it again
			// when this touch interrupts a running fling.
			TEzViewText.this.multiTouch = false;
			if (TEzViewText.this.flinger != null) {
				TEzViewText.this.flinger.finishFling();
			}
			TEzViewText.this.postInvalidateOnAnimation();
			return super.onDown(event);
		}

		@Override
		public void onShowPress(MotionEvent event) {
			if (TEzViewText.this.isLoading()) {
				return;
			}
			setFingerCount(event);
			if (getFingerCount() != 1) {
				return;
			}
			super.onShowPress(event);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent event) {
			if (TEzViewText.this.isLoading()) {
				return true;
			}

			setFingerCount(event);
			if (getFingerCount() != 1) {
				return false;
			}

			if (TEzViewText.this.lineTapEnabled&&TEzViewText.this.onTouchLine(event,false)){
				return true;
			}

			if (event.getPointerCount() == 1 && !TEzViewText.this.multiTouch) {
				TEzViewText.this.horzSwipe.computeMotionFromPoints(TEzViewText.this.eventLast,
					TEzViewText.this.eventDown);
				// 移动距离不超过阈值才视为单击操作
				if (TEzViewText.this.horzSwipe.getDistance() > SwipeDetector.horzMaxDeviation) {
					return super.onSingleTapUp(event);
				}
				if (TEzViewText.this.handleTouch(event)) {
					TEzViewText.this.multiTouch = true;
					return true;
				}
			}

			return super.onSingleTapUp(event);
		}

		@Override
		public void onLongPress(MotionEvent event) {
			if (TEzViewText.this.isLoading()) {
				return;
			}

			TEzViewText.this.setFingerCount(event);
			if (getFingerCount() != 1) {
				return;
			}

			if (TEzViewText.this.touchUserListener != null) {
				ViewAction command = findTouchedSegment(TapGesture.LONG_PRESS, event);
				if (command != ViewAction.NONE) {
					TEzViewText.this.multiTouch = true;
					TEzViewText.this.touchUserListener.onLongPress(event, command);
					return;
				}
			}
			if (AppSettings.longPressWordSelect) {
				boolean flag = TEzViewText.this.onTouchLine(event, true);
				if (flag) {
					getWordAtCursor(true);
					return;
				}
			}
			super.onLongPress(event);
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
			float distanceY) {
			try {
				if (TEzViewText.this.isLoading()) {
					return true;
				}
				TEzViewText.this.setFingerCount(event2);

				if (handleMultiTouch(event2, false)) {
					return true;
				}

				// Scrolling in either axis requires vertical drag to be enabled.
				if(!AppSettings.isVertDragEnabled()) return false;

				double angle = FileUtils.angleOfAbs(event1.getX() - event2.getX(), event1.getY()
					- event2.getY());
				PageAnimation dragOrientation = PageAnimation.NONE;

				if (angle <= 30f) {
					dragOrientation = PageAnimation.DRAG_HORZ;
				}
				if (angle > 60f) {
					dragOrientation = PageAnimation.DRAG_VERT;
				}
				if (dragOrientation == PageAnimation.NONE) {
					return false;
				}

				float distance = 0f;
				// Only a drag along the text's scrolling axis scrolls: horizontal drags for
				// vertical text, vertical drags otherwise.
				if (dragOrientation == PageAnimation.DRAG_HORZ) {
					if (!TEzViewText.this.vertical) {
						return false;
					}
					distance = distanceX;
				} else {
					if (TEzViewText.this.vertical) {
						return false;
					}
					distance = distanceY;
				}
				if (TEzViewText.this.vertical && TEzViewText.this.arrangeType == ReadingDirection.VERT_RTL) {
					distance = -distance;
				}

				if (isImageMode())return false;
				if (!TEzViewText.this.scrollBy((int) distance)) {
					return false;
				}
				TEzViewText.this.multiTouch = true;

				return true;
			} catch (Exception ex) {
			}
			return super.onScroll(event1, event2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {
			if (TEzViewText.this.flinger != null) {
				// Clear the flag first, so a frame already queued stops even when the checks below
				// return early.
				TEzViewText.this.flinger.flinging = false;
			}
			if (TEzViewText.this.isLoading()) {
				return false;
			}

			TEzViewText.this.setFingerCount(event2);

			if (getFingerCount() != 1) {
				return false;
			}

			if(!AppSettings.isVertDragEnabled()) return false;
			if (TEzViewText.this.isScrolling()) return false;
			if (isImageMode())return false;

			try {
				if (TEzViewText.this.flinger != null) {
					TEzViewText.this.flinger.finishFling();
				}
			} catch (Exception ex) {
			}

			// One FlingTask is created lazily and reused for every later fling.
			if (TEzViewText.this.flinger == null) {
				TEzViewText.this.flinger = new FlingTask();
			}
			TEzViewText.this.flinger.startFling((int) velocityX, (int) velocityY);
			postRunnable(TEzViewText.this.flinger);
			TEzViewText.this.postInvalidateOnAnimation();

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			if (TEzViewText.this.isLoading()) {
				return true;
			}
			// Selection and auto-scroll are cancelled on any double tap, even one rejected below
			// for multiple fingers.
			TEzViewText.this.clearBlockInfo();
			stopAutoScrollInternal(true);
			setFingerCount(event);
			if (getFingerCount() != 1) {
				return false;
			}
			if (!TEzViewText.this.multiTouch &&
				TEzViewText.this.handleTouch(event)) {
				TEzViewText.this.multiTouch = true;
				return true;
			}
			if (TEzViewText.this.touchUserListener != null) {
				ViewAction command = findTouchedSegment(
					TapGesture.DOUBLE_TAP, event);
				return TEzViewText.this.touchUserListener.onDoubleTap(event, command);
			}
			return super.onDoubleTap(event);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			if (TEzViewText.this.isLoading()) {
				return true;
			}
			setFingerCount(event);
			if (getFingerCount() != 1) {
				return false;
			}
			return super.onSingleTapConfirmed(event);
		}

	}
}

package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import charset.CharsetDetector;
import encoding.TextEncoding;
import com.alvario.ezlib.text.MarkupCode;
import com.alvario.ezlib.text.ReadingDirection;
import imagetransform.EzImageGray;
import imagetransform.ImageQualityManager;
import imagetransform.QualityLevel;
import markup.CharClass;
import app.settings.AppSettings;
import app.settings.OpenAction;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.util.CatalogEntry;
import app.util.Document;
import app.util.FileUtils;
import app.util.TextBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Text page view that lays out and draws the text buffer, resolves inline markup codes, hit-tests
 * links and moves between pages and neighbouring files.
 */
public class TEzViewText extends ReaderView {
  private static final int CHAR_HANGUL = 0xd55c;
  private static final int CHAR_WIDE = 0x9f9c;
  private static final int MAX_CHAR_CODE = 0x10000;
  private static final int ERROR_CHAR = -1;

  private FlingTask flinger;

  public final TextBuffer textBuffer = new TextBuffer();

  private final char[] charBuf = new char[1];
  private final Bounds padding = new Bounds();
  private final List<Integer> lineStarts = new ArrayList<>();
  /**
   * One width slot per UTF-16 code unit, so a char can never index past the end; a value of zero
   * or less means not measured yet.
   */
  private final float[] charWidthCache = new float[MAX_CHAR_CODE];

  public int anchorLine = ERROR_CHAR;

  public TextEncoding textEncoding = bidiModeValue = TextEncoding.ttAuto;
  public int currentPage = 0;
  public int currentRow = 0;
  public int selectedIndex = ERROR_CHAR;

  protected int contentHeight = 0;

  private Bitmap backImage = null;
  private BlockInfo blockInfo = null;

  private String closeMark = "\u300b";
  private Paint textPaint = null;
  private float extraSpace = 0f;
  private float lineSpacing2 = 0f;
  private int lineHeight = 0;
  private int baseLineHeight = 0;
  private float ascentHeight = 0f;
  private int marginWidth = 0;
  private int marginTop = 0;
  private String fontColor = "#FFFFFFFF";
  private int layoutGen = 0;
  private int textColor = 0;
  private boolean compact = false;
  private int rubyColor = 0;
  private boolean imageMode = false;
  private int imageIndex = 0;
  private int imageHeight = 0;
  private float lineSpacing = 0f;
  private int dragOffset = 0;
  private boolean vertical = false;
  private ReadingDirection bidiMode;
  private ReadingDirection arrangeType = bidiMode = ReadingDirection.AUTO;
  private float indentOffset = 0f;
  private float charSpacing = 0f;
  private boolean autoLineBreak = false;
  private boolean hasImages = false;
  private volatile boolean loading3 = false;
  private TextView textView = null;
  private boolean animating = false;
  private String commentKey = "";
  private String commentText = "";
  private String pendingText = "";
  private int charStep = 0;
  private boolean closed = false;
  private int linkPos = ERROR_CHAR;

  /**
   * Every path ends in onScrollStopped, so the page is redrawn whether the background loads, fails
   * or throws.
   */
  public void loadBackImage() {
    try {
      ImageQualityManager.saveLevel();
      ImageQualityManager.setQuality(this, QualityLevel.AUTO);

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
          MarkupCode codeType = CharClass.classify(textBuffer.chars, i);
          if (codeType == MarkupCode.RUBY) {
            TextBuffer tmp = new TextBuffer();
            tmp.copyFrom(textBuffer.chars, i + 2, 5);
            pno = tmp.toText();
            i += 7;
            ruby = true;
            continue;
          } else if (codeType == MarkupCode.IMG) {
            TextBuffer tmp = new TextBuffer();
            tmp.copyFrom(textBuffer.chars, i + 2, 5);
            String str = tmp.toText();
            i += 7;
            if (init < 0 && isImageMode2()) {
              String mime = CharClass.getImageResolver().resolve(str);
              addImageEntry(str, page, null, mime);
              loadImageAsync(str, page);
            }
            continue;
          } else if (codeType == MarkupCode.IMG_BLANK) {
            i += 7;
            continue;
          } else if (codeType == MarkupCode.CMT_BEG) {
            TextBuffer tmp = new TextBuffer();
            tmp.copyFrom(textBuffer.chars, i + 2, 5);
            commentKey = tmp.toText();
            commentText = CharClass.getCommentResolver().resolve(commentKey);
            i += 7;
            // Without b, a comment region is treated as a link only while loading3 is set.
            if (!b)
              calcIsLink = loading3;
            continue;
          } else if (codeType == MarkupCode.CMT_END) {
            i += 7;
            if (!b)
              calcIsLink = false;
            continue;
          }

          String s2 = getCharSegment(textBuffer.chars, i, info.end);
          float cnt = getStringWidth(s2);

          // Zero-width segments such as line breaks are skipped, still advance by the step, and
          // drop any pending ruby.
          if (cnt <= 0) {
            i++;
            i += charStep;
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
              drawText(canvas, s2, x, y + extraSpace, cnt, type, p);
            } else {
              drawText(canvas, s2, x, y, cnt, type, p);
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
          i += charStep;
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
        Document d = StorageHelper.getSettings().getCurrentNode();
        if (d != null) {
          d = d.getParentDocument();
          if (d != null) {
            if (page >= d.getChildren().size())
              page = d.getChildren().size() - 1;
            if (page < 0)
              page = 0;
            if (page >= 0 && page < d.getChildren().size()) {
              Document dx = (Document) d.getChildren().get(page);
              return loadText(dx.getDisplayPath(getContext(), dx), 0);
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

      return flinger.isRunning();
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
    int d = getRow(), newpage;
    newpage = getRow() + step;

    if (newpage < 0 && d > 0)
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
    if (StoragePaths.isUri(getContext(), getFileName())) {
      StorageHelper.getManager().openFile(getRootActivity(), AppSettings.getBrowserTarget(), getFileName(), next, false);
      return;
    }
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

  private static class BlockInfo {
    int start = 0, end = 0;
    BlockType kind = BlockType.COLOR;

    BlockInfo() {}

    BlockInfo(int s, int e) {
      start = s;
      end = e;
    }
  }

  private enum BlockType {
    NONE, BLOCK, COLOR, LINK
  }

  private static class Bounds {
    float left = 0f, top = 0f, right = 0f, bottom = 0f;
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

      if (StoragePaths.isUri(getContext(), getFileName())) {
        StorageHelper.getManager().openFile(getRootActivity(), AppSettings.getBrowserTarget(), getFileName(), next, false);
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
}

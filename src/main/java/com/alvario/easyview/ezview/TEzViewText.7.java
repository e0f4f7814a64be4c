package com.alvario.easyview.ezview;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import app.settings.StorageHelper;
import encoding.TextEncoding;
import com.alvario.ezlib.text.TagType;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import markup.CharClass;
import util.CharUtils;
import app.util.Document;
import app.util.TextBuffer;

public class TEzViewText extends ReaderView {

	public final TextBuffer textBuffer = new TextBuffer();

	public int anchorLine = -1;

	public TextEncoding encodeType = defaultEncodeType = TextEncoding.ttAuto;

	public int currentPage = 0;

	public int currentRow = 0;
	
	public int selectedIndex = -1;

	private Bitmap backImage = null;

	private BlockInfo blockInfo = null;

	private final RectF drawRect = new RectF();

	private final List<Integer> lineStarts = new ArrayList<Integer>();

	private String closeMark = "\u300B";

	private Paint textPaint = null;
	private Timer scrollTimer = null;

	private int lineCount = 0;
	private int bookmark = 0;
	private int lineHeight = 0;
	private int marginWidth = 0;
	private int marginTop = 0;
	private int marginBottom = 0;
	private int marginSplit = 0;
	private int linesPerColumn = 0;
	private int pageCount = 0;
	private float fontSize = -1;
	private String fontColor = "#FFFFFFFF";

	private boolean compact = false;
	private int imageHeight = 0;
	private boolean vertical = false;
	private float indentOffset = 0f;
	private int ttsBegin = -1;
	private int blockEndRow = -1;
	private boolean selectionActive = true;;
	private boolean hasImages = false;
	private int imageCount = 0;
	private volatile boolean loading3 = false;

	private boolean animating = false;
	private String commentKey = "";
	private String commentText = "";
	private String pendingText = "";
	private int columnCount = 1;
	private boolean autoScroll = false;

	private final ViewSettings2 option = new ViewSettings2();

	private final List<LayoutItem> layoutItems = new ArrayList<LayoutItem>();
	private class LayoutItem extends BitmapBuffer {
		@Override
		public void computeSize() {
			width = (int) clientWidth;
			height = (int) getTextHeight();
			if (clientWidth > width) width++;
			if (vertical) {
				width = (int) getTextWidth();
				height = (int) clientHeight;
				if (clientHeight > height) height++;
			}
		}
	}
	private static class BlockInfo {
		int start = 0;
		int end = 0;
		BlockType kind = BlockType.COLOR;
		BlockInfo() {}
		BlockInfo(int _start, int _end) {
			start = _start;
			end = _end;
		}
	}
	private enum BlockType {
		NONE,
		BLOCK,
		COLOR,
		LINK,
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
		int ch_begin = CharUtils.toLowerIfIgnoreCase(subChars[0], escape);
		for (int i = begin; i < textBuffer.length(); i++) {
			int ch_idx = CharUtils.toLowerIfIgnoreCase(textBuffer.chars[i], escape) - ch_begin;
			if (ch_idx == 0) {
				int matchResult = CharUtils.matchChars(textBuffer.chars, i, textBuffer.length(), subChars, escape);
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
					try {
						if (!closing && getAutoScrollType() != MoveUnit.NONE && pendingCount > 0) {
							if (autoScroll) return;// Skip while the previous tick is still running.
							autoScroll = true;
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
		int ch_begin = CharUtils.toLowerIfIgnoreCase(subChars[0], escape);
		for (int i = begin; i > 0; i--) {
			int ch_idx = CharUtils.toLowerIfIgnoreCase(textBuffer.chars[i], escape) - ch_begin;
			if (ch_idx == 0) {
				int matchResult = CharUtils.matchChars(textBuffer.chars, i, textBuffer.length(), subChars, escape);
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
				Document doc = StorageHelper.getSettings().getCurrentDocument();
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
			Document doc = StorageHelper.getSettings().getCurrentDocument();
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
		for (int i = getLineStart(-1), j = i; i < j + 40 && i < textBuffer.length(); i++) { //max 40chars
			if (CharClass.getTagType(textBuffer.chars, i) != TagType.NONE) {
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
		String prefix = StorageHelper.getSettings().getBookmarkPrefix(getContext());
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
}

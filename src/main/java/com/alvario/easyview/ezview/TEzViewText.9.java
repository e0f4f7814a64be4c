package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.widget.TextView;

import encoding.TextEncoding;
import com.alvario.ezlib.text.ReadingDirection;
import app.settings.AppSettings;
import state.LoadState;
import util.AttributeMap;
import app.util.CatalogEntry;
import app.util.FileType;
import app.util.TextBuffer;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends ReaderView {

	private static final FileType defaultEncodeType = FileType.TEXT;

	private static int cacheLimit = 200;
	public final TextBuffer textBuffer = new TextBuffer();
	private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3,6},1);
	private final char[] charBuf = new char[1];
	private final List<Integer> lineStarts = new ArrayList<Integer>();
	public int anchorLine = -1;
	public TextEncoding encodeType = initialEncodeType = TextEncoding.ttAuto;
	private TEzViewText.FlingTask flinger;
	/** 현재행 */
	public int currentRow = 0;
	protected int contentHeight = 0;
	private Bitmap backImage = null;
	private BlockInfo blockInfo = null;
	/** 루비 여는/닫는 문자 */
	private String rubyOpen = "《", closeMark="》";
	/** 텍스트 페인트 */
	private Paint textPaint = null;
	/** 루비유무 */
	private boolean hasRuby = false;

	private int lineCount2 = 0;
	private int lineHeight = 0;
	/** 여백 */
	private int marginWidth=0,marginTop=0,marginBottom=0,marginSplit=0,indentPadding = 0;
	private int linesPerColumn = 0;
	/** 폰트크기 */
	private float fontSize = -1.0f;
	/** 폰트색 */
	private String fontColor = "#FFFFFFFF";
	/** 업데이트 중첩 횟수 */
	private int layoutGen = 0;

	private int textColor = 0;
	/** 양분 유무 */
	private boolean compact = false;
	/** 양분용 중심선 색상 */
	private int rubyColor = 0;
	/** 이미지 표시 유무 */
	private boolean imageEnabled = true;
	private float lineSpacing = 0.0f;
	private int dragOffset = 0;
	/** 세로쓰기 */
	private boolean vertical = false;
	/** 세로쓰기 운용방식 */
	private ReadingDirection arrangeType = defaultArrangeType = ReadingDirection.AUTO;

	/** TTS용 읽는 위치 정보 */
	private int ttsBegin = -1;
	private volatile boolean loading3 = false;
	private TextView textView = null;
	private boolean animating = false;
	private String pendingText = "";

	public interface FontLoadListener {
		public void onFileChanged(String _fileName);
		public void onClose();
	}
	/** 로딩리스너 */
	private FontLoadListener listener = null;
	private boolean closed = false;
	private int linkPos = -1;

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
		return getOption().rubyUse && hasRuby;
	}

	/**
	 * Rewrites numeric character references in place, e.g. "&#65;" becomes 'A'. This runs only
	 * while the unicodeDecimal option is on. Text without any '&' is left as it is.
	 */
	public void decodeHtmlEntities(TextBuffer str) {
		if (str.isEmpty()) return;
		if (!getOption().unicodeDecimal) return;
		int index = -1;
		try {
			index = str.indexOf(0, (char)'&', false);
			if (index < 0) return;
		} catch (Exception e) {
		}
		// The original text is copied aside first, so the catch block can put it back unchanged if
		// decoding fails part way.
		TextBuffer str2 = new TextBuffer();
		try {
			str2.setContent(str.chars, str.length());
			str.clear();
			if (index > 0)
				str.append(str2.chars, 0, index);
			while (index < str2.length()) {
				// A reference is tried only when more than five characters follow the current
				// position. Shorter tails are copied unchanged.
				if (index < str2.length() - 5) {
					if (str2.chars[index] == (char)'&') {
						if (str2.chars[index+1] == (char)'#') {
							//'&#' 이면 숫자 내용만 가져온다.
							int end = str2.findInRange(index + 2, 6, ";", false);
							if (end > 0) {
								String s = str2.substring(index + 2, end - index - 2);
								int num = -1;
								try {
									if (!s.isEmpty())
										num = Integer.parseInt(s);
								} catch (Exception e) {
								}
								// A body that is empty or not decimal leaves num at -1, and the
								// whole reference is dropped from the output.
								if (num >= 0)
									str.append((char)num);
								index = end + 1;
								continue;
							} else {
								// Without a ';' in range, the next six characters are copied
								// verbatim and scanning resumes after them.
								end = index + 6;
								while  (index < end && index < str2.length())
									str.append(str2.chars[index++]);
								index = end;
								continue;
							}
						}
						else {
							// An '&' not followed by '#' copies both characters, so the second is
							// never re-examined as the start of a reference.
							str.append(str2.chars[index++]);
							str.append(str2.chars[index++]);
							continue;
						}
					}
				}
				str.append(str2.chars[index++]);
			}
		} catch (Exception e) {
			str.setContent(str2.chars, str2.length());
			str2.clear();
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
		return getOption().rubyUse;
	}

	// 스크롤 스무딩 유무
	public boolean isScrollSmooth() {
		return getOption().scrollSmooth;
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
		getOption().backImageAlpha = alpha;
		if (colorListener != null) {
			try {
				colorListener.onColorChange(backColor);
			} catch (Exception e) {
			}
		}
	}

	public void setBackImageBW(boolean bw) {
		getOption().backImageBW = bw;
		// Clearing backImage makes it get rebuilt with the new setting.
		backImage = null;
	}

	/**
	 * 이미지 파일명 변경
	 *
	 * @param _upload the upload to set
	 */
	public void setBackImageFile(String _upload) {
		getOption().backImageFile = _upload;
		backImage = null;
		// A non-empty file name clears the resource id, so only one background source is set.
		if (getOption().backImageFile != null && !getOption().backImageFile.isEmpty())
			getOption().backImageRes = 0;
	}

	public void setBackImageMode(BackgroundFit _imageMode) {
		getOption().backImageMode = _imageMode;
		if (colorListener != null) {
			try {
				colorListener.onColorChange(backColor);
			} catch (Exception e) {
			}
		}
	}

	public void setBackImageRes(int _upload2) {
		getOption().backImageRes = _upload2;
		backImage = null;
		// A positive resource id clears the file name, the reverse of setBackImageFile.
		if (getOption().backImageRes > 0)
			getOption().backImageFile = "";
	}

	public void setBidiMode(PageDirection _dir) {
		if (getOption().bidiMode == _dir)
			return;
		updateWidthLimit();
		getOption().bidiMode = _dir;
		endUpdateRefresh();
	}

	/** 한글/한자 <->가나 */
	public void setChangeHanja(boolean enable) {
		if (getOption().changeHanja == enable)
			return;
		resetWidthLimit();
		getOption().changeHanja = enable;
		endUpdate();
	}

	public void setChangeJapan(boolean enable) {
		if (getOption().changeJapan == enable)
			return;
		resetWidthLimit();
		getOption().changeJapan = enable;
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
		if (getOption().charSpace == _offset)
			return;
		try {
			updateWidthLimit();
			getOption().charSpace = _offset;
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
			openFile2(getFileName());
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
		if (getOption().fontScale == scale)
			return;
		updateWidthLimit();
		getOption().fontScale = scale;
		setTextScaleX(getOption().fontScale / (float)100.0);
		endUpdateRefresh();
	}

	// 텍스트 그리기 그림자 유무
	public void setFontShadow(boolean enable) {
		if (getOption().fontShadow == enable)
			return;
		getOption().fontShadow = enable;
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
		setZoom(1.0f, (float)0.5, (float)0.5);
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
		if (getOption().indent == _indent)
			return;
		updateWidthLimit();
		getOption().indent = _indent;
		endUpdateRefresh();
	}

	public void setIndentSize(int _indentSize) {
		if (_indentSize < 1)
			_indentSize = 1;
		if (_indentSize > 50)
			_indentSize = 50;
		if (getOption().indentSize == _indentSize)
			return;
		getOption().indentSize = _indentSize;
		// The size matters only while indent is on, so no reflow otherwise.
		if (getOption().indent) {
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
		if (getOption().lineSpace == _lineSpace)
			return;
		getOption().lineSpace = _lineSpace;
		clearLayoutItems();
		int imageSize = getImageCount();
		// A line spacing change reflows fully only when images are counted. Otherwise endUpdate
		// stops scrolling without reflowing.
		if (imageSize == 0 && isImageMode2()) {
			AttributeMap memo = AppSettings.getAttributeMap();
			if (memo != null)
				imageSize = memo.getCount();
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
			loading3 = LoadState.isLoading();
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
		if (getOption().pagePrevLine == enable)
			return;
		resetWidthLimit();
		getOption().pagePrevLine = enable;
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
		if (getOption().rubyType == _rubyType)
			return;
		getOption().rubyType = _rubyType;
		// HWP ruby uses "(덧말:" and ")" as delimiters instead of 《 and 》.
		if (getOption().rubyType == TextFormat.HWP) {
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
		if (getOption().rubyUse == _rubyEnabled)
			return;
		getOption().rubyUse = _rubyEnabled;
		resetWidthLimit();
		clearLayoutItems();
		endUpdate();
	}

	//스크롤 스무딩 유무
	public void setScrollSmooth(boolean enable) {
		if (getOption().scrollSmooth == enable)
			return;
		resetWidthLimit();
		getOption().scrollSmooth = enable;
		endUpdate();
	}

	/**
	 * @param enable the splitLine to set
	 */
	public void setSplitLine(boolean enable) {
		if (getOption().splitLine == enable)
			return;
		if (isImageMode())
			return;
		getOption().splitLine = enable;
		refreshPage(false, false);
	}

	/**
	 * 양분
	 *
	 * @param splitMode the splitMode to set
	 */
	public void setSplitMode(SplitMode splitMode) {
		if (getOption().splitMode == splitMode)
			return;
		if (isImageMode())
			return;
		updateWidthLimit();
		// compact is reset whenever the split mode changes.
		compact = false;
		getOption().splitMode = splitMode;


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
		if (getOption().textArrangeType == _arrangeType)
			return;
		resetWidthLimit();
		getOption().textArrangeType = _arrangeType;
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
		if (getOption().trimLeft == enable)
			return;
		getOption().trimLeft = enable;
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
		if (getOption().trimRight == enable)
			return;
		getOption().trimRight = enable;
		onScrollStopped();
	}

	public void setUnicodeDecimal(boolean enable) {
		updateWidthLimit();
		getOption().unicodeDecimal = enable;
		endUpdateRefresh();
	}

	public void setUnicodeDecimal_Value(boolean enable) {
		// Sets the option without the reflow that setUnicodeDecimal does.
		getOption().unicodeDecimal = enable;
	}

}

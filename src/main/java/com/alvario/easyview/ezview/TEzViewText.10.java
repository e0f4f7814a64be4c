package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.alvario.easyview.other.ScrollSupport;
import com.alvario.ezlib.text.ReadingDirection;
import charset.CharsetDetector;
import encoding.TextEncoding;
import java.util.ArrayList;
import java.util.List;
import app.settings.AppSettings;
import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.SwipeDetector;
import app.util.Task2;

public class TEzViewText extends ReaderView {

	static private int animDelay = 200;


	private int marginSplit = 0;

	private static class ImageEntry extends PageMemo {
	};

	private FlingTask flinger;

	private class FlingTask implements Runnable {
		ScrollSupport.ScrollEngine scroller;
		int lastPosition;
		boolean flinging, firstFrame;
		int frameCount, direction;
		boolean running;

		FlingTask() {
			this.scroller = new ScrollSupport.ScrollEngine(getContext());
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
					setState(ScrollSupport.ScrollState.NONE);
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
				setState(ScrollSupport.ScrollState.FLING);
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
						scrollActive = false;
						finishFling();
						refreshBookmark();
					}
				} catch (Exception ex) {
				} finally {
					this.running = false;
				}
			}
		}

	};

	private final Paint backPaint = new Paint();
	private final char CharBuf[] = new char[1];

	private final Bounds padding = new Bounds();
	private final List<LayoutItem> layoutItems = new ArrayList<TEzViewText.LayoutItem>();
	public int anchorLine = -1;
	/**
	 * The inline assignment also sets bidiModeValue to ttAuto.
	 */
	public TextEncoding textEncoding = bidiModeValue = TextEncoding.ttAuto;
	public int blockStartRow = 0;
	public int blockEndRow = -1;
	protected int topLine = 0;
	private Bitmap backImage = null;
	private Paint markPaint = null;
	private int textOffsetX = 0;
	private int textOffsetY = 0;
	private boolean vertical = false;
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


	/**
	 * The inline assignment also sets bidiMode to AUTO.
	 */
	private ReadingDirection arrangeType = bidiMode = ReadingDirection.AUTO;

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

	private static class BlockInfo {
		int iStart = 0, iEnd = 0;
		BlockType iType = BlockType.COLOR;
		BlockInfo() {}
		BlockInfo(int aStart, int aEnd) { this.iStart = aStart; this.iEnd = aEnd; }
	};
	private BlockInfo blockInfo = null;
	private boolean selectionActive = false;
	private boolean autoLineBreak = false;

	private static class Bounds {
		float left = 0.0f;
		float top = 0.0f;
		float right = 0.0f;
		float bottom = 0.0f;
	}

	public interface OnTextListener {
		void onText(String text);

		void onClear();
	}

	private static enum BlockType {
		NONE,	BLOCK,	COLOR,	LINK
	};

	private volatile boolean lineTapEnabled = false;

	private String closeMark = "》";

	private class LayoutItem extends BitmapBuffer {
		@Override
		public void computeSize() {
			this.width = (int) TEzViewText.this.clientWidth;
			this.height = (int) getTextHeight();
			// The cast truncates, so this rounds a fractional width up. For example, 720.5 becomes
			// 721.
			if (TEzViewText.this.clientWidth > this.width) {
				this.width++;
			}
			// In vertical mode each item is one column: text width by the full client height,
			// rounded up the same way.
			if (TEzViewText.this.vertical) {
				this.width = (int) getTextWidth();
				this.height = (int) TEzViewText.this.clientHeight;
				if (TEzViewText.this.clientHeight > this.height) {
					this.height++;
				}
			}
		}
	}

	//	触屏事件
	private GestureDetector gestureDetector = null;
	private class TouchHandler implements View.OnTouchListener {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			try {
				// 加载中不响应触屏
				if (TEzViewText.this.isLoading()) {
					return false;
				}
				int Action = event.getAction();

				if (Action == MotionEvent.ACTION_DOWN) {
					Task2 actUpdate = TEzViewText.this.touchUpdateListener;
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

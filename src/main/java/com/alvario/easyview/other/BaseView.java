package com.alvario.easyview.other;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * The base of the viewers: an ImageView that zooms (pinch, between a minimum and a maximum) and
 * pans its image with the finger. Zoom 1 is the image fitted by its scale type; the scroll
 * position is the point of the image, as a fraction of its size, that sits in the view's centre.
 */
public class BaseView extends AppCompatImageView {

	/** What the finger is doing to the image. */
	public enum State { NONE, DRAG, ZOOM, FLING }

	/** While set, a new layout keeps the zoom and the scroll position. */
	public boolean layoutLocked = false;

	private final Matrix baseMatrix = new Matrix();
	private final Matrix zoomMatrix = new Matrix();
	private final PointF lastTouch = new PointF();
	private State state = State.NONE;
	private float currentZoom = 1f;
	private float minZoom = 1f;
	private float maxZoom = 3f;
	private float focusX = 0.5f;
	private float focusY = 0.5f;
	private boolean zoomEnabled = true;
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private GestureDetector.OnDoubleTapListener doubleTapListener = null;

	public BaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				state = State.ZOOM;
				return zoomEnabled;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				PointF point = toFraction(detector.getFocusX(), detector.getFocusY());
				zoomTo(currentZoom * detector.getScaleFactor(), point.x, point.y);
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				state = State.NONE;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) return true;
				if (!zoomEnabled) return false;
				PointF point = toFraction(e.getX(), e.getY());
				zoomTo(currentZoom == minZoom ? Math.min(maxZoom, minZoom * 2) : minZoom, point.x, point.y);
				return true;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return doubleTapListener != null ? doubleTapListener.onSingleTapConfirmed(e) : performClick();
			}
		});
	}

	public void setState(State state) { this.state = state; }

	/** True while a pinch or a pan of the image is under way. */
	public boolean isInProgressTouch() { return state == State.ZOOM || state == State.DRAG; }

	public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }

	public void setMinZoom(float zoom) { minZoom = zoom; }

	public void setMaxZoom(float zoom) { maxZoom = zoom; }

	public float getCurrentZoom() { return currentZoom; }

	public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) { doubleTapListener = listener; }

	public void setZoom(float zoom) { zoomTo(zoom, 0.5f, 0.5f); }

	/** Zoom to the given factor (kept within min and max) with the given image fraction centred. */
	public void zoomTo(float zoom, float fractionX, float fractionY) {
		currentZoom = Math.max(minZoom, Math.min(maxZoom, zoom));
		focusX = fractionX;
		focusY = fractionY;
		applyMatrix();
	}

	/** Centre the given fraction of the image, keeping the zoom. */
	public void scrollToFraction(float fractionX, float fractionY) { zoomTo(currentZoom, fractionX, fractionY); }

	/** The fraction of the image in the centre of the view. */
	public PointF getScrollPosition() { return new PointF(focusX, focusY); }

	/** The height of the view's parent, or the view's own when it has none. */
	public int getRootHeight() {
		return getParent() instanceof android.view.View ? ((android.view.View) getParent()).getHeight() : getHeight();
	}

	/** Runs the task on the next animation frame. */
	public void postRunnable(Runnable task) { postOnAnimation(task); }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) return super.onTouchEvent(event);
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastTouch.set(event.getX(), event.getY());
				if (currentZoom > minZoom) state = State.DRAG;
				break;
			case MotionEvent.ACTION_MOVE:
				if (state == State.DRAG && event.getPointerCount() == 1) {
					float[] size = imageSize();
					if (size[0] > 0 && size[1] > 0) {
						focusX -= (event.getX() - lastTouch.x) / size[0];
						focusY -= (event.getY() - lastTouch.y) / size[1];
						applyMatrix();
					}
					lastTouch.set(event.getX(), event.getY());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == State.DRAG) state = State.NONE;
				break;
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (!layoutLocked) {
			currentZoom = 1f;
			focusX = focusY = 0.5f;
		}
		if (getScaleType() == ScaleType.MATRIX) applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (getScaleType() == ScaleType.MATRIX) applyMatrix();
	}

	/** The size of the shown image at the current zoom, in view pixels. */
	private float[] imageSize() {
		Drawable d = getDrawable();
		if (d == null) return new float[] {0, 0};
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return new float[] {d.getIntrinsicWidth() * values[Matrix.MSCALE_X], d.getIntrinsicHeight() * values[Matrix.MSCALE_Y]};
	}

	private PointF toFraction(float x, float y) {
		float[] size = imageSize();
		if (size[0] <= 0 || size[1] <= 0) return new PointF(0.5f, 0.5f);
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		return new PointF((x - values[Matrix.MTRANS_X]) / size[0], (y - values[Matrix.MTRANS_Y]) / size[1]);
	}

	/**
	 * The scale type fits the image (zoom 1); zoom beyond it switches to a matrix that scales the
	 * fitted image and keeps the focus point in the centre, clamped to the image's edges.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		int viewW = getWidth(), viewH = getHeight();
		if (d == null || viewW == 0 || viewH == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		if (getScaleType() != ScaleType.MATRIX) {
			if (currentZoom == 1f) return;
			baseMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
		}
		float[] base = new float[9];
		baseMatrix.getValues(base);
		float scaleX = base[Matrix.MSCALE_X] * currentZoom, scaleY = base[Matrix.MSCALE_Y] * currentZoom;
		float imageW = d.getIntrinsicWidth() * scaleX, imageH = d.getIntrinsicHeight() * scaleY;
		float dx = imageW <= viewW ? (viewW - imageW) / 2 : Math.min(0, Math.max(viewW - imageW, viewW / 2f - focusX * imageW));
		float dy = imageH <= viewH ? (viewH - imageH) / 2 : Math.min(0, Math.max(viewH - imageH, viewH / 2f - focusY * imageH));
		if (imageW > viewW) focusX = (viewW / 2f - dx) / imageW;
		if (imageH > viewH) focusY = (viewH / 2f - dy) / imageH;
		zoomMatrix.setScale(scaleX, scaleY);
		zoomMatrix.postTranslate(dx, dy);
		setImageMatrix(zoomMatrix);
	}
}

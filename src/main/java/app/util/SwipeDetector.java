/*
 * Classifies a touch movement as a horizontal or vertical swipe. computeMotion or
 * computeMotionFromPoints stores the deltas, distance and angle, and isSwipe then checks the angle
 * band and compares a delta with a threshold. The thresholds are static, so each new instance
 * replaces them for every instance with values derived from ViewConfiguration.
 */
package app.util;

import android.content.Context;
import android.graphics.PointF;
import android.view.ViewConfiguration;

public class SwipeDetector {
	/**
	 * Defaults used until loadThresholds succeeds.
	 */
	public static int vertMinDistance = 70;
	public static int minFlingVelocity = 300;
	public static int horzMinDistance = vertMinDistance;
	public static int horzMaxDeviation = 30;

	public float deltaX = 0.0F;
	public float deltaY = 0.0F;
	private float distance;
	private float angle;

	public SwipeDetector(Context context) {
		try {
			loadThresholds(context);
		} catch (Exception ignored) {
		}
	}

	public boolean isSwipe(SplitDirection direction) {
		return isSwipe(direction, 0.0F);
	}

	/**
	 * A horizontal swipe needs an angle at most 30 and |deltaX| at or above the threshold; a
	 * vertical one needs an angle at least 60 and |deltaY| at or above it. Angles between 30 and
	 * 60 match neither. A zero minDeltaValue selects the default threshold, and its sign is
	 * ignored.
	 */
	public boolean isSwipe(SplitDirection direction, float minDeltaValue) {
		if (direction == SplitDirection.HORZ) {
			if (angle > 30.0F) return false;
			if (minDeltaValue == 0) minDeltaValue = horzMinDistance;
			return Math.abs(deltaX) >= Math.abs(minDeltaValue);
		} else if (direction == SplitDirection.VERT) {
			if (angle < 60.0F) return false;
			if (minDeltaValue == 0) minDeltaValue = vertMinDistance;
			return Math.abs(deltaY) >= Math.abs(minDeltaValue);
		}

		return false;
	}

	public float getDistance() {
		return distance;
	}

	public void loadThresholds(Context context) {
		try {
			ViewConfiguration config = ViewConfiguration.get(context);
			// Three times the scaled touch slop, so a slop of 8 gives 24 for both directions.
			vertMinDistance = config.getScaledTouchSlop() * 3;
			horzMinDistance = vertMinDistance;
			minFlingVelocity = config.getScaledMinimumFlingVelocity();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Deltas are start minus end, so (100,50) to (20,55) gives deltaX 80, deltaY -5 and distance
	 * about 80.2; the angle uses end minus start.
	 */
	public void computeMotion(float x1, float y1, float x2, float y2) {
		deltaX = x1 - x2;
		deltaY = y1 - y2;
		distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
		float ax = x2 - x1;
		float ay = y2 - y1;
		angle = (float) FileUtils.angleOfAbs(ax, ay);
	}

	public void computeMotionFromPoints(PointF start, PointF end) {
		if (start == null || end == null) return;
		computeMotion(start.x, start.y, end.x, end.y);
	}
}

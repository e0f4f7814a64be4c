/*
 * Page-change animation kinds, each keeping an int code from -1 to 10; fromCode searches values()
 * for the constant with a matching code.
 */
package com.alvario.easyview.ezview;

public enum PageAnimation {
	NONE(-1),
	TOP_BOTTOM(0),
	TOP_BOTTOM_REVERSE(1),
	LEFT_RIGHT(2),
	LEFT_RIGHT_REVERSE(3),
	NEXT_PAGE(4),
	DRAG_VERT(5),
	DRAG_HORZ(6),
	USER_TOUCH(7),
    PAGE_MOVE(8),
	SCROLL(9),
	FLING(10),
	;
	private int code = 0;

	PageAnimation(int code) {
		this.code = code;
	}

	public static PageAnimation fromCode(int code) {
		for (PageAnimation t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		// An unknown code such as 11 falls back to TOP_BOTTOM, not NONE.
		return TOP_BOTTOM;
	}

	public int getCode() {
		return code;
	}

}

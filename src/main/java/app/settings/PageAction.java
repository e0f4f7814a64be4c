/*
 * Converts page actions to stored integers 0 through 5 and back; fromValue scans every constant
 * and returns NONE for an unmatched number, such as 6.
 */
package app.settings;

/**
 * 동작할 기능에 대한 값이다
 */
public enum PageAction {
	NONE(0),
	PAGE_MOVE(1),
	TTS(2),
	AUTO_SCROLL(3),
	PAGE_PREV(4),
	PAGE_NEXT(5),
	;

	private int value = 0;			// 사용하는 값이다.

	PageAction(int value) {
		this.value = value;
	}

	public static PageAction fromValue(int value) {
		for(PageAction action : values()) {
			if(action.value == value) {
				return action;
			}
		}

		return NONE;
	}

	public int getValue() {
		return value;
	}
}

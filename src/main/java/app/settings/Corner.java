/*
 * Maps four corner positions to stored integers 0 to 3 and back; fromValue scans every constant
 * and returns TOP_RIGHT for an unmatched number.
 */
package app.settings;

/**
 * 모서리 위치를 지정하는 값이다.
 */
public enum Corner {
	TOP_LEFT        (0),
	BOTTOM_LEFT     (1),
	TOP_RIGHT       (2),
	BOTTOM_RIGHT    (3),
	;

	private int value = 1;			// 사용하는 값이다.

	Corner(int value) {
		this.value = value;
	}

	public static Corner fromValue(int value) {
		for(Corner corner : values()) {
			if(corner.value == value) {
				return corner;
			}
		}

		return TOP_RIGHT;
	}

	public int getValue() {
		return value;
	}
}

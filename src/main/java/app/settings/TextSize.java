/*
 * Converts text sizes to stored integers 0 through 2 and back; fromValue returns SMALL for any
 * unmatched number.
 */
package app.settings;

/**
 * 글자 크기를 지정한다.
 */
public enum TextSize {
	SMALL(0),
	NORMAL(1),
	LARGE(2),
	;

	private int value = 0;			// 사용하는 값이다.

	TextSize(int value) {
		this.value = value;
	}

	public static TextSize fromValue(int value) {
		for(TextSize size : values()) {
			if(size.value == value) {
				return size;
			}
		}

		return SMALL;
	}

	public int getValue() {
		return value;
	}
}

/*
 * Converts reset choices to stored integers 0 and 1 and back; fromValue returns KEEP for any
 * unmatched number.
 */
package app.settings;

/**
 * 변경사항 초기화 여부이다.
 */
public enum ResetMode {
	KEEP(0),
	RESET(1),
	;

	private int value = 0;			// 사용하는 값이다.

	ResetMode(int value) {
		this.value = value;
	}

	public static ResetMode fromValue(int value) {
		for(ResetMode mode : values()) {
			if(mode.value == value) {
				return mode;
			}
		}

		return KEEP;
	}

	public int getValue() {
		return value;
	}
}

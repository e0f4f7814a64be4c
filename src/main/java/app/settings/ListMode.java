/*
 * Converts list modes to stored integers 0 and 1 and back; fromValue returns OPEN for any other
 * number.
 */
package app.settings;

/**
 * 리스트 모드이다.
 */
public enum ListMode {
	OPEN(0),
	LIST(1),
	;

	private int value = 0;			// 사용하는 값이다.

	ListMode(int value) {
		this.value = value;
	}

	public static ListMode fromValue(int value) {
		for(ListMode mode : values()) {
			if(mode.value == value) {
				return mode;
			}
		}

		return OPEN;
	}

	public int getValue() {
		return value;
	}
}

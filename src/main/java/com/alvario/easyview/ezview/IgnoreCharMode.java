package com.alvario.easyview.ezview;

/**
 * What read aloud skips (the position in R.array.arrTTS_IgnoreChar).
 */
public enum IgnoreCharMode {
	NONE(0),
	SYMBOL(1),
	SYMBOL_BRACKET(2),
	;

	private int value = 0;

	IgnoreCharMode(int value) {
		this.value = value;
	}

	/** Unknown values give the first constant. */
	public static IgnoreCharMode fromValue(int value) {
		for (IgnoreCharMode item : values()) {
			if (item.value == value) {
				return item;
			}
		}
		return NONE;
	}

	public int getValue() {
		return value;
	}
}

/*
 * Text format choices with codes 0 to 4; fromCode returns AUTO for any code it does not find.
 */
package com.alvario.easyview.ezview;

public enum TextFormat {
	AUTO(0),
	DEFAULT(1),
	HTML_TAG(2),
	HWP(3),
	USER(4),
	;
	private int code = 0;

	TextFormat(int code) {
		this.code = code;
	}

	public static TextFormat fromCode(int code) {
		for (TextFormat t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		return AUTO;
	}

	public int getCode() {
		return code;
	}

}

/*
 * View modes with codes 0 to 9; fromCode walks values() until a code matches and returns NONE
 * otherwise, for example for -1, so each stored code maps back to exactly one constant.
 */
package com.alvario.easyview.ezview;

public enum ViewMode {
    NONE(0),
    AUTO(1),
    HALF(2),
    FIT_WIDTH(3),
    FIT_HEIGHT(4),
	TWO_PAGE(5),
	AUTO_ROTATE_LEFT(6),
	AUTO_ROTATE_RIGHT(7),
	AUTO_TWO_PAGE(8),
	WEB_TOON(9),
    ;
    private int code = 0;

    ViewMode(int code) {
        this.code = code;
    }

    public static ViewMode fromCode(int code) {
        for (ViewMode t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return NONE;
    }

    public int getCode() {
        return code;
    }

}

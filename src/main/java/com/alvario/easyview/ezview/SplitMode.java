/*
 * Page split choices with codes 0 to 2; fromCode scans values() and falls back to NONE when
 * nothing matches, for example for 3.
 */
package com.alvario.easyview.ezview;

public enum SplitMode {
    NONE(0),
    AUTO(1),
    SPLIT(2),
    ;
    private int code = 0;

    SplitMode(int code) {
        this.code = code;
    }

    public static SplitMode fromCode(int code) {
        for (SplitMode t : values()) {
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

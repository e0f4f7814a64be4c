package com.alvario.ezlib.text;

/**
 * Text direction of the reader. The code is the position in R.array.arrTextView_VertMode (and the
 * popup menu item id): AUTO, horizontal, vertical right-to-left, vertical left-to-right.
 */
public enum ReadingDirection {
    AUTO(0),
    HORZ(1),
    VERT_RTL(2),
    VERT_LTR(3);

    private final int code;

    ReadingDirection(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    /** The constant with that code; AUTO for an unknown code. */
    public static ReadingDirection fromCode(int code) {
        for (ReadingDirection d : values()) {
            if (d.code == code) {
                return d;
            }
        }
        return AUTO;
    }
}

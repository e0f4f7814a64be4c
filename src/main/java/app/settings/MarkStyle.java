/*
 * Three marking styles with codes 0 to 2 for storing as numbers.
 */
package app.settings;

public enum MarkStyle {
NONE(0),
BRACKET(1),
ICON(2)
;
private int value = 0;
MarkStyle(int value) {
        this.value = value;
        }

/**
 * Unknown codes fall back to NONE; for example, fromValue(5) returns NONE.
 */
public static MarkStyle fromValue(int value) {
    for (MarkStyle v : values()) {
        if (v.getValue() == value) {
            return v;
        }
    }
    return MarkStyle.NONE;
}

public int getValue() {
    return value;
}
}

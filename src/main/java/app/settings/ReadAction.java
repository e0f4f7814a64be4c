/*
 * Reader actions with int codes 0 to 6, converted to and from stored numbers.
 */
package app.settings;

public enum ReadAction {
        NONE(0),
        TTS(1),
        AUTO_SCROLL(2),
        PAGE_PREV(3),
        PAGE_NEXT(4),
        FILE_PREV(5),
        FILE_NEXT(6)
        ;
private int value = 0;
ReadAction(int value) {
        this.value = value;
        }

/**
 * Scans all seven constants. A code with no match, such as -1 or 7, yields NONE rather than null,
 * so callers need no null check.
 */
public static ReadAction fromValue(int value) {
    for (ReadAction v : values()) {
        if (v.getValue() == value) {
            return v;
        }
    }
    return ReadAction.NONE;
}

public int getValue() {
    return value;
}
}

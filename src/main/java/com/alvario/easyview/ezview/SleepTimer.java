/*
 * Sleep-timer choices with codes 0 to 4; fromCode finds the constant by linear search and returns
 * NONE for an unknown code such as 9, so stored codes map back through getCode.
 */
package com.alvario.easyview.ezview;

public enum SleepTimer {
    NONE(0),
    MIN_30(1),
    MIN_60(2),
    MIN_90(3),
    HOUR_2(4),
    ;
    private int code = 0;

    SleepTimer(int code) {
        this.code = code;
    }

    public static SleepTimer fromCode(int code) {
        for (SleepTimer t : values()) {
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

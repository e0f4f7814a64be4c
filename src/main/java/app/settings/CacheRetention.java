/*
 * Cache retention choices, each given an int code from 0 to 9 in declaration order so the choice
 * can be stored as a number.
 */
package app.settings;

public enum CacheRetention {
        KEEP(0),
        AUTO(1),
        DAY(2),
        DAY_3(3),
        WEEK(4),
        WEEK_2(5),
        MONTH(6),
        MONTH_2(7),
        MONTH_3(8),
        MONTH_6(9)
        ;
private int value = 0;
CacheRetention(int value) {
        this.value = value;
        }

/**
 * Linear scan over the codes. Any code outside 0 to 9, such as a stale stored value, maps to AUTO
 * rather than null.
 */
public static CacheRetention fromValue(int value) {
    for (CacheRetention v : values()) {
        if (v.getValue() == value) {
            return v;
        }
    }
    return CacheRetention.AUTO;
}

public int getValue() {
    return value;
}
}

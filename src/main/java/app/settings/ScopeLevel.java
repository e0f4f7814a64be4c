package app.settings;

public enum ScopeLevel {
    NONE(0),
    FILE(1),
    ALL(2)
    ;
private int value = 0;
ScopeLevel(int value) {
        this.value = value;
        }

/**
 * Unknown numbers map to NONE, and NONE turns off recent-file tracking in RecentItems.
 */
public static ScopeLevel fromValue(int value) {
    for (ScopeLevel v : values()) {
        if (v.getValue() == value) {
            return v;
        }
    }
    return ScopeLevel.NONE;
}

public int getValue() {
    return value;
}
}

/*
 * Gives each search mode a fixed integer code from 0 to 3; fromCode returns ALL for any unknown
 * code.
 */
package app.util;

public enum SearchMode {
    NONE(0), FILENAME(1), CONTENTS(2), ALL(3);
    private int code = 0;
    public static SearchMode fromCode(int code) {
        for(SearchMode value : SearchMode.values()) {
            if (value.code == code)
                return value;
        }
        return ALL;
    }
    SearchMode(int code) {
        this.code = code;
    }
    public int getCode() {
        return code;
    }
}

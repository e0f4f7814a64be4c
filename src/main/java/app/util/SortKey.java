/*
 * Names five sort keys; the constructor discards each constant's code.
 */
package app.util;

public enum SortKey {
    NAME(0), DATE(1), SIZE(2), MODIFY_DATE(3), EXT(4);
    SortKey(int code) {}
}

/*
 * Four split-direction constants without data; only their names and order distinguish them.
 */
package app.util;

public enum SplitDirection {
    NONE, VERT, HORZ, ALL;
}

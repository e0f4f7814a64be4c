/*
 * Two conflict choices with int codes 0 and 1, read through getValue.
 */
package app.settings;

public enum ConflictPolicy {
        SKIP(0),
        OVERWRITE(1)
        ;
private int value = 0;
ConflictPolicy(int value) {
        this.value = value;
        }

public int getValue() {
    return value;
}
}

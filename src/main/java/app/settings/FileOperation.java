/*
 * File operation kinds with int codes 0 to 2, read through getValue.
 */
package app.settings;

public enum FileOperation {
        COPY(0),
        MOVE(1),
        DELETE(2)
        ;
private int value = 0;
FileOperation(int value) {
        this.value = value;
        }

public int getValue() {
    return value;
}
}

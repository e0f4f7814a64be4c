/*
 * Holds one process-wide integer behind a static getter and setter, starting at 0.
 */
package app.util;

// 전역으로 공유하는 정수 값
public class GlobalState {
    private static int current = 0;

    public static int getCurrent() {
        return current;
    }

    public static void setCurrent(int value) {
        current = value;
    }
}

/*
 * Lists open actions with integer codes; fromCode maps a stored code back to its constant.
 */
package app.settings;

/**
 * OpenAction
 * ・アクション種別
 */
public enum OpenAction {
    NONE(0),  // 無処理
    CONFIRM(1),  // 確認
    OPEN_NOW(2); // 即時実行

    private int code = 0;

    OpenAction(int code) {
        this.code = code;
    }

    /**
     * An unknown code, e.g. 7, falls back to NONE instead of failing.
     */
    public static OpenAction fromCode(int code) {
        for (OpenAction t : values()) {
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

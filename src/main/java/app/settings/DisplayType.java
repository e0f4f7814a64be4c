/*
 * Lists the ways a file can be shown, each paired with a fixed integer code.
 */
package app.settings;

/**
 * DisplayType
 * ・表示タイプ
 */
public enum DisplayType {
    AUTO(0),  // 自動判定
    TEXT(1),  // テキストファイル
    IMAGE(2); // 画像ファイル

    private int code = 0;

    DisplayType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

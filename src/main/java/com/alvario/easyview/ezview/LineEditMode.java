/*
 * Maps line-editing modes to fixed integer codes and back. fromCode checks each constant in turn
 * and returns the first one whose code matches.
 */
package com.alvario.easyview.ezview;

//==========================================
// 줄 편집 목록
//==========================================
public enum LineEditMode {
    NONE(0), REARRANGE(1), DELETE_LINE(2), ALL(3);

    private int code = 0;

    LineEditMode(int code){
        this.code = code;
    }

    public static LineEditMode fromCode(int code) {
        for (LineEditMode action : LineEditMode.values()) {
            if (action.code == code) {
                return action;
            }
        }
        // An unmatched code, for example 7, yields NONE rather than null, so callers never need a
        // null check.
        return NONE;
    }

    public int getCode() {
        return code;
    }
}

/*
 * Defines the unit by which a text selection is made: a single character, an English word, or any
 * word. Each unit has an integer code that fromCode maps back to its constant.
 */
package com.alvario.easyview.ezview;

//==========================================
// 문자열 영역지정 단위 구분을 상수로 사용
//==========================================
public enum SelectionUnit {
    CHAR(0), ENG_WORD(1), ALL_WORD(2);

    private int code = 0;

    SelectionUnit(int code){
        this.code = code;
    }

    public static SelectionUnit fromCode(int code) {
        for (SelectionUnit action : SelectionUnit.values()) {
            if (action.code == code) {
                return action;
            }
        }
        // Unknown codes fall back to CHAR, the finest unit, so callers never receive null.
        return CHAR;
    }

    public int getCode() {
        return code;
    }
}

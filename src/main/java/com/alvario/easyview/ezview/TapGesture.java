/*
 * Distinguishes the kinds of tap a touch detector can report: a single tap, a double tap, or a
 * long press.
 */
package com.alvario.easyview.ezview;

//========================================================================
// 탭 감지 유형
//========================================================================
public enum TapGesture {
    SINGLE_TAP(0), DOUBLE_TAP(1), LONG_PRESS(2);

    TapGesture(int tick) {
    }
}

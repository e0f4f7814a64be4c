/*
 * Identifies one corner of a rectangle, with NONE meaning no corner, and gives each constant an
 * integer argument.
 */
package com.alvario.easyview.ezview;

//========================================================================
// 사각 모서리 구분
//========================================================================
public enum ScreenCorner {
    NONE(0), TOP_LEFT(1), TOP_RIGHT(2), BOTTOM_LEFT(3), BOTTOM_RIGHT(4);

    ScreenCorner(int code) {
    }
}

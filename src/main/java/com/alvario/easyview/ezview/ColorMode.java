/*
 * Maps integer codes 0–3 to color modes, and fromCode returns AUTO for any code that matches none.
 */
package com.alvario.easyview.ezview;

public enum ColorMode {
  AUTO(0),
  AUTO_2(1),
  BLACK(2),
  WHITE(3);

  private int code = 0;

  private ColorMode(int code) {
    this.code = code;
  }

  public static ColorMode fromCode(int code) {
    for (ColorMode colorMode : ColorMode.values()) {
      if (colorMode.code == code) return colorMode;
    }
    return AUTO;
  }
}

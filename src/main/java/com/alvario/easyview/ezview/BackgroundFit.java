/*
 * Converts integer codes 0–4 to background fit choices and back, and fromCode returns TILE for any
 * unknown code, never null.
 */
package com.alvario.easyview.ezview;

public enum BackgroundFit {
  TILE(0),
  STRETCH(1),
  CENTER(2),
  TOP(3),
  BOTTOM(4);

  private int code = 0;

  private BackgroundFit(int code) {
    this.code = code;
  }

  public static BackgroundFit fromCode(int code) {
    for (BackgroundFit colorMode : BackgroundFit.values()) {
      if (colorMode.code == code) return colorMode;
    }
    return TILE;
  }

  public int getCode() {
    return this.code;
  }
}

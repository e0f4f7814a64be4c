/*
 * Converts integer codes 0–3 to movement units and back, and fromCode falls back to NONE for any
 * unmatched code.
 */
package com.alvario.easyview.ezview;

public enum MoveUnit {
  NONE(0),
  PIXEL(1),
  LINE(2),
  PAGE(3);

  private int code = 0;

  private MoveUnit(int code) {
    this.code = code;
  }

  public static MoveUnit fromCode(int code) {
    for (MoveUnit status : MoveUnit.values()) {
      if (status.code == code) return status;
    }
    return NONE;
  }

  public int getCode() {
    return this.code;
  }
}

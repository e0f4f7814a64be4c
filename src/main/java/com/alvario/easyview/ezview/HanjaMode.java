/*
 * Maps integer codes 0–3 to these modes and back, and fromCode scans all values and returns NONE
 * when no code matches.
 */
package com.alvario.easyview.ezview;

public enum HanjaMode {
  NONE(0),
  SPEC(1),
  HANJA(2),
  SPEC_HANJA(3);

  private int code = 0;

  private HanjaMode(int code) {
    this.code = code;
  }

  public static HanjaMode fromCode(int code) {
    for (HanjaMode status : HanjaMode.values()) {
      if (status.code == code) return status;
    }
    return NONE;
  }

  public int getCode() {
    return this.code;
  }
}

/*
 * Converts integer codes 0 and 1 to page directions and back, and fromCode returns LEFT_RIGHT for
 * any other value.
 */
package com.alvario.easyview.ezview;

public enum PageDirection {
  LEFT_RIGHT(0),
  RIGHT_LEFT(1);

  private int code = 0;

  private PageDirection(int code) {
    this.code = code;
  }

  public static PageDirection fromCode(int code) {
    for (PageDirection status : PageDirection.values()) {
      if (status.code == code) return status;
    }
    return LEFT_RIGHT;
  }

  public int getCode() {
    return this.code;
  }
}

/*
 * Maps integer codes 0–2 to actions and back, and fromCode returns CLOSE for any code it does not
 * recognize.
 */
package com.alvario.easyview.ezview;

public enum FindCloseAction {
  CLOSE(0),
  PAGE_LAST(1),
  PAGE_LAST_FIRST(2);

  private int code = 0;

  private FindCloseAction(int code) {
    this.code = code;
  }

  public static FindCloseAction fromCode(int code) {
    for (FindCloseAction action : FindCloseAction.values()) {
      if (action.code == code) return action;
    }
    return CLOSE;
  }

  public int getCode() {
    return this.code;
  }
}

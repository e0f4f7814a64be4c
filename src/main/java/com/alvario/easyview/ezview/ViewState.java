package com.alvario.easyview.ezview;

// 검색 관련 정적 상태
public class ViewState {
  /** 현재 검색어. */
  public static String searchText = "";

  /**
   * -1 means no match is selected, and reset restores it.
   */
  public static int selectedIndex = -1;

  public static int matchCount = 0;

  /** 모든 값을 초기 상태로 되돌림. */
  public static void reset() {
    searchText = "";
    selectedIndex = -1;
    matchCount = 0;
  }
}

package com.alvario.easyview.other;

//==========================================
// 배열 정렬 방식 구분
//==========================================
public enum SortMode {
    /**
     * There is no numeric code. ordinal() follows this declaration order.
     */
    NONE,
    SORT,
    SORT_NAME
}

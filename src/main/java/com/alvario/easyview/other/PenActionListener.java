package com.alvario.easyview.other;

//==========================================
// 펜리모트 클릭 리스너 정의
// 하위 클래스에서 재정의해서 사용(기본 구현은 예외 발생)
//==========================================
public class PenActionListener {
    /**
     * Override every callback that can fire. The default throw null raises a NullPointerException.
     */
    public void onSwipeHorizontal(boolean pentip, float x) { throw null; }
    public void onSwipeVertical(boolean pentip, float y) { throw null; }
    public void onPenClick() { throw null; }
}

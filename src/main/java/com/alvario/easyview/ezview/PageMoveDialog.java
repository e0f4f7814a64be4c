/*
 * Switches a screen's page-move area between its normal controls and a page-number entry dialog,
 * and hands the typed page to a listener. showPageMove with bEnd true hides the controls, shows
 * the dialog and focuses the number field with the keyboard. With bEnd false, or after a valid
 * entry, resetPageMove restores the controls and hides the keyboard. One static flag, shared by
 * all callers, records whether the dialog is open, and the view-handling methods swallow
 * exceptions from missing views.
 */
package com.alvario.easyview.ezview;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.util.FileUtils;
import com.alvario.easyview.image.R;

public class PageMoveDialog {

  // 페이지 이동 대화상자가 표시 중인지 여부
  private static boolean pageDialogShown = false;

  /**
   * Closes the dialog and returns whether it had been visible, but returns false when layoutScreen
   * itself is not visible or an exception occurs.
   */
  public static boolean closePageMove(Context ctx, LinearLayout layoutScreen) {
    if (layoutScreen == null) return false;
    boolean isShown = false;
    try {
      LinearLayout layoutPageMove = layoutScreen.findViewById(R.id.layoutPageMove);
      LinearLayout layoutDialog = layoutScreen.findViewById(R.id.layoutPageMove_Dialog);
      isShown = FileUtils.isViewVisible(layoutDialog);
      resetPageMove(ctx, layoutScreen);
      boolean isVisible = FileUtils.isViewVisible(layoutScreen);
      if (isVisible == false) isShown = false;
    } catch (Exception e) {
      return false;
    }
    return isShown;
  }

  public static void resetPageMove(Context ctx, LinearLayout layoutScreen) {
    if (layoutScreen != null) {
      try {
        LinearLayout layoutPageMove = layoutScreen.findViewById(R.id.layoutPageMove);
        LinearLayout layoutDialog = layoutScreen.findViewById(R.id.layoutPageMove_Dialog);
        FileUtils.showView(layoutPageMove);
        FileUtils.hideView(layoutDialog);
        // 다이얼로그 입력란의 키보드를 숨김
        FileUtils.hideKeyboard(layoutScreen.findViewById(R.id.edPage_Dialog));
      } catch (Exception e) {
      }
    }
    // Hiding the keyboard for the context and clearing the flag run even when layoutScreen is
    // null.
    FileUtils.hideKeyboardFor(ctx);
    pageDialogShown = false;
  }

  public static boolean isPageDialogShown() {
    return pageDialogShown;
  }

  // 엔터 키를 눌렀을 때 페이지 이동 기능 실행
  private static boolean onPageEntered(
      PageSelectListener listener,
      int pageIndex,
      EditText edPage,
      int pageMax,
      Context ctx,
      LinearLayout layoutScreen,
      View view,
      int keyCode,
      KeyEvent event) {
    // Only Enter with a listener is handled; other keys return false, so the field still receives
    // them.
    if (keyCode == KeyEvent.KEYCODE_ENTER && listener != null) {
      try {
        // Typed numbers are 1-based: 3 with pageMax 5 gives index 2, accepted since 0 ≤ 2 < 5.
        // Entering 0, 6 or non-numeric text returns false and leaves the dialog open.
        int newIndex = Integer.parseInt(edPage.getText().toString()) - 1;
        if (newIndex >= 0 && newIndex < pageMax) {
          resetPageMove(ctx, layoutScreen);
          listener.onPageSelected(newIndex);
          return true;
        }
      } catch (Exception e) {
      }
    }
    return false;
  }

  public static void resetDialogShown() {
    pageDialogShown = false;
  }

  public static void showPageMove(
      Context ctx,
      LinearLayout layoutScreen,
      int pageIndex,
      int pageMax,
      boolean bEnd,
      PageSelectListener listener) {
    try {
      // With bEnd false this call closes entry mode instead of opening it.
      if (bEnd == false) resetPageMove(ctx, layoutScreen);
      else {
        pageDialogShown = true;
        LinearLayout layoutPageMove = layoutScreen.findViewById(R.id.layoutPageMove);
        LinearLayout layoutDialog = layoutScreen.findViewById(R.id.layoutPageMove_Dialog);
        FileUtils.hideView(layoutPageMove);
        FileUtils.showView(layoutDialog);
        layoutDialog.requestFocus();
        // 대화 모드: 페이지 이동 컨트롤을 숨기고 페이지 번호 입력을 표시
        EditText edPage = layoutDialog.findViewById(R.id.edPage_Dialog);
        if (edPage != null) {
          // The field shows pageIndex unchanged, while onPageEntered reads the typed text as
          // 1-based.
          FileUtils.setTextIfChanged(edPage, String.valueOf(pageIndex));
          FileUtils.setTextIfChanged(
              layoutDialog.findViewById(R.id.txtPageMax_Dialog),
              String.valueOf(pageMax));
          // Selecting all on focus, and again below, means typing replaces the old number rather
          // than adding to it.
          edPage.setSelectAllOnFocus(true);
          // API 21 이상에서 포커스 시 소프트웨어 키보드를 표시
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            edPage.setShowSoftInputOnFocus(true);
          }
          // The lambda captures this call's listener and pageMax, so each showPageMove replaces
          // the previous key listener with current bounds.
          edPage.setOnKeyListener(
              (view, keyCode, event) ->
                  onPageEntered(
                      listener, pageIndex, edPage, pageMax, ctx, layoutScreen, view, keyCode, event));
          edPage.requestFocus();
          edPage.selectAll();
          // 키보드를 명시적으로 표시
          FileUtils.showKeyboard(ctx, edPage);
        }
      }
    } catch (Exception e) {
    }
  }

  public interface PageSelectListener {
    void onPageSelected(int pageIndex);
  }
}

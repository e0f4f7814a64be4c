/*
 * Drives a four-digit passcode pad used to check, register and delete the app password.
 * showWithListener records the mode and listener in static fields and launches the pass dialog
 * activity. bind wires the pad's buttons onto the shared digit list. onDigitPressed judges each
 * fourth digit and finishes the hosting activity with result 2300, 2301 or 2302. onActivityResult
 * then acts on that result using the same static mode, so mode must still hold the flow's final
 * step when the result arrives. All state is static and shared by every call.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import com.alvario.easyview.actPassDialog;
import com.alvario.easyview.image.R;

import app.util.ActivityLauncher;
import app.util.FileUtils;

import activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class PassLockDialog {

    // =====================================================
    // 状態
    // =====================================================
    private static final List<String> digits = new ArrayList<>();

    /**
     * First entry of a new password, held while the user re-enters it in PASS_RE; updateTitles
     * clears it in every mode except PASS_RE.
     */
    private static String confirmPass = "";
    /**
     * Password to be saved when the activity returns 2301; onActivityResult reads it through
     * getPassText.
     */
    private static String passText = "";

    /**
     * Current step of the flow: set by showWithListener and bind, advanced by onDigitPressed and
     * updateTitles, and read again in onActivityResult.
     */
    private static PassMode mode = PassMode.CHECK;
    /**
     * Wrong entries in CHECK and CHECK_EXIT since the last bind; the third one ends the dialog
     * with 2302.
     */
    private static int failCount = 0;

    /**
     * Callback for the current flow, replaced on each showWithListener call; when it is null, a
     * passed check is stored through AppSettings.setPassCheckResult instead.
     */
    public static PassListener listener = null;

    /**
     * Concatenates the entered digits in order, e.g. 1,2,3,4 gives "1234", and gives "" when none
     * are entered.
     */
    public static String joinDigits() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.size(); i++) {
            sb.append(digits.get(i));
        }
        return sb.toString();
    }

    // =====================================================
    // モード
    // =====================================================
    public enum PassMode {
        /**
         * NEW first verifies the stored password; updateTitles turns it into PASS_NEW when no
         * password is stored, so first-time registration skips that step.
         */
        NEW(0),        // 登録（旧→新→再入力）
        PASS_NEW(1),   // 登録（新規）
        PASS_RE(2),    // 再入力
        DEL(3),        // 削除（旧確認）
        CHECK(4),      // チェック
        /**
         * Unlike CHECK, a third failure or any unrecognised result makes onActivityResult call
         * AppSettings.exitApp.
         */
        CHECK_EXIT(5); // チェック失敗で終了

        PassMode(int code) {}
    }


    public static String getPassText() {
        return passText;
    }

    public static PassMode getMode() {
        return mode;
    }

    // =====================================================
    // ボタン処理
    // =====================================================
    private static void onBackgroundClick(View v) {
        // 背景クリックは無視
    }

    /**
     * Bound to the PREV button (v2, which it hides). It clears the entry and restarts at NEW, so
     * from PASS_RE the user must verify the stored password again; updateTitles drops straight to
     * PASS_NEW when none is stored.
     */
    private static void reset(View v, View v2) {
        FileUtils.setViewVisibleOrInvisible(v2, false);
        digits.clear();
        passText = joinDigits();
        mode = PassMode.NEW;
        updateTitles(v);
        updateDots(v);
    }

    /**
     * v is the pad layout and v2 the pressed button, whose label is taken as the digit. Presses
     * after the fourth digit are ignored until the entry is cleared. The layout's context must be
     * an Activity, since the outcome finishes it with a result code.
     */
    private static void onDigitPressed(View v, BaseActivity act, View v2) {
        if (v2 instanceof Button) {
            String input = ((Button) v2).getText().toString();
            if (digits.size() < 4) {
                digits.add(input);
                updateDots(v);

                // ===============================
                // 4桁入力確定後の処理
                // ===============================
                if (digits.size() == 4) {
                    // NEW: the stored password must match before moving to PASS_NEW; a mismatch
                    // only clears the entry, with no retry limit.
                    if (mode == PassMode.NEW) {
                        if (joinDigits().equals(AppSettings.getPassword(v.getContext())) == true) {
                            digits.clear();
                            passText = "";
                            confirmPass = "";
                            mode = PassMode.PASS_NEW;
                            updateTitles(v);
                        } else {
                            FileUtils.showToastResource(act, R.string.msg_password_check_error);
                            digits.clear();
                            passText = "";
                            confirmPass = "";
                            updateDots(v);
                        }
                    } else if (mode == PassMode.PASS_NEW) {
                        // PASS_NEW: the first entry is kept in confirmPass, and mode becomes
                        // PASS_RE before updateTitles runs so that confirmPass is not cleared
                        // there.
                        passText = joinDigits();
                        confirmPass = passText;
                        digits.clear();
                        mode = PassMode.PASS_RE;
                        updateTitles(v);
                    } else if (mode == PassMode.PASS_RE) {
                        // 2301 makes onActivityResult save passText, taken from confirmPass: a
                        // mismatch (or a rebind) clears passText but keeps confirmPass, so only
                        // the confirmation is retried.
                        if (joinDigits().equals(confirmPass)) {
                            passText = confirmPass;
                            ((Activity) v.getContext()).setResult(2301);
                            ((Activity) v.getContext()).finish();
                        } else {
                            FileUtils.showToastResource(act, R.string.msg_password_check_error);
                            digits.clear();
                            passText = "";
                            updateDots(v);
                        }
                    } else if (
                        (mode == PassMode.CHECK) ||
                        (mode == PassMode.CHECK_EXIT) ||
                        (mode == PassMode.DEL)
                    ) {
                        // CHECK, CHECK_EXIT and DEL all compare against the stored password; a
                        // match returns 2300, and onActivityResult decides by mode whether that
                        // means deletion or a passed check.
                        if (joinDigits().equals(AppSettings.getPassword(v.getContext())) == true) {
                            digits.clear();
                            passText = "";
                            confirmPass = "";
                            ((Activity) v.getContext()).setResult(2300);
                            ((Activity) v.getContext()).finish();
                        } else {
                            FileUtils.showToastResource(act, R.string.msg_password_check_error);
                            digits.clear();
                            passText = "";
                            confirmPass = "";
                            // DEL retries without limit, and through the short-circuit it never
                            // increments failCount. In the other two modes failCount goes to 1 and
                            // 2 with a retry, and the third wrong entry finishes with 2302.
                            if (
                                (mode == PassMode.DEL) ||
                                ((++failCount) < 3)
                            ) {
                                updateDots(v);
                            } else {
                                ((Activity) v.getContext()).setResult(2302);
                                ((Activity) v.getContext()).finish();
                            }
                        }
                    }

                }

            }



        }
    }

    /**
     * Bound to the Del button; it empties the whole entry rather than removing the last digit.
     */
    private static void clearDigits(View v, View v2) {
        digits.clear();
        updateDots(v);
    }

    // =====================================================
    // Activity Result
    // =====================================================
    private static void onActivityResult(BaseActivity act, ActivityResult result) {
        // The outcome depends on the static mode saved when the dialog was shown or later changed
        // by bind and onDigitPressed.
        try {
            int resultCode = result.getResultCode();

            final int RESULT_OK_CHECK = 2300; // チェック成功（DELは削除完了）
            final int RESULT_OK_REG = 2301; // 登録成功
            final int RESULT_FAIL_CHECK = 2302; // チェック失敗（3回）

            if (resultCode == RESULT_OK_CHECK) {
                // Result 2300 in DEL means the stored password was verified, so the password is
                // removed and settings are persisted here.
                if (mode == PassMode.DEL) {
                    AppSettings.deletePassword();
                    AppSettings.save(act);
                    FileUtils.showToastResource(act, R.string.msg_password_del_ok);
                } else {
                    // チェック成功
                    if (listener != null) {
                        listener.onSuccess();
                    } else {
                        // With no listener, the check result is recorded in AppSettings for other
                        // code to read.
                        AppSettings.setPassCheckResult(RESULT_OK_CHECK);
                    }
                }                
            } else if (resultCode == RESULT_FAIL_CHECK) {
                // A third failure ends the app only in CHECK_EXIT; in CHECK nothing further
                // happens.
                if (mode == PassMode.CHECK_EXIT) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    AppSettings.exitApp(act);
                }
            } else if (resultCode == RESULT_OK_REG) {
                // Saves passText, which PASS_RE set from confirmPass just before finishing with
                // 2301.
                AppSettings.savePassword(getPassText());
                AppSettings.save(act);
                FileUtils.showToastResource(act, R.string.msg_password_reg_ok);

                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                // Any other result, such as RESULT_CANCELED when the activity closes without
                // setting a code, also ends the app only in CHECK_EXIT.
                if (mode == PassMode.CHECK_EXIT) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    AppSettings.exitApp(act);
                }
            }
        } catch (Exception e) {}
        
    }

    /**
     * Fills the entry from text only when the number that FileUtils.extractNumberWithSign extracts
     * equals the whole text; otherwise, or for empty text, the entry is just cleared. Each
     * character becomes one digit, and no four-digit limit applies here.
     */
    public static void setDigits(String text) {
        String numeric = FileUtils.extractNumberWithSign(text, false);
        if (
            text.isEmpty() ||
            numeric.isEmpty() ||
            text.equals(numeric) == false
        ) {
            digits.clear();        
        } else {
            digits.clear();        
            for (int i = 0; i < text.length(); i++) {
                digits.add(text.substring(i, i + 1));
            }
        }
    }

    /**
     * onSuccess fires after a passed check or a saved registration, and onCancel fires before the
     * app exits in CHECK_EXIT; a successful DEL calls neither.
     */
    public interface PassListener {
        void onSuccess();
        void onCancel();
    }

    // =====================================================
    // バインド
    // =====================================================
    public static void bind(BaseActivity act, View v, PassMode pMode) {
        // Wires the pad layout v for pMode and starts a fresh entry with failCount back at zero.
        if (act == null) {
            return;
        }

        if (v == null) {
            return;
        }

        FileUtils.showView(v);
        digits.clear();
        passText = "";
        failCount = 0;

        // A layout without the PREV button stops binding here, before mode changes, leaving every
        // button unwired.
        Button btnPrev = v.findViewById(R.id.btnNum_Prev);
        if (btnPrev == null) {
            return;
        }

        mode = pMode;
        updateTitles(v);

        // ===========================
        // 背景クリックガード
        // ===========================
        v.setOnClickListener(v2 -> onBackgroundClick(v2));

        // ===========================
        // PREV ボタン
        // ===========================
        btnPrev.setOnClickListener(v2 -> reset(v, v2));

        // ===========================
        // 数字ボタン
        // ===========================
        View.OnClickListener digitListener = v2 -> onDigitPressed(v, act, v2);
        // Both listeners capture v, so every press updates the dots of this layout.
        View.OnClickListener clearListener = v2 -> clearDigits(v, v2);

        final Button[] buttons = {
            v.findViewById(R.id.btnNum_0),
            v.findViewById(R.id.btnNum_1),
            v.findViewById(R.id.btnNum_2),
            v.findViewById(R.id.btnNum_3),
            v.findViewById(R.id.btnNum_4),
            v.findViewById(R.id.btnNum_5),
            v.findViewById(R.id.btnNum_6),
            v.findViewById(R.id.btnNum_7),
            v.findViewById(R.id.btnNum_8),
            v.findViewById(R.id.btnNum_9),
        };

        // A missing digit button stops the loop, leaving that button, the later ones and the Del
        // button unwired.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == null) {
                return;
            }
            buttons[i].setOnClickListener(digitListener);
        }

        Button btnDel = v.findViewById(R.id.btnNum_Del);
        if (btnDel != null) {
            btnDel.setOnClickListener(clearListener);
        }

    }

    // =====================================================
    // 起動
    // =====================================================
    public static void show(BaseActivity act, ActivityLauncher L, PassMode pMode) {
        // Same as showWithListener with no listener, so a passed check is recorded through
        // AppSettings.setPassCheckResult.
        showWithListener(act, L, pMode, null);
    }
    public static void showWithListener(BaseActivity act, ActivityLauncher L, PassMode pMode,
                                        PassListener l) {
        try {
            // Cleared first so that an early return below never leaves the previous flow's
            // listener attached.
            listener = null;

            if (act == null) {
                return;
            }

            // Checking or deleting is skipped when no password is stored: no activity starts and
            // no callback fires. NEW and PASS_NEW still proceed.
            if (
                (AppSettings.getPassword(act).isEmpty() == true) &&
                (
                    (pMode == PassMode.CHECK) ||
                    (pMode == PassMode.CHECK_EXIT) ||
                    (pMode == PassMode.DEL)
                )
            ) {
                return;
            }

            // Set before launching, since onActivityResult reads mode when the activity returns.
            mode = pMode;
            listener = l;

            Intent intent = new Intent(act, actPassDialog.class);
            try {
                // Without a launcher, one is made from act for this launch.
                L = (L == null) ? new ActivityLauncher(act) : L;
                L.launch(intent, result -> onActivityResult(act, result));
            } catch (Exception e) {}

            // Runs after the launch attempt, even when launching threw.
            AppSettings.onPassDialogShown(act);
        } catch (Exception e) {}
        
    }

    // =====================================================
    // 表示更新
    // =====================================================
    private static void updateTitles(View v) {
        // Refreshes the dots, resolves NEW and DEL against the stored password, then sets the
        // title and message for the mode.
        if (v == null) {
            return;
        }

        updateDots(v);

        String oldPassword = AppSettings.getPassword(v.getContext());
        // With no stored password there is nothing to verify, so registration starts at PASS_NEW;
        // DEL in that case leaves the labels unchanged.
        if (mode == PassMode.NEW) {
            if (oldPassword.isEmpty()) {
                mode = PassMode.PASS_NEW;
            }
        } else if (mode == PassMode.DEL) {
            if (oldPassword.isEmpty()) {
                return;
            }
        }

        Button btnPrev = v.findViewById(R.id.btnNum_Prev);
        if (btnPrev == null) {
            return;
        }
        // PREV is hidden in every mode except PASS_RE, where it lets the user restart
        // registration.
        FileUtils.setViewVisibleOrInvisible(btnPrev, false);

        if (
            (mode == PassMode.CHECK) ||
            (mode == PassMode.CHECK_EXIT)
        ) {
            confirmPass = "";
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Title), R.string.password_check);
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req);
        } else if (mode == PassMode.DEL) {
            confirmPass = "";
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Title), R.string.password_del);
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_cur);
        } else if (mode == PassMode.NEW) {
            confirmPass = "";
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Title), R.string.password_check);
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_cur);
        } else if (mode == PassMode.PASS_NEW) {
            confirmPass = "";
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Title), R.string.password_setting);
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_new);
        } else if (mode == PassMode.PASS_RE) {
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Title), R.string.password_setting);
            FileUtils.setTextRes(v.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_re);
            FileUtils.setViewVisibleOrInvisible(btnPrev, true);
        }
    }

    /**
     * Shows one "*" per entered digit in the four slots and blanks the rest; if any slot view is
     * missing, nothing changes. Digits beyond four, possible through setDigits, are not shown.
     */
    public static void updateDots(View v) {
        if (v == null) {
            return;
        }

        TextView p1 = v.findViewById(R.id.txtPass1);
        TextView p2 = v.findViewById(R.id.txtPass2);
        TextView p3 = v.findViewById(R.id.txtPass3);
        TextView p4 = v.findViewById(R.id.txtPass4);

        if (
            (p1 == null) ||
            (p2 == null) ||
            (p3 == null) ||
            (p4 == null)
        ) {
            return;
        }

        TextView[] pass = new TextView[4];
        pass[0] = p1;
        pass[1] = p2;
        pass[2] = p3;
        pass[3] = p4;

        for (int i = 0; i < digits.size(); i++) {
            if (i < 4) {
                pass[i].setText("*");
            } else {
                break;
            }
        }

        // Starts after the last entered digit, so with four or more digits it does nothing.
        for (int i = digits.size(); i < 4; i++) {
            pass[i].setText("");
        }

    }
}

/*
 * Shows a passcode entry screen as its own activity. onCreate initializes app settings and the
 * window, inflates the layout and binds PassLockDialog to it. It then sets RESULT_CANCELED as the
 * default result, which stays unless another setResult call replaces it. The digits typed so far
 * survive recreation: onSaveInstanceState stores them under "cur_pass_input" and setupView puts
 * them back into PassLockDialog. On pause the screen cancels toasts and dismisses every
 * BaseDialog; on resume it clears StoragePaths.initialized before AppSettings.onActivityResume
 * runs.
 */
package com.alvario.easyview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import app.settings.AppSettings;
import app.settings.PassLockDialog;
import app.settings.StoragePaths;
import app.settings.ThemeHelper;
import app.util.FileType;
import app.util.FileUtils;

import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.image.R;

import activity.BaseActivity;

public class actPassDialog extends BaseActivity {

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        AppSettings.initActivity(this);
        AppSettings.initWindow(this);
        AppSettings.applyDisplayMode(this, null, null, FileType.NONE);

        setContentView(R.layout.activity_dialog_pass);
        setupView(savedInstanceState);

        // Set after setupView, so this is only the starting result; a later setResult call from
        // the passcode logic takes its place.
        setResult(RESULT_CANCELED);
    }

    private void setupView(Bundle savedInstanceState) {

        AppSettings.onActivityResume(this);
        applyTheme(true);

        // Any failure while finding or binding the pass view is swallowed, which leaves the layout
        // shown with no input handling.
        try {
            View passView = findViewById(R.id.layoutPassDialog);
            PassLockDialog.bind(this, passView, PassLockDialog.getMode());

            // Only true when the activity is recreated. The restored digits are pushed back first
            // and the dots are redrawn afterwards, so their count matches the restored input.
            if (savedInstanceState != null) {
                String keep = savedInstanceState.getString("cur_pass_input", "");
                PassLockDialog.setDigits(keep);
                PassLockDialog.updateDots(passView);
            }

        } catch (Exception ignore) {
        }

    }

    private void applyTheme(boolean focusMode) {
        ThemeHelper.applyStoredTheme(this, focusMode);

        getWindow().setBackgroundDrawableResource(ThemeHelper.activeColors.windowBackground);
        getWindow().setBackgroundDrawableResource(ThemeHelper.activeColors.windowBackground);

        ThemeHelper.setTextColorsById(this, R.color.color_white, R.id.txtDialog_Pass_Title);
        ThemeHelper.setTextColorsById(this, R.color.color_white_help, R.id.txtDialog_Pass_Msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is told about the cancel before default key handling runs; the key is not
        // consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (PassLockDialog.listener != null) {
                PassLockDialog.listener.onCancel();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        FileUtils.cancelToast();
        AppSettings.onActivityPause(this);
        BaseDialog.dismissAll();
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        StoragePaths.initialized = false;
        AppSettings.onActivityResume(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in setupView, or the partial input is lost on
        // recreation.
        outState.putString("cur_pass_input", PassLockDialog.joinDigits());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Avoids reapplying the display mode while the activity is closing.
        if (isFinishing())
            return;

        AppSettings.applyDisplayMode(this, null, null, FileType.NONE);

        if (hasFocus) {
            AppSettings.onActivityFocused(this);
        }
    }


}

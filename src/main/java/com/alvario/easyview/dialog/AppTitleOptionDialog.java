/*
 * Runs a dark-themed options dialog with one switch and six checkboxes that decide which parts of
 * the title bar are shown. The constructor loads seven boolean fields from AppSettings, ticks the
 * matching controls, and wires each control's click to a handler that copies its checked state
 * back into its field. Nothing is written to AppSettings here. On OK the pending values go to the
 * listener's onApply, and both Cancel and backing out call onClosed. Exceptions thrown by the
 * listener are caught and dropped.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import activity.BaseActivity;
import app.settings.AppSettings;
import com.alvario.easyview.image.R;

public class AppTitleOptionDialog extends BaseDialog {
    /**
     * One static theme, so every instance of this dialog uses the dark style.
     */
    private static final DialogTheme theme = DialogTheme.DARK;

    private final AppTitleOptionListener titleListener;
    /**
     * These initial values are replaced in the constructor by the stored settings. From then on
     * the fields hold the pending choices until OK is pressed.
     */
    private boolean titleBarShown = true, batteryShown = true, timeShown = true, fileNameShown = true, timeUsedShown = false, overlayShown = false, bottomShown = false;

    @SuppressLint("InflateParams")
    public AppTitleOptionDialog(BaseActivity callback, AppTitleOptionListener listener) {
        super(callback, R.layout.dialog_option_app_title, 0, theme, false);
        titleListener = listener;

        // The setting is read before the view lookup. If the control is missing from the layout,
        // the field still carries the stored value and is reported unchanged on OK.
        titleBarShown = AppSettings.isTitleBarShown();
        SwitchCompat chkTitleBarShow = contentView.findViewById(R.id.chkTitleBar_Show);
        if (chkTitleBarShow != null) {
            chkTitleBarShow.setChecked(titleBarShown);
            // A click listener runs after the switch has toggled, so isChecked already returns the
            // new state when the handler copies it.
            chkTitleBarShow.setOnClickListener(view -> toggleTitleBar(chkTitleBarShow, view));
        }

        batteryShown = AppSettings.isBatteryShown();
        CheckBox chkTitleBarBattery = contentView.findViewById(R.id.chkTitleBar_Battery);
        if (chkTitleBarBattery != null) {
            chkTitleBarBattery.setChecked(batteryShown);
            chkTitleBarBattery.setOnClickListener(view -> toggleBattery(chkTitleBarBattery, view));
        }

        timeShown = AppSettings.isTimeShown();
        CheckBox chkTitleBarTime = contentView.findViewById(R.id.chkTitleBar_Time);
        if (chkTitleBarTime != null) {
            chkTitleBarTime.setChecked(timeShown);
            chkTitleBarTime.setOnClickListener(view -> toggleTime(chkTitleBarTime, view));
        }

        fileNameShown = AppSettings.isFileNameShown();
        CheckBox chkTitleBarFile = contentView.findViewById(R.id.chkTitleBar_FileName);
        if (chkTitleBarFile != null) {
            chkTitleBarFile.setChecked(fileNameShown);
            chkTitleBarFile.setOnClickListener(view -> toggleFileName(chkTitleBarFile, view));
        }

        timeUsedShown = AppSettings.isTimeUsedShown();
        CheckBox chkTitleBarTimeUsed = contentView.findViewById(R.id.chkTitleBar_TimeUsed);
        if (chkTitleBarTimeUsed != null) {
            chkTitleBarTimeUsed.setChecked(timeUsedShown);
            chkTitleBarTimeUsed.setOnClickListener(view -> toggleTimeUsed(chkTitleBarTimeUsed, view));
        }

        overlayShown = AppSettings.isOverlayShown();
        CheckBox chkTitleBarOverlay = contentView.findViewById(R.id.chkTitleBar_Overlay);
        if (chkTitleBarOverlay != null) {
            chkTitleBarOverlay.setChecked(overlayShown);
            chkTitleBarOverlay.setOnClickListener(view -> toggleOverlay(chkTitleBarOverlay, view));
        }

        bottomShown = AppSettings.isBottomShown();
        CheckBox chkTitleBarBottom = contentView.findViewById(R.id.chkTitleBar_Bottom);
        if (chkTitleBarBottom != null) {
            chkTitleBarBottom.setChecked(bottomShown);
            chkTitleBarBottom.setOnClickListener(view -> toggleBottom(chkTitleBarBottom, view));
        }

        // The dialog has three exits: OK applies the choices, while Cancel and a cancel (back or
        // outside touch) only report closing.
        dialog = this.getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onConfirm(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegative(dialog, which))
                .setOnCancelListener( dialog -> onCancelled(dialog) )
                .create();
        // The inflated layout, with its controls already wired, becomes the dialog body.
        dialog.setView(contentView);
    } // AppTitleOptionDialog

    private void toggleTitleBar(SwitchCompat chkTitleBarShow, View view) {
        titleBarShown = chkTitleBarShow.isChecked();
    }

    private void toggleBattery(CheckBox chkTitleBarBattery, View view) {
        batteryShown = chkTitleBarBattery.isChecked();
    }

    private void toggleTime(CheckBox chkTitleBarTime, View view) {
        timeShown = chkTitleBarTime.isChecked();
    }

    private void toggleFileName(CheckBox chkTitleBarFile, View view) {
        fileNameShown = chkTitleBarFile.isChecked();
    }

    private void toggleTimeUsed(CheckBox chkTitleBarTimeUsed, View view) {
        timeUsedShown = chkTitleBarTimeUsed.isChecked();
    }

    private void toggleOverlay(CheckBox chkTitleBarOverlay, View view) {
        overlayShown = chkTitleBarOverlay.isChecked();
    }

    private void toggleBottom(CheckBox chkTitleBarBottom, View view) {
        bottomShown = chkTitleBarBottom.isChecked();
    }

    private void onConfirm(DialogInterface dialog, int which) {
        try {
            if (titleListener != null) {
                // The arguments follow the interface order (time, timeUsed, fileName), not the
                // field declaration order. Keep that order if either side changes.
                titleListener.onApply(this, titleBarShown, batteryShown, timeShown, timeUsedShown, fileNameShown, overlayShown, bottomShown);
            }
        }
        catch (Exception ex) {
        }
    } // onConfirm

    private void onNegative(DialogInterface dialog, int which) {
        try {
            if (titleListener != null) {
                // Cancel and the cancel listener both end in onClosed, so the listener gets the
                // same signal whichever way the user backs out.
                titleListener.onClosed(this);
            }
        }
        catch (Exception ex) {
        }
    } // onNegative

    private void onCancelled(DialogInterface dialog) {
        try {
            if (titleListener != null) {
                titleListener.onClosed(this);
            }
        }
        catch (Exception ex) {
        }
    } // onCancelled

    /**
     * The caller gets either one onApply carrying all seven flags or an onClosed, depending on how
     * the dialog ends.
     */
    public interface AppTitleOptionListener {
        void onApply(AppTitleOptionDialog dialog, boolean titleBar, boolean battery, boolean time, boolean timeUsed, boolean fileName, boolean overlay, boolean bottom);
        void onClosed(AppTitleOptionDialog dialog);
    }
}

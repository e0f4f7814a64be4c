/*
 * Lets the user pick which parts of a configuration backup to restore and hands the choices to a
 * RestoreListener as one DisplayFlags object. setupViews stores that object, sets each checkbox
 * from one of its fields and wires each checkbox to write its state back into the same field, then
 * builds the dialog. The Restore button passes the object to onRestore, while Cancel and
 * cancelling the dialog call onCancel. Unchecking the Device box also clears the DevicePass box
 * and its flag.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import com.alvario.easyview.image.R;

import app.settings.AppSettings;
import app.settings.DisplayFlags;
import app.util.FileUtils;
import activity.BaseActivity;

/**
 * 복원할 항목을 선택하는 대화상자
 */
@SuppressWarnings("unused")
public class RestoreDialog extends BaseDialog {
    private static final DialogTheme theme = DialogTheme.DARK;
    private final RestoreListener listener;
    /**
     * Shared between setupViews and every checkbox handler. setupViews assigns it before wiring
     * any box, so it is set by the time a handler can run.
     */
    private DisplayFlags options = null;

    /**
     * RestoreDialog 생성자
     *
     * @param activity BaseActivity
     * @param listener RestoreDialog.RestoreListener 인스턴스
     */
    @SuppressLint("InflateParams")
    public RestoreDialog(BaseActivity activity, RestoreListener listener) {
        super(activity, R.layout.dialog_option_config_restore, R.id.layoutBannerMain, theme, false);
        this.listener = listener;
        // Starts from a new DisplayFlags(true). The flags the user edits are this very object, and
        // onRestore later receives it.
        setupViews(activity, new DisplayFlags(true), listener);
    }

    /**
     * Each box handler copies its checked state into exactly one DisplayFlags field: App to
     * visible, TextView to enabled, ImageView to anchored, History to persistent, Favor to
     * animated, Bookmark to focusable, DevicePass to locked and Device to interactive.
     */
    private void onAppChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.visible = checked;
    }

    private void onTextChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.enabled = checked;
    }

    private void onImageChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.anchored = checked;
    }

    private void onHistoryChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.persistent = checked;
    }

    private void onFavorChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.animated = checked;
    }

    private void onBookmarkChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.focusable = checked;
    }

    private void onDevicePassChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        options.locked = checked;
    }

    // Unchecking the device option also unchecks the device password option
    private void onDeviceChecked(CheckBox chk1, CheckBox chk2, View v) {
        boolean checked = chk1.isChecked();
        options.interactive = checked;
        // chk2 is null when the layout has no device-password box. setChecked does not fire the
        // click listener, so options.locked is cleared here along with the box.
        if (!checked && chk2 != null) {
            chk2.setChecked(false);
            options.locked = false;
        }
    }

    /**
     * Listener exceptions are swallowed. The flags passed are the live object the handlers have
     * been editing, not a copy.
     */
    private void onRestoreClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) listener.onRestore(this, options);
        } catch (Exception ignored) {
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) listener.onCancel(this);
        } catch (Exception ignored) {
        }
    }

    private void onCancelled(DialogInterface dialog) {
        try {
            if (listener != null) listener.onCancel(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * dismiss() does not fire the cancel listener, so this close button reports neither onRestore
     * nor onCancel.
     */
    private void onCloseClicked(View v) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each call replaces options with the given object, reseeds the boxes from it, rewires their
     * handlers and builds a new dialog.
     */
    public void setupViews(final BaseActivity activity, final DisplayFlags options, final RestoreListener listener) {
        this.options = options;
        CheckBox chkApp = contentView.findViewById(R.id.chkConfigBackup_App);
        if (chkApp != null) {
            chkApp.setChecked(this.options.visible);
            chkApp.setOnClickListener(v -> onAppChecked(chkApp, v));
        }
        CheckBox chkText = contentView.findViewById(R.id.chkConfigBackup_TextView);
        // A disabled viewer only hides its box. The box is still seeded and wired, so its flag
        // keeps its value and still reaches onRestore.
        if (!AppSettings.isTextViewEnabled()) {
            FileUtils.hideView(chkText);
        }
        if (chkText != null) {
            chkText.setChecked(this.options.enabled);
            chkText.setOnClickListener(v -> onTextChecked(chkText, v));
        }
        CheckBox chkImage = contentView.findViewById(R.id.chkConfigBackup_ImageView);
        if (!AppSettings.isImageViewEnabled()) {
            FileUtils.hideView(chkImage);
        }
        if (chkImage != null) {
            chkImage.setChecked(this.options.anchored);
            chkImage.setOnClickListener(v -> onImageChecked(chkImage, v));
        }
        CheckBox chkHistory = contentView.findViewById(R.id.chkConfigBackup_History);
        if (chkHistory != null) {
            chkHistory.setChecked(this.options.persistent);
            chkHistory.setOnClickListener(v -> onHistoryChecked(chkHistory, v));
        }
        CheckBox chkFavor = contentView.findViewById(R.id.chkConfigBackup_Favor);
        if (chkFavor != null) {
            chkFavor.setChecked(this.options.animated);
            chkFavor.setOnClickListener(v -> onFavorChecked(chkFavor, v));
        }
        CheckBox chkBookmark = contentView.findViewById(R.id.chkConfigBackup_Bookmark);
        if (chkBookmark != null) {
            chkBookmark.setChecked(this.options.focusable);
            chkBookmark.setOnClickListener(v -> onBookmarkChecked(chkBookmark, v));
        }
        // The DevicePass box is looked up before the Device box so that the Device handler can
        // capture it. If it is absent, the Device handler receives null and only updates
        // interactive.
        CheckBox chkDevicePass = contentView.findViewById(R.id.chkConfigBackup_DevicePass);
        if (chkDevicePass != null) {
            chkDevicePass.setChecked(this.options.locked);
            chkDevicePass.setOnClickListener(v -> onDevicePassChecked(chkDevicePass, v));
        }
        CheckBox chkDevice = contentView.findViewById(R.id.chkConfigBackup_Device);
        if (chkDevice != null) {
            chkDevice.setChecked(this.options.interactive);
            chkDevice.setOnClickListener(v -> onDeviceChecked(chkDevice, chkDevicePass, v));
        }
        // dialog
        dialog = getBuilder()
                .setPositiveButton(R.string.cfg_restore, (dialog, which) -> onRestoreClicked(dialog, which))
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setOnCancelListener(dialog -> onCancelled(dialog))
                .create();
        dialog.setView(contentView);
        // btnFolderListClose
        ImageButton btn = contentView.findViewById(R.id.btnFolderListClose);
        if (btn != null) {
            btn.setOnClickListener(v -> onCloseClicked(v));
        }
    }

    /**
     * 복원 Dialog 콜백 인터페이스
     */
    public interface RestoreListener {
        /**
         * Called with the options object as it stands at the moment Restore is pressed.
         */
        boolean onRestore(RestoreDialog dialog, DisplayFlags options);

        void onCancel(RestoreDialog dialog);
    }

}

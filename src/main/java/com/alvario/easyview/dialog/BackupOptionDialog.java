/*
 * Shows a dialog of check boxes that chooses what a backup includes. The dialog works on a new
 * DisplayFlags filled by copyFrom from AppSettings.getBackupFlags(), so toggles change that
 * instance and not the one the settings returned. Each check box is tied to one boolean field, and
 * its click handler writes the box's checked state back into that field. The positive button hands
 * the edited flags to BackupListener.onConfirm, while the negative button and a cancel both call
 * onDismiss. Listener exceptions are swallowed.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import app.settings.AppSettings;
import app.settings.DisplayFlags;
import app.util.FileUtils;

import activity.BaseActivity;

import com.alvario.easyview.image.R;

public class BackupOptionDialog extends BaseDialog {

    private static final DialogTheme theme = DialogTheme.DARK;

    /**
     * onConfirm receives the edited flags; onDismiss is called both for the Cancel button and for
     * a dialog cancel such as the back key.
     */
    public interface BackupListener {
        void onDismiss(BackupOptionDialog dlg);
        boolean onConfirm(BackupOptionDialog dlg, DisplayFlags settings);
    }

    /**
     * May be null; every handler checks it before calling.
     */
    private final BackupListener listener2;
    /**
     * Holds the flags being edited. It is assigned in init and changed in place by the check-box
     * handlers.
     */
    private DisplayFlags settings = null;

    @SuppressLint("InflateParams")
    public BackupOptionDialog(BaseActivity activity, BackupListener listener) {
        super(activity, R.layout.dialog_option_config_backup, R.id.layoutBannerMain, theme, false);

        this.listener2 = listener;
        DisplayFlags initState = new DisplayFlags();
        initState.copyFrom(AppSettings.getBackupFlags());
        // init is public, so calling it again replaces settings, rebinds every box and builds a
        // new AlertDialog over the same contentView.
        init(activity, initState, listener);
    }

    public void init(BaseActivity activity, DisplayFlags flags, BackupListener listener) {

        this.settings = flags;

        // The field names do not match the labels. The mapping is: App to visible, TextView to
        // enabled, ImageView to anchored, History to persistent, Favor to animated, Bookmark to
        // focusable, Device to interactive, DevicePass to locked.
        CheckBox chkApp = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_App);

        if (chkApp != null) {
            chkApp.setChecked(this.settings.visible);
            chkApp.setOnClickListener(v -> onAppChecked(chkApp, v));
        }

        CheckBox chkTextView = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_TextView);
        // Hiding the box does not unbind it: it is still set from settings.enabled and still
        // writes to it, so that flag keeps its copied value while the box is invisible.
        if (!AppSettings.isTextViewerEnabled()) {
            FileUtils.hideView(chkTextView);
        }
        if (chkTextView != null) {
            chkTextView.setChecked(this.settings.enabled);
            chkTextView.setOnClickListener(v -> onTextViewChecked(chkTextView, v));
        }

        CheckBox chkImageView = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_ImageView);
        if (!AppSettings.isImageViewerEnabled()) {
            FileUtils.hideView(chkImageView);
        }
        if (chkImageView != null) {
            chkImageView.setChecked(this.settings.anchored);
            chkImageView.setOnClickListener(v -> onImageViewChecked(chkImageView, v));
        }

        CheckBox chkHistory = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_History);
        if (chkHistory != null) {
            chkHistory.setChecked(this.settings.persistent);
            chkHistory.setOnClickListener(v -> onHistoryChecked(chkHistory, v));
        }

        CheckBox chkFavor = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_Favor);
        if (chkFavor != null) {
            chkFavor.setChecked(this.settings.animated);
            chkFavor.setOnClickListener(v -> onFavorChecked(chkFavor, v));
        }

        CheckBox chkBookmark = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_Bookmark);
        if (chkBookmark != null) {
            chkBookmark.setChecked(this.settings.focusable);
            chkBookmark.setOnClickListener(v -> onBookmarkChecked(chkBookmark, v));
        }

        CheckBox chkDevice = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_Device);
        if (chkDevice != null) {
            chkDevice.setChecked(this.settings.interactive);
            chkDevice.setOnClickListener(v -> onDeviceChecked(chkDevice, v));
        }

        CheckBox chkDevicePass = (CheckBox) contentView.findViewById(R.id.chkConfigBackup_DevicePass);
        if (chkDevicePass != null) {
            chkDevicePass.setChecked(this.settings.locked);
            chkDevicePass.setOnClickListener(v -> onDevicePassChecked(chkDevicePass, v));
        }


        // The dialog is built only after every box is bound; contentView is attached to the
        // created dialog rather than to the builder.
        dialog = getBuilder()
                .setPositiveButton(R.string.cfg_backup, (dialog, which) -> onConfirmClicked(dialog, which))
                .setNegativeButton(R.string.btn_cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                .setOnCancelListener(dialog -> onDialogCancel(dialog))
                .create();
        dialog.setView(contentView);

        // This close button calls dismiss and not cancel, so neither listener callback runs when
        // the dialog is closed this way.
        ImageButton btnFolderClose = (ImageButton) contentView.findViewById(R.id.btnFolderListClose);
        if (null != btnFolderClose) {
            btnFolderClose.setOnClickListener(v -> onCloseClicked(v));
        }
    }

    /**
     * The boolean from onConfirm is not used; as an AlertDialog button, this one closes the dialog
     * after the click whatever the listener returns.
     */
    private void onConfirmClicked(DialogInterface dialog, int which) {
        try {
            if (this.listener2 != null) {
                this.listener2.onConfirm(this, this.settings);
            }
        } catch (Exception ignore) {
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        try {
            if (this.listener2 != null) {
                this.listener2.onDismiss(this);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Reached on back press or an outside-touch cancel; it reports the same way as the Cancel
     * button.
     */
    private void onDialogCancel(DialogInterface dialog) {
        try {
            if (this.listener2 != null) {
                this.listener2.onDismiss(this);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Runs after the click has already toggled the box, so isChecked is the new state. The other
     * handlers below work the same way.
     */
    private void onAppChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.visible = newState;
    }

    private void onTextViewChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.enabled = newState;
    }

    private void onImageViewChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.anchored = newState;
    }

    private void onHistoryChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.persistent = newState;
    }

    private void onFavorChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.animated = newState;
    }

    private void onBookmarkChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.focusable = newState;
    }

    private void onDeviceChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.interactive = newState;
    }

    private void onDevicePassChecked(CheckBox chkEl, View v) {
        boolean newState = chkEl.isChecked();
        this.settings.locked = newState;
    }

    private void onCloseClicked(View view) {
        try {
            dialog.dismiss();
        } catch (Exception ignore) {
        }
    }

}

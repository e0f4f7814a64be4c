/*
 * Runs a dark-themed dialog for editing a memo string. The incoming value is decoded for display,
 * and a re-encoded copy is kept as the baseline for comparison. On OK the trimmed text is encoded,
 * and onSave fires only when it differs from that baseline. Otherwise, and on Cancel or a cancel,
 * onClose fires. When shown, the dialog focuses the field and opens the keyboard.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.os.Build;

import activity.BaseActivity;
import app.settings.AppSettings;
import app.util.FileUtils;
import com.alvario.easyview.image.R;
import com.google.android.material.textfield.TextInputEditText;

public class MemoDialog extends BaseDialog {
    private static final DialogTheme theme = DialogTheme.DARK;

    private final MemoListener memoListener;
    /**
     * originalMemo holds the encoded baseline. memo holds the decoded text until OK replaces it
     * with the encoded result.
     */
    public String originalMemo = "", memo = "";
    private TextInputEditText edMemo = null;

    public MemoDialog(BaseActivity callback, String memoValue, MemoListener listener) {
        super(callback, R.layout.dialog_memo, 0, theme, false);
        memoListener = listener;

        // A null memo is treated as empty.
        if (memoValue == null) {
            memoValue = "";
        }
        originalMemo = memo = AppSettings.decodeMemo(memoValue);
        // The baseline is re-encoded from the decoded text so that it has the same form onPositive
        // produces, rather than the raw input.
        originalMemo = AppSettings.encodeMemo(memo);

        edMemo = contentView.findViewById(R.id.edMemo);
        if (edMemo != null) {
            edMemo.setText(memo);
            try {
                edMemo.setSelectAllOnFocus(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
                    edMemo.setShowSoftInputOnFocus(true);
                }
                edMemo.requestFocus();
            }
            catch (Exception ignored) {
            }
        }

        dialog = this.getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositive(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegative(dialog, which))
                .setOnCancelListener( dialog -> onCancelled(dialog) )
                .create();
        dialog.setView(contentView);
        // Fills BaseDialog's listener so the field can take focus once the dialog is shown.
        this.listener = new DialogListener() {
            @Override
            public void onShow(BaseDialog dialog) {
                try {
                    if (edMemo != null) {
                        edMemo.setSelected(true);
                        edMemo.requestFocus();
                        // The keyboard opens only if the field actually took focus.
                        if (edMemo.requestFocus()) {
                            FileUtils.showKeyboard(edMemo.getContext(), edMemo);
                        }
                    }
                }
                catch (Exception ignored) {
                }
            }

            @Override
            public void onDismiss(BaseDialog dialog) {
            }
        };
    } // MemoDialog

    private void onNegative(DialogInterface dialog, int which) {
        try {
            if (memoListener != null) {
                memoListener.onClose(this);
            }
        }
        catch (Exception ex) {
        }
    } // onNegative

    private void onCancelled(DialogInterface dialog) {
        try {
            if (memoListener != null) {
                memoListener.onClose(this);
            }
        }
        catch (Exception ex) {
        }
    } // onCancelled

    private void onPositive(DialogInterface dialog, int which) {
        try {
            // Without the field or a listener, OK reports nothing, not even onClose.
            if (edMemo == null || memoListener == null) {
                return;
            }

            memo = "";
            if (edMemo.getText() != null) {
                // Trimming makes edge whitespace irrelevant. For example, with a baseline of
                // "note", typing "note " encodes the same as the baseline, so onClose runs instead
                // of onSave.
                memo = AppSettings.encodeMemo(edMemo.getText().toString().trim());
            }

            if (!memo.equals(originalMemo)) {
                memoListener.onSave(this, memo);
                return;
            }

            memoListener.onClose(this);
        }
        catch (Exception ignored) {
        }
    } // onPositive

    public interface MemoListener {
        void onSave(MemoDialog dialog, String memo);
        void onClose(MemoDialog dialog);
    }
}

/*
 * Builds a confirm dialog from the message layout, fills its title, message and edit box, and
 * routes OK, Cancel and any other cancel to the listener. An empty title hides the title view, and
 * an empty preset hides the edit box. On OK the listener gets the box text while the box is
 * visible, else the preset. Exceptions thrown by the listener are caught and dropped.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import activity.BaseActivity;
import app.util.FileUtils;
import com.alvario.easyview.image.R;

/**
 * Yes/no confirmation with a title, a message and an optional edit box. The edit box is shown
 * only when a preset text is given (for example the file to open); OK reports its text, or the
 * preset when there is no box.
 */
public class ExitConfirmDialog extends BaseDialog {
    private static final DialogTheme theme = DialogTheme.DARK;

    private final MessageDialogListener messageListener;
    private final String preset;
    private EditText edText = null;

    public ExitConfirmDialog(BaseActivity activity, String title, String message, String preset, MessageDialogListener listener) {
        super(activity, R.layout.dialog_message_confirm, 0, theme, false, false);
        messageListener = listener;
        // A null preset becomes empty, so the later isEmpty checks and the default OK text never
        // see null.
        this.preset = preset == null ? "" : preset;

        TextView txtTitle = contentView.findViewById(R.id.txtConfirmTitle);
        if (txtTitle != null) {
            txtTitle.setText(title == null ? "" : title);
            if (title == null || title.isEmpty()) {
                FileUtils.hideView(txtTitle);
            }
        }
        TextView txtMessage = contentView.findViewById(R.id.txtConfirmMessage);
        if (txtMessage != null) {
            txtMessage.setText(message == null ? "" : message);
        }
        // Each view lookup is null-checked, so a layout without one of these ids still builds.
        edText = contentView.findViewById(R.id.edConfirmText);
        if (edText != null) {
            edText.setText(this.preset);
            if (this.preset.isEmpty()) {
                FileUtils.hideView(edText);
            }
        }

        // The cancel listener sends a back press or outside touch through onNegative with which 0,
        // so the listener hears a cancel either way.
        dialog = this.getBuilder()
                .setPositiveButton(android.R.string.ok, (d, which) -> onPositive(d, which))
                .setNegativeButton(android.R.string.cancel, (d, which) -> onNegative(d, which))
                .setOnCancelListener(d -> onNegative(d, 0))
                .create();
        dialog.setView(contentView);
    }

    private void onPositive(DialogInterface d, int which) {
        try {
            if (messageListener == null) {
                return;
            }
            // With preset "a.txt" edited to "b.txt", onConfirm gets "b.txt"; with the box hidden
            // it gets the preset.
            String text = preset;
            if (edText != null && FileUtils.isViewVisible(edText) && edText.getText() != null) {
                text = edText.getText().toString();
            }
            messageListener.onConfirm(this, text);
        } catch (Exception ignored) {
        }
    }

    private void onNegative(DialogInterface d, int which) {
        try {
            if (messageListener != null) {
                messageListener.onCancel(this);
            }
        } catch (Exception ignored) {
        }
    }

    public interface MessageDialogListener {
        void onConfirm(ExitConfirmDialog dialog, String text);

        void onCancel(ExitConfirmDialog dialog);
    }
}

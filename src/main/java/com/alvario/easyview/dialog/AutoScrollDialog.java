/*
 * Builds a dark auto-scroll settings dialog with a type button, a time label and minus/plus
 * buttons, and passes each change to an AutoScrollListener, which writes the shown text itself.
 * The constructor first asks the listener to fill both labels. It then wires the type button to a
 * picker list and the minus/plus buttons to steps of 1000. Cancelling the dialog reports onClosed.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvario.easyview.image.R;

import activity.BaseActivity;
import app.settings.ThemeHelper;
import app.util.FileUtils;

@SuppressLint("InflateParams")
public class AutoScrollDialog extends BaseDialog {

    public interface AutoScrollListener {
        void onClosed(AutoScrollDialog dialog);

        boolean onValueAdjusted(AutoScrollDialog dialog, TextView textView, int value);

        boolean onTypeSelected(AutoScrollDialog dialog, TextView textView, int value);
    }

    public AutoScrollDialog(BaseActivity activity, int titleResId, boolean enabled, AutoScrollListener listener) {
        super(activity, R.layout.dialog_option_auto_scroll, 0, theme, false);
        this.autoScrollListener = listener;

        FileUtils.setTextRes(contentView.findViewById(R.id.txtTitle_AutoScroll), titleResId);

        TextView txtType = contentView.findViewById(R.id.btnTextView_Side_AutoScrollType);
        if (txtType != null) {
            txtType.setEnabled(enabled);
            if (listener != null) {
                // Called with -1 before any choice is made so the listener can write the current
                // type into the label. The picker is wired only when a listener exists, which is
                // why onScrollTypeChosen needs no null check.
                listener.onTypeSelected(this, txtType, -1);
                txtType.setOnClickListener(v -> showScrollTypeDialog(txtType, v));
            }
        }

        final TextView txtTime = contentView.findViewById(R.id.txtTextView_Side_AutoScrollTime);
        if (txtTime != null && listener != null) {
            try {
                // Passes 0, where the minus and plus buttons pass -1000 and +1000, so the time
                // label is filled without a step.
                listener.onValueAdjusted(this, txtTime, 0);
            } catch (Exception ignored) {
            }
        }

        ImageButton btnDown = contentView.findViewById(R.id.btnTextView_Side_AutoScrollTime_Dec);
        if (btnDown != null) {
            // txtTime may be null if the layout lacks it; the button is still wired and the
            // listener then receives null.
            btnDown.setOnClickListener(v -> onTimeDecrement(txtTime, v));
        }

        ImageButton btnUp = contentView.findViewById(R.id.btnTextView_Side_AutoScrollTime_Inc);
        if (btnUp != null) {
            btnUp.setOnClickListener(v -> onTimeIncrement(txtTime, v));
        }

        // Only a cancel, such as the back key, reaches onClosed.
        dialog = getBuilder().setOnCancelListener(d -> onDialogCancel(d)).create();
        dialog.setView(contentView);
    }

    private void onScrollTypeChosen(TextView textView, DialogInterface dialog, int which) {
        try {
            autoScrollListener.onTypeSelected(this, textView, which);
        } catch (Exception ignored) {
        }
        // The picker is dismissed even when the listener throws.
        dialog.dismiss();
    }

    private void showScrollTypeDialog(final TextView textView, View v) {
        try {
            AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());
            // which is the position in arrAutoScrollType and is passed on unchanged as the value
            // for onTypeSelected.
            builder.setItems(R.array.arrAutoScrollType, (dialog, which) -> onScrollTypeChosen(textView, dialog, which));
            ThemeHelper.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    private void onTimeDecrement(TextView textView, View v) {
        try {
            if (autoScrollListener != null)
                autoScrollListener.onValueAdjusted(this, textView, -1000);
        } catch (Exception ignored) {
        }
    }

    private void onTimeIncrement(TextView textView, View v) {
        try {
            if (autoScrollListener != null)
                autoScrollListener.onValueAdjusted(this, textView, +1000);
        } catch (Exception ignored) {
        }
    }

    private void onDialogCancel(DialogInterface d) {
        try {
            if (autoScrollListener != null)
                autoScrollListener.onClosed(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Static so it can be passed to the superclass constructor before any instance field is set.
     */
    private static final DialogTheme theme = DialogTheme.DARK;
    private final AutoScrollListener autoScrollListener;
}

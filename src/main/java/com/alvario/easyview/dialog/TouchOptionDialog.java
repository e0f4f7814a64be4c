/*
 * Shows a dark full-screen 3x3 grid of buttons, each assigning a touch action to one screen area
 * for a given file type and tap gesture. Each TouchButton keeps its button id and its current
 * index into arrTouchAction, read from AppSettings when the grid is built. Tapping a button opens
 * a single-choice list preselected at that index. A choice is written to AppSettings, saved,
 * stored back in the grid and shown on the button. When the dialog shows, its content is stretched
 * to the visible display frame, and the close button and cancel only report to the
 * TouchDialogListener.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.ezview.TapGesture;
import com.alvario.easyview.image.R;

import activity.BaseActivity;
import app.settings.AppSettings;
import app.settings.ThemeHelper;
import app.util.FileType;
import app.util.FileUtils;

@SuppressLint("InflateParams")
public class TouchOptionDialog extends BaseDialog {
    /**
     * Pairs a grid button's view id with the action index it shows, which is also the checked item
     * when its picker opens.
     */
    static class TouchButton {
        final int id;
        int value;

        TouchButton(int id) {
            this.id = id;
        }
    }

    public TouchOptionDialog(final BaseActivity activity, final FileType fileType, final TapGesture tapGesture, TouchDialogListener listener) {
        super(activity, R.layout.dialog_option_touch, 0, theme, false);
        this.touchListener = listener;

        TextView view = contentView.findViewById(R.id.txtTouchHelp);
        // Single tap keeps the layout's help text; double tap gets its own text, and any other
        // gesture gets the long-press text.
        if (view != null && tapGesture != TapGesture.SINGLE_TAP) {
            FileUtils.setTextRes(view, tapGesture == TapGesture.DOUBLE_TAP ?
                    R.string.option_text_view_touch_double : R.string.option_text_view_touch_long);
        }

        // Rows run top to bottom and columns left to right, so each cell is arrTouch[row][column].
        final TouchButton[][] arrTouch = {
                {new TouchButton(R.id.btnTouchLeft_Top), new TouchButton(R.id.btnTouchMid_Top), new TouchButton(R.id.btnTouchRight_Top)},
                {new TouchButton(R.id.btnTouchLeft_Mid), new TouchButton(R.id.btnTouchMid_Mid), new TouchButton(R.id.btnTouchRight_Mid)},
                {new TouchButton(R.id.btnTouchLeft_Bottom), new TouchButton(R.id.btnTouchMid_Bottom), new TouchButton(R.id.btnTouchRight_Bottom)}
        };

        for (int k = 0; k < arrTouch.length; k++) {
            for (int i = 0; i < arrTouch[k].length; i++) {
                final Button button = contentView.findViewById(arrTouch[k][i].id);
                // A button missing from the layout is skipped, leaving its value 0 and no click
                // handler.
                if (button == null)
                    continue;

                // Copies of the loop indexes for the click handler, since k and i keep changing.
                final int m = k, n = i;
                // Settings take the column before the row: the top-right button is arrTouch[0][2]
                // and reads getTouchAction(fileType, tapGesture, 2, 0).
                arrTouch[k][i].value = AppSettings.getTouchAction(fileType, tapGesture, i, k);

                updateButtonText(button, arrTouch[k][i].value);
                button.setEnabled(true);

                final Button clickButton = button;
                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        showTouchActionDialog(arrTouch, m, n, fileType, tapGesture, activity, clickButton, view);
                    }
                };
                clickButton.setOnClickListener(onClickListener);
            }
        }
        // Each choice is already saved when picked, so the close button and a cancel only notify
        // touchListener.
        dialog = getBuilder()
                .setPositiveButton(R.string.close, (d, i) -> onDialogConfirm(d, i))
                .setOnCancelListener(d -> onDialogCancel(d))
                .create();
        dialog.setView(contentView);

        // Sizing runs in onShow, when the window and its decor view exist; dismissing needs no
        // cleanup here.
        this.listener = new DialogListener() {
            @Override
            public void onShow(BaseDialog dialog) {
                try {
                    // Stretch the content to the visible display frame so the touch grid fills the screen
                    Window window = TouchOptionDialog.this.dialog.getWindow();
                    if (window != null) {
                        Rect rect = new Rect();
                        View decorView = window.getDecorView();
                        decorView.getWindowVisibleDisplayFrame(rect);
                        contentView.setMinimumWidth(rect.width());
                        contentView.setMinimumHeight(rect.height());

                        LinearLayout layout = contentView.findViewById(R.id.layerDialog_Touch_Main);
                        if (layout != null) {
                            layout.setMinimumWidth(rect.width());
                            layout.setMinimumHeight(rect.height());
                        }
                    }

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onDismiss(BaseDialog dialog) {
            }
        };
    }

    void showTouchActionDialog(final TouchButton[][] arrTouch, final int m, final int n,
                                       final FileType fileType, final TapGesture tapGesture, final BaseActivity activity,
                                       final Button button, final View view) {
        AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext())
                .setTitle(FileUtils.getStringRes(contentView.getContext(), R.string.option_text_view_touch))
                .setSingleChoiceItems(R.array.arrTouchAction, arrTouch[m][n].value, (d, i) -> applyTouchAction(fileType, tapGesture, n, m, activity, arrTouch, button, d, i));
        ThemeHelper.styleDialog(builder);
    }

    private void onDialogConfirm(DialogInterface d, int i) {
        try {
            if (touchListener != null)
                touchListener.onConfirm(this);
        } catch (Exception ignored) {
        }
    }

    private void onDialogCancel(DialogInterface d) {
        try {
            if (touchListener != null)
                touchListener.onCancel(this);
        } catch (Exception ignored) {
        }
    }

    public interface TouchDialogListener {
        void onConfirm(TouchOptionDialog dialog);

        void onCancel(TouchOptionDialog dialog);
    }

    private void updateButtonText(Button button, int value) {
        try {
            CharSequence text = FileUtils.getStringArrayItem(
                    button.getContext(), R.array.arrTouchAction, value).replace(" (", "\n(");
            button.setText(text);
        } catch (Exception ignored) {
        }
    }

    private void applyTouchAction(FileType fileType, TapGesture tapGesture, int index, int position,
                                  BaseActivity activity, TouchButton[][] arrTouch,
                                  Button button, DialogInterface d, int i) {
        try {
            // Same column-then-row order as getTouchAction: for the top-right button, index 2 and
            // position 0 are written.
            AppSettings.setTouchAction(fileType, tapGesture, index, position, i);
            // Persists right away, so a choice stays saved even if the grid dialog is then
            // cancelled.
            AppSettings.save(activity);
            // Keeps the cell in step so that reopening the picker preselects the new action.
            arrTouch[position][index].value = i;
            updateButtonText(button, arrTouch[position][index].value);
        } catch (Exception ignored) {
        }
        // The picker closes even if saving or updating the button text throws.
        d.dismiss();
    }

    private static final DialogTheme theme = DialogTheme.DARK_FULL;
    private final TouchDialogListener touchListener;
}

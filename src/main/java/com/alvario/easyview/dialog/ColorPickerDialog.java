package com.alvario.easyview.dialog;

import android.graphics.Color;

import activity.BaseActivity;

/**
 * Picks a colour of the reader (user text and background colours): the colour is entered as
 * #AARRGGBB or #RRGGBB in the confirm box, which starts at the current colour. A text that is no
 * colour counts as cancelled.
 */
public class ColorPickerDialog {
    private final ExitConfirmDialog box;

    public ColorPickerDialog(BaseActivity activity, int color, ColorPickerListener listener) {
        box = new ExitConfirmDialog(activity, "", "", String.format("#%08X", color), new ExitConfirmDialog.MessageDialogListener() {
            @Override
            public void onConfirm(ExitConfirmDialog dialog, String text) {
                int picked;
                try {
                    picked = Color.parseColor(text.trim());
                } catch (IllegalArgumentException e) {
                    listener.onColorCancel(ColorPickerDialog.this);
                    return;
                }
                listener.onColorSelected(ColorPickerDialog.this, picked);
            }

            @Override
            public void onCancel(ExitConfirmDialog dialog) {
                listener.onColorCancel(ColorPickerDialog.this);
            }
        });
    }

    public void show() {
        box.show();
    }

    public interface ColorPickerListener {
        void onColorSelected(ColorPickerDialog dialog, int color);

        void onColorCancel(ColorPickerDialog dialog);
    }
}

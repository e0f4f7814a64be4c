/*
 * Builds a text-to-speech options dialog in which almost every value is handled by TtsListener.
 * The constructor first asks the listener to fill each value text: speed and pitch with delta 0,
 * delay and auto stop with -1, and the timer button with initial true. The controls then send ±5
 * speed or pitch steps, the picked delay in seconds, the picked auto-stop index, the stop-call
 * state or a timer press. The dialog only passes along the TextView or Button to update, and the
 * listener computes and shows the values. The language-menu box is the exception: it is stored
 * directly through AppSettings, after which the activity is refreshed.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import app.settings.AppSettings;
import app.settings.ThemeHelper;
import app.util.FileUtils;

import activity.BaseActivity;

import com.alvario.easyview.image.R;

public class TtsOptionDialog extends BaseDialog {

    private static final DialogTheme theme = DialogTheme.DARK;

    public interface TtsListener {
        /**
         * Called when speed changed.
         * @param deltaSpeed -5 or +5, or 0 to only show the current speed
         * @param txtSpeed to update speed
         */
        boolean onSpeedChanged(TtsOptionDialog dialog, TextView txtSpeed, int deltaSpeed);

        /**
         * Called when auto stop time is selected.
         * @param selected index of the chosen item, or -1 to only show the current setting
         * @param txtAutoStop to change text
         */
        boolean onAutoStopChanged(TtsOptionDialog dialog, TextView txtAutoStop, int selected);

        /**
         * Called when delay changed.
         * @param secs delay in seconds, or -1 to only show the current delay
         * @param txtDelay to change text
         */
        boolean onDelayChanged(TtsOptionDialog dialog, TextView txtDelay, int secs);

        /**
         * Called when pitch changed.
         * @param deltaPitch -5 or +5, or 0 to only show the current pitch
         * @param txtPitch to update pitch
         */
        boolean onPitchChanged(TtsOptionDialog dialog, TextView txtPitch, int deltaPitch);

        /**
         * Called when stop call setting changed.
         * @param stopCall new state of the check box
         */
        boolean onStopCallChanged(TtsOptionDialog dialog, boolean stopCall);

        /**
         * Called for the timer start button.
         * @param initial true when the dialog is built, false when the button is clicked
         */
        boolean onTimer(TtsOptionDialog dialog, Button btnStart, boolean initial);

        /**
         * Called when the dialog is canceled.
         */
        void onCancel(TtsOptionDialog dialog);
    }

    /**
     * May be null. The constructor calls its own listener parameter, which is the same object,
     * while the click handlers use this field.
     */
    private final TtsListener listener4;

    @SuppressLint("InflateParams")
    public TtsOptionDialog(BaseActivity activity, boolean bStopCall, TtsListener listener) {

        // Passes 0 where the other dialogs pass a banner view id.
        super(activity, R.layout.dialog_option_tts, 0, theme, false);

        listener4 = listener;
        TextView txtSpeed = (TextView) contentView.findViewById(R.id.txtTTS_Speed);

        // The speed text is filled even if the speed buttons are missing from the layout.
        if (listener != null) {
            listener.onSpeedChanged(this, txtSpeed, 0);
        }

        ImageButton btnSpeedDec = (ImageButton) contentView.findViewById(R.id.btnOptTTS_SpeedDec);
        if (null != btnSpeedDec) {
            btnSpeedDec.setOnClickListener(v -> onSpeedDecClicked(txtSpeed, v));
        }
        ImageButton btnSpeedInc = (ImageButton) contentView.findViewById(R.id.btnOptTTS_SpeedInc);
        if (null != btnSpeedInc) {
            btnSpeedInc.setOnClickListener(v -> onSpeedIncClicked(txtSpeed, v));
        }

        TextView txtPitch = (TextView) contentView.findViewById(R.id.txtTTS_Pitch);

        ImageButton btnPitchDec = (ImageButton) contentView.findViewById(R.id.btnOptTTS_PitchDec);
        if (null != btnPitchDec) {
            // With both pitch buttons present, onPitchChanged(…, 0) runs twice; a delta of 0 only
            // refreshes the text, so the repeat is harmless.
            if (listener != null) {
                listener.onPitchChanged(this, txtPitch, 0);
            }
            btnPitchDec.setOnClickListener(v -> onPitchDecClicked(txtPitch, v));
        }
        ImageButton btnPitchInc = (ImageButton) contentView.findViewById(R.id.btnOptTTS_PitchInc);
        if (null != btnPitchInc) {
            if (listener != null) {
                listener.onPitchChanged(this, txtPitch, 0);
            }
            btnPitchInc.setOnClickListener(v -> onPitchIncClicked(txtPitch, v));
        }

        TextView txtDelayName = (TextView) contentView.findViewById(R.id.txtOptTTS_DelayName);
        TextView txtDelayValue = (TextView) contentView.findViewById(R.id.txtOptTTS_DelayTime);

        // Both views are required, and tapping either the label or the value opens the same delay
        // picker.
        if (txtDelayName != null && txtDelayValue != null) {
            if (listener != null) {
                listener.onDelayChanged(this, txtDelayValue, -1);
            }
            View.OnClickListener listDelay = (v -> onDelayClicked(txtDelayValue, v));
            txtDelayValue.setOnClickListener(listDelay);
            txtDelayName.setOnClickListener(listDelay);
        }

        CheckedTextView chkStopCall = (CheckedTextView) contentView.findViewById(R.id.chkOptTTS_TelStop);
        if (chkStopCall != null) {
            // The stop-call state comes from the constructor argument, while the language box
            // below reads its state from AppSettings.
            chkStopCall.setChecked(bStopCall);
            chkStopCall.setOnClickListener(v -> onStopCallToggled(chkStopCall, v));
        }

        boolean bVisible = AppSettings.isTtsLangSelectShown();
        CheckedTextView chkShowLangSelect = (CheckedTextView) contentView.findViewById(R.id.chkOptTTS_LangSelect);
        if (chkShowLangSelect != null) {
            chkShowLangSelect.setChecked(bVisible);
            chkShowLangSelect.setOnClickListener(v -> onLangToggled(chkShowLangSelect, activity, v));
        }

        TextView txtAutoStop = (TextView) contentView.findViewById(R.id.txtTTS_AutoStop);
        if (txtAutoStop != null) {
            if (listener != null) {
                listener.onAutoStopChanged(this, txtAutoStop, -1);
            }
            txtAutoStop.setOnClickListener(v -> onAutoStopClicked(txtAutoStop, v));
        }

        Button btnTimerStart = (Button) contentView.findViewById(R.id.txtTTS_TimerStart);

        // The initial=true call lets the listener set the button's label or state before any
        // click.
        if (btnTimerStart != null) {
            if (listener != null) {
                listener.onTimer(this, btnTimerStart, true);
            }
            btnTimerStart.setOnClickListener(v -> onTimerClicked(btnTimerStart, v));
        }

        dialog = getBuilder()
                .setOnCancelListener(dialog -> onDialogCancel(dialog))
                .create();
        dialog.setView(contentView);
    }

    private void onSpeedDecClicked(TextView txtSpeed, View v) {
        try {
            if (listener4 != null) {
                listener4.onSpeedChanged(this, txtSpeed, -5);
            }
        } catch (Exception ignore) {
        }
    }

    private void onSpeedIncClicked(TextView txtSpeed, View v) {
        try {
            if (listener4 != null) {
                listener4.onSpeedChanged(this, txtSpeed, +5);
            }
        } catch (Exception ignore) {
        }
    }

    private void onPitchDecClicked(TextView txtPitch, View v) {
        try {
            if (listener4 != null) {
                listener4.onPitchChanged(this, txtPitch, -5);
            }
        } catch (Exception ignore) {
        }
    }

    private void onPitchIncClicked(TextView txtPitch, View v) {
        try {
            if (listener4 != null) {
                listener4.onPitchChanged(this, txtPitch, +5);
            }
        } catch (Exception ignore) {
        }
    }

    private void onTimerClicked(Button btnTimer, View v) {
        try {
            if (listener4 != null) {
                listener4.onTimer(this, btnTimer,false);
            }
        } catch (Exception ignore) {
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        try {
            if (listener4 != null) {
                listener4.onCancel(this);
            }
        } catch (Exception ignore) {
        }
    }

    // Delay menu

    private void onDelayPicked(TextView txtDelay, DialogInterface dialog, int index) {
        try {
            // secs defaults to 0. Index 0 uses "0" without reading the array, and if extractNumber
            // yields something that cannot be parsed, secs also stays 0.
            int secs = 0;

            try {
                String strTime = "0";

                if (index > 0) {
                    strTime = FileUtils.getStringArrayItem(contentView.getContext(), R.array.arrTTS_DelayTime, index);
                }

                String number = FileUtils.extractNumber (strTime);

                secs = Integer.parseInt(number);
            }
            catch (Exception ignore) {
            }

            // listener4 is not null-checked here; this path only opens through onDelayClicked,
            // which checked it, and any exception is caught anyway.
            listener4.onDelayChanged(this, txtDelay, secs);
        } catch (Exception ignore) {
        }

        // Kept outside the try so the picker closes even when parsing or the listener fails.
        dialog.dismiss();
    }

    private void onDelayClicked(TextView txtDelay, View v) {
        try {
            if (listener4 != null) {
                AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());

                // The picker lists arrTTS_DelayTime, and the tapped row's index goes to
                // onDelayPicked.
                builder.setItems(R.array.arrTTS_DelayTime, (dialog, index) -> onDelayPicked(txtDelay, dialog, index));

                ThemeHelper.styleDialog(builder);
            }
        } catch (Exception ignore) {
        }
    }

    // Phone control option

    private void onStopCallToggled(CheckedTextView chkStopCall, View v) {
        try {
            // A CheckedTextView does not toggle itself on click, so the state is flipped here
            // before being read and reported.
            chkStopCall.setChecked(!chkStopCall.isChecked());

            if (listener4 != null) {
                listener4.onStopCallChanged(this, chkStopCall.isChecked());
            }
        } catch (Exception ignore) {
        }
    }

    // Show/hide LangSelection menu
    private static void onLangToggled(CheckedTextView chk, BaseActivity a, View v) {
        try {
            chk.setChecked(!chk.isChecked());

            // The choice is stored first, and then the activity is refreshed so the language menu
            // appears or disappears.
            AppSettings.setTtsLangSelectShown(chk.isChecked());

            AppSettings.refreshActivity(a);
        } catch (Exception ignore) {
        }
    }

    // AutoStop

    private void onAutoStopPicked(TextView txtAutoStop, DialogInterface dialog, int index) {
        try {
            // The raw row index is passed on; the listener turns it into an auto-stop setting.
            listener4.onAutoStopChanged(this, txtAutoStop, index);
        } catch (Exception ignore) {
        }

        dialog.dismiss();
    }

    private void onAutoStopClicked(TextView txtAutoStop, View v) {
        if (listener4 != null) {
            AlertDialog.Builder builder = FileUtils.createDialogBuilder(contentView.getContext());

            // getCode() is used as the checked row index, so the auto-stop codes must equal their
            // positions in arrTTS_AutoStop.
            int selected = AppSettings.getTtsAutoStop().getCode();

            builder.setSingleChoiceItems(R.array.arrTTS_AutoStop, selected, (dialog, index) -> onAutoStopPicked(txtAutoStop, dialog, index));

            ThemeHelper.styleDialog(builder);
        }
    }

}

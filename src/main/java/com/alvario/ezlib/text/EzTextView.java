package com.alvario.ezlib.text;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that marks every occurrence of its accel string (the find list's search word) in the
 * text it is given, matching case unless told to ignore it.
 */
public class EzTextView extends TextView {
    private String accelString = "";
    private boolean ignoreCase = false;

    public EzTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxLine(int lines) {
        setMaxLines(lines);
    }

    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    public void setAccelString(String accel) {
        accelString = accel == null ? "" : accel;
    }

    public void setText(String text) {
        SpannableString span = new SpannableString(text == null ? "" : text);
        if (!accelString.isEmpty()) {
            String hay = ignoreCase ? span.toString().toLowerCase() : span.toString();
            String needle = ignoreCase ? accelString.toLowerCase() : accelString;
            for (int i = hay.indexOf(needle); i >= 0; i = hay.indexOf(needle, i + needle.length())) {
                span.setSpan(new BackgroundColorSpan(Color.YELLOW), i, i + needle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(span);
    }
}

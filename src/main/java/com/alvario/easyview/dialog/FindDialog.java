/*
 * Collects search options and reports them to a FindListener: whether to search only the current
 * path, and a SearchMode of FILENAME, CONTENTS or ALL. The short constructor seeds these choices
 * from AppSettings and delegates to the full one. The full constructor sets each control from the
 * fields and wires click handlers that write back to findInPath and searchMode. OK passes the
 * final field values to onFind, Cancel and cancelling the dialog both call onCancel, and the close
 * button only dismisses.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.alvario.easyview.image.R;

import app.settings.AppSettings;
import app.util.SearchMode;
import activity.BaseActivity;

@SuppressWarnings("unused")
public class FindDialog extends BaseDialog {
    private static final DialogTheme theme = DialogTheme.DARK;
    private boolean findInPath = false;
    private SearchMode searchMode = SearchMode.FILENAME;
    private final FindListener listener;

    @SuppressLint("InflateParams")
    public FindDialog(BaseActivity act, FindListener listener) {
        this(act, AppSettings.isFindInCurrentPath(), AppSettings.getFindType(), listener);
    }

    private void onPathChecked(CheckBox chk, View v) {
        boolean checked = chk.isChecked();
        this.findInPath = checked;
    }

    /**
     * The mode changes only when the clicked button is checked afterwards. Each of the three radio
     * handlers owns exactly one SearchMode value.
     */
    private void onNameSelected(RadioButton rb, View v) {
        if (rb.isChecked()) {
            this.searchMode = SearchMode.FILENAME;
        }
    }

    private void onContentsSelected(RadioButton rb, View v) {
        if (rb.isChecked()) {
            this.searchMode = SearchMode.CONTENTS;
        }
    }

    private void onAllSelected(RadioButton rb, View v) {
        if (rb.isChecked()) {
            this.searchMode = SearchMode.ALL;
        }
    }

    /**
     * Exceptions thrown by the listener are swallowed so they do not escape the dialog's click
     * dispatch. With a null listener, OK reports nothing.
     */
    private void onFindClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onFind(this, this.findInPath, this.searchMode);
            }
        } catch (Exception ignored) {
        }
    }

    private void onCancelClicked(DialogInterface dialog, int which) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs when the dialog is cancelled rather than dismissed, so the listener receives the same
     * onCancel as it does for the Cancel button.
     */
    private void onCancelled(DialogInterface dialog) {
        try {
            if (listener != null) {
                listener.onCancel(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * dismiss() does not fire the cancel listener, so closing through this button calls neither
     * onFind nor onCancel.
     */
    private void onCloseClicked(View v) {
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    public FindDialog(BaseActivity act, boolean findPath, SearchMode selType, FindListener listener) {
        super(act, R.layout.dialog_option_find, R.id.layoutBannerMain, theme, false);
        this.listener = listener;
        this.findInPath = findPath;
        this.searchMode = selType;
        // chkFindOption_FindPathCur
        CheckBox chk = contentView.findViewById(R.id.chkFindOption_FindPathCur);
        // Each control is bound only if the layout contains it. A missing control leaves its field
        // at the constructor argument, which is still the value OK reports.
        if (chk != null) {
            chk.setChecked(this.findInPath);
            chk.setOnClickListener(v -> onPathChecked(chk, v));
        }
        // rgFindOption_name
        RadioButton rbName = contentView.findViewById(R.id.rgFindOption_name);
        if (rbName != null) {
            rbName.setChecked(this.searchMode == SearchMode.FILENAME);
            rbName.setOnClickListener(v -> onNameSelected(rbName, v));
        }
        // rgFindOption_cont
        RadioButton rbContents = contentView.findViewById(R.id.rgFindOption_cont);
        if (rbContents != null) {
            rbContents.setChecked(this.searchMode == SearchMode.CONTENTS);
            rbContents.setOnClickListener(v -> onContentsSelected(rbContents, v));
        }
        // rgFindOption_all
        RadioButton rbAll = contentView.findViewById(R.id.rgFindOption_all);
        if (rbAll != null) {
            rbAll.setChecked(this.searchMode == SearchMode.ALL);
            rbAll.setOnClickListener(v -> onAllSelected(rbAll, v));
        }
        // dialog
        dialog = getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onFindClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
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
     * Callback for the dialog's result. onFind receives the current-path flag and the search mode
     * as they stood when OK was pressed.
     */
    public interface FindListener {
        boolean onFind(FindDialog dlg, boolean inPath, SearchMode searchType);

        void onCancel(FindDialog dlg);
    }

}

/*
 * Lets the user pick a sort order, three sort and search flags, a find text and an extension
 * filter for a file list. The constructor copies the incoming values into fields, fills up to six
 * radio buttons from a string array, and wires each control to a handler that updates its field.
 * OK sends the fields, the current find text and filterPath to onApply, while Cancel, a cancel and
 * the close button take different paths. The find text outlives each dialog through the static
 * lastFindText, which is refreshed whenever getFindText or setFindText runs.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import activity.BaseActivity;
import app.util.FileUtils;
import com.alvario.easyview.image.R;

import java.util.List;

public class FileSortDialog extends BaseDialog {
    /**
     * Static, so the last find text stays in memory across dialog instances and fills the next
     * dialog's field at construction.
     */
    private static String lastFindText = "";
    private static final DialogTheme theme = DialogTheme.DARK;

    private final FileSortListener sortListener;
    private int sortIndex = 0;
    private boolean sortByFileSystem = false, excludeFindText = false, findTextInFolders = false, menuVisible = true;

    /**
     * Stays null until the extension filter dialog confirms a value. It is passed to onApply as
     * typeFilter.
     */
    private String filterPath = null;

    public FileSortDialog(BaseActivity callback, boolean menu, boolean showFilter, int sort, boolean fileSystem, boolean findFilter, boolean findFolder, FileSortListener listener) {
        super(callback, R.layout.dialog_option_file_sort, R.id.layoutBannerMain, theme, false);
        adjustResizeInput = true;
        sortListener = listener;
        menuVisible = menu;
        sortIndex = sort;
        sortByFileSystem = fileSystem;
        excludeFindText = findFilter;
        findTextInFolders = findFolder;

        // The menu area is shown or hidden according to the menu argument.
        LinearLayout menuLayout = contentView.findViewById(R.id.layoutMenu);
        if (menuLayout != null) {
            if (menuVisible) {
                FileUtils.showView(menuLayout);
            } else {
                FileUtils.hideView(menuLayout);
            }
        }

        EditText edFind = contentView.findViewById(R.id.edFileSort_FindText);
        if (edFind != null) {
            edFind.setText(lastFindText);
            // All text is selected so typing replaces the previous find text. The soft-keyboard
            // call below needs API 21 or higher.
            edFind.selectAll();
            edFind.requestFocus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                edFind.setShowSoftInputOnFocus(true);
            }
        }

        Button btnFileSort_FindText_Reset = contentView.findViewById(R.id.btnFileSort_FindText_Reset);
        if (btnFileSort_FindText_Reset != null) {
            // The reset button clears the field and calls onFilterSelect. lastFindText only
            // catches up the next time getFindText runs.
            btnFileSort_FindText_Reset.setOnClickListener(view -> onResetFindText(edFind, view));
        }

        Button btnFind_Filter = contentView.findViewById(R.id.btnFileFilter_Select);
        if (btnFind_Filter != null) {
            // When showFilter is false the button is hidden, but its click handler is still
            // attached.
            if (!showFilter) {
                FileUtils.hideView(btnFind_Filter);
            }
            btnFind_Filter.setOnClickListener(view -> onFilterClicked(callback, view));
        }

        List<String> items = FileUtils.getStringArray2(callback, R.array.arrFileSort);
        RadioGroup rgFileSort = contentView.findViewById(R.id.rgFileSort);
        final int[] rgIds = {R.id.rgFileSort_name, R.id.rgFileSort_name_folder,
                R.id.rgFileSort_date, R.id.rgFileSort_date_folder,
                R.id.rgFileSort_size, R.id.rgFileSort_size_folder};
        // The loop stops at the shorter of the string array and the id list. For example, with
        // four strings only the first four buttons are labelled and shown. The index order must
        // match sortIndex, so a sortIndex of 3 checks rgFileSort_date_folder.
        for (int index = 0; index < items.size() && index < rgIds.length; index++) {
            RadioButton optionRadioButton = contentView.findViewById(rgIds[index]);
            if (optionRadioButton != null) {
                optionRadioButton.setText(items.get(index));
                FileUtils.showView(optionRadioButton);
                if (index == sortIndex) {
                    optionRadioButton.setChecked(true);
                }
            }
        }
        // The change listener is attached after the initial button is checked, so that first check
        // does not run onSortChanged.
        rgFileSort.setOnCheckedChangeListener((radioGroup, checkedId) -> onSortChanged(rgIds, radioGroup, checkedId));

        CheckBox chkSort_FileSys = contentView.findViewById(R.id.chkFileSort_FileSys);
        if (chkSort_FileSys != null) {
            chkSort_FileSys.setChecked(sortByFileSystem);
            // Each checkbox's listener is attached after setChecked for the same reason: setting
            // the initial state does not fire a handler.
            chkSort_FileSys.setOnCheckedChangeListener((buttonView, isChecked) -> onFileSystemChanged(buttonView, isChecked));
        }

        CheckBox chkFindText_Exclude = contentView.findViewById(R.id.chkFileSort_FindText_Exclude);
        if (chkFindText_Exclude != null) {
            chkFindText_Exclude.setChecked(excludeFindText);
            chkFindText_Exclude.setOnCheckedChangeListener((buttonView, isChecked) -> onExcludeChanged(buttonView, isChecked));
        }

        CheckBox chkFindText_Folder = contentView.findViewById(R.id.chkFileSort_FindText_Folder);
        if (chkFindText_Folder != null) {
            chkFindText_Folder.setChecked(findTextInFolders);
            chkFindText_Folder.setOnCheckedChangeListener((buttonView, isChecked) -> onFolderChanged(buttonView, isChecked));
        }

        dialog = this.getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositive(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegative(dialog, which))
                .setOnCancelListener( dialog -> onCancel(dialog) )
                .create();
        dialog.setView(contentView);

        ImageButton btnFolderListClose = contentView.findViewById(R.id.btnFolderListClose);
        if (btnFolderListClose != null) {
            btnFolderListClose.setOnClickListener(view -> onCloseClicked(view));
        }
    } // FileSortDialog

    private void onResetFindText(EditText edFind, View view) {
        if (edFind == null) {
            return;
        }
        try {
            edFind.setText("");
            if (sortListener != null) {
                sortListener.onFilterSelect(this);
            }
        }
        catch (Exception ignored) {
        }
    } // onResetFindText

    private void onFilterClicked(BaseActivity callback, View view) {
        try {
            new ExtensionFilterDialog(callback, new ExtensionFilterDialog.ExtensionFilterListener() {
                @Override
                public boolean onConfirm(ExtensionFilterDialog dialog, String value) {
                    // A confirmed filter value is stored and the filter dialog may close.
                    // Cancelling it keeps the previous filterPath.
                    filterPath = value;
                    return true;
                }

                @Override
                public void onCancel(ExtensionFilterDialog dialog) {
                }
            }).show();
        }
        catch (Exception ignored) {
        }
    } // onFilterClicked

    private void onSortChanged(int[] rgIds, RadioGroup rgFileSort, int checkedId) {
        try {
            // Maps the checked radio id back to its position in rgIds. An id that matches nothing,
            // such as -1 after the group is cleared, leaves sortIndex unchanged.
            for (int index = 0; index < rgIds.length; index++) {
                if (checkedId == rgIds[index]) {
                    sortIndex = index;
                    break;
                }
            }
        }
        catch (Exception ignored) {
        }
    } // onSortChanged

    private void onFileSystemChanged(CompoundButton buttonView, boolean isChecked) {
        sortByFileSystem = isChecked;
    }

    private void onExcludeChanged(CompoundButton buttonView, boolean isChecked) {
        excludeFindText = isChecked;
    }

    private void onFolderChanged(CompoundButton buttonView, boolean isChecked) {
        findTextInFolders = isChecked;
    }

    private void onPositive(DialogInterface dialog, int which) {
        try {
            if (sortListener != null) {
                // getFindText reads the live field here, and as a side effect also saves it into
                // lastFindText. The boolean returned by onApply is not used.
                sortListener.onApply(this, sortIndex, sortByFileSystem, excludeFindText, findTextInFolders, getFindText(), filterPath);
            }
        }
        catch (Exception ignored) {
        }
    } // onPositive

    private void onNegative(DialogInterface dialog, int which) {
        try {
            if (sortListener != null) {
                // Cancel and a dialog cancel both report onCancelled.
                sortListener.onCancelled(this);
            }
        }
        catch (Exception ignored) {
        }
    } // onNegative

    private void onCancel(DialogInterface dialog) {
        try {
            if (sortListener != null) {
                sortListener.onCancelled(this);
            }
        }
        catch (Exception ignored) {
        }
    } // onCancel

    private void onCloseClicked(View view) {
        try {
            // dismiss() does not fire the cancel listener, so closing with this button calls
            // neither onApply nor onCancelled.
            dialog.dismiss();
        }
        catch (Exception ignored) {
        }
    } // onCloseClicked

    public interface FileSortListener {
        boolean onApply(FileSortDialog dialog, int sortIndex, boolean sysOrder, boolean exclude, boolean inFolders, String findText, String typeFilter);
        boolean onFilterSelect(FileSortDialog dialog);
        void onCancelled(FileSortDialog dialog);
    }

    /**
     * Returns the field's current text and saves it for the next dialog. If the field is missing,
     * it returns the previously saved text, and on an exception it returns "".
     */
    public String getFindText() {
        try {
            EditText edFind = contentView.findViewById(R.id.edFileSort_FindText);
            if (edFind != null) {
                lastFindText = edFind.getText().toString();
            }
            return lastFindText;
        }
        catch (Exception ex) {
            return "";
        }
    } // getFindText

    /**
     * Fills the field and saves the resulting text as the remembered find text. When the field is
     * missing, nothing changes.
     */
    public void setFindText(String text) {
        try {
            EditText edFind = contentView.findViewById(R.id.edFileSort_FindText);
            if (edFind != null) {
                edFind.setText(text);
                lastFindText = edFind.getText().toString();
            }
        }
        catch (Exception ignored) {
        }
    }
}

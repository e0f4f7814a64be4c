/*
 * Shows the saved configuration backup files as a read-only list. The constructor gives the
 * caller's listener to the base list dialog and installs a show handler that sizes the content. It
 * then fills the list through backup, which turns each backup file into a catalog entry string,
 * sorts the strings by modification date and hands them to ListHelper.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.Window;

import com.alvario.easyview.image.R;

import app.settings.AppSettings;
import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.SortKey;
import com.alvario.easyview.other.ListHelper;
import activity.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 환경설정을 백업한 환경설정 파일 목록 대화 상자입니다.
 */
public class BackupDialog extends BaseListDialog {
    private static final BaseDialog.DialogTheme theme = BaseDialog.DialogTheme.DARK;

    /**
     * BackupDialog 생성자
     *
     * @param activity 액티비티
     * @param listener 백업 목록 결과 콜백
     */
    @SuppressLint("InflateParams")
    public BackupDialog(BaseActivity activity, OptionDialogListener listener) {
        super(activity, 999, R.string.option_view_cfg_backup, theme, false, false, listener);
        // When the dialog is shown, the content's minimum height becomes half the height of the
        // window's visible display frame. For a 1600-pixel frame that is 800 pixels.
        this.listener = new BaseDialog.DialogListener() {
            @Override
            public void onShow(BaseDialog dialog) {
                Window window = BackupDialog.this.dialog.getWindow();
                if (window != null) {
                    Rect rc = new Rect();
                    window.getDecorView().getWindowVisibleDisplayFrame(rc);
                    contentView.setMinimumHeight((int) (rc.height() * 0.5f));
                }
            }

            @Override
            public void onDismiss(BaseDialog dialog) {
            }
        };
        backup(activity);
    }

    /**
     * Returns true only when ListHelper loads the items. With no backup files, the list is not
     * cleared and false is returned. Any exception also yields false.
     */
    private boolean backup(BaseActivity activity) {
        try {
            listView.setCheckable(false);
            listView.setSelectChildren(false);
            List<File> ls = AppSettings.getConfigBackupFiles(activity);
            if (ls != null && ls.size() > 0) {
                CatalogEntry ci;
                List<String> names = new ArrayList<>();
                for (File p : ls) {
                    // Files whose path CatalogEntry cannot parse are skipped. Both timestamps come
                    // from the file's last-modified time, and both the start offset and the length
                    // come from its size.
                    ci = CatalogEntry.parse(p.getAbsolutePath());
                    if (ci == null) continue;
                    ci.setModifiedTime(p.lastModified());
                    ci.setCreatedTime(p.lastModified());
                    ci.setStartOffset(p.length());
                    ci.setLength(p.length());
                    names.add(ci.toString());
                }
                FileUtils.sortPaths(names, false, SortKey.MODIFY_DATE, true, true);
                listView.clearAll();
                return ListHelper.loadItems(activity, listView, names.toArray(new String[0]));
            }
        } catch (Exception ignored) {
        }
        return false;
    }

}

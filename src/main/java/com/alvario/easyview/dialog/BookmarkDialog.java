/*
 * Shows the saved bookmarks as a checkable, dark full-screen expandable list, loaded from
 * AppSettings.getBookmarks through ListHelper.loadItems. The inherited selectFolders flag serves
 * as the expanded state. The expand button flips it, applies it to every group and turns its icon
 * 180 degrees when expanded. Loading applies the flag again once the items are in place.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageButton;

import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;

import activity.BaseActivity;
import app.settings.AppSettings;
import app.util.FileUtils;

@SuppressLint("InflateParams")
public class BookmarkDialog extends BaseListDialog {
    public BookmarkDialog(BaseActivity activity, OptionDialogListener listener) {
        super(activity, 3, R.string.filelist_bookmark, theme, true, true, listener);

        ImageButton button = contentView.findViewById(R.id.btnDialog_Expand);
        if (button != null) {
            try {

                // The expand button is shown only when both inherited flags are set; otherwise it
                // keeps its layout visibility but still gets a click handler.
                if (expandable && selectFiles)
                    FileUtils.showView(button);

                updateExpandIcon(activity);
                button.setOnClickListener(view -> toggleExpand(activity, view));

            } catch (Exception ignored) {
            }
        }

        loadBookmarks(activity);
    }

    private void toggleExpand(final BaseActivity activity, final View view) {
        try {
            // Example: with selectFolders false, one tap sets it true, expands all groups and
            // rotates the icon to 180.
            selectFolders = !selectFolders;
            listView.setExpandedAll(selectFolders);
            updateExpandIcon(activity);
        } catch (Exception ignored) {
        }
    }

    private void updateExpandIcon(BaseActivity activity) {
        try {
            // Returns early while listView is missing, leaving the icon as it is.
            if (listView == null) return;
            View button = contentView.findViewById(R.id.btnDialog_Expand);
            if (button == null)
                return;
            button.setRotation(selectFolders ? 180f : 0f);
        } catch (Exception ignored) {
        }
    }

    private boolean loadBookmarks(final BaseActivity activity) {
        try {
            updateExpandIcon(activity);

            // The bookmarks of one file are grouped under its first bookmark; group rows are not
            // picked as parents, and a group does not repeat its first bookmark as a child.
            listView.setCheckable(true);
            listView.setParentSelectable(false);
            listView.setSelectChildren(false);

            String[] items = AppSettings.getBookmarks();
            boolean result = ListHelper.loadItems(activity, listView, items);
            // A failed load returns false before the expansion state is applied.
            if (!result) return false;

            // Applied after loading so the list matches the state the icon already shows.
            listView.setExpandedAll(selectFolders);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private static final DialogTheme theme = DialogTheme.DARK_FULL;
}

/*
 * Shows file entries as an expandable tree in a dialog and reports the path the user picks. The
 * constructor builds the row callbacks, hands them to a TreeSelectionController over the
 * RecyclerView, applies the named theme and caps the selection count at maxItems. A row click
 * parses the entry's path and passes it to handleSelection. That method rejects directories, may
 * swap the path for formatted link values, stores it in selectedPath, and dismisses only when the
 * listener's onPathChosen returns true. Cancelling the dialog calls onDismissed.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import activity.BaseActivity;
import app.browse.FileData;
import app.settings.AppSettings;
import app.settings.ThemeHelper;
import treeview.ItemCallbacks;
import treeview.ListEntry;
import app.util.CatalogEntry;
import app.util.FileUtils;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.recyclerview.FileListAdapter;
import com.alvario.easyview.recyclerview.TreeSelectionController;

import java.io.File;
import java.util.Collections;

public class BaseListDialog extends BaseDialog {
    protected OptionDialogListener selectListener = null;
    protected TreeSelectionController listView = null;

    /**
     * Cleared to "" at the start of every selection attempt. It holds the last path offered to the
     * listener, whether or not the listener accepted it.
     */
    protected String selectedPath = "";

    /**
     * Taken from the isFile and isFolder constructor arguments.
     */
    protected boolean selectFolders = false, selectFiles = false;

    /**
     * Whether a subclass may show the expand button (BookmarkDialog shows it when selecting files).
     */
    protected boolean expandable = true;

    @SuppressLint("InflateParams")
    public BaseListDialog(BaseActivity callback, int maxItems, int titleId, DialogTheme theme, boolean isFile, boolean isFolder, OptionDialogListener listener) {
        super(callback, R.layout.dialog_base_list, R.id.layoutBannerMain, theme, false);
        selectListener = listener;
        selectFiles = isFile;
        selectFolders = isFolder;
        TextView txtTitle = contentView.findViewById(R.id.txtDialog_Title);
        FileUtils.setTextRes(txtTitle, titleId);

        RecyclerView lvFileList = contentView.findViewById(R.id.lvFile);
        ItemCallbacks.ClickCallbacks lvFileListener = new ItemCallbacks.ClickCallbacks() {
            @Override
            public void onExpandChanged(boolean isRotated, RecyclerView.ViewHolder viewHolder) {
                // The tree icon turns 180 degrees while its node is rotated (expanded) and returns
                // to 0 otherwise.
                FileListAdapter.FileViewHolder viewHolder1 = (FileListAdapter.FileViewHolder) viewHolder;
                ImageView treeIcon = viewHolder1.getTreeIcon();
                treeIcon.setRotation(isRotated ? 180 : 0);
            }

            @Override
            public boolean onItemClick(View view, ListEntry entry, RecyclerView.ViewHolder viewHolder) {
                try {
                    FileListAdapter.FileViewHolder viewHolder1 = (FileListAdapter.FileViewHolder) viewHolder;
                    FileData fileData = (FileData) entry.getData();
                    String path = fileData.path;
                    CatalogEntry catalog = CatalogEntry.parse(path);
                    // A path that does not parse as a CatalogEntry is ignored, and pendingQuery is
                    // left untouched.
                    if (catalog == null) {
                        return false;
                    }

                    // The pending query is cleared before any selection attempt.
                    AppSettings.pendingQuery = "";
                    // Returns true only when handleSelection reports that the listener accepted
                    // the path.
                    return handleSelection(listView, path);
                }
                catch (Exception ignored) {
                }
                return false;
            } // onItemClick

            @Override
            public boolean onItemLongClick(View view, ListEntry entry, RecyclerView.ViewHolder viewHolder) {
                // Long clicks are not consumed.
                return false;
            }

            @Override
            public void onBindItem(RecyclerView.ViewHolder viewHolder, int tag, ListEntry entry) {
                if (viewHolder == null) {
                    return;
                }
                try {
                    FileListAdapter.FileViewHolder viewHolder1 = (FileListAdapter.FileViewHolder) viewHolder;
                    ImageView treeIcon = viewHolder1.getTreeIcon();
                    treeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaf rows have nothing to expand, so a tap on their icon does
                            // nothing.
                            if (entry.isLeaf()) {
                                return;
                            }
                            listView.addRootItem(entry);
                            ImageView treeIcon = viewHolder1.getTreeIcon();
                            // The angle is read after addRootItem, so it reflects the node's new
                            // state: 180 when expanded, 0 when collapsed.
                            float angle = entry.isExpanded() ? 180 : 0;
                            treeIcon.setRotation(angle);
                            treeIcon.animate().rotation(angle).start();
                        } // onClick
                    });

                    FileData fileData = (FileData) entry.getData();
                    String name = fileData.path;
                    CatalogEntry rowData = CatalogEntry.parse(name);
                    // The entry's selection flag is passed to the row binder as its mode, so
                    // selected rows are drawn differently.
                    boolean mode = entry.isSelected();
                    LinearLayout line = viewHolder1.getFileLine();
                    ListHelper.bindItem(callback, true, listView, line, tag, mode, rowData, "");
                }
                catch (Exception ignored) {
                }
            } // onBindItem
        };
        // The controller drives the RecyclerView with a single FileListAdapter, and both use the
        // small row layout.
        listView = new TreeSelectionController(null, lvFileList, R.layout.lv_list_base_small, Collections.singletonList(new FileListAdapter(R.layout.lv_list_base_small)), lvFileListener);
        listView.setPendingPath(themeName);
        // The cast requires contentView to have been inflated from an Activity context.
        ThemeHelper.applyThemeByName((Activity) contentView.getContext(), listView.treeStore, themeName, false);
        // maxItems also decides link handling: handleSelection expands links only when this limit
        // is 0 or 1.
        listView.setSelectionLimit(maxItems);

        // There are no OK or Cancel buttons. The dialog closes by an accepted selection, the close
        // button, or a cancel, and only a cancel reaches onDismissed, because dismiss() does not
        // fire the cancel listener.
        dialog = this.getBuilder()
                .setOnCancelListener( dialog -> onCancel(dialog) )
                .create();
        dialog.setView(contentView);

        // Both buttons start hidden. The close button is then shown again only in full-screen
        // mode.
        FileUtils.hideView(contentView.findViewById(R.id.btnDialog_Expand));
        FileUtils.hideView(contentView.findViewById(R.id.btnDialog_Close));
        ImageButton btnDialog_Close = contentView.findViewById(R.id.btnDialog_Close);
        if (btnDialog_Close != null) {
            if (fullScreen) {
                FileUtils.showView(btnDialog_Close);
            }
            else {
                FileUtils.hideView(btnDialog_Close);
            }
            btnDialog_Close.setOnClickListener(view -> onCloseClicked(view));
        }
    } // BaseListDialog

    private void onCloseClicked(View view) {
        try {
            dialog.dismiss();
        }
        catch (Exception ignored) {
        }
    } // onCloseClicked

    private boolean handleSelection(TreeSelectionController treeBuilder, String path) {
        try {
            this.selectedPath = "";
            CatalogEntry entry = CatalogEntry.parse(path);
            if (entry == null) {
                return false;
            }

            // A path naming a directory returns false and leaves selectedPath as "".
            File file = new File(entry.getName());
            if (file.isDirectory()) {
                return false;
            }

            // Link expansion applies only when the selection limit is 0 or 1. With a limit of 5,
            // for example, the clicked path is passed on unchanged.
            if (treeBuilder != null && (treeBuilder.getSelectionLimit() == 0 || treeBuilder.getSelectionLimit() == 1)) {
                if (AppSettings.isFollowLinks()) {
                    // The entry is reloaded from the path, and its formatted values replace the
                    // path that is stored and reported.
                    entry.loadFrom(path);
                    path = entry.getFormattedValues();
                }
            }
            this.selectedPath = path;

            // When the listener declines (returns false), the dialog stays open and selectedPath
            // still holds the path.
            if (selectListener != null && selectListener.onPathChosen(this, path)) {
                dialog.dismiss();
                return true;
            }
            return false;
        }
        catch (Exception ignored) {
        }
        return false;
    } // handleSelection

    private void onCancel(DialogInterface dialog) {
        try {
            if (selectListener != null) {
                selectListener.onDismissed(this);
            }
        }
        catch (Exception ex) {
        }
    } // onCancel

    /**
     * onPathChosen returns true to accept the path and close the dialog. onDismissed is called
     * only on cancel.
     */
    public interface OptionDialogListener {
        boolean onPathChosen(BaseListDialog dialog1, String path);

        void onDismissed(BaseListDialog dialog1);
    }
}

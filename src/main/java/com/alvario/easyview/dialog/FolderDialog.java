/*
 * Shows a full-screen list of folders built from the given path strings, drawn by FileListView
 * with ZipTitleAdapter rows, and reports the picked path to FolderListener. Clicking a row passes
 * its FileData path to onSelect, and the dialog closes only when onSelect returns true. Each bound
 * row's arrow button toggles a non-leaf entry through adapter.updateItem and turns to 180 degrees
 * when expanded or 0 when collapsed. A header button flips the expanded field and calls
 * pauseAdapter when it becomes true, resumeAdapter otherwise. When the dialog is shown it scrolls
 * to the row selectPath chose, and a cancel reports onCancel.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.browse.FileData;
import app.util.FileUtils;

import activity.BaseActivity;

import com.alvario.easyview.image.R;
import com.alvario.easyview.recyclerview.FileListView;
import com.alvario.easyview.recyclerview.ZipTitleAdapter;
import com.alvario.easyview.recyclerview.ZipTitleAdapter.ZipTitleViewHolder;

import java.util.Collections;
import java.util.List;

import treeview.ItemCallbacks;
import treeview.ListEntry;

public class FolderDialog extends BaseDialog {

    private static final DialogTheme theme = DialogTheme.BLACK_FULL;

    public interface FolderListener {
        boolean onSelect(FolderDialog dialog, String path);
        void onCancel(FolderDialog dialog);
    }

    /**
     * Inside the anonymous callbacks `this` is the callback object, so this reference is what gets
     * passed to onSelect.
     */
    private final FolderDialog self = this;
    private final FileListView adapter;
    private final FolderListener listener3;

    /**
     * Starts true to match the pauseAdapter call during setup and the initial 180-degree rotation
     * of the expand button.
     */
    private boolean expanded = true;

    public FolderDialog(BaseActivity activity, int resTitle, List<String> data, String selPath, FolderListener listener) {
        super(activity, R.layout.dialog_zip_folder, R.id.layoutBannerMain, theme, false);

        this.listener3 = listener;

        View txtFolderTitle = contentView.findViewById(R.id.txtFolderTitle);
        FileUtils.setTextRes(txtFolderTitle, resTitle);

        ImageButton btnFolderClose = (ImageButton) contentView.findViewById(R.id.btnFolderListClose);
        if (null != btnFolderClose) {
            btnFolderClose.setOnClickListener( v -> onCloseClicked(v) );
        }

        // These callbacks read the adapter field when they fire, by which time the constructor has
        // assigned it.
        ItemCallbacks.ClickCallbacks clickCallbacks = new ItemCallbacks.ClickCallbacks() {

            @Override
            public boolean onItemLongClick(View view, ListEntry entry, RecyclerView.ViewHolder holder) {
                // Returning false leaves long clicks unconsumed.
                return false;
            }

            @Override
            public boolean onItemClick(View view, ListEntry entry, RecyclerView.ViewHolder holder) {
                try {
                    if (listener3 != null) {
                        ZipTitleViewHolder vh = (ZipTitleViewHolder) holder;
                        // Rows are expected to hold FileData. A cast failure or any other
                        // exception is caught, and the click then returns false.
                        FileData e = (FileData) entry.getValue();

                        // When onSelect returns false the dialog stays open, so the caller can
                        // reject a path and let the user pick again.
                        if (listener3.onSelect(self, e.path)) {

                            if (getDialog() != null) {
                                getDialog().dismiss();
                            }

                            return true;
                        }
                    }
                }
                catch (Exception ignore) {
                }

                return false;
            }

            @Override
            public void onExpandChanged(boolean isVisible, RecyclerView.ViewHolder holder) {
                ZipTitleViewHolder vh = (ZipTitleViewHolder)holder;
                ImageView closeButton = vh.getCloseButton();

                // Arrow orientation: 180 degrees while the children are visible, 0 while they are
                // hidden.
                int rotate = isVisible ? 180 : 0;

                closeButton.setRotation(rotate);
            }

            @Override
            public void onBindItem(final RecyclerView.ViewHolder holder, int pos, final ListEntry entry) {
                if (holder == null) {
                    return;
                }

                try {
                    ZipTitleViewHolder vh = (ZipTitleViewHolder)holder;
                    ImageView closeButton = vh.getCloseButton();
                    closeButton.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Leaves have nothing to expand. For other entries updateItem runs
                            // first and isExpanded is read afterwards, so the arrow follows the
                            // state updateItem leaves: an entry that becomes expanded gets 180.
                            if (!entry.isLeaf()) {
                                adapter.updateItem(entry);

                                ImageView closeButton = vh.getCloseButton();
                                float newRotate = entry.isExpanded() ? 180 : 0;

                                closeButton.setRotation(newRotate);
                                closeButton.animate().rotation(newRotate).start();
                            }
                        }
                    });

                } catch (Exception ignored) {
                }

            }

        };

        // lv_tree_list2 serves both as FileListView's row layout and as the layout given to
        // ZipTitleAdapter.
        RecyclerView recyclerView = (RecyclerView)contentView.findViewById(R.id.lvZipFolder);
        adapter = new FileListView(
            data,
            recyclerView,
            R.layout.lv_tree_list2,
            Collections.singletonList(new ZipTitleAdapter(R.layout.lv_tree_list2)),
            clickCallbacks
        );

        ImageButton btnDialog_Expand = (ImageButton) contentView.findViewById(R.id.btnDialog_Expand);
        if (btnDialog_Expand != null) {
            try {
                btnDialog_Expand.setRotation(expanded ? 180f : 0f);
                btnDialog_Expand.setOnClickListener(v -> onExpandClicked(btnDialog_Expand, v));
            } catch (Exception ignore) {
            }
        }

        // Setup runs in this order: refresh, pause to match expanded=true, clear the selection to
        // -1, then select selPath. If selPath matches no row and the position stays -1, onShow
        // skips the scroll.
        adapter.notifyDataChanged();
        adapter.pauseAdapter();
        adapter.setSelectedPosition(-1);
        adapter.selectPath(selPath);

        // Replaces BaseDialog's listener. onShow scrolls to the selected row so a preselected
        // folder is visible; onDismiss does nothing.
        this.listener = new DialogListener() {
            public void onShow(BaseDialog dialog) {

                // Scroll to selected position:

                if (adapter.getSelectedPosition() >= 0) {
                    try {
                        if (adapter != null) {
                            adapter.scrollTo(adapter.getSelectedPosition());
                        }
                    } catch (Exception ignore) {
                    }
                }

            }
            public void onDismiss(BaseDialog dialog) {
            }
        };

        dialog = getBuilder()
                .setOnCancelListener(dialog -> onDialogCancel(dialog))
                .create();

        dialog.setView(contentView);
    }

    /**
     * Calls dismiss rather than cancel, so onDialogCancel and FolderListener.onCancel are not
     * triggered.
     */
    private void onCloseClicked(View view) {
        try {
            getDialog().dismiss();
        } catch (Exception ignore) {
        }
    }

    /**
     * Each click flips expanded: true leads to pauseAdapter and a 180-degree button, false leads
     * to resumeAdapter and 0 degrees.
     */
    private void onExpandClicked(ImageButton btn, View view) {
        try {
            expanded = !expanded;

            if (expanded) {
                adapter.pauseAdapter();
            }
            else {
                adapter.resumeAdapter();
            }

            btn.setRotation(expanded ? 180f : 0f);
        } catch (Exception ignore) {
        }
    }

    private void onDialogCancel(DialogInterface dialog) {
        try {
            if (this.listener3 != null) {
                this.listener3.onCancel(this);
            }
        } catch (Exception ignore) {
        }
    }

}

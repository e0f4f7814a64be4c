/*
 * Shows a set of folder paths as a tree and reports the folder the user taps. The constructor
 * builds click and bind callbacks and creates a TreeSelectionController over the RecyclerView with
 * them. It then loads the nested paths expanded, selects lastPath and scrolls to it, and scrolls
 * again when the dialog is shown. A tap calls FolderSelectListener.onSelect and closes the dialog
 * only when that returns true, and a cancel reaches FolderSelectListener.onCancel. The expand
 * button toggles all items between expanded and collapsed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.image.R;
import com.alvario.easyview.recyclerview.TreeSelectionController;
import com.alvario.easyview.recyclerview.ZipTitleAdapter;

import treeview.ItemCallbacks;
import treeview.ListEntry;

import app.browse.FileData;
import app.util.FileUtils;

import activity.BaseActivity;

import java.util.Collections;
import java.util.List;

public class FolderTreeDialog extends BaseDialog {
	private final FolderSelectListener listener;
	private static final DialogTheme THEME = DialogTheme.BLACK_FULL;
    private final TreeSelectionController treeAdapter;
    private final FolderTreeDialog self = this;
    /**
     * Starts true to match the expandAdapterItems call made after the paths are loaded;
     * onExpandClick flips it and picks expand or collapse from it.
     */
    private boolean expanded = true;
    
    public static interface FolderSelectListener {
    	boolean onSelect(FolderTreeDialog dialog, String path) ;
    	void onCancel(FolderTreeDialog dialog);
    }


	public FolderTreeDialog(BaseActivity activity, int titleResId, List<String> pathList, String lastPath, FolderSelectListener listener) {
        super(activity, R.layout.dialog_zip_folder, R.id.layoutBannerMain, THEME, false);
 
        this.listener = listener;

        FileUtils.setTextRes(this.contentView.findViewById(R.id.txtFolderTitle), titleResId);
		
        ImageButton closeButton = (ImageButton) this.contentView.findViewById(R.id.btnFolderListClose);
        if (closeButton != null) {
        	closeButton.setOnClickListener(bView -> { self.onCloseClick(bView); });
        }

        ItemCallbacks.ClickCallbacks clickCallback = new ItemCallbacks.ClickCallbacks() {

			@Override
			public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
				((ZipTitleAdapter.ZipTitleViewHolder) holder).getCloseButton().setRotation(expanded ? 180 : 0);
			}

			// Passes the tapped entry's FileData path to the listener. A true answer dismisses the
			// dialog and returns true; no listener, a false answer or an exception leaves it open
			// and returns false.
			@Override
			public boolean onItemClick(View view, ListEntry entry, RecyclerView.ViewHolder holder) {

                	try {
                		if (listener != null) {
                			ZipTitleAdapter.ZipTitleViewHolder viewHolder = (ZipTitleAdapter.ZipTitleViewHolder) holder;

                            FileData data = (FileData) entry.getData();
                            boolean bSuccess = listener.onSelect(self, data.path);
                            if (bSuccess) {
                            	if (getDialog() != null) {
									getDialog().dismiss();
                            	}
                            	return true;
                            }
                		}
                	
                	} catch (Exception ex) {
                	}
                	
                	return false;
				}


			@Override
			public boolean onItemLongClick(View vView, ListEntry lvItem, RecyclerView.ViewHolder vHolder) {
				return false;
			}

			@Override
			public void onBindItem(RecyclerView.ViewHolder holder, int position, ListEntry entry) {
				if (holder == null) return;
				
				try {
					ZipTitleAdapter.ZipTitleViewHolder viewHolder = (ZipTitleAdapter.ZipTitleViewHolder)holder;
					
					// Entries with an empty key take their label from the full path relative to
					// the parent: parent "A" and full path "A\tB\tC" show "B/C". If the full path
					// does not start with the parent path plus a tab, the label is not set.
					if (!entry.key.isEmpty()) {
						String newName = FileUtils.getFileName(entry.key);
						FileUtils.setTextIfChanged(viewHolder.getFolderText(), newName);
					} else {
						ListEntry parentEntry = entry.getParent();
						if (parentEntry != null) {
							String filter = ((FileData) parentEntry.getData()).path + "\t";
							String fullPath = ((FileData) entry.getData()).path;
							
							if (fullPath.startsWith(filter)) {
								String newName = fullPath.substring(filter.length());
								newName = newName.replaceAll("\t", "/").trim();
								
								FileUtils.setTextIfChanged(viewHolder.getFolderText(), newName);
							}
							
						}
					}
					
					// Set again on every bind because holders are recycled and the handler
					// captures this entry, and it reads treeAdapter only when clicked. For an
					// entry with children it calls addRootItem, then turns the button to 180
					// degrees if the entry is now expanded or to 0 if not; leaf entries ignore the
					// click.
					viewHolder.getCloseButton().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!entry.isLeaf()) {
								String selectedPath = ((FileData) entry.getData()).path;
								
								treeAdapter.addRootItem(entry);
								ImageView buttonView = ((ZipTitleAdapter.ZipTitleViewHolder)holder).getCloseButton();
								float rotateAngle = (entry.isExpanded() ? 180 : 0);
								buttonView.setRotation(rotateAngle);
								buttonView.animate().rotation(rotateAngle).start();
								
							}
						}
					});
					
				} catch (Exception ex) {}
			}
	    };
    
        RecyclerView listView = this.contentView.findViewById(R.id.lvZipFolder);
	        this.treeAdapter = new TreeSelectionController(null, listView, R.layout.lv_tree_list2, Collections.singletonList(new ZipTitleAdapter(R.layout.lv_tree_list2)), clickCallback);

		ImageButton expandButton = (ImageButton)this.contentView.findViewById(R.id.btnDialog_Expand);
	    if (expandButton != null) {
	    	try {
	    		expandButton.setRotation(expanded ? 180 : 0);
	        	expandButton.setOnClickListener(bView -> { self.onExpandClick(expandButton, bView); });
	    	} catch (Exception ex) {}
	    }

		
        // Paths are added and expanded before the focus is reset to -1 and lastPath is selected,
        // so the scroll below uses whatever index selectPath leaves; -1 means nothing is focused.
        this.treeAdapter.setCheckable(true);
        this.treeAdapter.setParentSelectable(false);
        this.treeAdapter.setFiltering(false);
        this.treeAdapter.addNestedPaths(pathList, true);
        this.treeAdapter.expandAdapterItems();
        this.treeAdapter.setFocusedIndex(-1);

        this.treeAdapter.selectPath(lastPath);
        this.treeAdapter.scrollToIndex(this.treeAdapter.getFocusedIndex());
        this.treeAdapter.notifyVisibleChanged();

		// onShow scrolls to the focused entry again once the dialog is visible, but only when an
		// entry is focused, meaning an index of 0 or more.
		super.listener = new DialogListener() {
			@Override
        	public void onShow(final BaseDialog dialog) {
				if (treeAdapter.getFocusedIndex() >= 0) {
					try {
						if (treeAdapter != null) {
							treeAdapter.scrollToIndex(treeAdapter.getFocusedIndex());			
						}			
					} catch (Exception ex) {
						
					}
				}				

        	}

        	@Override
        	public void onDismiss(final BaseDialog dialog) {
        		
        	}
		};


		this.dialog = this.getBuilder()
        		.setOnCancelListener((d) -> { self.onCancel(d); })
        		.create();
		
        this.dialog.setView(this.contentView);
        
	}

    private void onCloseClick(View v) {
        try {
        	this.getDialog().dismiss();
        } catch (Exception ex) {	
        }
    }

    /**
     * Each press flips expanded and applies it to all adapter items. The button shows 180 degrees
     * while expanded and 0 while collapsed, the same convention the row buttons use.
     */
    private void onExpandClick(final ImageButton expandButton, final View bView) {
        try {
			this.expanded = !this.expanded;

			if (expanded) {
				this.treeAdapter.expandAdapterItems();
			} else {
				this.treeAdapter.collapseAdapterItems();
			}

			expandButton.setRotation(expanded ? 180 : 0);

        } catch (Exception ex) {	
        }
    }

    /**
     * Runs only on a real cancel such as the back key; the close button and a successful pick use
     * dismiss, which Android does not route to the cancel listener.
     */
    private void onCancel(DialogInterface d) {
        try {
        	if (this.listener != null) {
        		this.listener.onCancel(this);
        	}
        } catch (Exception ex) {
        }
    }

}

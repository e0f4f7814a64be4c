/*
 * Asks for a new name for one entry and reports the old and new full paths. The constructor parses
 * the given path into a CatalogEntry, splits off the extension unless hideExtension is true, and
 * puts the name in an EditText. When the dialog is shown the name is selected, and on dismiss the
 * keyboard is hidden. OK calls RenameListener.onRename, or onCancel when the name is blank or
 * unchanged; the negative button and a cancel also call onCancel.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import com.alvario.easyview.image.R;

import app.util.CatalogEntry;
import app.util.FileUtils;

import activity.BaseActivity;

public class RenameDialog extends BaseDialog {
	private final RenameListener listener;
	private static final DialogTheme THEME = DialogTheme.DARK;
    public static interface RenameListener {
    	void onRename(RenameDialog dialog, String oldPath, String newPath) ;
    	void onCancel(RenameDialog dialog);
    }

    public String filePath = "";
    public String fileName = "";
    public String fileExt = "";
    /**
     * The constructor overwrites this value, and the three-argument constructor passes false, so
     * by default the extension is split off.
     */
    public boolean hideExtension = true;
    public boolean isDirectory = false;
    private EditText editText = null;
    
	@SuppressLint("InflateParams")
	public RenameDialog(BaseActivity activity, String path, RenameListener listener) {
		this(activity, path, false, listener);
	}

    public RenameDialog(BaseActivity activity, final String path, boolean hideExtension, RenameListener listener) {
        super(activity, R.layout.dialog_file_rename, 0, THEME, false);

        this.adjustResizeInput = true;

        this.listener = listener;
        this.hideExtension = hideExtension;


        // With hideExtension false the name is split at its last dot: "photo.jpg" gives fileName
        // "photo" and fileExt ".jpg". A name without a dot leaves fileExt empty. If parse returns
        // null, the path and name fields stay empty.
        CatalogEntry entry = CatalogEntry.parse(path);
        if (entry != null) {
            this.isDirectory = !entry.isActive();
        	this.filePath = entry.getName();
        	String tmpName = FileUtils.getFileName(this.filePath);
        	this.fileName = tmpName;
        	if (!this.hideExtension) {
        		int nPos = tmpName.lastIndexOf('.');
        		if (nPos >= 0) {
        			this.fileExt = this.fileName.substring(nPos);
        			this.fileName = this.fileName.substring(0, nPos);
        		}
        	}
        }
        
        editText = (EditText) this.contentView.findViewById(R.id.edFileRenameNew);
        if (editText != null) {
        	editText.setText(this.fileName);
        	try {
        		editText.requestFocus();
        	} catch (Exception ex) {}
        }
        
        final RenameDialog self = this;
        dialog = this.getBuilder()        
                .setPositiveButton(android.R.string.ok, (d, w) -> { self.onConfirm(path, d, w); })
                .setNegativeButton(android.R.string.cancel, (d, w) -> { self.onNegative(d, w); })
                .setOnCancelListener((d) -> { self.onCancel(d); })
                .create();

        dialog.setView(this.contentView);
        
        // For isDirectory the selection runs from 0 to the last dot in fileName, so "a.b.txt"
        // selects "a.b"; otherwise all text is selected. setLocalFocus is called only on KITKAT
        // and later.
        super.listener = new DialogListener() {
			@Override
			public void onShow(BaseDialog dialog) {
				try {
					if (editText != null) {
						contentView.setFocusable(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							dialog.getDialog().getWindow().setLocalFocus(true, true);
						}
						editText.setSelectAllOnFocus(true);
						editText.requestFocus();
						if (isDirectory) {							
							int nPos = fileName.lastIndexOf(".");
							if (nPos >= 0) {
								editText.setSelection(0, nPos);
							}
						} else {
							editText.selectAll();
						}
					}
				} catch (Exception ex) {
				}
			}

			@Override
			public void onDismiss(BaseDialog dialog) {
				try {
					FileUtils.hideKeyboard(editText);
				} catch (Exception ex) {
				}
			}
		};
    }

	/**
	 * Returns the trimmed text of the edit field, or fileName when the field is missing or reading
	 * it throws.
	 */
	public String getNewName() {
		try {
			EditText newNameView = (EditText)this.contentView.findViewById(R.id.edFileRenameNew);
			if (newNameView != null) {
				String newFileName = newNameView.getText().toString().trim();
				return newFileName;
			}
		} catch (Exception ex) {
		}
		return this.fileName;
	}
    
    /**
     * Both paths join the parent of filePath, with a trailing slash, to a name and the kept
     * fileExt. Example: filePath "/sd/pics/photo.jpg" split as above, with input "trip", gives an
     * old path ending "photo.jpg" and a new path ending "trip.jpg".
     */
    private void onConfirm(final String path, DialogInterface d, int w) {
        try {
        	if (this.listener != null) {
        		String fileParentPath = FileUtils.addTrailingSlash(FileUtils.getParentDir(this.filePath));
        		String oldFileName = this.fileName;
        		String newFileName = getNewName();
        		
        		// A blank name, or a name equal to the shown name ignoring case, is reported as a
        		// cancel rather than a rename.
        		if ((newFileName == null) || (newFileName.isEmpty()) || (newFileName.equalsIgnoreCase(this.fileName))) {
                	this.listener.onCancel(this);
        		} else {
        		    String oldPath = fileParentPath + oldFileName + this.fileExt;
        		    String newPath = fileParentPath + newFileName + this.fileExt;
                	this.listener.onRename(this, oldPath, newPath);
        		}
        	}
        } catch (Exception ex) {
        }
    }

    /**
     * Dialog buttons dismiss rather than cancel, so only this handler runs for the negative
     * button, not onCancel below; both report RenameListener.onCancel.
     */
    private void onNegative(DialogInterface d, int w) {
        try {
        	if (this.listener != null) {
        		this.listener.onCancel(this);
        	}
        } catch (Exception ex) {
        }
    }

    private void onCancel(DialogInterface d) {
        try {
        	if (this.listener != null) {
        		this.listener.onCancel(this);
        	}
        } catch (Exception ex) {
        }
    }
}

/*
 * Lets the user choose which file kinds (text, image, archive, EPUB, PDF) to include, and returns
 * the choice as one semicolon-joined extension string. The selection lives in static fields, so it
 * outlives each dialog. It is seeded once from AppSettings and any saved filter, shown in the
 * checkboxes, and changed by each checkbox as it is toggled. onConfirm turns it into the filter
 * string and passes it to ExtensionFilterListener.onConfirm. The negative button and a cancel
 * report onCancel without building a string, and the close button only dismisses.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.alvario.easyview.image.R;

import app.settings.AppSettings;
import app.util.FileExtensions;
import app.util.FileUtils;

import activity.BaseActivity;

public class ExtensionFilterDialog extends BaseDialog {
	private final ExtensionFilterListener listener;
	private static final DialogTheme THEME = DialogTheme.DARK;
	/**
	 * Null only until the first dialog is built. After that it holds the full extension list, a
	 * saved filter or the last string built by onConfirm, and its non-null value keeps the seeding
	 * below from running again.
	 */
	private static String extensionFilter = null;
	
	/**
	 * These flags are static, and each checkbox writes its flag as soon as it changes rather than
	 * at OK. A later dialog therefore opens with the boxes as they were last toggled, even after a
	 * cancel.
	 */
	private static boolean filterAll = true;
	private static boolean filterText = true;
	private static boolean filterImage = true;
	private static boolean filterZip = true;
	private static boolean filterEpub = true;
	private static boolean filterPdf = true;
    
    public static interface ExtensionFilterListener {
    	boolean onConfirm(ExtensionFilterDialog dialog, String value) ;
    	void onCancel(ExtensionFilterDialog dialog);
    }

	@SuppressLint("InflateParams")
	public ExtensionFilterDialog(BaseActivity activity, ExtensionFilterListener listener) {
        super(activity, R.layout.dialog_option_file_ext, R.id.layoutBannerMain, THEME, false);

        this.listener = listener;
        
        // First-time seeding: EPUB follows the text setting, PDF follows the image setting, and
        // PDF starts off when getPdfExtensionValue is empty.
        if (ExtensionFilterDialog.extensionFilter == null) {
	        ExtensionFilterDialog.extensionFilter = FileExtensions.getAllExtensions();
	        
	        filterAll = true;
	        filterText = AppSettings.isTextFilterEnabled();
	        filterImage = AppSettings.isImageFilterEnabled();
	        filterZip = true;
	        filterEpub = AppSettings.isTextFilterEnabled();
	        filterPdf = AppSettings.isImageFilterEnabled();
	        if (FileExtensions.getPdfExtensionValue().isEmpty()) {
	        	filterPdf = false;
	        }
	        // A filter kept in the settings from an earlier run checks the kinds it holds.
	        String saved = AppSettings.getExtensionFilter();
	        // A saved string equal to the full list changes nothing. Otherwise each kind counts as
	        // checked when its extension group appears in the string. EPUB and PDF are matched
	        // with a leading ";" because onConfirm writes every group after one; for example, a
	        // saved ";<text>;<pdf>" checks text and PDF and clears image, archive and EPUB.
	        if (!saved.isEmpty() && !saved.equals(ExtensionFilterDialog.extensionFilter)) {
	        	ExtensionFilterDialog.extensionFilter = saved;
	        	filterText = saved.contains(FileExtensions.getTextAndHtmlExtensions());
	        	filterImage = saved.contains(FileExtensions.getExtensions(false, false, true));
	        	filterZip = saved.contains(FileExtensions.getArchiveExtensions());
	        	filterEpub = saved.contains(";" + FileExtensions.getEpubExtensions());
	        	filterPdf = saved.contains(";" + FileExtensions.getPdfExtensionValue());
	        }
	        
        }
        
        CheckBox checkBox;
        final CheckBox textCheck;
        final CheckBox imageCheck;
        final CheckBox zipCheck;
        final CheckBox epubCheck;
        final CheckBox pdfCheck;
        
        checkBox = (CheckBox) this.contentView.findViewById(R.id.chkFileFilter_All);
        if (checkBox != null) {
        	checkBox.setChecked(filterAll);
        	checkBox.setOnCheckedChangeListener((CompoundButton bView, boolean bIsChecked) -> { setFilterAll(bView, bIsChecked); });
        }

        // Hidden boxes are still set from their stored flag, so a kind disabled in the settings
        // keeps its flag and still takes part in Check All, Reverse and onConfirm.
        textCheck = checkBox = (CheckBox) this.contentView.findViewById(R.id.chkFileFilter_Text);
        if (checkBox != null) {
        	if (!AppSettings.isTextFilterEnabled()) {
        		FileUtils.hideView(checkBox);
        	}
        	checkBox.setChecked(filterText);
        	checkBox.setOnCheckedChangeListener((CompoundButton bView, boolean bIsChecked) -> { setFilterText(bView, bIsChecked); });
        }
        
        imageCheck = checkBox = (CheckBox) this.contentView.findViewById(R.id.chkFileFilter_Image);
        if (checkBox != null) {
        	if (!AppSettings.isImageFilterEnabled()) {
        		FileUtils.hideView(checkBox);
        	}
        	checkBox.setChecked(filterImage);
        	checkBox.setOnCheckedChangeListener((CompoundButton bView, boolean bIsChecked) -> { setFilterImage(bView, bIsChecked); });
        }

        zipCheck = checkBox = (CheckBox) this.contentView.findViewById(R.id.chkFileFilter_Zip);
        if (checkBox != null) {
        	checkBox.setChecked(filterZip);
        	checkBox.setOnCheckedChangeListener((CompoundButton bView, boolean bIsChecked) -> { setFilterZip(bView, bIsChecked); });
        }
        
        epubCheck = checkBox = (CheckBox) this.contentView.findViewById(R.id.chkFileFilter_Epub);
        if (checkBox != null) {
        	if (!AppSettings.isTextFilterEnabled()) {
        		FileUtils.hideView(checkBox);
        	}
        	checkBox.setChecked(filterEpub);
        	checkBox.setOnCheckedChangeListener((CompoundButton bView, boolean bIsChecked) -> { setFilterEpub(bView, bIsChecked); });
        }

        
        pdfCheck = checkBox = (CheckBox) this.contentView.findViewById(R.id.chkFileFilter_Pdf);
        if (checkBox != null) {
        	// The PDF box is hidden when image filtering is off or when no PDF extension value
        	// exists.
        	if ((!AppSettings.isImageFilterEnabled()) || (FileExtensions.getPdfExtensionValue().isEmpty())) {
        		FileUtils.hideView(checkBox);
        	}
        	checkBox.setChecked(filterPdf);
        	checkBox.setOnCheckedChangeListener((CompoundButton bView, boolean bIsChecked) -> { setFilterPdf(bView, bIsChecked); });
        }

        // Check All sets only the five kind boxes and leaves the All box and filterAll untouched.
        // Each setChecked that changes a box fires that box's listener, so the static flags
        // follow.
        Button checkAllButton = (Button) this.contentView.findViewById(R.id.btnCheckAll);
        if (checkAllButton != null) {
            checkAllButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                	if (textCheck != null) textCheck.setChecked(true);
                	if (imageCheck != null) imageCheck.setChecked(true);
                	if (zipCheck != null) zipCheck.setChecked(true);
                	
                	if (epubCheck != null) epubCheck.setChecked(true);
                	if (pdfCheck != null) pdfCheck.setChecked(true);
                }
            });
        }
        
        // Reverse flips each of the five kind boxes through setChecked, so their listeners update
        // the flags the same way.
        Button checkReverseButton = (Button) this.contentView.findViewById(R.id.btnCheckReverse);
        
        if (checkReverseButton != null) {
        	checkReverseButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
					if (textCheck != null) textCheck.setChecked(!textCheck.isChecked());
					if (imageCheck != null) imageCheck.setChecked(!imageCheck.isChecked());
					if (zipCheck != null) zipCheck.setChecked(!zipCheck.isChecked());

					if (epubCheck != null) epubCheck.setChecked(!epubCheck.isChecked());
					if (pdfCheck != null) pdfCheck.setChecked(!pdfCheck.isChecked());
                }
            });
        }

        final ExtensionFilterDialog self = this;
        this.dialog = this.getBuilder()
        		.setPositiveButton(android.R.string.ok, (d, w) -> { self.onConfirm(d, w); })
                .setNegativeButton(android.R.string.cancel, (d, w) -> { self.onNegative(d, w); })
                .setOnCancelListener((d) -> { self.onCancel(d); })
                .create();

        // The close button calls dismiss, which does not run the cancel listener, so closing this
        // way reaches neither listener callback.
        this.dialog.setView(this.contentView);
        
        ImageButton closeButton = (ImageButton) this.contentView.findViewById(R.id.btnFolderListClose);
        if (closeButton != null) {
        	closeButton.setOnClickListener(bView -> { self.onCloseClick(bView); });
        }

	}
		
	private static void setFilterAll(CompoundButton bView, boolean bIsChecked) {
		ExtensionFilterDialog.filterAll = bIsChecked;
	}
	
	private static void setFilterText(CompoundButton bView, boolean bIsChecked) {
		ExtensionFilterDialog.filterText = bIsChecked;
	}

	private static void setFilterImage(CompoundButton bView, boolean bIsChecked) {
		ExtensionFilterDialog.filterImage = bIsChecked;
	}

	private static void setFilterZip(CompoundButton bView, boolean bIsChecked) {
		ExtensionFilterDialog.filterZip = bIsChecked;
	}
	
	private static void setFilterEpub(CompoundButton bView, boolean bIsChecked) {
		ExtensionFilterDialog.filterEpub = bIsChecked;
	}

	private static void setFilterPdf(CompoundButton bView, boolean bIsChecked) {
		ExtensionFilterDialog.filterPdf = bIsChecked;
	}

    /**
     * With all five kinds on, the filter is the full list from getAllExtensions. Otherwise each
     * checked kind adds ";" plus its group in a fixed order: text and archive alone give
     * ";<text>;<archive>", and no checked kinds give an empty string. The static filter is updated
     * only when a listener is set.
     */
    private void onConfirm(DialogInterface d, int w) {
        try {
        	if (this.listener != null) {
        		if (filterText && filterImage && filterZip && filterEpub && filterPdf) {
        			ExtensionFilterDialog.extensionFilter = FileExtensions.getAllExtensions();
        		} else {
        			ExtensionFilterDialog.extensionFilter = "";
        			if (filterText) ExtensionFilterDialog.extensionFilter += ";" + FileExtensions.getTextAndHtmlExtensions();
        			if (filterImage) ExtensionFilterDialog.extensionFilter += ";" + FileExtensions.getExtensions(false, false, true);
        			if (filterZip) ExtensionFilterDialog.extensionFilter += ";" + FileExtensions.getArchiveExtensions();
        			if (filterEpub) ExtensionFilterDialog.extensionFilter += ";" + FileExtensions.getEpubExtensions();
        			if (filterPdf) ExtensionFilterDialog.extensionFilter += ";" + FileExtensions.getPdfExtensionValue();
        		}
        		this.listener.onConfirm(this, ExtensionFilterDialog.extensionFilter);
        	}
        } catch (Exception ex) {
        }
    }

    /**
     * Dialog buttons dismiss rather than cancel, so this handler and onCancel below never both run
     * for one close; each reports the listener's onCancel.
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


    private void onCloseClick(View v) {
        try {
        	this.dialog.dismiss();
        } catch (Exception ex) {	
        }
    }
}

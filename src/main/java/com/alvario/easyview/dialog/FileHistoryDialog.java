/*
 * Opens a list dialog titled with the file history string and fills it with the history paths from
 * AppSettings, with checking and child selection turned off.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;

import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;

import app.settings.AppSettings;

import activity.BaseActivity;

public class FileHistoryDialog extends BaseListDialog {
	private static final DialogTheme THEME = DialogTheme.DARK_FULL;
	@SuppressLint("InflateParams")
	public FileHistoryDialog(BaseActivity activity, final OptionDialogListener listener) {
		super(activity, 1, R.string.filelist_history, THEME, false, false, listener);

		this.loadHistory(activity);
	}

	/**
	 * Returns whether ListHelper.fillList succeeded, or false if any step throws; the constructor
	 * does not use the result.
	 */
	private boolean loadHistory(BaseActivity activity) {
		boolean bSuccess = false;

		try {
			this.listView.setCheckable(false);
			this.listView.setSelectChildren(false);

	    	String[] pathList = AppSettings.getHistoryPaths(activity, true);
	    	
	    	bSuccess = ListHelper.fillList(activity, this.listView, pathList);

		} catch (Exception ex) {
		}

		return bSuccess;
	}
}

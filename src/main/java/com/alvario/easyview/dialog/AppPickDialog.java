/*
 * Shows a full-screen list of installed apps and reports the one the user taps. The constructor
 * reads the installed applications through the PackageManager and drops some of them: those whose
 * label equals their package name, this app itself, and packages whose names contain any of three
 * substrings. It sorts the rest by label with a recursive quicksort and hands them to the
 * ListAdapter. A tap calls AppPickListener.onAppSelected, and the dialog closes only when that
 * returns true; a cancel reaches AppPickListener.onCancel.
 */
package com.alvario.easyview.dialog;

import app.browse.AppInfo;
import browse.ItemFactory;
import browse.ItemListener;
import browse.ListAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.image.R;

import app.util.FileUtils;

import activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AppPickDialog extends BaseDialog {
	private final AppPickListener listener;
	private static final DialogTheme THEME = DialogTheme.DARK_FULL;
    final PackageManager packageManager;
    private ListAdapter adapter = null;
    private List<ApplicationInfo> apps = null;
    
    public static interface AppPickListener {
    	boolean onAppSelected(AppPickDialog appPickDialog, AppInfo appInfo);
    	void onCancel(AppPickDialog dialog);
    }

	@SuppressLint("InflateParams")
	public AppPickDialog(BaseActivity activity, AppPickListener listener) {
        super(activity, R.layout.dialog_zip_folder, R.id.layoutBannerMain, THEME, false);
        
        this.packageManager = activity.getPackageManager();
 
        this.listener = listener;

        FileUtils.setTextRes(this.contentView.findViewById(R.id.txtFolderTitle), R.string.device_app_add);
		
        ImageButton closeButton = (ImageButton) this.contentView.findViewById(R.id.btnFolderListClose);
        if (closeButton != null) {
        	AppPickDialog self = this;
        	closeButton.setOnClickListener(bView -> { self.onCloseClick(bView); });
        }
        
        // This must follow the packageManager assignment above, because getInstalledApps reads
        // that field; the result is never null, since failures give an empty list.
        this.apps = this.getInstalledApps(activity);

        RecyclerView listView = this.contentView.findViewById(R.id.lvZipFolder);
        ItemFactory factory = new ItemFactory();
        this.adapter = new ListAdapter(this.contentView.getContext(), listView, factory);
        this.adapter.setMode(1);
        // A tap closes the dialog only when the listener accepts the app. With no listener, a
        // false answer or an exception in the callback, the dialog stays open and the handler
        // returns false.
        this.adapter.setItemListener(new ItemListener() {
			@Override
			public boolean onClick(View view, int position, AppInfo entry) {
				try {
					if (listener != null) {
						if (listener.onAppSelected((AppPickDialog) self(), entry)) {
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
			public boolean onLongClick(View view, int position, AppInfo entry) {
				return false;
			}
        	
        });

        
        PackageManager pm = activity.getPackageManager();

        List<AppInfo> appList = new ArrayList<AppInfo>();
        String ownPackageName = activity.getPackageName();

        // The substring checks run only for apps that pass the label and own-package tests, and
        // they drop an app before its AppInfo is built from its label and package name.
        for (ApplicationInfo applicationInfo : this.apps) {
            String label = applicationInfo.loadLabel(pm).toString();
            if (label.equals(applicationInfo.packageName)) {
            	// skip apps whose label is just the package name
            }
            else if (!applicationInfo.packageName.equals(ownPackageName)) {        	
            	if (applicationInfo.packageName.contains("arar")) continue;
            	if (applicationInfo.packageName.contains("maru")) continue;
            	if (applicationInfo.packageName.contains("geulga")) continue;
            	appList.add(new AppInfo(label, applicationInfo.packageName));
            }
        }
        
        this.sortApps(appList);


        this.adapter.setItems(appList);

        AppPickDialog self = this;
		// Only a cancel listener is set. The close button and a successful pick call dismiss,
		// which Android does not route to OnCancelListener, so onCancel reaches the listener only
		// on a real cancel such as the back key.
		this.dialog = this.getBuilder()
        		.setOnCancelListener((d) -> { self.onCancel(d); })
        		.create();

        this.dialog.setView(this.contentView);
        
	}
	
    private void onCancel(DialogInterface d) {
        try {
        	if (this.listener != null) {
        		this.listener.onCancel(this);
        	}
        } catch (Exception ex) {
        }
    }

    /**
     * Sorts the whole list in place with the flags ascending true, case false and natural true
     * passed to FileUtils.compareNamesWithOrder. An empty list gives nRight -1, and quickSort
     * returns at once. An exception is swallowed and leaves whatever order had been reached.
     */
    private void sortApps(List<AppInfo> appInfoList) {
		try {
			int nLeft = 0;
			int nRight = appInfoList.size() - 1;
			
			this.quickSort(appInfoList, nLeft, nRight, true, false, true);
			
		} catch (Exception ex) {
		}
	}


	/**
	 * Hoare-style partition around the middle element: i moves right past labels ranked before the
	 * pivot, j moves left past labels ranked after it, out-of-place pairs are swapped, then both
	 * sides recurse. Example, if the comparator ranks A<B<C: for [C,A,B] the pivot is A, positions
	 * 0 and 1 swap to give [A,C,B] with i=1 and j=0, so only range 1..2 recurses; there the pivot
	 * C swaps to give [A,B,C].
	 */
	private void quickSort(List<AppInfo> appInfoList, int nLeft, int nRight, boolean bAscending, boolean bCase, boolean bNatural) {
		if (appInfoList == null) return;
		if (appInfoList.size() == 0) return;

		try {
			if (nLeft >= nRight) return;

			int nMid = (((nRight - nLeft) / 2) + nLeft);
			AppInfo pivot = appInfoList.get(nMid);
			int i = nLeft;
			int j = nRight;

			while (i <= j) {
				while (FileUtils.compareNamesWithOrder(appInfoList.get(i).getLabel(), pivot.getLabel(), bAscending, bCase, bNatural) < 0) {
					i++;
				}

				while (FileUtils.compareNamesWithOrder(appInfoList.get(j).getLabel(), pivot.getLabel(), bAscending, bCase, bNatural) > 0) {
					j--;
				}

				if (i <= j) {
					if (i != j) {
						AppInfo entry = appInfoList.get(i);
						appInfoList.set(i, appInfoList.get(j));
						appInfoList.set(j, entry);
					}
			    	i++;
			    	j--;
				}
			}

			if (nLeft < j) {
				this.quickSort(appInfoList, nLeft, j, bAscending, bCase, bNatural);
			}
			if (nRight > i) {
				this.quickSort(appInfoList, i, nRight, bAscending, bCase, bNatural);
			}

		} catch (Exception ex) {
		}
	}


    private void onCloseClick(View v) {
        try {
        	this.getDialog().dismiss();
        } catch (Exception ex) {	
        }
    }

    /**
     * Returns the installed applications with their meta-data, or an empty list when the
     * PackageManager returns null or throws, so callers can iterate without a null check.
     */
    public List<ApplicationInfo> getInstalledApps(Context context) {
            try {
                List<ApplicationInfo> installedApps = this.packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                if (installedApps == null) {
                    return new ArrayList<ApplicationInfo>();
                }

                return installedApps;

            } catch (Exception ex) {
                return new ArrayList<ApplicationInfo>();
            }
    }

}

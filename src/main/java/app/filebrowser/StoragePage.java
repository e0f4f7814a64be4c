package app.filebrowser;

import android.os.Handler;
import android.view.View;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.TextSize;

/*
Storage overview page shown in the pager.
*/
public class StoragePage extends FileListPanel {
    public StoragePage(BaseActivity host, TextSize textSize) {
        super(host, textSize);
        rememberViewMode = true;
        setPageType(1);
    }

    /*
    Attach the page and configure its adapter.
    */
    @Override
    public void attach(View root, int position, PageAdapter adapter, Handler handler) {
        super.attach(root, position, adapter, handler);
    }

    /*
    Reset to the storage overview list.
    */
    @Override
    public boolean resetPath() {
        try {
            super.resetPath();
            // The storage entries are shown as plain paths; true is returned whether or not they
            // apply, and false only when an exception is thrown.
            applyPaths(AppSettings.getStorageEntries(getActivity(), true));
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}

/*
 * Supplies the pager with one page per FileListPanel in the given list. onBindViewHolder attaches
 * each panel to its inflated view and, when the index matches the start page setting, triggers
 * that page's first load. The adapter also tracks a selected index set from outside. Helpers reach
 * the selected page's file list and path bar through it, and action codes and paging requests go
 * through it as well. Most accessors catch exceptions and return null, false or 0 instead of
 * throwing.
 */
package app.filebrowser;

import app.browse.PathListController;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.image.R;
import com.alvario.easyview.recyclerview.TreeSelectionController;

import activity.BaseActivity;

import app.settings.AppSettings;

import java.util.ArrayList;

/*
Adapter that hosts the primary file browser pages.
*/
public class PageAdapter extends RecyclerView.Adapter<PageHolder> {
    private final BaseActivity host;
    /**
     * The list object passed to the constructor is kept as is, so the adapter sees later changes
     * the caller makes to it.
     */
    private final ArrayList<FileListPanel> pages;
    private final Handler handler;
    /**
     * setSelectedIndex does no range check. getPage returns null for an out-of-range index, while
     * getList and getRoot index the list directly and throw.
     */
    private int selectedIndex = 0;

    public PageAdapter(BaseActivity host, ArrayList<FileListPanel> pages, Handler handler) {
        this.host = host;
        this.pages = pages;
        this.handler = handler;
    }

    /*
    Refreshes the layout of the page at the given index.
    */
    private void refreshPage(int index) {
        try {
            FileListPanel page = getPage(index);
            page.refreshLayout();
        }
        catch (Exception ex) {
        }
    }

    /*
    Returns true when the selected page, or else any other page, handles the code.
    */
    public boolean containsItem(int identifier) {
        // The selected page is asked first, then every other page in list order; the first one to
        // handle the code wins. A missing selected page ends the search through the catch and
        // returns false.
        try {
            FileListPanel current = getPage(getSelectedIndex());
            if (current.handleActionCode(identifier)) {
                return true;
            }
            for (int i = 0; i < getPages().size(); i++) {
                if (i != getSelectedIndex()) {
                    if (getPage(i).handleActionCode(identifier)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    public BaseActivity getHost() {
        return host;
    }

    public int getSelectedIndex() {
        try {
            return selectedIndex;
        }
        catch (Exception ex) {
            return 0;
        }
    }

    public ArrayList<FileListPanel> getPages() {
        return pages;
    }

    public FileListPanel getPage(int index) {
        try {
            // Null for any index outside 0..size-1, so callers must check before using the page.
            if (index >= 0 && index < getPages().size()) {
                return getPages().get(index);
            }
        }
        catch (Exception ex) {
        }
        return null;
    }
    public TreeSelectionController getSelectedList() {
        return getList(getSelectedIndex());
    }
    public View getPageView(int index) {
        try {
            FileListPanel page = getPages().get(index);
            // The page's delete-menu view, or null on any failure, including an out-of-range
            // index.
            return page.getDeleteMenuView();
        }
        catch (Exception ex) {
            return null;
        }
    }
    public TreeSelectionController getList(int index) {
        FileListPanel page = getPages().get(index);
        return page.getFileAdapter();
    }

    public int getCurrentIndex() {
        return selectedIndex;
    }

    public PathListController getSelectedRoot() {
        return getRoot(getSelectedIndex());
    }

    public PathListController getRoot(int index) {
        FileListPanel page = getPages().get(index);
        return page.getPathBarAdapter();
    }

    /*
    Returns true when the page at the given index is in select mode.
    */
    public boolean isPageReady(int index) {
        try {
            if (index >= 0 && index < getPages().size()) {
                FileListPanel page = getPages().get(index);
                // Returns the page's select-mode flag, or false for an index outside the list.
                return page.getSelectMode();
            }
        }
        catch (Exception ex) {
        }
        return false;
    }

    /*
    Pages the selected list down; false when there is no list.
    */
    public boolean canScrollUp() {
        if (getSelectedList() == null) {
            return false;
        }
        // The argument is true unless the single-row setting is on.
        return getSelectedList().pageDown(!AppSettings.isSingleRow());
    }

    /*
    Pages the selected list up; false when there is no list.
    */
    public boolean canScrollDown() {
        if (getSelectedList() == null) {
            return false;
        }
        return getSelectedList().pageUp(!AppSettings.isSingleRow());
    }

    /*
    Updates the select mode for a page.
    */
    public void setPageSelectMode(int index, boolean selectMode) {
        try {
            // Out-of-range indexes are ignored silently.
            if (index >= 0 && index < getPages().size()) {
                FileListPanel page = getPages().get(index);
                page.setSelectMode(selectMode);
            }
        }
        catch (Exception ex) {
        }
    }

    /*
    Shows or hides the page toolbar.
    */
    public void setPageVisible(int index, boolean visible) {
        try {
            FileListPanel page = getPages().get(index);
            page.updateToolbarVisibility(visible);
        }
        catch (Exception ex) {
        }
    }

    public void bindPager(ViewPager2 pager) {
    }

    /*
    Refreshes the layouts of all pages.
    */
    public void refreshAll() {
        try {
            // Bounded by getItemCount, which is the page-list size or 0; refreshPage swallows each
            // page's own failure so later pages still refresh.
            for (int i = 0; i < getItemCount(); i++) {
                refreshPage(i);
            }
        }
        catch (Exception ex) {
        }
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getItemCount() {
        try {
            return getPages().size();
        }
        catch (Exception ex) {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(PageHolder holder, int index) {
        // Runs outside the try, so an out-of-range index here throws to the caller.
        holder.bindPage(index, getPages().get(index));

        try {
            // Attachment happens on every bind, handing each page this adapter and the shared
            // handler.
            getPages().get(index).attach(holder.itemView, index, this, handler);

            TreeSelectionController tree = getPages().get(index).getFileAdapter();
            if (tree != null) {
                tree.setTouchEnabled(AppSettings.isTouchAllowed());
            }

            // Only the page whose index equals the start page setting loads on bind. Index 0
            // navigates to a path; indexes 1 to 3 call resetPath. Any other setting or index loads
            // nothing here.
            int startPage = AppSettings.getStartPage();
            if (startPage == 0 && index == 0) {
                // The saved last path replaces the in-memory lastPath only when it is not empty;
                // otherwise the current in-memory value is used.
                String path = AppSettings.getLastPath(getHost());
                if (!path.isEmpty()) {
                    AppSettings.lastPath = path;
                }
                getPages().get(index).navigateTo(AppSettings.lastPath);
            }
            else if (startPage == 1 && index == 1) {
                getPages().get(index).resetPath();
            }

            else if (startPage == 2 && index == 2) {
                getPages().get(index).resetPath();
            }

            else if (startPage == 3 && index == 3) {
                getPages().get(index).resetPath();
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, since the RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_page, parent, false);
        PageHolder holder = new PageHolder(view);

        return holder;
    }
}

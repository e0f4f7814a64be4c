package app.filebrowser;

import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import activity.BaseActivity;

import app.browse.FileData;
import app.browse.PathListAdapter;
import app.browse.PathListController;
import app.settings.AppSettings;
import app.settings.DisplayType;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TextSize;
import app.util.CatalogEntry;
import app.util.FileUtils;

import com.alvario.easyview.dialog.ExitConfirmDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.FileSortDialog;
import com.alvario.easyview.dialog.RenameDialog;
import com.alvario.easyview.ezview.BackgroundFit;
import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;
import com.alvario.easyview.other.SortMode;
import com.alvario.easyview.recyclerview.FileListAdapter;
import com.alvario.easyview.recyclerview.TreeSelectionController;

import treeview.ItemCallbacks;
import treeview.ListEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/*
One page of the main pager: a tree list of files with its path bar, the find rows and the
selection menu, all taken from the main_page layout. Page types: 0 folder, 1 history, 2 favorites,
3 bookmarks, 4 find.

A tap on a folder opens it (in the folder page, or in the folder tab through message 2002); a tap
on a file sets AppSettings.openFileName and sends 2020 to the main screen. A long press starts the
selection, with the copy, move, rename and delete menu shown as the page's overlay.

The folder page loads through the storage manager, which posts 5010 (listing ready, in the
manager's "file_list" and "file_list_path") or 5019 (failed) to messageHandler, the main screen's
handler; the main screen passes them on to the pages through handleActionCode, and only the page
that asked for a listing takes them.
*/
public class FileListPanel {
    /**
     * True for the pages that follow the global view mode when the settings change.
     */
    public boolean rememberViewMode = false;
    /**
     * Rows show the folder of each file after its name.
     */
    public boolean showHeaders = false;
    /**
     * Which favorites the favorites page lists.
     */
    public FavScope favorFilter = FavScope.favAll;
    /**
     * Grouped rows (find results, bookmarks) are shown expanded.
     */
    public boolean findExpanded = false;
    /**
     * The main screen's handler: storage results and messages go there.
     */
    public Handler messageHandler = null;

    private final BaseActivity host;
    private TextSize viewMode;
    private int pageType = 0;
    private int position = -1;
    private PageAdapter pageAdapter = null;

    private View rootView = null;
    private View topTabRow = null;
    private View bottomTabRow = null;
    private View fileMenu = null;
    private RecyclerView pathView = null;
    private TreeSelectionController fileAdapter = null;
    private PathListController pathBar = null;
    private View overlay = null;
    private Runnable layoutChanged = null;
    private TreeSelectionController.LayoutMode layoutMode = TreeSelectionController.LayoutMode.VERT;

    /** The rows shown, so a page attached to a new view shows them again. */
    private final List<String> shownPaths = new ArrayList<>();
    /** Set by the main screen (and TabRefresher) when the page must reload before it is shown. */
    private boolean reloadPending = false;
    /** A listing was asked for and has not arrived. */
    private boolean loading = false;
    /** A rename was started here and its result (5020/5029) has not arrived. */
    private boolean renaming = false;
    /** The rows show check marks and the selection menu is up. */
    private boolean selecting = false;
    private boolean toolbarVisible = true;
    /** The next listing keeps the first visible row instead of starting at the top. */
    private boolean keepPosition = false;
    private int keptPosition = 0;
    /** The folder left when going up; its row is focused when the parent arrives. */
    private String previousPath = "";
    /** The folder listed last. */
    private String currentPath = "";

    public FileListPanel(BaseActivity host, TextSize textSize) {
        this.host = host;
        this.viewMode = textSize == null ? TextSize.NORMAL : textSize;
    }

    public FileListPanel(BaseActivity host) {
        this(host, TextSize.NORMAL);
    }

    /*
    Binds the page to its inflated main_page view. Called on every bind: the same view keeps the
    list as it is; a new view gets a new list that shows the same rows.
    */
    public void attach(View root, int position, PageAdapter adapter, Handler handler) {
        this.position = position;
        this.pageAdapter = adapter;
        this.messageHandler = handler;
        if (root == null || root == rootView) {
            return;
        }
        rootView = root;
        topTabRow = root.findViewById(R.id.layerFindTop);
        bottomTabRow = root.findViewById(R.id.layerFindBottom);
        fileMenu = root.findViewById(R.id.layerFileMenu);
        pathView = root.findViewById(R.id.lvPath);
        RecyclerView listView = root.findViewById(R.id.lvMainFile);

        fileAdapter = new TreeSelectionController(null, listView, R.layout.lv_list_base_small,
                Collections.singletonList(new FileListAdapter(R.layout.lv_list_base_small)), createCallbacks());
        fileAdapter.setLayoutMode(layoutMode);
        // The file type filter kept in the settings applies to every list.
        fileAdapter.setTextFilter(AppSettings.getExtensionFilter());
        pathBar = new PathListController(host, pathView, new PathListAdapter());

        bindFileMenu();
        View expand = topTabRow == null ? null : topTabRow.findViewById(R.id.btnFile_FindExpand);
        if (expand != null) {
            expand.setOnClickListener(v -> {
                findExpanded = !findExpanded;
                fileAdapter.setExpandedAll(findExpanded);
                updateFindExpandButton();
            });
        }
        updateFindExpandButton();
        selecting = false;
        FileUtils.hideView(fileMenu);
        updateToolbarVisibility(toolbarVisible);

        if (!shownPaths.isEmpty()) {
            fillList(new ArrayList<>(shownPaths));
        }
        if (!currentPath.isEmpty()) {
            updatePathBar(currentPath);
        }
    }

    public BaseActivity getActivity() {
        return host;
    }

    public View getRootView() {
        return rootView;
    }

    public View getTopTabRow() {
        return topTabRow;
    }

    public View getBottomTabRow() {
        return bottomTabRow;
    }

    public void setPageType(int type) {
        pageType = type;
    }

    public int getPageType() {
        return pageType;
    }

    public TreeSelectionController getFileAdapter() {
        return fileAdapter;
    }

    public TreeSelectionController controller() {
        return fileAdapter;
    }

    public PathListController getPathBarAdapter() {
        return pathBar;
    }

    public String getSearchText() {
        return "";
    }

    public TextSize viewMode() {
        return viewMode;
    }

    /*
    Changes the size of the row texts; refresh redraws the rows at once.
    */
    public void setViewMode(TextSize mode, boolean refresh) {
        viewMode = mode == null ? TextSize.NORMAL : mode;
        if (refresh && fileAdapter != null) {
            fileAdapter.refreshDisplay();
        }
    }

    public void setOnLayoutChanged(Runnable listener) {
        layoutChanged = listener;
    }

    // ==================== loading ====================

    /*
    Starts opening a folder: the page then waits for the listing. Subclasses that load call this
    first. When the folder is above the shown one, the row of the folder left is focused later.
    */
    public boolean navigateTo(String path) {
        String current = FileUtils.stripTrailingSlash(AppSettings.lastPath == null ? "" : AppSettings.lastPath);
        String target = FileUtils.stripTrailingSlash(path == null ? "" : path);
        previousPath = (!target.isEmpty() && current.startsWith(target + "/")) ? current : "";
        endSelection();
        loading = true;
        reloadPending = false;
        return true;
    }

    /*
    Starts opening the parent folder; the row of the folder left is focused when it arrives.
    */
    public boolean navigateRoot() {
        previousPath = AppSettings.lastPath == null ? "" : AppSettings.lastPath;
        endSelection();
        loading = true;
        reloadPending = false;
        return true;
    }

    /*
    Empties the list; the pages then fill it from their own source.
    */
    public boolean resetPath() {
        loading = false;
        reloadPending = false;
        endSelection();
        shownPaths.clear();
        if (fileAdapter != null) {
            fileAdapter.clearAll();
        }
        return true;
    }

    public boolean open(String path) {
        return navigateTo(path);
    }

    public boolean goUp() {
        return navigateRoot();
    }

    public boolean openRoot() {
        return resetPath();
    }

    /*
    Loads the page again: the folder page lists its folder, the others rebuild their list.
    */
    public boolean reload() {
        reloadPending = false;
        if (pageType == 0) {
            String path = currentPath.isEmpty() ? AppSettings.lastPath : currentPath;
            return navigateTo(path);
        }
        return resetPath();
    }

    /*
    Reloads; with keepPosition the list stays at the row shown first now.
    */
    public boolean refresh(boolean keepPosition) {
        if (keepPosition && fileAdapter != null) {
            this.keepPosition = true;
            keptPosition = fileAdapter.getFirstVisible();
        }
        boolean result = reload();
        if (pageType != 0) {
            restorePosition();
        }
        return result;
    }

    public void setNeedsReload(boolean value) {
        reloadPending = value;
    }

    /*
    The "reload before showing" flag, under the main screen's name.
    */
    public boolean getSelectMode() {
        return reloadPending;
    }

    public void setSelectMode(boolean value) {
        reloadPending = value;
    }

    public boolean applyPaths(String[] paths) {
        if (paths == null) {
            return false;
        }
        List<String> list = new ArrayList<>();
        Collections.addAll(list, paths);
        return applySelectionList(list);
    }

    /*
    Shows the given entries. Bookmarks and find results group the entries of one file under it.
    */
    public boolean applySelectionList(List<String> paths) {
        if (paths == null || fileAdapter == null) {
            return false;
        }
        List<String> list = new ArrayList<>(paths);
        shownPaths.clear();
        shownPaths.addAll(list);
        fillList(list);
        return true;
    }

    private void fillList(List<String> list) {
        fileAdapter.setCheckable(isGrouped());
        fileAdapter.setSelectChildren(isGrouped());
        fileAdapter.addPaths(list, true);
        if (isGrouped()) {
            fileAdapter.setExpandedAll(findExpanded);
        }
    }

    private boolean isGrouped() {
        return pageType == 3 || pageType == 4;
    }

    /*
    Starts an empty result list whose entries of one file are grouped under it (find page).
    */
    public void showFileProperties() {
        shownPaths.clear();
        if (fileAdapter == null) {
            return;
        }
        fileAdapter.clearAll();
        fileAdapter.setCheckable(true);
        fileAdapter.setSelectChildren(true);
    }

    /*
    Takes the storage results this page waits for: 5010/5019 for a listing, 5020/5029 for a rename.
    */
    public boolean handleActionCode(int code) {
        switch (code) {
            case 5010:
                if (!loading) {
                    return false;
                }
                loading = false;
                onListReady();
                return true;
            case 5019:
                if (!loading) {
                    return false;
                }
                loading = false;
                keepPosition = false;
                return true;
            case 5020:
            case 5029:
                if (!renaming) {
                    return false;
                }
                renaming = false;
                if (code == 5020) {
                    refresh(true);
                }
                return true;
            default:
                return false;
        }
    }

    private void onListReady() {
        try {
            String path = StorageHelper.getManager().getString("file_list_path");
            List<String> files = new ArrayList<>(StorageHelper.getManager().getStringList("file_list"));
            if (fileAdapter == null) {
                return;
            }
            fileAdapter.setCheckable(false);
            fileAdapter.setSelectChildren(false);
            // Local listings follow the sort chosen in the settings; remote ones go by name.
            SortMode sort = StoragePaths.isUri(host, path) ? SortMode.SORT : SortMode.SORT_NAME;
            ListHelper.sortEntries(host, fileAdapter, files, sort);
            shownPaths.clear();
            shownPaths.addAll(files);

            if (!path.isEmpty()) {
                currentPath = path;
                AppSettings.lastPath = path;
                AppSettings.currentFolder = path;
                AppSettings.setLastPath(path);
                AppSettings.save(host);
            }
            updatePathBar(currentPath);

            if (keepPosition) {
                restorePosition();
                return;
            }
            int focus = -1;
            String previous = FileUtils.stripTrailingSlash(previousPath);
            String parent = FileUtils.stripTrailingSlash(currentPath);
            previousPath = "";
            if (!parent.isEmpty() && previous.startsWith(parent + "/")) {
                // The row on the way down to the folder left: /a/b/c listed from /a focuses /a/b.
                String rest = previous.substring(parent.length() + 1);
                int slash = rest.indexOf('/');
                String child = parent + "/" + (slash < 0 ? rest : rest.substring(0, slash));
                focus = fileAdapter.findPosition(child);
            }
            fileAdapter.setFocusedIndex(focus);
            fileAdapter.jumpTo(focus < 0 ? 0 : focus);
            fileAdapter.refreshDisplay();
        } catch (Exception ignored) {
        }
    }

    private void restorePosition() {
        if (keepPosition && fileAdapter != null) {
            fileAdapter.scrollToIndex(keptPosition);
        }
        keepPosition = false;
    }

    /*
    Shows the folders of a path in the path bar, from its storage root down; "" empties the bar.
    */
    public void updatePathBar(String path) {
        String shown = path == null ? "" : path;
        if (fileAdapter != null) {
            fileAdapter.title = shown;
        }
        if (pathBar == null) {
            return;
        }
        List<String> items = new ArrayList<>();
        if (!shown.isEmpty()) {
            String uri = StoragePaths.toStorageUri(host, shown);
            String prefix = "";
            for (String part : uri.split("/")) {
                if (part.isEmpty()) {
                    if (prefix.isEmpty()) {
                        prefix = "/";
                    }
                    continue;
                }
                prefix = prefix.isEmpty() || prefix.equals("/") ? prefix + part : prefix + "/" + part;
                CatalogEntry entry = new CatalogEntry();
                entry.setValue(0, StoragePaths.resolvePath(host, prefix));
                entry.setDeleted(true);
                items.add(entry.toString());
            }
        }
        pathBar.setPaths(items);
        if (pathView != null && !items.isEmpty()) {
            pathView.scrollToPosition(items.size() - 1);
        }
    }

    public void updateFindExpandButton() {
        View expand = topTabRow == null ? null : topTabRow.findViewById(R.id.btnFile_FindExpand);
        if (expand != null) {
            expand.setRotation(findExpanded ? 180 : 0);
        }
    }

    // ==================== rows ====================

    private ItemCallbacks.ClickCallbacks createCallbacks() {
        return new ItemCallbacks.ClickCallbacks() {
            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
                try {
                    ((FileListAdapter.FileViewHolder) holder).getTreeIcon().setRotation(expanded ? 180 : 0);
                } catch (Exception ignored) {
                }
            }

            @Override
            public boolean onItemClick(View view, ListEntry entry, RecyclerView.ViewHolder holder) {
                return onRowClick(entry, holder);
            }

            @Override
            public boolean onItemLongClick(View view, ListEntry entry, RecyclerView.ViewHolder holder) {
                return onRowLongClick(entry, holder);
            }

            @Override
            public void onBindItem(RecyclerView.ViewHolder holder, int position, ListEntry entry) {
                bindRow(holder, position, entry);
            }
        };
    }

    private void bindRow(RecyclerView.ViewHolder holder, int position, ListEntry entry) {
        try {
            FileListAdapter.FileViewHolder row = (FileListAdapter.FileViewHolder) holder;
            row.getTreeIcon().setOnClickListener(v -> {
                // The arrow of a grouped row opens or closes its group.
                if (entry.isLeaf()) {
                    return;
                }
                fileAdapter.addRootItem(entry);
                row.getTreeIcon().setRotation(entry.isExpanded() ? 180 : 0);
            });
            FileData data = (FileData) entry.getData();
            CatalogEntry item = CatalogEntry.parse(data.path);
            String folder = "";
            if (showHeaders && item != null && item.isActive()) {
                folder = FileUtils.stripTrailingSlash(StoragePaths.toDisplayPath(host, FileUtils.getParentDir(item.getName())));
            }
            // A bookmark's second line is the line text it was added at (its summary).
            if (pageType == 3 && item != null) folder = item.getSummary();
            LinearLayout line = row.getFileLine();
            ListHelper.bindItem(host, true, fileAdapter, line, position, entry.isChecked(), item, folder);

            TextView name = holder.itemView.findViewById(R.id.txtFileName);
            if (name != null) {
                float size = viewMode == TextSize.SMALL ? 14 : viewMode == TextSize.LARGE ? 20 : 16;
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
            if (row.getCheckedText() != null) {
                row.getCheckedText().setChecked(entry.isChecked());
                row.getCheckedText().setVisibility(selecting ? View.VISIBLE : View.GONE);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean onRowClick(ListEntry entry, RecyclerView.ViewHolder holder) {
        try {
            FileData data = (FileData) entry.getData();
            if (selecting) {
                entry.setChecked(!entry.isChecked());
                fileAdapter.refreshDisplay();
                return true;
            }
            CatalogEntry item = CatalogEntry.parse(data.path);
            if (item == null) {
                return true;
            }
            String name = item.getName();
            boolean folder = item.isDeleted();
            if (!folder && !StoragePaths.isUri(host, name)) {
                folder = new File(name).isDirectory();
            }
            if (folder) {
                openFolder(name);
            }
            else if (StoragePaths.isUri(host, name)) {
                // A remote file is downloaded to the cache first; the main screen opens it on 5040.
                StorageHelper.getManager().openWithMode(host, messageHandler, data.path, DisplayType.AUTO, false);
            }
            else {
                AppSettings.openFileName = data.path;
                AppSettings.sendMessage(2020);
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    private boolean onRowLongClick(ListEntry entry, RecyclerView.ViewHolder holder) {
        if (fileAdapter == null) {
            return false;
        }
        if (!selecting) {
            startSelection();
        }
        entry.setChecked(true);
        fileAdapter.refreshDisplay();
        return true;
    }

    /*
    The folder page opens the folder itself; the other pages hand it to the folder tab.
    */
    private void openFolder(String path) {
        if (pageType == 0) {
            navigateTo(path);
            return;
        }
        AppSettings.currentFolder = path;
        AppSettings.sendMessage(2002);
    }

    // ==================== selection ====================

    /*
    The checked entries, each once (a grouped row and its first child share one entry).
    */
    public List<String> selectedFiles() {
        if (fileAdapter == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(new LinkedHashSet<>(fileAdapter.getCheckedPaths()));
    }

    private void startSelection() {
        selecting = true;
        fileAdapter.uncheckAll();
        FileUtils.showView(fileMenu);
        overlay = fileMenu;
        fileAdapter.refreshDisplay();
        notifyLayoutChanged();
    }

    private void endSelection() {
        if (!selecting) {
            return;
        }
        selecting = false;
        overlay = null;
        FileUtils.hideView(fileMenu);
        if (fileAdapter != null) {
            fileAdapter.uncheckAll();
            fileAdapter.refreshDisplay();
        }
        notifyLayoutChanged();
    }

    /*
    The overlay shown over the page (the selection menu), or null.
    */
    public View getDeleteMenuView() {
        return overlay;
    }

    /*
    The main screen sets null after it hid the overlay: the selection then ends.
    */
    public void setOverlay(View view) {
        if (view == null) {
            endSelection();
        }
        overlay = view;
    }

    private void bindFileMenu() {
        if (fileMenu == null) {
            return;
        }
        setClick(R.id.btnFileMenu_All, v -> {
            // Checks every row, or clears them all when every row is checked already.
            boolean all = true;
            for (ListEntry entry : fileAdapter.getRootItems()) {
                all &= entry.isChecked();
            }
            fileAdapter.setAllChecked(!all);
            fileAdapter.refreshDisplay();
        });
        setClick(R.id.btnFileMenu_Copy, v -> chooseTarget(true));
        setClick(R.id.btnFileMenu_Move, v -> chooseTarget(false));
        setClick(R.id.btnFileMenu_Rename, v -> renameSelected());
        setClick(R.id.btnFileMenu_Delete, v -> deleteSelected());
        setClick(R.id.btnFileMenu_Cancel, v -> endSelection());
    }

    private void setClick(int id, View.OnClickListener listener) {
        View button = fileMenu.findViewById(id);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    private List<String> checkedOrWarn() {
        List<String> files = selectedFiles();
        if (files.isEmpty()) {
            FileUtils.showToastResource(host, R.string.msg_select_none);
        }
        return files;
    }

    /*
    Copies or moves the selected entries to a folder chosen in the folder picker.
    */
    private void chooseTarget(final boolean copy) {
        final List<String> files = checkedOrWarn();
        if (files.isEmpty()) {
            return;
        }
        String start = currentPath.isEmpty() ? AppSettings.lastPath : currentPath;
        new FileSelectDialog(host, FileSelectDialog.FileFilter.ffFolder, start, new FileSelectDialog.FileSelectListener() {
            @Override
            public boolean onConfirmed(FileSelectDialog dlg, String folder) {
                if (copy) {
                    StorageHelper.getManager().copyFiles(host, messageHandler, folder, files);
                }
                else {
                    StorageHelper.getManager().moveFilesList(host, messageHandler, folder, files);
                }
                endSelection();
                return true;
            }

            @Override
            public void onCancelled(FileSelectDialog dlg) {
            }

            @Override
            public boolean onFileChosen(FileSelectDialog dlg, String path) {
                return false;
            }

            @Override
            public boolean onScaleModeChanged(FileSelectDialog dlg, BackgroundFit scale) {
                return false;
            }

            @Override
            public boolean onAlphaChanged(FileSelectDialog dlg, int alpha) {
                return false;
            }

            @Override
            public boolean onBlackWhiteToggled(FileSelectDialog dlg, boolean blackWhite) {
                return false;
            }

            @Override
            public boolean onBackgroundChanged(FileSelectDialog dlg, int imageResourceId, boolean isGrid) {
                return false;
            }

            @Override
            public boolean onNoUse(FileSelectDialog dlg) {
                return false;
            }
        }).show();
    }

    private void renameSelected() {
        List<String> files = checkedOrWarn();
        if (files.isEmpty()) {
            return;
        }
        final String record = files.get(0);
        new RenameDialog(host, record, new RenameDialog.RenameListener() {
            @Override
            public void onRename(RenameDialog dialog, String oldPath, String newPath) {
                renaming = true;
                endSelection();
                // The storages take the renamed entry first, as in a move.
                StorageHelper.getManager().renameFile(host, messageHandler, record, oldPath, newPath);
            }

            @Override
            public void onCancel(RenameDialog dialog) {
            }
        }).show();
    }

    private void deleteSelected() {
        final List<String> files = checkedOrWarn();
        if (files.isEmpty()) {
            return;
        }
        new ExitConfirmDialog(host, "", host.getString(R.string.msg_delete_confirm), "", new ExitConfirmDialog.MessageDialogListener() {
            @Override
            public void onConfirm(ExitConfirmDialog dialog, String text) {
                endSelection();
                StorageHelper.getManager().deleteFiles(host, messageHandler, files);
            }

            @Override
            public void onCancel(ExitConfirmDialog dialog) {
            }
        }).show();
    }

    // ==================== options ====================

    /*
    The page's options menu, under the given button.
    */
    public void showOptions(View anchor) {
        if (anchor == null || fileAdapter == null) {
            return;
        }
        final int select = 1, list = 2, grid = 3, expand = 4, collapse = 5, favorAdd = 6, favorRemove = 7,
                favorAll = 8, favorFolder = 9, favorFile = 10, reload = 11;
        PopupMenu popup = new PopupMenu(host, anchor);
        Menu menu = popup.getMenu();
        if (!selecting) {
            menu.add(0, select, 0, R.string.menu_select);
        }
        if (layoutMode == TreeSelectionController.LayoutMode.GRID) {
            menu.add(0, list, 0, R.string.menu_layout_list);
        }
        else {
            menu.add(0, grid, 0, R.string.menu_layout_grid);
        }
        if (isGrouped()) {
            menu.add(0, findExpanded ? collapse : expand, 0, findExpanded ? R.string.menu_collapse_all : R.string.menu_expand_all);
        }
        if (pageType == 2) {
            if (selecting) {
                menu.add(0, favorRemove, 0, R.string.menu_favor_remove);
            }
            menu.add(0, favorAll, 0, R.string.menu_favor_all);
            menu.add(0, favorFolder, 0, R.string.menu_favor_folder);
            menu.add(0, favorFile, 0, R.string.menu_favor_file);
        }
        else if (selecting || (pageType == 0 && !currentPath.isEmpty())) {
            menu.add(0, favorAdd, 0, R.string.menu_favor_add);
        }
        menu.add(0, reload, 0, R.string.menu_reload);
        final int sort = 21;
        menu.add(0, sort, 0, R.string.menu_sort);

        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == select) {
                startSelection();
            }
            else if (id == list || id == grid) {
                layoutMode = id == grid ? TreeSelectionController.LayoutMode.GRID : TreeSelectionController.LayoutMode.VERT;
                fileAdapter.setLayoutMode(layoutMode);
                notifyLayoutChanged();
            }
            else if (id == expand || id == collapse) {
                findExpanded = id == expand;
                fileAdapter.setExpandedAll(findExpanded);
                updateFindExpandButton();
            }
            else if (id == favorAdd) {
                addFavorites();
            }
            else if (id == favorRemove) {
                for (String record : selectedFiles()) {
                    AppSettings.removeFavoriteRecord(record);
                }
                AppSettings.save(host);
                resetPath();
            }
            else if (id == favorAll || id == favorFolder || id == favorFile) {
                favorFilter = id == favorFolder ? FavScope.favFolder : id == favorFile ? FavScope.favFile : FavScope.favAll;
                resetPath();
            }
            else if (id == reload) {
                refresh(true);
            }
            else if (id == sort) {
                showSortDialog();
            }
            return true;
        });
        popup.show();
    }

    /*
    Adds the selected entries, or else the shown folder, to the favorites.
    */
    private void addFavorites() {
        List<String> records = new ArrayList<>(selectedFiles());
        if (records.isEmpty() && !currentPath.isEmpty()) {
            CatalogEntry folder = new CatalogEntry();
            folder.setValue(0, currentPath);
            folder.setDeleted(true);
            records.add(folder.toString());
        }
        for (String record : records) {
            AppSettings.addFavoriteRecord(record);
        }
        AppSettings.save(host);
        endSelection();
        if (pageAdapter != null) {
            pageAdapter.setPageSelectMode(2, true);
        }
        FileUtils.showToastResource(host, R.string.msg_favor_added);
    }

    /*
    The sort and find dialog: the sort goes to the list sort setting, which every folder listing
    follows; the file types chosen in it to the file type filter of all pages; the find text
    filters this page's list.
    */
    private void showSortDialog() {
        new FileSortDialog(host, pageType == 0, true, AppSettings.getViewFileSort(), false,
                fileAdapter.isInvertMatch(), fileAdapter.isKeepSelected(), new FileSortDialog.FileSortListener() {
            @Override
            public boolean onApply(FileSortDialog dialog, int sortIndex, boolean sysOrder, boolean exclude, boolean inFolders, String findText, String typeFilter) {
                AppSettings.setViewFileSort(sortIndex);
                if (typeFilter != null) {
                    AppSettings.setExtensionFilter(typeFilter);
                    if (pageAdapter != null) {
                        for (FileListPanel page : pageAdapter.getPages()) {
                            if (page != FileListPanel.this && page.fileAdapter != null) {
                                // The other pages show the filtered rows when next shown.
                                page.fileAdapter.setTextFilter(typeFilter);
                                page.setNeedsReload(true);
                            }
                        }
                    }
                }
                AppSettings.save(host);
                fileAdapter.setTextFilter(AppSettings.getExtensionFilter());
                fileAdapter.setKeepSelected(inFolders);
                fileAdapter.setNameFilter(findText == null ? "" : findText);
                fileAdapter.setInvertMatch(exclude);
                refresh(true);
                return true;
            }

            @Override
            public boolean onFilterSelect(FileSortDialog dialog) {
                // The find text was cleared: the list shows all its rows again.
                fileAdapter.setNameFilter("");
                fileAdapter.refreshAdapter();
                return true;
            }

            @Override
            public void onCancelled(FileSortDialog dialog) {
            }
        }).show();
    }

    // ==================== layout ====================

    /*
    Shows or hides the path bar and, on the find page, the find rows.
    */
    public void updateToolbarVisibility(boolean visible) {
        toolbarVisible = visible;
        boolean pathShown = visible && (pageType == 0 || pageType == 4);
        FileUtils.setViewVisibleOrInvisible(pathView, pathShown);
        if (!pathShown && pathView != null) {
            pathView.setVisibility(View.GONE);
        }
        if (pageType == 4 && visible) {
            AppSettings.applyFindBarState(topTabRow, bottomTabRow);
        }
        else {
            FileUtils.hideView(topTabRow);
            FileUtils.hideView(bottomTabRow);
        }
        notifyLayoutChanged();
    }

    /*
    Applies the current settings to the page and redraws its rows.
    */
    public void refreshLayout() {
        updateToolbarVisibility(toolbarVisible);
        if (fileAdapter != null) {
            fileAdapter.setTouchEnabled(AppSettings.isTouchAllowed());
            fileAdapter.refreshDisplay();
        }
    }

    private void notifyLayoutChanged() {
        if (layoutChanged != null) {
            try {
                layoutChanged.run();
            } catch (Exception ignored) {
            }
        }
    }
}

/*
 * Shows a tree of file entries in a RecyclerView and keeps its check, expand, focus and filter
 * state. Batches of paths go in through addPaths or addNestedPaths, which fill rootItems.
 * refreshAdapter then hands rootItems to an ItemCallbacks adapter and either redraws or reruns the
 * name and extension filters into matchedItems. A wrapping click listener forwards events to the
 * caller's listener, and on bind it highlights the row at focusedIndex and sets icon visibility. A
 * touch listener takes over multi-finger vertical swipes for paging and jumping to either end.
 * Lookups such as findPositionWith and scrollToName use focusedIndex as a temporary result slot
 * and restore it afterwards.
 */
package com.alvario.easyview.recyclerview;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.FileData;
import app.util.CatalogEntry;
import app.util.FileNameNormalizer;
import app.util.FileType;
import app.util.FileUtils;
import app.util.SplitDirection;
import app.util.SwipeDetector;
import app.util.ThemeColors;
import treeview.ItemCallbacks;
import treeview.ItemExtension;
import treeview.ListEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TreeSelectionController {
    /**
     * Layout choices for setLayoutMode: VERT is a vertical list, HORZ a horizontal list and GRID a
     * three-column vertical grid.
     */
    public enum LayoutMode {
        VERT,
        HORZ,
        GRID
    }

    public final ThemeColors treeStore = new ThemeColors();
    public boolean dragged;
    /**
     * Model list that the add methods fill. refreshAdapter hands it to the adapter, which also
     * received it at construction.
     */
    public final List<ListEntry> rootItems = new ArrayList<>();
    /**
     * Entries picked by the last applyFilters run, in the order found. It is cleared when
     * filtering is switched off.
     */
    public final List<ListEntry> matchedItems = new ArrayList<>();
    public String title = "";
    /**
     * x of the last event seen by the touch interceptor while touch is enabled.
     */
    public float touchX;
    protected final ItemCallbacks adapter;
    /**
     * Anchor of the current multi-finger gesture, -1,-1 until the first touch. Move events measure
     * the swipe from here, and the anchor moves forward after each swipe that fires.
     */
    protected final PointF downPoint = new PointF(-1.0f, -1.0f);
    protected final PointF currentPoint = new PointF(-1.0f, -1.0f);
    protected final RecyclerView recyclerView;
    protected final SwipeDetector swipeHelper;
    /**
     * Passed into every FileData this controller creates.
     */
    private final int sourceKind;
    /**
     * Same object as this; the inner listeners read state through it.
     */
    private final TreeSelectionController owner = this;
    /**
     * Mode last applied. setLayoutMode compares against it to decide whether the current layout
     * manager can be reused.
     */
    private LayoutMode layoutMode = LayoutMode.VERT;
    /**
     * Client callbacks behind the wrapper from createListener; null makes clicks report false.
     */
    private ItemCallbacks.ClickCallbacks listener = null;
    /**
     * Only a flag, set by expandAll and collapseAll; the entries' own expanded state is kept in
     * FileData.
     */
    private boolean expanded = false;
    /**
     * Affects both adding and binding: duplicate names become children, and rows show tree icons.
     */
    private boolean checkable = false;
    private boolean parentSelectable = true;
    /**
     * When on, checkable mode gives each new root a child that shares its FileData.
     */
    private boolean selectChildren = false;
    private int selectionLimit = -1;
    /**
     * Flips the top-level name test in applyFilterTo.
     */
    private boolean invertMatch = false;
    /**
     * Trimmed name filter; empty means none. refreshDisplay looks at both filters to choose
     * between a plain redraw and a filter run.
     */
    private String nameFilter = "";
    private String textFilter = "";
    private String pendingPath = "";
    /**
     * When on, deleted top-level entries no longer match the filters automatically.
     */
    private boolean keepSelected = false;
    private boolean filtering = false;
    private boolean touchEnabled = true;
    /**
     * Row position to highlight at bind time, -1 for none. The lookup methods borrow it as a
     * result slot.
     */
    private int focusedIndex = -1;
    /**
     * When true, binding marks the row at focusedIndex as selected and clears the mark on every
     * other row it binds.
     */
    private boolean highlightSelected = true;

    /**
     * sourceKind is assigned before addPaths because every new FileData reads it. The adapter and
     * a vertical layout are attached only after the paths and the touch hook are in place.
     */
    public TreeSelectionController(List<String> paths, RecyclerView recyclerView, int source, List<? extends ItemExtension> extensions, ItemCallbacks.ClickCallbacks clickCallbacks) {
        this.recyclerView = recyclerView;
        this.sourceKind = source;
        this.swipeHelper = new SwipeDetector(recyclerView.getContext());
        this.adapter = new ItemCallbacks(this.rootItems, extensions);
        setListener(clickCallbacks);
        // The adapter gets the wrapper rather than clickCallbacks, so the bind-time icon and
        // highlight changes run before the client's own callbacks.
        this.adapter.setClickCallbacks(createListener());
        // The initial paths go in once the adapter is there: addPath skips them without it.
        addPaths(paths, false);
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
                // Only multi-pointer events are handled; a lone pointer returns at once.
                if (motionEvent == null || motionEvent.getPointerCount() <= 1) {
                    return;
                }
                int action = motionEvent.getAction();
                // getAction codes: 0 is ACTION_DOWN, which resets the drag flag and both points.
                if (action == 0) {
                    TreeSelectionController.this.dragged = false;
                    TreeSelectionController.this.downPoint.set(motionEvent.getX(), motionEvent.getY());
                    TreeSelectionController.this.currentPoint.set(motionEvent.getX(), motionEvent.getY());
                } else if (action == 2) {
                    TreeSelectionController.this.currentPoint.set(motionEvent.getX(), motionEvent.getY());
                    // two fingers page up/down, three fingers jump to the start/end
                    if (motionEvent.getPointerCount() == 2 || motionEvent.getPointerCount() == 3) {
                        TreeSelectionController.this.swipeHelper.computeMotionFromPoints(TreeSelectionController.this.currentPoint, TreeSelectionController.this.downPoint);
                        // The swipe threshold is a fifth of the view height, for example 240 for a
                        // 1200-pixel view; integer division drops the remainder.
                        int height = TreeSelectionController.this.recyclerView.getHeight() / 5;
                        // Positive when the fingers moved up the screen. Down at y 500 and now at
                        // 700 gives -200, which pages up.
                        int distanceUp = (int) (TreeSelectionController.this.downPoint.y - TreeSelectionController.this.currentPoint.y);
                        if (motionEvent.getPointerCount() == 2) {
                            if (TreeSelectionController.this.swipeHelper.isSwipe(SplitDirection.VERT, height)) {
                                // After a swipe fires, the anchor moves to the current point, so
                                // the next swipe is measured from here and not from the original
                                // touch-down.
                                TreeSelectionController.this.downPoint.x = TreeSelectionController.this.currentPoint.x;
                                TreeSelectionController.this.downPoint.y = TreeSelectionController.this.currentPoint.y;
                                if (distanceUp < 0) {
                                    TreeSelectionController.this.pageUp(true);
                                    return;
                                } else {
                                    TreeSelectionController.this.pageDown(true);
                                    return;
                                }
                            }
                            return;
                        } else if (motionEvent.getPointerCount() == 3) {
                            if (TreeSelectionController.this.swipeHelper.isSwipe(SplitDirection.VERT, height)) {
                                TreeSelectionController.this.downPoint.x = TreeSelectionController.this.currentPoint.x;
                                TreeSelectionController.this.downPoint.y = TreeSelectionController.this.currentPoint.y;
                                if (distanceUp < 0) {
                                    TreeSelectionController.this.scrollToIndex(0);
                                    return;
                                } else {
                                    // countItems is one past the last index; scrollToIndex clamps
                                    // it, so 50 items scroll to position 49.
                                    TreeSelectionController.this.scrollToIndex(TreeSelectionController.this.owner.countItems());
                                    return;
                                }
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                }
            }

            @Override
            public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
                try {
                    // With touch disabled nothing is intercepted, and touchX and the anchors stay
                    // as they were.
                    if (!TreeSelectionController.this.isTouchEnabled()) {
                        return false;
                    }
                    if (motionEvent != null) {
                        TreeSelectionController.this.touchX = motionEvent.getX();
                    }
                    if (motionEvent != null) {
                        int action = motionEvent.getAction();
                        if (action == 0) {
                            TreeSelectionController.this.dragged = false;
                            TreeSelectionController.this.downPoint.set(motionEvent.getX(), motionEvent.getY());
                            TreeSelectionController.this.currentPoint.set(motionEvent.getX(), motionEvent.getY());
                        } else if (action == 2 ? motionEvent.getPointerCount() >= 2 : action == 5 && motionEvent.getPointerCount() >= 2) {
                            return true;
                        }
                    }
                    return false;
                } catch (Exception unused) {
                    return false;
                }
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        // If the view has no layout manager yet, setLayoutMode sees none, creates a vertical
        // LinearLayoutManager and scrolls to 0.
        recyclerView.setAdapter(this.adapter);
        setLayoutMode(this.layoutMode);
    }

    /**
     * Writes expand into every FileData at every depth, recursing through non-leaf entries. A
     * failing entry is skipped and does not stop its siblings. Returns false only for a null
     * adapter or list, and true otherwise even when entries failed.
     */
    private boolean setExpandedRecursive(List<ListEntry> entries, boolean expand) {
        try {
            if (this.adapter == null) {
                return false;
            }
            if (entries == null) {
                return false;
            }
            for (ListEntry listEntry : entries) {
                try {
                    ((FileData) listEntry.getData()).expanded = expand;
                    if (!listEntry.isLeaf()) {
                        setExpandedRecursive(listEntry.getChildren(), expand);
                    }
                } catch (Exception unused) {
                }
            }
        } catch (Exception unused2) {
        }
        return true;
    }

    /**
     * Same walk as setExpandedRecursive but for the checked flag, so checking a root also checks
     * all its descendants.
     */
    private boolean setCheckedRecursive(List<ListEntry> entries, boolean checked) {
        try {
            if (this.adapter == null) {
                return false;
            }
            if (entries == null) {
                return false;
            }
            for (ListEntry listEntry : entries) {
                try {
                    ((FileData) listEntry.getData()).checked = checked;
                    if (!listEntry.isLeaf()) {
                        setCheckedRecursive(listEntry.getChildren(), checked);
                    }
                } catch (Exception unused) {
                }
            }
        } catch (Exception unused2) {
        }
        return true;
    }

    /**
     * Flips each flag on its own rather than setting all to one value. A checked root with an
     * unchecked child ends with the root unchecked and the child checked.
     */
    private boolean toggleCheckedRecursive(List<ListEntry> entries) {
        try {
            if (this.adapter == null) {
                return false;
            }
            if (entries == null) {
                return false;
            }
            for (ListEntry listEntry : entries) {
                try {
                    FileData fileData = (FileData) listEntry.getData();
                    fileData.checked = !fileData.checked;
                    if (!listEntry.isLeaf()) {
                        toggleCheckedRecursive(listEntry.getChildren());
                    }
                } catch (Exception unused) {
                }
            }
        } catch (Exception unused2) {
        }
        return true;
    }

    public boolean isInvertMatch() {
        return this.invertMatch;
    }

    public void jumpTo(int position) {
        scrollToIndex(position);
    }

    public String getNameFilter() {
        return this.nameFilter;
    }

    /**
     * Number of adapter rows; 0 without an adapter or when the count throws. getCount,
     * getAdapterSize and countItems give the same value.
     */
    public int getItemCount() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return 0;
            }
            return itemCallbacks.getItemCount();
        } catch (Exception unused) {
            return 0;
        }
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public int getLastVisible() {
        return findLastVisible();
    }

    public void setSelectionLimit(int selectionLimit) {
        this.selectionLimit = selectionLimit;
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public void setPendingPath(String pendingPath) {
        this.pendingPath = pendingPath;
    }

    /**
     * Each callback looks up getListener when it is called, so setListener can swap the client
     * listener later. With no listener, or when it throws, clicks report false.
     */
    public ItemCallbacks.ClickCallbacks createListener() {
        return new ItemCallbacks.ClickCallbacks() {
            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder viewHolder) {
                try {
                    if (TreeSelectionController.this.getListener() != null) {
                        TreeSelectionController.this.getListener().onExpandChanged(expanded, viewHolder);
                    }
                } catch (Exception unused) {
                }
            }

            @Override
            public boolean onItemClick(View view, ListEntry listEntry, RecyclerView.ViewHolder viewHolder) {
                try {
                    if (TreeSelectionController.this.getListener() != null) {
                        return TreeSelectionController.this.getListener().onItemClick(view, listEntry, viewHolder);
                    }
                    return false;
                } catch (Exception unused) {
                    return false;
                }
            }

            @Override
            public boolean onItemLongClick(View view, ListEntry listEntry, RecyclerView.ViewHolder viewHolder) {
                try {
                    if (TreeSelectionController.this.getListener() != null) {
                        return TreeSelectionController.this.getListener().onItemLongClick(view, listEntry, viewHolder);
                    }
                    return false;
                } catch (Exception unused) {
                    return false;
                }
            }

            // Adjusts the row before the client sees it. The holder is tried as a FileViewHolder,
            // then as a ZipTitleViewHolder. The client's onBindItem runs only if one of those
            // branches completes.
            @Override
            public void onBindItem(RecyclerView.ViewHolder viewHolder, int position, ListEntry listEntry) {
                if (viewHolder == null) {
                    return;
                }
                try {
                    FileListAdapter.FileViewHolder fileViewHolder = (FileListAdapter.FileViewHolder) viewHolder;
                    // The highlight has its own try, so a failure here neither skips the icon step
                    // nor drops into the zip-title branch.
                    try {
                        if (TreeSelectionController.this.owner.isHighlightSelected()) {
                            // Compared by adapter position, so focusedIndex must hold a row
                            // position as the adapter counts rows.
                            fileViewHolder.getFileLine().setSelected(position == TreeSelectionController.this.owner.getFocusedIndex());
                        }
                    } catch (Exception unused) {
                    }
                    if (TreeSelectionController.this.owner.isCheckable()) {
                        // Non-root rows with parentSelectable off use showView and hideView, while
                        // other rows use setViewVisibleOrInvisible. In both cases only non-leaf
                        // entries get the icon.
                        if (!TreeSelectionController.this.isParentSelectable() && !listEntry.isRoot()) {
                            if (!listEntry.isLeaf()) {
                                FileUtils.showView(fileViewHolder.getTreeIcon());
                            } else {
                                FileUtils.hideView(fileViewHolder.getTreeIcon());
                            }
                        } else {
                            FileUtils.setViewVisibleOrInvisible(fileViewHolder.getTreeIcon(), !listEntry.isLeaf());
                        }
                    } else {
                        // Outside checkable mode the icon is hidden on every row.
                        FileUtils.hideView(fileViewHolder.getTreeIcon());
                    }
                } catch (Exception unused2) {
                    // Reached when the holder is not a FileViewHolder, or when the file branch
                    // threw after its cast. The same rules then apply to the close button of a
                    // ZipTitleViewHolder.
                    try {
                        ZipTitleAdapter.ZipTitleViewHolder zipTitleViewHolder = (ZipTitleAdapter.ZipTitleViewHolder) viewHolder;
                        try {
                            if (TreeSelectionController.this.owner.isHighlightSelected()) {
                                zipTitleViewHolder.getTitleLayout().setSelected(position == TreeSelectionController.this.owner.getFocusedIndex());
                            }
                        } catch (Exception unused3) {
                        }
                        if (TreeSelectionController.this.owner.isCheckable()) {
                            if (!TreeSelectionController.this.isParentSelectable() && !listEntry.isRoot()) {
                                if (!listEntry.isLeaf()) {
                                    FileUtils.showView(zipTitleViewHolder.getCloseButton());
                                } else {
                                    FileUtils.hideView(zipTitleViewHolder.getCloseButton());
                                }
                            } else {
                                FileUtils.setViewVisibleOrInvisible(zipTitleViewHolder.getCloseButton(), !listEntry.isLeaf());
                            }
                        } else {
                            FileUtils.hideView(zipTitleViewHolder.getCloseButton());
                        }
                    } catch (Exception unused4) {
                        // Neither holder type fits, so the client's onBindItem is skipped for this
                        // row.
                        return;
                    }
                }
                // Runs after the visibility changes, so whatever the client sets on these views
                // wins.
                try {
                    if (TreeSelectionController.this.getListener() != null) {
                        TreeSelectionController.this.getListener().onBindItem(viewHolder, position, listEntry);
                    }
                } catch (Exception unused5) {
                }
            }
        };
    }

    /**
     * Records the flag, clears every check mark through uncheckAll and redraws. The entries' own
     * expanded state is not changed here; setExpandedAll and expandAdapterItems do that.
     */
    public void expandAll() {
        this.expanded = true;
        uncheckAll();
        refreshDisplay();
    }

    public boolean isSelectChildren() {
        return this.selectChildren;
    }

    public void addRootItem(ListEntry listEntry) {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks != null) {
                itemCallbacks.addEntry(listEntry);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Maps a flat position to the top-level entry whose block contains it. Each root counts as one
     * row plus one row per direct child, expanded or not, and grandchildren add nothing. With
     * roots A (two children) and leaf B, positions 0 to 2 give A, 3 gives B and 4 gives null.
     */
    public ListEntry getItemAt(int position) {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return null;
            }
            List<ListEntry> entries = itemCallbacks.getEntries();
            if (entries.size() <= 0) {
                return null;
            }
            int flatIndex = -1;
            for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
                ListEntry listEntry = entries.get(entryIndex);
                flatIndex++;
                if (!listEntry.isLeaf()) {
                    List<ListEntry> children = listEntry.getChildren();
                    for (int childIndex = 0; childIndex < children.size(); childIndex++) {
                        // Tested before the child is counted, so the parent is returned both for
                        // its own row and for each of its child rows.
                        if (flatIndex >= position) {
                            return listEntry;
                        }
                        flatIndex++;
                    }
                }
                if (flatIndex >= position) {
                    return listEntry;
                }
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Marks every row as changed with no structural change, so existing rows rebind in place.
     */
    public void notifyAllChanged() {
        RecyclerView.Adapter baseAdapter = this.adapter;
        if (baseAdapter == null) {
            return;
        }
        try {
            baseAdapter.notifyItemRangeChanged(0, getItemCount());
        } catch (Exception unused) {
        }
    }

    public ItemCallbacks.ClickCallbacks getListener() {
        return this.listener;
    }

    /**
     * Does not scroll. It resolves name to a root index with the inclusive lookup, then rebinds
     * that row only if it is on screen. focusedIndex is restored on every path, and errors other
     * than Exception are rethrown after the restore.
     */
    public void scrollToName(String name) {
        if (this.adapter == null) {
            return;
        }
        if (name == null || name.isEmpty()) {
            return;
        }
        int savedIndex = getFocusedIndex();
        try {
            setFocusedIndex(-1);
            selectPath(name);
            int foundIndex = getFocusedIndex();
            setFocusedIndex(savedIndex);
            int firstVisible = findFirstVisible();
            int lastVisible = findLastVisible();
            // Both bounds are inclusive. Rows outside the window need no rebind, because they bind
            // afresh when scrolled in.
            if (foundIndex >= firstVisible && foundIndex <= lastVisible) {
                this.adapter.notifyItemChanged(foundIndex);
            }
        } catch (Exception unused) {
        } catch (Throwable th) {
            setFocusedIndex(savedIndex);
            throw th;
        }
        setFocusedIndex(savedIndex);
    }

    /**
     * A GridLayoutManager also passes this cast, because it extends LinearLayoutManager. Without a
     * view or manager, or on failure, 0 is returned. The manager itself may report -1 when nothing
     * is laid out.
     */
    public int findFirstVisible() {
        if (this.recyclerView == null) {
            return 0;
        }
        try {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
            if (linearLayoutManager == null) {
                return 0;
            }
            return linearLayoutManager.findFirstVisibleItemPosition();
        } catch (Exception unused) {
            return 0;
        }
    }

    public int findLastVisible() {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return 0;
        }
        try {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (linearLayoutManager == null) {
                return 0;
            }
            int last = linearLayoutManager.findLastVisibleItemPosition();
            // When no last position is known (-1), the first one is returned in its place.
            return last < 0 ? linearLayoutManager.findFirstVisibleItemPosition() : last;
        } catch (Exception unused) {
            return 0;
        }
    }

    public int getFocusedIndex() {
        return this.focusedIndex;
    }

    public boolean isCheckable() {
        return this.checkable;
    }

    public int getSelectionLimit() {
        return this.selectionLimit;
    }

    public String getPendingPath() {
        return this.pendingPath;
    }

    public int getFirstVisible() {
        return findFirstVisible();
    }

    /**
     * index counts top-level adapter entries, not flat rows. Only a non-leaf entry with at least
     * one child gives true; negative or out-of-range indexes give false.
     */
    public boolean hasChildren(int index) {
        if (index < 0) {
            return false;
        }
        boolean result = false;
        try {
            List<ListEntry> entries = this.adapter.getEntries();
            if (index >= entries.size()) {
                return false;
            }
            ListEntry listEntry = entries.get(index);
            if (listEntry.isLeaf()) {
                return false;
            }
            if (listEntry.getChildren().size() > 0) {
                result = true;
            }
            return result;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Mirror of expandAll: clears the flag, unchecks everything and redraws.
     */
    public void collapseAll() {
        this.expanded = false;
        uncheckAll();
        refreshDisplay();
    }

    /**
     * Depth-first search of rootItems, not the adapter's list, for the first entry whose key
     * equals key; a parent is checked before its children.
     */
    public ListEntry findItem(String key) {
        try {
            return findItemIn(this.rootItems, key);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Compares only parsed names and searches from the end, so the last root with that name wins.
     * Returns -1 when nothing matches or on error, but 999999 when path itself cannot be parsed.
     */
    public int indexOfPath(String path) {
        try {
            CatalogEntry parsed = CatalogEntry.parse(path);
            if (parsed == null) {
                return 999999;
            }
            String name = parsed.getName();
            for (int index = this.rootItems.size() - 1; index >= 0; index--) {
                CatalogEntry candidate = CatalogEntry.parse(((FileData) this.rootItems.get(index).getData()).path);
                if (candidate != null && candidate.getName().equals(name)) {
                    return index;
                }
            }
            return -1;
        } catch (Exception unused) {
            return -1;
        }
    }

    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Resolves the flat position through getItemAt, so a child row reports the check flag of its
     * top-level entry. A negative or out-of-range position, or no adapter, gives false.
     */
    public boolean isCheckedAt(int position) {
        try {
            if (this.adapter == null) {
                return false;
            }
            if (position < 0) {
                return false;
            }
            ListEntry itemAt = getItemAt(position);
            if (itemAt == null) {
                return false;
            }
            return ((FileData) itemAt.getData()).checked;
        } catch (Exception unused) {
            return false;
        }
    }

    public boolean isKeepSelected() {
        return this.keepSelected;
    }

    public boolean isTouchEnabled() {
        return this.touchEnabled;
    }

    public boolean isParentSelectable() {
        return this.parentSelectable;
    }

    public boolean isHighlightSelected() {
        return this.highlightSelected;
    }

    /**
     * Matches on all parsed values joined with '/', ignoring case, and returns the first hit. A
     * null list or an empty or unparsable path gives -1. Entries whose own path does not parse are
     * skipped.
     */
    public int indexOfPathIn(List<ListEntry> entries, String path) {
        if (entries == null) {
            return -1;
        }
        if (path == null || path.isEmpty()) {
            return -1;
        }
        try {
            CatalogEntry parsed = CatalogEntry.parse(path);
            if (parsed == null) {
                return -1;
            }
            String joined = FileUtils.joinStrings(parsed.getValues(), "/");
            for (int i = 0; i < entries.size(); i++) {
                CatalogEntry candidate = CatalogEntry.parse(((FileData) entries.get(i).getData()).path);
                if (candidate != null && FileUtils.joinStrings(candidate.getValues(), "/").equalsIgnoreCase(joined)) {
                    return i;
                }
            }
            return -1;
        } catch (Exception unused) {
            return -1;
        }
    }

    /**
     * With no filters the adapter is told the whole data set changed. With any filter the filters
     * are rerun, and the visible rows are re-notified only if that run stops before handing over
     * results.
     */
    public void refreshDisplay() {
        if (this.adapter == null) {
            return;
        }
        try {
            if (this.nameFilter.isEmpty() && this.textFilter.isEmpty()) {
                this.adapter.notifyDataSetChanged();
            } else {
                applyFilters(true);
            }
        } catch (Exception unused) {
        }
    }

    public ListEntry findItemIn(List<ListEntry> entries, String key) {
        try {
            if (entries == null || entries.size() <= 0) {
                return null;
            }
            for (ListEntry listEntry : entries) {
                // equals is called on the entry's key, so an entry with a null key throws, and the
                // catch ends the whole search with null.
                if (listEntry.key.equals(key)) {
                    return listEntry;
                }
                if (!listEntry.isLeaf() && listEntry.getChildren().size() > 0) {
                    ListEntry found = findItemIn(listEntry.getChildren(), key);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Notifies rows first through last inclusive: rows 4 to 9 give a count of 6. With no layout
     * manager both are 0, so only row 0 is notified.
     */
    public void notifyVisibleChanged() {
        try {
            int firstVisible = findFirstVisible();
            notifyRangeChanged(firstVisible, (findLastVisible() - firstVisible) + 1);
        } catch (Exception unused) {
        }
    }

    /**
     * Trims count so the range ends at the item count: start 8 and count 5 with 10 items becomes
     * count 2.
     */
    public void notifyRangeChanged(int start, int count) {
        if (this.adapter == null) {
            return;
        }
        int end = start + count;
        try {
            if (end > getCount()) {
                count = getCount() - start;
            }
            this.adapter.notifyItemRangeChanged(start, count);
        } catch (Exception unused) {
        }
    }

    /**
     * In checkable mode, a path whose parsed name already names a root becomes a child of the last
     * such root instead of a new root. Outside checkable mode every parsable path becomes a new
     * root, duplicates included. Only rootItems changes, and refreshAdapter makes the change
     * visible.
     */
    public void addChild(String path, String str2) {
        try {
            if (this.recyclerView == null) {
                return;
            }
            if (this.adapter == null) {
                return;
            }
            if (isCheckable()) {
                if (addRootPath(path)) {
                    return;
                }
                int indexOfPath = indexOfPath(path);
                if (indexOfPath < 0) {
                    return;
                }
                ListEntry listEntry = this.rootItems.get(indexOfPath);
                // The child gets its own FileData, built from the full path and sourceKind.
                listEntry.addChild(new ListEntry<>(new FileData(path, this.sourceKind)));
                return;
            }
            addRootPath(path);
        } catch (Exception unused) {
        }
    }

    /**
     * The step that makes additions to rootItems visible: the list becomes the adapter's entries,
     * then refreshDisplay redraws or refilters.
     */
    public void refreshAdapter() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks != null) {
                itemCallbacks.setEntries(this.rootItems);
            }
            refreshDisplay();
        } catch (Exception unused) {
        }
    }

    /**
     * Single-path entry used by addPaths; it does not refresh the adapter itself.
     */
    public void addPath(String path) {
        if (this.adapter == null) {
            return;
        }
        try {
            addChild(path, path);
        } catch (Exception unused) {
        }
    }

    public void onInit() {
    }

    /**
     * Builds a chain of nodes for one path. The first parsed value is dropped, and the rest are
     * split at '/' into segments that form cumulative keys: values [v0, 'a/b', 'c'] give keys 'a',
     * 'a/b' and 'a/b/c'. An existing key becomes the next parent. A missing one is created under
     * the previous parent, or as a root when there is none yet.
     */
    public void addNestedPath(String path) {
        if (this.adapter == null) {
            return;
        }
        try {
            CatalogEntry parsed = CatalogEntry.parse(path);
            if (parsed == null) {
                return;
            }
            // The copy lets remove(0) leave the parsed entry's own list untouched.
            ArrayList<String> values = new ArrayList<>(parsed.getValues());
            if (values.size() == 0) {
                return;
            }
            values.remove(0);
            ArrayList<String> segments = new ArrayList<>();
            for (int i = 0; i < values.size(); i++) {
                String value = values.get(i);
                if (!value.contains("/")) {
                    segments.add(value);
                } else {
                    String[] split = value.split("/");
                    if (split != null) {
                        segments.addAll(Arrays.asList(split));
                    }
                }
            }
            ListEntry parent = null;
            // With only one parsed value there are no segments, so get(0) throws and the catch
            // leaves the tree unchanged.
            String key = segments.get(0);
            for (int depth = 0; depth < segments.size(); depth++) {
                if (depth > 0) {
                    key = key + "/" + segments.get(depth);
                }
                ListEntry node = findItem(key);
                if (node == null) {
                    // A missing key that the loose type check treats as an image gets no node.
                    // parent stays at the last node found or created, so later segments attach
                    // there, while the key still grows by the skipped segment.
                    if (FileType.fromFileNameLoose(key) == FileType.IMAGE) {
                        continue;
                    } else if (parent != null) {
                        // Every node on the chain stores the full path in its FileData; only the
                        // key tells the levels apart.
                        node = new ListEntry<>(new FileData(path, this.sourceKind));
                        node.key = key;
                        parent.addChild(node);
                    } else {
                        node = new ListEntry<>(new FileData(path, this.sourceKind));
                        node.key = key;
                        // Roots go straight into rootItems and not through the adapter, which is
                        // why addNestedPaths refreshes afterwards.
                        this.rootItems.add(node);
                    }
                }
                parent = node;
            }
        } catch (Exception unused) {
        }
    }

    /**
     * index counts top-level adapter entries, unlike isCheckedAt, which takes a flat row position.
     * Only this entry's flag changes; its children keep theirs and no row is redrawn.
     */
    public boolean setCheckedAt(int index, boolean checked) {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return false;
            }
            if (index < 0) {
                return false;
            }
            List<ListEntry> entries = itemCallbacks.getEntries();
            if (index >= entries.size()) {
                return false;
            }
            ((FileData) entries.get(index).getData()).checked = checked;
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Adds path as a new root and returns true. Returns false when there is no view or adapter,
     * when the path cannot be parsed, or, in checkable mode, when a root with the same parsed name
     * exists. The entry goes into rootItems only.
     */
    public boolean addRootPath(String path) {
        try {
            if (this.recyclerView == null) {
                return false;
            }
            if (this.adapter == null) {
                return false;
            }
            if (CatalogEntry.parse(path) == null) {
                return false;
            }
            if (isCheckable()) {
                if (indexOfPath(path) >= 0) {
                    return false;
                }
                FileData fileData = new FileData(path, this.sourceKind);
                ListEntry root = new ListEntry<>(fileData);
                this.rootItems.add(root);
                // The child shares the root's FileData object, so checking either one checks the
                // other.
                if (isSelectChildren()) {
                    root.addChild(new ListEntry<>(fileData));
                }
            } else {
                ListEntry root = new ListEntry<>(new FileData(path, this.sourceKind));
                this.rootItems.add(root);
            }
            return true;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Inclusive lookup that leaves its result in focusedIndex. A focusedIndex already at 0 or
     * above lets only the exact-match stage change it.
     */
    public void selectPath(String path) {
        locatePath(path, true);
    }

    /**
     * False without an adapter or entry list, and true otherwise; the catch also returns true.
     */
    public boolean setAllChecked(boolean checked) {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return false;
            }
            return setCheckedRecursive(itemCallbacks.getEntries(), checked);
        } catch (Exception unused) {
            return true;
        }
    }

    /**
     * Focus search in four stages, each run only while focusedIndex is still negative: an exact
     * case-insensitive path match, then (with inclusive) the last root whose joined path is a
     * prefix of the target, then the last root not past the target in normalized order, then the
     * same with the plain joined values. A focusedIndex already set before the call stops stages
     * two to four, so callers wanting a fresh result set it to -1 first, as findPositionWith does.
     */
    public void locatePath(String path, boolean inclusive) {
        try {
            if (path != null) {
                if (!path.isEmpty()) {
                    CatalogEntry parsed = CatalogEntry.parse(path);
                    if (parsed == null) {
                        return;
                    }
                    List<ListEntry> roots = getRootItems();
                    // Stage one: an exact match overwrites focusedIndex and ends the call,
                    // whatever the field held before.
                    int exactIndex = indexOfPathIn(roots, path);
                    if (exactIndex >= 0) {
                        this.focusedIndex = exactIndex;
                        return;
                    }
                    String joined = parsed.joinValues("/", false, true);
                    // Stage two keeps the last root whose joined path is a character prefix of the
                    // target, so with roots 'a' and 'a/b' the target 'a/b/c' picks 'a/b'. The test
                    // works on characters, not segments, so root 'a/b' is also a prefix of 'a/bc'.
                    for (int i = 0; i < roots.size(); i++) {
                        CatalogEntry candidate = CatalogEntry.parse(((FileData) roots.get(i).getData()).path);
                        if (candidate != null) {
                            String candidateJoined = candidate.joinValues("/", false, true);
                            if (inclusive && joined.startsWith(candidateJoined)) {
                                this.focusedIndex = i;
                            }
                        }
                    }
                    if (this.focusedIndex >= 0) {
                        return;
                    }
                    String normalized = FileNameNormalizer.normalize(parsed.joinValues("/", false, true));
                    // The early break assumes roots are in ascending normalized order. With inclusive
                    // a root equal to the target is accepted; without inclusive only a strictly
                    // smaller root is.
                    for (int i = 0; i < roots.size(); i++) {
                        CatalogEntry candidate = CatalogEntry.parse(((FileData) roots.get(i).getData()).path);
                        if (candidate != null) {
                            // For roots whose normalized forms are a, c and e: target d gives
                            // index 1 either way, while target c gives 1 with inclusive and 0
                            // without.
                            int comparison = normalized.compareToIgnoreCase(FileNameNormalizer.normalize(candidate.joinValues("/", false, true)));
                            if (inclusive) {
                                if (comparison < 0) {
                                    break;
                                }
                                this.focusedIndex = i;
                            } else if (comparison <= 0) {
                                break;
                            } else {
                                this.focusedIndex = i;
                            }
                        }
                    }
                    if (this.focusedIndex >= 0) {
                        return;
                    }
                    // Stage four repeats the inclusive walk on the plain joined values whatever
                    // inclusive says, keeping the last root not after the target.
                    String normalizedPlain = FileNameNormalizer.normalize(FileUtils.joinStrings(parsed.getValues(), "/"));
                    for (int i = 0; i < roots.size(); i++) {
                        CatalogEntry candidate = CatalogEntry.parse(((FileData) roots.get(i).getData()).path);
                        if (candidate != null) {
                            if (normalizedPlain.compareToIgnoreCase(FileNameNormalizer.normalize(FileUtils.joinStrings(candidate.getValues(), "/"))) < 0) {
                                return;
                            }
                            this.focusedIndex = i;
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * False only without an adapter or entry list; the catch returns true.
     */
    public boolean toggleAllChecked() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return false;
            }
            return toggleCheckedRecursive(itemCallbacks.getEntries());
        } catch (Exception unused) {
            return true;
        }
    }

    /**
     * Empties the adapter's list, rootItems and matchedItems, then refreshAdapter hands the
     * now-empty rootItems back. The filter strings and focusedIndex stay as they were.
     */
    public void clearAll() {
        if (this.adapter == null) {
            return;
        }
        this.adapter.getEntries().clear();
        this.rootItems.clear();
        this.matchedItems.clear();
        refreshAdapter();
    }

    public boolean uncheckAll() {
        return setAllChecked(false);
    }

    /**
     * With clearFirst the list is cleared first. The adapter is refreshed once after all paths
     * instead of once per path.
     */
    public void addPaths(List<String> paths, boolean clearFirst) {
        if (paths == null) {
            return;
        }
        try {
            if (clearFirst) {
                clearAll();
            }
            for (String path : paths) {
                addPath(path);
            }
            refreshAdapter();
        } catch (Exception unused) {
        }
    }

    public void collapseAdapterItems() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks != null) {
                itemCallbacks.collapseAll();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Like addPaths, but each path is added as a nested chain by addNestedPath, and one
     * refreshAdapter follows the whole batch.
     */
    public void addNestedPaths(List<String> paths, boolean clearFirst) {
        if (paths == null) {
            return;
        }
        try {
            if (clearFirst) {
                clearAll();
            }
            for (String path : paths) {
                addNestedPath(path);
            }
            refreshAdapter();
        } catch (Exception unused) {
        }
    }

    public int getAdapterSize() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return 0;
            }
            return itemCallbacks.getItemCount();
        } catch (Exception unused) {
            return 0;
        }
    }

    /**
     * Unlike expandAll and collapseAll, this uses the adapter's own expandAll or collapseAll and
     * leaves the expanded flag and the check marks alone.
     */
    public void setExpandedAll(boolean expand) {
        try {
            if (this.recyclerView == null) {
                return;
            }
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return;
            }
            if (expand) {
                itemCallbacks.expandAll();
            } else {
                itemCallbacks.collapseAll();
            }
        } catch (Exception unused) {
        }
    }

    public int countItems() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return 0;
            }
            return itemCallbacks.getItemCount();
        } catch (Exception unused) {
            return 0;
        }
    }

    /**
     * null counts as empty. Only the text filter is cleared first, and filtering turns off if the
     * name filter is empty too; a non-blank value turns it back on. Nothing is applied until
     * refreshDisplay or applyFilters runs.
     */
    public void setTextFilter(String text) {
        resetFilters(false, true, false);
        String trimmed = (text == null ? "" : text).trim();
        if (!trimmed.isEmpty()) {
            setFiltering(true);
            this.textFilter = trimmed;
        }
    }

    /**
     * Moves ahead by one page less one row: target = last + (last - first - 1), so first 10 and
     * last 19 scroll to 27. Targets past the end are clamped by scrollToPosition. A target of 0 or
     * less, as with first and last both 0, gives false.
     */
    public boolean pageDown(boolean smooth) {
        if (this.recyclerView != null && this.adapter != null) {
            if (this.adapter.getItemCount() <= 0) {
                return false;
            }
            int firstVisible = getFirstVisible();
            int target = getLastVisible() + ((getLastVisible() - firstVisible) - 1);
            if (target <= 0) {
                return false;
            }
            try {
                scrollToPosition(target, smooth);
                return true;
            } catch (Exception unused) {
                return false;
            }
        }
        return false;
    }

    /**
     * Switching off drops earlier matches, rebuilds the adapter from rootItems and clears every
     * entry's expanded flag. Switching on only sets the flag; applyFilters does the work.
     */
    public void setFiltering(boolean filtering) {
        this.filtering = filtering;
        if (!filtering) {
            if (this.matchedItems.size() > 0) {
                // Cleared before refreshAdapter, because that call can reach applyFilters, which
                // calls back here. The empty list keeps that nested call from entering this branch
                // again.
                this.matchedItems.clear();
                refreshAdapter();
            }
            setExpandedRecursive(this.adapter.getEntries(), false);
        }
    }

    /**
     * Moves back one page less one row: step = last - first - 1, so first 20 and last 29 scroll to
     * 12, and targets below 0 become 0. Gives false if either visible position is negative or the
     * adapter is empty.
     */
    public boolean pageUp(boolean smooth) {
        if (this.recyclerView != null && this.adapter != null) {
            if (this.adapter.getItemCount() <= 0) {
                return false;
            }
            int firstVisible = getFirstVisible();
            int lastVisible = getLastVisible();
            int step = (lastVisible - firstVisible) - 1;
            if (firstVisible >= 0 && lastVisible >= 0) {
                int target = firstVisible - step;
                if (target < 0) {
                    target = 0;
                }
                try {
                    scrollToPosition(target, smooth);
                    return true;
                } catch (Exception unused) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    public void setKeepSelected(boolean keepSelected) {
        this.keepSelected = keepSelected;
    }

    public void expandAdapterItems() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks != null) {
                itemCallbacks.expandAll();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * With a name filter set, filtering stays on and the new flag takes effect on the next
     * applyFilters. Without one, the name filter is reset, which turns filtering off when the text
     * filter is also empty.
     */
    public void setInvertMatch(boolean invertMatch) {
        this.invertMatch = invertMatch;
        if (!this.nameFilter.isEmpty()) {
            setFiltering(true);
        } else {
            resetFilters(true, false, false);
        }
    }

    /**
     * Filters one level into matchedItems. An entry matches if it is deleted and keepSelected is
     * off, or its lowercased first value contains lowerName (flipped by invertMatch), or, only
     * when lowerName is empty, it has extension lowerText. Children of a non-matching entry are
     * never visited.
     */
    public void applyFilterTo(List<ListEntry> entries, String lowerName, String lowerText) {
        try {
            boolean hasName = !lowerName.isEmpty();
            boolean hasText = !lowerText.isEmpty();
            for (ListEntry listEntry : entries) {
                CatalogEntry parsed = CatalogEntry.parse(((FileData) listEntry.getData()).path);
                if (parsed != null) {
                    boolean matches = false;
                    // With keepSelected off, a deleted entry matches whatever the filters say.
                    if (parsed.isDeleted() && !isKeepSelected()) {
                        matches = true;
                    } else {
                        if (hasName) {
                            // Substring test on the lowercased first value text: 'ab' matches a
                            // first value 'Tab.txt'.
                            matches = parsed.getFirstValueText(true).toLowerCase().contains(lowerName);
                            if (isInvertMatch()) {
                                matches = !matches;
                            }
                        }
                        // The extension test is used only when no name filter is set; given a
                        // name, the text filter is ignored at this level.
                        if (!hasName && !matches && hasText) {
                            matches = FileUtils.hasExtension(parsed.getFirstValueText(true), lowerText);
                        }
                    }
                    if (matches) {
                        if (!this.matchedItems.contains(listEntry)) {
                            this.matchedItems.add(listEntry);
                        }
                        // Children of a matching entry are tested one level down. A matching child
                        // that has children is not added itself; its children are filtered
                        // recursively with the full top-level rules.
                        if (!listEntry.isLeaf()) {
                            for (ListEntry child : (List<ListEntry>) listEntry.getChildren()) {
                                CatalogEntry childParsed = CatalogEntry.parse(((FileData) child.getData()).path);
                                if (childParsed != null) {
                                    // Deleted children always pass, whatever keepSelected says.
                                    boolean childMatches = childParsed.isDeleted();
                                    if (childMatches) {
                                        if (child.isLeaf()) {
                                            if (!this.matchedItems.contains(child)) {
                                                this.matchedItems.add(child);
                                            }
                                        } else {
                                            applyFilterTo(child.getChildren(), lowerName, lowerText);
                                        }
                                    } else {
                                        // For children the invert flag is not applied, and the
                                        // extension test runs even when a name is given.
                                        if (!lowerName.isEmpty()) {
                                            childMatches = childParsed.getFirstValueText(true).toLowerCase().contains(lowerName);
                                        }
                                        if (!childMatches && !lowerText.isEmpty()) {
                                            childMatches = FileUtils.hasExtension(childParsed.getFirstValueText(true), lowerText);
                                        }
                                        if (childMatches) {
                                            if (child.isLeaf()) {
                                                if (!this.matchedItems.contains(child)) {
                                                    this.matchedItems.add(child);
                                                }
                                            } else {
                                                applyFilterTo(child.getChildren(), lowerName, lowerText);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception unused) {
        }
    }

    /**
     * name must not be null; unlike setTextFilter there is no null check, and trim throws. A blank
     * value leaves the name filter cleared.
     */
    public void setNameFilter(String name) {
        resetFilters(true, false, false);
        String trimmed = name.trim();
        if (!trimmed.isEmpty()) {
            setFiltering(true);
            this.nameFilter = trimmed;
        }
    }

    /**
     * Rebuilds matchedItems and hands them to the adapter as its filtered entries.
     * setFiltering(false) runs first, resetting the adapter to rootItems when earlier matches
     * exist and clearing all expanded flags, so each run starts from the full list and not from
     * the last result.
     */
    public void applyFilters(boolean notifyVisible) {
        try {
            setFiltering(false);
            if (this.nameFilter.isEmpty() && this.textFilter.isEmpty()) {
                return;
            }
            setFiltering(true);
            this.matchedItems.clear();
            String lowerName = this.nameFilter.toLowerCase();
            String lowerText = this.textFilter.toLowerCase();
            if (lowerName.isEmpty() && lowerText.isEmpty()) {
                return;
            }
            // Only top-level adapter entries are walked; applyFilterTo goes deeper only under
            // entries that match.
            applyFilterTo(this.adapter.getEntries(), lowerName, lowerText);
            // once the filtered list is handed to the adapter, the visible range is not re-notified
            notifyVisible = false;
            this.adapter.setFilteredEntries(this.matchedItems);
        } catch (Exception unused) {
        } finally {
            // Reached with notifyVisible still set only when the filters are empty or an error came
            // before the filtered list was handed over.
            if (notifyVisible) {
                notifyVisibleChanged();
            }
        }
    }

    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    /**
     * clearName clears the name filter, clearText the text filter, notifyVisible re-notifies the
     * visible rows. Filtering switches off only when both end up empty.
     */
    public void resetFilters(boolean clearName, boolean clearText, boolean notifyVisible) {
        try {
            if (clearName) {
                this.nameFilter = "";
            }
            if (clearText) {
                this.textFilter = "";
            }
            if (this.nameFilter.isEmpty() && this.textFilter.isEmpty()) {
                setFiltering(false);
            }
            if (notifyVisible) {
                notifyVisibleChanged();
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Swaps the layout manager for the requested mode and scrolls back to the first fully visible
     * item of the old one. Switching between VERT and HORZ keeps the existing LinearLayoutManager
     * and only changes orientation. Entering GRID creates a three-column vertical grid, and
     * leaving it creates a fresh LinearLayoutManager.
     */
    public void setLayoutMode(LayoutMode layoutMode) {
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView == null) {
            return;
        }
        try {
            int position;
            if (recyclerView.getLayoutManager() != null) {
                try {
                    // findFirstCompletelyVisibleItemPosition can return -1 when no item is fully
                    // on screen.
                    LinearLayoutManager current = (LinearLayoutManager) this.recyclerView.getLayoutManager();
                    if (current != null) {
                        position = current.findFirstCompletelyVisibleItemPosition();
                    } else {
                        position = 0;
                    }
                } catch (Exception unused) {
                    position = 0;
                }
                if (position == 0) {
                    try {
                        LinearLayoutManager currentGrid = (GridLayoutManager) this.recyclerView.getLayoutManager();
                        if (currentGrid != null) {
                            position = currentGrid.findFirstCompletelyVisibleItemPosition();
                        }
                    } catch (Exception unused2) {
                    }
                }
            } else {
                position = 0;
            }
            if (layoutMode != LayoutMode.VERT && layoutMode != LayoutMode.HORZ) {
                GridLayoutManager gridLayoutManager = null;
                try {
                    gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
                } catch (Exception unused3) {
                }
                // An existing grid is reused only while the current mode is already GRID.
                if (gridLayoutManager == null || this.layoutMode != LayoutMode.GRID) {
                    gridLayoutManager = new GridLayoutManager(this.recyclerView.getContext(), 3);
                }
                // 1 is RecyclerView.VERTICAL, so the grid scrolls vertically.
                gridLayoutManager.setOrientation(1);
                this.recyclerView.setLayoutManager(gridLayoutManager);
            } else {
                // 0 is RecyclerView.HORIZONTAL and 1 is RecyclerView.VERTICAL.
                int orientation = layoutMode == LayoutMode.HORZ ? 0 : 1;
                LinearLayoutManager linearLayoutManager = null;
                try {
                    linearLayoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
                } catch (Exception unused4) {
                }
                // The mode check is needed because a GridLayoutManager passes the cast above;
                // without it, leaving GRID would keep the grid.
                if (linearLayoutManager == null || this.layoutMode == LayoutMode.GRID) {
                    linearLayoutManager = new LinearLayoutManager(this.recyclerView.getContext());
                }
                linearLayoutManager.setOrientation(orientation);
                this.recyclerView.setLayoutManager(linearLayoutManager);
            }
            // Stored only after the manager is set, since the reuse tests above compare against
            // the previous mode.
            this.layoutMode = layoutMode;
            this.recyclerView.scrollToPosition(position);
        } catch (Exception unused5) {
        }
    }

    public int findPosition(String path) {
        return findPositionWith(path, true);
    }

    public void setParentSelectable(boolean parentSelectable) {
        this.parentSelectable = parentSelectable;
    }

    /**
     * Returns the root index that locatePath finds for path, or -1. focusedIndex is restored in
     * the finally, so it ends as it was even on errors.
     */
    public int findPositionWith(String path, boolean inclusive) {
        int savedIndex = getFocusedIndex();
        try {
            setFocusedIndex(-1);
            locatePath(path, inclusive);
            return getFocusedIndex();
        } finally {
            setFocusedIndex(savedIndex);
        }
    }

    public void setSelectChildren(boolean selectChildren) {
        this.selectChildren = selectChildren;
    }

    /**
     * Collects the paths of checked top-level adapter entries in list order; checked children are
     * not visited. Entries that fail the cast are skipped, and without an adapter the list is
     * empty.
     */
    public List<String> getCheckedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks == null) {
                return paths;
            }
            for (ListEntry listEntry : itemCallbacks.getEntries()) {
                try {
                    FileData fileData = (FileData) listEntry.getData();
                    if (fileData.checked) {
                        paths.add(fileData.path);
                    }
                } catch (Exception unused) {
                }
            }
            return paths;
        } catch (Exception unused2) {
            return paths;
        }
    }

    /**
     * The wrapper from createListener reads this field on each event, so a new listener applies to
     * later events without touching the adapter.
     */
    public void setListener(ItemCallbacks.ClickCallbacks clickCallbacks) {
        try {
            this.listener = clickCallbacks;
        } catch (Exception unused) {
        }
    }

    public int getCount() {
        return getItemCount();
    }

    public void scrollToIndex(int position) {
        scrollToPosition(position, false);
    }

    /**
     * Resolves through getItemAt, so a child row yields its top-level entry's path. An empty
     * string means no adapter, a negative or out-of-range position, or a failure.
     */
    public String getPathAt(int position) {
        if (this.adapter == null) {
            return "";
        }
        if (position < 0) {
            return "";
        }
        try {
            ListEntry itemAt = getItemAt(position);
            if (itemAt == null) {
                return "";
            }
            return ((FileData) itemAt.getData()).path;
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Negative positions are ignored. Larger ones are clamped to the last item, and an empty
     * adapter yields 0. With smooth the view gets a second call with the same position.
     */
    public void scrollToPosition(int position, boolean smooth) {
        try {
            RecyclerView recyclerView = this.recyclerView;
            if (recyclerView == null) {
                return;
            }
            if (position < 0) {
                return;
            }
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // Clamping example: with 30 items, position 45 becomes 29.
            if (position >= this.adapter.getItemCount()) {
                position = this.adapter.getItemCount() - 1;
            }
            if (position < 0) {
                position = 0;
            }
            layoutManager.scrollToPosition(position);
            if (smooth) {
                this.recyclerView.smoothScrollToPosition(position);
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Returns the adapter's entries rather than the rootItems field. Without an adapter it returns
     * a new empty list, so additions to that list reach nothing.
     */
    public List<ListEntry> getRootItems() {
        try {
            ItemCallbacks itemCallbacks = this.adapter;
            if (itemCallbacks != null) {
                return itemCallbacks.getEntries();
            }
        } catch (Exception unused) {
        }
        return new ArrayList();
    }

    /**
     * Only stores the value. The highlight in onBindItem follows when rows rebind, for example
     * through notifyVisibleChanged.
     */
    public void setFocusedIndex(int focusedIndex) {
        this.focusedIndex = focusedIndex;
    }
}

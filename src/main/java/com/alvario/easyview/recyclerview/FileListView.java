/*
 * Builds a tree of ListEntry rows from a flat list of paths and shows it in a RecyclerView through
 * a treeview.ItemCallbacks adapter. loadPaths reads a folder level from each path with parseLevel
 * and numbers the path into a slash-separated key of four-digit counters. addPath then inserts the
 * missing nodes for that key into the shared items tree. selectPath maps a path to a row index
 * using progressively looser matches. The click callbacks pass events on to an optional outer
 * listener and mark the selected row. setLayoutMode switches between linear and three-column grid
 * managers and tries to keep the scroll position.
 */
package com.alvario.easyview.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.FileData;
import app.util.CatalogEntry;
import app.util.FileNameNormalizer;
import app.util.FileType;
import app.util.FileUtils;
import app.util.StringStore;
import app.util.ThemeColors;

import treeview.ItemCallbacks;
import treeview.ListEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

//-----------------------------------------------------------------------------
public class FileListView
{
	//-----------------------------------------------------------------------------
	public static int parseLevel(String rawPath, boolean useDefaultLevel)
	{
		// The path, without any trailing slash, must contain the one-character marker built on the
		// next lines, followed by "_$_" and two more characters; those two characters are parsed
		// as the level. For example, the marker followed by "_$_02" gives 2. If the marker or the
		// prefix is missing, or parsing throws, the result is 0 when useDefaultLevel is set and -1
		// otherwise.
		try
		{
			String input = rawPath;
			input = FileUtils.stripTrailingSlash(input);
			String markerPrefix = String.format(Locale.getDefault(), "%c", 5);
			int markerIndex = input.indexOf(markerPrefix);
			if (markerIndex < 0)
			{
				return useDefaultLevel ? 0 : -1;
			}

			String levelPart = input.substring(markerIndex + 1);
			if (levelPart.length() < 5 || !levelPart.startsWith("_$_"))
			{
				return useDefaultLevel ? 0 : -1;
			}

			// Exactly the two characters after "_$_" are taken. A non-digit such as "1x" throws
			// NumberFormatException, which lands in the catch.
			levelPart = levelPart.substring(3, 5);
			if (levelPart.isEmpty())
			{
				return 0;
			}

			return Integer.parseInt(levelPart);
		}
		catch (Exception e)
		{
			return useDefaultLevel ? 0 : -1;
		}
	}

	//-----------------------------------------------------------------------------
	public FileListView(List<String> paths, RecyclerView listView, int maxFolderLevel, List<? extends treeview.ItemExtension> extensions, treeview.ItemCallbacks.ClickCallbacks listener)
	{
		// instance is not kept
		new ThemeColors();

		// At this point adapter is still null, so clearItems inside loadPaths returns early and
		// the notify flag has no effect. items is filled before the adapter is built on the next
		// line.
		recyclerView = listView;
		maxLevel = maxFolderLevel;
		loadPaths(paths, false);

		adapter = new treeview.ItemCallbacks(items, extensions);
		// The outer listener is stored first and the adapter gets the wrapper from createListener,
		// so every event passes through this class before it reaches the listener.
		setListener(listener);
		adapter.setClickCallbacks(createListener());

		listView.setAdapter(adapter);
		// Applies the default VERT mode, which installs a vertical LinearLayoutManager when the
		// view has none.
		setLayoutMode(layoutMode);
	}

	//-----------------------------------------------------------------------------
	public int indexOfPath(List<ListEntry> list, String path)
	{
		// Both sides are parsed as CatalogEntry and their values joined with "/", then compared
		// ignoring case; the first equal row wins. Rows whose path does not parse are skipped.
		// Null or empty input, an unparsable request, no match, or any exception all give -1.
		try
		{
			if (list == null)
			{
				return -1;
			}

			if (path == null || path.isEmpty())
			{
				return -1;
			}

			CatalogEntry requestEntry = CatalogEntry.parse(path);
			if (requestEntry == null)
			{
				return -1;
			}

			String targetPath = FileUtils.joinStrings(requestEntry.getValues(), "/");
			for (int index = 0; index < list.size(); ++index)
			{
				FileData fileData = (FileData) list.get(index).getData();
				CatalogEntry entry = CatalogEntry.parse(fileData.path);
				if (entry == null)
				{
					continue;
				}

				String currentPath = FileUtils.joinStrings(entry.getValues(), "/");
				if (currentPath.equalsIgnoreCase(targetPath))
				{
					return index;
				}
			}
		}
		catch (Exception exception)
		{
			return -1;
		}

		return -1;
	}

	//-----------------------------------------------------------------------------
	public ListEntry findItem(List<ListEntry> nodes, String catalogPath)
	{
		// This is a depth-first search by key. A node is tested before its children, so an
		// ancestor beats a descendant with the same key. Leaves and childless nodes are not
		// descended into. A null or empty list, no match, or an exception gives null.
		try
		{
			if ((nodes == null) || (nodes.size() <= 0))
			{
				return null;
			}

			for (ListEntry item : nodes)
			{
				if (item.key.equals(catalogPath))
				{
					return item;
				}

				if (item.isLeaf() || item.getChildren().size() <= 0)
				{
					continue;
				}

				ListEntry found = findItem(item.getChildren(), catalogPath);
				if (found != null)
				{
					return found;
				}
			}
		}
		catch (Exception e)
		{
			// it is ok
		}

		return null;
	}

	//-----------------------------------------------------------------------------
	public void addPath(String currentPath, String catalogPath)
	{
		// Walks the prefixes of catalogPath one segment at a time; for example, "0001/0002/0001"
		// visits "0001", then "0001/0002", then the full key. A prefix already in the tree becomes
		// lastItem. A missing prefix is added as a child of lastItem, or, when lastItem is null,
		// appended to items as a root that then becomes lastItem.
		try
		{
			String[] keyParts = catalogPath.split("/");
			List<String> parts = new ArrayList<>(Arrays.asList(keyParts));

			ListEntry lastItem = null;
			String normalizedPath = parts.get(0);
			for (int index = 0; index < parts.size(); index++)
			{
				if (index > 0)
				{
					normalizedPath = normalizedPath + "/" + parts.get(index);
				}

				ListEntry existItem = findByPath(normalizedPath);
				if (existItem != null)
				{
					lastItem = existItem;
					continue;
				}

				FileType fileType = FileType.fromFileNameLoose(normalizedPath);
				// A prefix that FileType classifies as IMAGE gets no node.
				if (fileType == FileType.IMAGE)
				{
					continue;
				}

				if (lastItem != null)
				{
					// Every node created for one call carries the same currentPath and maxLevel;
					// only the key tells the levels apart.
					FileData eData = new FileData(currentPath, maxLevel);
					ListEntry item = new ListEntry(eData);
					item.key = normalizedPath;
					lastItem.addChild(item);
				}
				else
				{
					FileData eData = new FileData(currentPath, maxLevel);
					ListEntry item = new ListEntry(eData);
					item.key = normalizedPath;
					items.add(item);
					lastItem = item;
				}
			}
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void selectPath(String path)
	{
		// Only selectedPosition changes here. Nothing notifies the adapter, so rows show the new
		// selection on their next bind.
		try
		{
			if (path == null || path.isEmpty())
			{
				return;
			}

			CatalogEntry stringEntry = CatalogEntry.parse(path);
			if (stringEntry == null)
			{
				return;
			}

			List<ListEntry> list = getItems();
			// An exact case-insensitive match on the joined catalog values is taken at once.
			int directIndex = indexOfPath(list, path);
			if (directIndex >= 0)
			{
				selectedPosition = directIndex;
				return;
			}

			selectedPosition = -1;
			String searchRelative = stringEntry.joinValues("/", false, true);

			// 1차 : prefix 매칭
			for (int index = 0; index < list.size(); ++index)
			{
				FileData eData = (FileData) list.get(index).getData();
				CatalogEntry entry = CatalogEntry.parse(eData.path);
				if (entry == null)
				{
					continue;
				}

				String itemRelative = entry.joinValues("/", false, true);
				// The loop does not stop at the first hit, so the last row whose relative path is
				// a string prefix of the search wins. For example, with rows "a" and "a/b", a
				// search for "a/b/c" selects "a/b".
				if (searchRelative.startsWith(itemRelative))
				{
					selectedPosition = index;
				}
			}
			if (selectedPosition >= 0)
			{
				return;
			}

			// 2차 : normalized 비교
			String searchNormalized = FileNameNormalizer.normalize(stringEntry.joinValues("/", false, true));
			// Rows are scanned in list order. The scan keeps the last row whose normalized path
			// sorts at or before the search, ignoring case, and stops at the first row that sorts
			// after it. For example, with rows "a", "c", "e", a search for "d" selects index 1.
			for (int index = 0; index < list.size(); ++index)
			{
				FileData eData = (FileData) list.get(index).getData();
				CatalogEntry entry = CatalogEntry.parse(eData.path);
				if (entry == null)
				{
					continue;
				}

				String curNormalized = FileNameNormalizer.normalize(entry.joinValues("/", false, true));
				if (searchNormalized.compareToIgnoreCase(curNormalized) < 0)
				{
					break;
				}

				selectedPosition = index;
			}

			if (selectedPosition >= 0)
			{
				return;
			}

			// 3차 : Catalog path 비교
			String targetPath = FileNameNormalizer.normalize(FileUtils.joinStrings(stringEntry.getValues(), "/"));
			// This is the same ordered scan, applied to the full joined values instead of the
			// relative form.
			for (int index = 0; index < list.size(); ++index)
			{
				FileData fileData = (FileData) list.get(index).getData();
				CatalogEntry entry = CatalogEntry.parse(fileData.path);
				if (entry == null)
				{
					continue;
				}

				String curPath = FileNameNormalizer.normalize(FileUtils.joinStrings(entry.getValues(), "/"));
				if (targetPath.compareToIgnoreCase(curPath) < 0)
				{
					break;
				}

				selectedPosition = index;
			}

			if (selectedPosition >= 0)
			{
				return;
			}

			FileType fileType = FileType.fromFileNameLoose(stringEntry.getName());
			if (fileType == FileType.ZIP)
			{
				return;
			}
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void clearItems()
	{
		// Does nothing until the adapter exists.
		if (adapter == null)
		{
			return;
		}

		if (counters == null)
		{
			counters = new StringStore();
		}
		// Emptying counters and setting lastLevel back to -1 makes the next loadPaths start
		// numbering afresh.
		counters.clear();
		lastLevel = -1;

		// Both the adapter's entry list and the local tree are emptied; the adapter is not
		// notified here.
		adapter.getEntries().clear();
		items.clear();
	}

	//-----------------------------------------------------------------------------
	public void resumeAdapter()
	{
		try
		{
			if (adapter != null)
			{
				adapter.resume();
			}
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void pauseAdapter()
	{
		try
		{
			if (adapter != null)
			{
				adapter.pause();
			}
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public List<ListEntry> getItems()
	{
		try
		{
			// Returns whatever adapter.getEntries gives. With no adapter, or on error, it returns
			// a new empty list.
			if (adapter != null)
			{
				return adapter.getEntries();
			}
		}
		catch (Exception e)
		{
			// it is ok
		}

		return new ArrayList<>();
	}

	//-----------------------------------------------------------------------------
	public treeview.ItemCallbacks.ClickCallbacks createListener()
	{
		// Expand changes and item clicks are passed on only when a listener is set. A click
		// reports false when there is no listener or the listener throws, and a long click always
		// reports false.
		return new treeview.ItemCallbacks.ClickCallbacks()
		{
			@Override
			public void onExpandChanged(boolean selected, RecyclerView.ViewHolder viewHolder)
			{
				try
				{
					if (getListener() != null)
					{
						getListener().onExpandChanged(selected, viewHolder);
					}
				}
				catch (Exception e)
				{
					// it is ok
				}
			}

			@Override
			public boolean onItemClick(View view, ListEntry entry, RecyclerView.ViewHolder viewHolder)
			{
				try
				{
					if (getListener() != null)
					{
						return getListener().onItemClick(view, entry, viewHolder);
					}
				}
				catch (Exception e)
				{
					// it is ok
				}

				return false;
			}

			@Override
			public boolean onItemLongClick(View view, ListEntry entry, RecyclerView.ViewHolder viewHolder)
			{
				return false;
			}

			@Override
			public void onBindItem(RecyclerView.ViewHolder itemHolder, int position, ListEntry listItem)
			{
				if (itemHolder == null)
				{
					return;
				}

				try
				{
					// Every bound row is cast to ZipTitleViewHolder. A row with another holder
					// type throws here, and the outer catch swallows it, so that row gets no
					// selection state, no close-button update and no outer onBindItem call.
					ZipTitleAdapter.ZipTitleViewHolder viewHolder = (ZipTitleAdapter.ZipTitleViewHolder) itemHolder;
					try
					{
						if (self.isSelectionEnabled())
						{
							// The title layout is set selected only for the row at
							// selectedPosition and unselected for any other, which clears a
							// recycled row's old state.
							viewHolder.getTitleLayout().setSelected(position == self.getSelectedPosition());
						}
					}
					catch (Exception e)
					{
						// it is ok
					}

					// Branch rows pass true for the close button and leaves pass false.
					boolean visible = !listItem.isLeaf();
					FileUtils.setViewVisibleOrInvisible(viewHolder.getCloseButton(), visible);

					if (getListener() != null)
					{
						// The outer listener runs last, after selection and button state are set.
						getListener().onBindItem(itemHolder, position, listItem);
					}
				}
				catch (Exception e)
				{
					// it is ok
				}
			}
		};
	}

	//-----------------------------------------------------------------------------
	public ItemCallbacks.ClickCallbacks getListener()
	{
		return listener;
	}

	//-----------------------------------------------------------------------------
	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	//-----------------------------------------------------------------------------
	public ListEntry findByPath(String catalogPath)
	{
		// Searches the whole items tree by key, starting from the roots.
		try
		{
			return findItem(items, catalogPath);
		}
		catch (Exception e)
		{
			// it is ok
		}

		return null;
	}

	//-----------------------------------------------------------------------------
	public boolean isSelectionEnabled()
	{
		return selectionEnabled;
	}

	//-----------------------------------------------------------------------------
	public void notifyDataChanged()
	{
		if (adapter == null)
		{
			return;
		}

		adapter.notifyDataSetChanged();
	}

	//-----------------------------------------------------------------------------
	public void loadPaths(List<String> pathList, boolean notify)
	{
		// Builds one key per path from counters, one counter per level. A level-0 path bumps
		// counter "0". A deeper path starts with counter "0" and appends counters 1 up to its
		// level, bumping only the counter at its own level. When its level is above the previous
		// path's level, counters from its level up to the deepest level seen are first set to 0.
		// For example, with counter "0" at 0, levels 0, 1, 1, 2, 0 give "0001", "0001/0001",
		// "0001/0002", "0001/0002/0001" and "0002".
		if (pathList == null)
		{
			return;
		}

		try
		{
			clearItems();

			for (int i = 0; i < pathList.size(); i++)
			{
			}

			int folderLevel = 0;
			for (int i = 0; i < pathList.size(); i++)
			{
				String currentPath = pathList.get(i);
				String pathTitle = "";

				int folderIndex = parseLevel(currentPath, false);
				// folderLevel is the deepest level seen so far in this call and bounds the reset
				// loop.
				if (folderIndex > folderLevel)
				{
					folderLevel = folderIndex;
				}

				if (folderIndex == 0)
				{
					counters.putInt("0", counters.getInt("0") + 1);

					pathTitle += String.format(Locale.getDefault(), "%04d", counters.getInt("0"));
				}
				else
				{
					if (folderIndex > lastLevel)
					{
						for (int index = folderIndex; index <= folderLevel; index++)
						{
							counters.put("" + index, "0");
						}
					}

					pathTitle += String.format(Locale.getDefault(), "%04d", counters.getInt("0"));
					for (int index = 1; index <= folderIndex; index++)
					{
						if (index == folderIndex)
						{
							counters.putInt("" + index, counters.getInt("" + index) + 1);
						}
						pathTitle += "/" + String.format(Locale.getDefault(), "%04d", counters.getInt("" + index));
					}
				}

				// The next path compares its level with this one to decide whether deeper counters
				// restart.
				lastLevel = folderIndex;
				addPath(currentPath, pathTitle);
			}

			if (notify && (adapter != null))
			{
				adapter.notifyDataSetChanged();
			}
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void setLayoutMode(LayoutMode mode)
	{
		// Returns at once when there is no RecyclerView to configure.
		if (recyclerView == null)
		{
			return;
		}

		try
		{
			// The first fully visible row is read before the manager is swapped and scrolled back
			// to afterwards. GridLayoutManager extends LinearLayoutManager, so the first cast
			// works for both; the grid retry runs only when that first read gave 0.
			int findPos = 0;
			if (recyclerView.getLayoutManager() != null)
			{
				try
				{
					LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
					if (lm != null)
					{
						findPos = lm.findFirstCompletelyVisibleItemPosition();
					}
				}
				catch (Exception e)
				{
					// it is ok
				}

				if (findPos == 0)
				{
					try
					{
						GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
						if (lm != null)
						{
							findPos = lm.findFirstCompletelyVisibleItemPosition();
						}
					}
					catch (Exception e)
					{
						// it is ok
					}
				}
			}

			if ((mode == LayoutMode.VERT) || (mode == LayoutMode.HORZ))
			{
				LinearLayoutManager layoutManager;
				int orientation = mode == LayoutMode.HORZ ? LinearLayoutManager.HORIZONTAL : LinearLayoutManager.VERTICAL;

				try
				{
					layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				}
				catch (Exception e)
				{
					layoutManager = null;
				}

				// A GridLayoutManager also passes the LinearLayoutManager cast above, so when the
				// previous mode was GRID a new linear manager is created instead of reusing the
				// grid.
				if ((layoutManager == null) || (layoutMode == LayoutMode.GRID))
				{
					layoutManager = new LinearLayoutManager(recyclerView.getContext());
				}

				layoutManager.setOrientation(orientation);
				recyclerView.setLayoutManager(layoutManager);
			}
			else
			{
				GridLayoutManager layoutManager;
				try
				{
					layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
				}
				catch (Exception e)
				{
					layoutManager = null;
				}

				// The current manager is reused only when already in GRID mode; otherwise a new
				// three-column grid is created.
				if ((layoutManager == null) || (layoutMode != LayoutMode.GRID))
				{
					layoutManager = new GridLayoutManager(recyclerView.getContext(), 3);
				}

				layoutManager.setOrientation(GridLayoutManager.VERTICAL);
				recyclerView.setLayoutManager(layoutManager);
			}

			// layoutMode is updated only after the manager is installed, because the checks above
			// must see the previous mode.
			layoutMode = mode;
			recyclerView.scrollToPosition(findPos);
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void setListener(ItemCallbacks.ClickCallbacks listener)
	{
		try
		{
			this.listener = listener;
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void scrollTo(int pos)
	{
		// Does nothing when there is no RecyclerView or pos is negative.
		try
		{
			if (recyclerView == null)
			{
				return;
			}

			if (pos < 0)
			{
				return;
			}

			// The visible span minus one is added to pos. For example, with rows 10 to 19 visible
			// the span is 9, so pos 30 becomes 38. The result is then clamped to the last item and
			// to 0. A missing layout manager throws and is ignored.
			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
			int rowSize = layoutManager.findLastVisibleItemPosition() - firstVisibleIndex;

			pos += rowSize - 1;
			if (pos >= adapter.getItemCount())
			{
				pos = adapter.getItemCount() - 1;
			}

			layoutManager.scrollToPosition(pos < 0 ? 0 : pos);
		}
		catch (Exception e)
		{
			// it is ok
		}
	}

	//-----------------------------------------------------------------------------
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
	}

	//-----------------------------------------------------------------------------
	public void updateItem(treeview.ListEntry item)
	{
		try
		{
			if (adapter != null)
			{
				// Asks the adapter to refresh just this entry rather than the whole list.
				adapter.refreshEntry(item);
			}
		}
		catch (Exception exception)
		{
			// it is ok
		}
	}

	//-------------------------------------------------------------------------
	public enum LayoutMode
	{
		VERT,
		HORZ,
		GRID
	}

	/**
	 * Assigned in the constructor after loadPaths runs, so code reached from that call sees null.
	 */
	protected final treeview.ItemCallbacks adapter;
	protected final RecyclerView recyclerView;
	/**
	 * Root nodes of the tree that addPath builds.
	 */
	public final List<treeview.ListEntry> items = new ArrayList<treeview.ListEntry>();
	private final int maxLevel;
	/**
	 * Lets the anonymous callbacks reach this instance's selection state.
	 */
	private final FileListView self = this;

	// for item click
	private int selectedPosition = -1;
	/**
	 * Nothing in this class changes it; onBindItem checks it before marking a row selected.
	 */
	private boolean selectionEnabled = true;

	// for layout change
	private LayoutMode layoutMode = LayoutMode.VERT;
	private ItemCallbacks.ClickCallbacks listener = null;

	// for path numbering
	private StringStore counters = new StringStore();
	/**
	 * Level of the previous path numbered by loadPaths, or -1 before the first.
	 */
	private int lastLevel = -1;
}

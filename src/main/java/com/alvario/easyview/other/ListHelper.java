package com.alvario.easyview.other;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvario.easyview.image.R;
import com.alvario.easyview.recyclerview.TreeSelectionController;

import activity.BaseActivity;
import app.settings.AppSettings;
import app.util.CatalogEntry;
import app.util.FileType;
import app.util.FileUtils;
import app.util.SortKey;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers for the file lists (filling, sorting and row binding of TreeSelectionController
 * lists), and the global list flags.
 */
public class ListHelper {
	/** The list flag that BaseDialog saves, sets for its lifetime and restores. */
	private static boolean flag = false;

	public static boolean getFlag() {
		return flag;
	}

	public static void setFlag(boolean value) {
		flag = value;
	}

	/**
	 * Fills the list with one row per path, in the given order, replacing what it showed.
	 */
	public static boolean fillList(BaseActivity activity, TreeSelectionController list, String[] paths) {
		if (list == null || paths == null) {
			return false;
		}
		list.clearAll();
		for (String path : paths) {
			list.addRootPath(path);
		}
		list.refreshAdapter();
		return true;
	}

	/**
	 * Loads records into the list, replacing what it showed. In a checkable list the records of
	 * one name are grouped under the first of them.
	 */
	public static boolean loadItems(BaseActivity activity, TreeSelectionController list, String[] items) {
		if (list == null || items == null) {
			return false;
		}
		list.addPaths(Arrays.asList(items), true);
		return true;
	}

	/**
	 * Sorts a folder listing in place, folders first, and shows it. SORT_NAME follows the list sort
	 * chosen in the settings (name, date, size ...), SORT orders by name, NONE keeps the order.
	 */
	public static void sortEntries(Context context, TreeSelectionController list, List<String> files, SortMode mode) {
		if (files == null) {
			return;
		}
		if (mode == SortMode.SORT_NAME) {
			FileUtils.sortPaths(files, true, AppSettings.getSortBy(), true, AppSettings.getSortOrder() != 0);
		} else if (mode == SortMode.SORT) {
			FileUtils.sortPaths(files, true, SortKey.NAME, true, false);
		}
		if (list != null) {
			list.addPaths(files, true);
		}
	}

	/**
	 * Fills a file row: name (with a smaller second line for the header text, e.g. the folder of
	 * a search result), size, read percentage and check mark. Folders show no size.
	 */
	public static void bindItem(BaseActivity activity, boolean inDialog, TreeSelectionController list, LinearLayout line, int position, boolean checked, CatalogEntry entry, String header) {
		if (line == null) {
			return;
		}
		TextView nameText = line.findViewById(R.id.txtFileName);
		TextView sizeText = line.findViewById(R.id.txtFileSize);
		TextView percentText = line.findViewById(R.id.txtFilePer);
		CheckedTextView checkText = line.findViewById(R.id.checkedTextView);
		if (entry == null) {
			FileUtils.setTextIfChanged(nameText, "");
			FileUtils.hideView(sizeText);
			FileUtils.hideView(percentText);
			FileUtils.hideView(checkText);
			return;
		}

		boolean folder = !entry.isActive();
		String name = displayName(entry);
		if (folder) {
			name = name + "/";
		}
		if (nameText != null) {
			CharSequence text = name;
			if (header != null && !header.isEmpty()) {
				SpannableString span = new SpannableString(name + "\n" + header);
				span.setSpan(new RelativeSizeSpan(0.8f), name.length() + 1, span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text = span;
			}
			nameText.setText(text);
			// A dialog's own colours where it set them, else the screen's theme (ThemeHelper).
			String textColor = inDialog && list != null && !list.treeStore.textColor.isEmpty() ? list.treeStore.textColor : app.settings.ThemeHelper.activeColors.textColor;
			if (!textColor.isEmpty()) {
				try {
					nameText.setTextColor(Color.parseColor(textColor));
				} catch (Exception ignored) {
				}
			}
		}

		long size = folder ? -1 : entry.getLength();
		if (!folder && size <= 0) {
			File file = new File(entry.getName());
			size = file.isFile() ? file.length() : -1;
		}
		if (size > 0) {
			FileUtils.setTextIfChanged(sizeText, FileUtils.formatSize(size));
			FileUtils.showView(sizeText);
		} else {
			FileUtils.hideView(sizeText);
		}

		int page = entry.getPage();
		int pages = entry.pageCount;
		if (!folder && page >= 0 && pages > 0) {
			// A text's page is a character offset and its start offset the text's length.
			long total = FileType.fromFileName(entry.getName()) == FileType.TEXT && entry.getStartOffset() > 0 ? entry.getStartOffset() : pages;
			int percent = (int) Math.min(100, (page + 1L) * 100 / total);
			FileUtils.setTextIfChanged(percentText, percent + "%");
			FileUtils.showView(percentText);
		} else {
			FileUtils.hideView(percentText);
		}

		if (checkText != null) {
			if (list != null && list.isCheckable()) {
				checkText.setChecked(checked);
				FileUtils.showView(checkText);
			} else {
				FileUtils.hideView(checkText);
			}
		}
	}

	public static void bindItemRow(BaseActivity activity, boolean inDialog, TreeSelectionController list, LinearLayout line, int position, boolean checked, CatalogEntry entry, String header) {
		bindItem(activity, inDialog, list, line, position, checked, entry, header);
	}

	/**
	 * The shown name of a record: the file name of its first value, followed by its inner values
	 * ("a.zip/inner.txt").
	 */
	private static String displayName(CatalogEntry entry) {
		if (entry.getValueCount() > 1) {
			return entry.joinValues("/", true, true);
		}
		return FileUtils.getFileName(FileUtils.stripTrailingSlash(entry.getName()));
	}

	// Sorting of listings, change flags
	private static boolean changed = false;
	private static boolean tabChanged = false;

	public static void setChanged(boolean value) {
		changed = value;
	}

	public static void setTabChanged(boolean value) {
		tabChanged = value;
	}

	/** Sorts catalog entries by the list sort setting, folders first. */
	public static void sortPaths(java.util.List<String> entries, boolean ascending) {
		app.util.FileUtils.sortPaths(entries, true, app.settings.AppSettings.getSortBy(), true, !ascending);
	}

	public static void sort(java.util.List<String> entries, boolean ascending) {
		sortPaths(entries, ascending);
	}

	/** Puts a fresh listing in the order the list shows: the sort setting and its direction. */
	public static void prepareList(java.util.List<String> entries, boolean reverse) {
		sortPaths(entries, (app.settings.AppSettings.getSortOrder() == 0) != reverse);
	}
	/** Set when a list is opened from its own path bar or up button. */
	public static boolean skipNextLoad = false;
	private static boolean searching = false;

	public static void setSearching(boolean value) {
		searching = value;
	}

	/** Adds one found entry to the list; a further entry of the same file goes under it. */
	public static void addToTree(Context context, TreeSelectionController list, String path, boolean refresh) {
		list.addChild(path, path);
		if (refresh) {
			list.refreshAdapter();
		}
	}
}

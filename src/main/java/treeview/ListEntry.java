package treeview;

import app.browse.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of a tree list: the data it shows, its parent and children, and whether its children
 * are shown. The checked state of a FileData node is the FileData's own flag, so nodes that share
 * one FileData are checked together.
 */
public class ListEntry<T> {
	public String key = "";
	public String path = "";

	private final T data;
	private ListEntry parent = null;
	private final List<ListEntry> children = new ArrayList<>();
	private boolean expanded = false;
	private boolean checked = false;

	public ListEntry(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	public T getValue() {
		return data;
	}

	public void addChild(ListEntry child) {
		if (child == null) {
			return;
		}
		child.parent = this;
		children.add(child);
	}

	public List<ListEntry> getChildren() {
		return children;
	}

	public ListEntry getParent() {
		return parent;
	}

	public boolean isRoot() {
		return parent == null;
	}

	public boolean isLeaf() {
		return children.isEmpty();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Depth below the root: 0 for a root node.
	 */
	public int getLevel() {
		int level = 0;
		for (ListEntry p = parent; p != null; p = p.parent) {
			level++;
		}
		return level;
	}

	public boolean isChecked() {
		if (data instanceof FileData) {
			return ((FileData) data).checked;
		}
		return checked;
	}

	public void setChecked(boolean checked) {
		if (data instanceof FileData) {
			((FileData) data).checked = checked;
		}
		this.checked = checked;
	}

	public boolean isSelected() {
		return isChecked();
	}
}

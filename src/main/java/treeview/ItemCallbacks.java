package treeview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.FileData;

import com.alvario.easyview.image.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a tree of ListEntry rows. It shows the root entries and, below each
 * expanded entry, its children. Tapping a row goes to the ClickCallbacks first; when they do not
 * consume it, a non-leaf row is expanded or collapsed.
 */
public class ItemCallbacks extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	/**
	 * Row events. onExpandChanged tells the new state after a tap expanded or collapsed a row.
	 */
	public interface ClickCallbacks {
		void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder);

		boolean onItemClick(View view, ListEntry entry, RecyclerView.ViewHolder holder);

		boolean onItemLongClick(View view, ListEntry entry, RecyclerView.ViewHolder holder);

		void onBindItem(RecyclerView.ViewHolder holder, int position, ListEntry entry);
	}

	/** Start padding added per tree level, in pixels. */
	private static final int LEVEL_INDENT = 30;

	private final List<? extends ItemExtension> extensions;
	private List<ListEntry> roots;
	/** The rows shown: roots, and the children of expanded entries, in tree order. */
	private final List<ListEntry> entries = new ArrayList<>();
	private ClickCallbacks clickCallbacks = null;

	public ItemCallbacks(List<ListEntry> roots, List<? extends ItemExtension> extensions) {
		this.roots = roots != null ? roots : new ArrayList<>();
		this.extensions = extensions != null ? extensions : new ArrayList<ItemExtension>();
		rebuild();
		// Whoever changes the root list and calls notifyDataSetChanged gets its rows rebuilt.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				rebuild();
			}
		});
	}

	public void setClickCallbacks(ClickCallbacks clickCallbacks) {
		this.clickCallbacks = clickCallbacks;
	}

	/**
	 * The shown rows; a position of the list is an adapter position.
	 */
	public List<ListEntry> getEntries() {
		return entries;
	}

	/**
	 * Shows the given roots from now on.
	 */
	public void setEntries(List<ListEntry> list) {
		roots = list != null ? list : new ArrayList<>();
		notifyDataSetChanged();
	}

	/**
	 * Shows a filtered set of entries as roots; setEntries with the full list goes back.
	 */
	public void setFilteredEntries(List<ListEntry> list) {
		setEntries(list);
	}

	/**
	 * Expands a collapsed entry or collapses an expanded one, inserting or removing its rows.
	 */
	public void addEntry(ListEntry entry) {
		toggle(entry);
	}

	public void refreshEntry(ListEntry entry) {
		toggle(entry);
	}

	public void expandAll() {
		setExpandedRecursive(roots, true);
		notifyDataSetChanged();
	}

	public void collapseAll() {
		setExpandedRecursive(roots, false);
		notifyDataSetChanged();
	}

	/** Shows the whole tree. */
	public void pause() {
		expandAll();
	}

	/** Shows the roots only. */
	public void resume() {
		collapseAll();
	}

	@Override
	public int getItemCount() {
		return entries.size();
	}

	@Override
	public int getItemViewType(int position) {
		Object data = entries.get(position).getData();
		if (data instanceof FileData && ((FileData) data).getLayoutId() != 0) {
			return ((FileData) data).getLayoutId();
		}
		return extensions.isEmpty() ? 0 : extensions.get(0).getLayoutId();
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		return extensionFor(viewType).createViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		ListEntry entry = entries.get(position);
		View row = holder.itemView;
		// The row's own start padding is kept in a tag, so recycled rows are not indented twice.
		Object indent = row.getTag(R.id.tree_row_padding);
		if (!(indent instanceof Integer)) {
			indent = row.getPaddingStart();
			row.setTag(R.id.tree_row_padding, indent);
		}
		row.setPaddingRelative((Integer) indent + entry.getLevel() * LEVEL_INDENT, row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());

		row.setOnClickListener(v -> onRowClick(v, holder));
		row.setOnLongClickListener(v -> onRowLongClick(v, holder));

		extensionFor(getItemViewType(position)).bind(holder, position, entry);
		if (clickCallbacks != null) {
			clickCallbacks.onBindItem(holder, position, entry);
		}
	}

	private void onRowClick(View view, RecyclerView.ViewHolder holder) {
		int position = holder.getBindingAdapterPosition();
		if (position < 0 || position >= entries.size()) {
			return;
		}
		ListEntry entry = entries.get(position);
		if (clickCallbacks != null && clickCallbacks.onItemClick(view, entry, holder)) {
			return;
		}
		if (entry.isLeaf()) {
			return;
		}
		toggle(entry);
		if (clickCallbacks != null) {
			clickCallbacks.onExpandChanged(entry.isExpanded(), holder);
		}
	}

	private boolean onRowLongClick(View view, RecyclerView.ViewHolder holder) {
		int position = holder.getBindingAdapterPosition();
		if (position < 0 || position >= entries.size() || clickCallbacks == null) {
			return false;
		}
		return clickCallbacks.onItemLongClick(view, entries.get(position), holder);
	}

	private ItemExtension extensionFor(int layoutId) {
		for (ItemExtension extension : extensions) {
			if (extension.getLayoutId() == layoutId) {
				return extension;
			}
		}
		return extensions.get(0);
	}

	private void toggle(ListEntry entry) {
		if (entry == null || entry.isLeaf()) {
			return;
		}
		int position = entries.indexOf(entry);
		if (entry.isExpanded()) {
			entry.setExpanded(false);
			if (position >= 0) {
				int count = 0;
				while (position + 1 < entries.size() && isBelow(entries.get(position + 1), entry)) {
					entries.remove(position + 1);
					count++;
				}
				notifyItemRangeRemoved(position + 1, count);
			}
		} else {
			entry.setExpanded(true);
			if (position >= 0) {
				List<ListEntry> shown = new ArrayList<>();
				addVisibleChildren(shown, entry);
				entries.addAll(position + 1, shown);
				notifyItemRangeInserted(position + 1, shown.size());
			}
		}
	}

	private static boolean isBelow(ListEntry entry, ListEntry ancestor) {
		for (ListEntry p = entry.getParent(); p != null; p = p.getParent()) {
			if (p == ancestor) {
				return true;
			}
		}
		return false;
	}

	private void rebuild() {
		entries.clear();
		for (ListEntry root : roots) {
			entries.add(root);
			if (root.isExpanded()) {
				addVisibleChildren(entries, root);
			}
		}
	}

	private static void addVisibleChildren(List<ListEntry> out, ListEntry entry) {
		for (ListEntry child : (List<ListEntry>) entry.getChildren()) {
			out.add(child);
			if (child.isExpanded() && !child.isLeaf()) {
				addVisibleChildren(out, child);
			}
		}
	}

	private static void setExpandedRecursive(List<ListEntry> list, boolean expanded) {
		for (ListEntry entry : list) {
			if (!entry.isLeaf()) {
				entry.setExpanded(expanded);
				setExpandedRecursive(entry.getChildren(), expanded);
			}
		}
	}
}

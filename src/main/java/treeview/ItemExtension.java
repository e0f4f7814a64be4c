package treeview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Row binder of a tree list: names the row layout, makes the holder for an inflated row and fills
 * it for an entry. ItemCallbacks picks the binder whose layout id matches the row's FileData.
 */
public abstract class ItemExtension<VH extends RecyclerView.ViewHolder> {
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public ItemViewHolder(View itemView) {
			super(itemView);
		}
	}

	public abstract int getLayoutId();

	public abstract VH createViewHolder(View view);

	public abstract void bind(VH holder, int position, ListEntry entry);
}

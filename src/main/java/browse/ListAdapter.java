/*
 * Shows a list of AppInfo entries in a RecyclerView that can switch between one column and a grid.
 * setItems replaces the adapter's own copy of the list, onCreateViewHolder wires each row's taps
 * once, and onBindViewHolder lets the ItemFactory fill the row at each position.
 */
package browse;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browse.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter over a list of apps. It installs itself on the given RecyclerView; rows
 * come from the ItemFactory and taps go to the ItemListener.
 */
public class ListAdapter extends RecyclerView.Adapter<ItemFactory.ItemHolder> {
    /** One app per row. */
    public static final int MODE_LIST = 1;
    /** Apps in a grid of GRID_COLUMNS columns. */
    public static final int MODE_GRID = 0;
    private static final int GRID_COLUMNS = 4;

    private final Context context;
    private final RecyclerView recyclerView;
    private final ItemFactory factory;
    private final List<AppInfo> items = new ArrayList<>();
    private ItemListener itemListener = null;

    /**
     * Starts in list layout; with a null RecyclerView nothing is installed and setMode does
     * nothing.
     */
    public ListAdapter(Context context, RecyclerView recyclerView, ItemFactory factory) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.factory = factory;
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(this);
        }
    }

    /**
     * Any mode other than MODE_LIST, not only MODE_GRID, gives the grid; each call installs a
     * fresh layout manager.
     */
    public void setMode(int mode) {
        if (recyclerView == null) {
            return;
        }
        if (mode == MODE_LIST) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, GRID_COLUMNS));
        }
    }

    public void setItemListener(ItemListener listener) {
        itemListener = listener;
    }

    /**
     * The entries are copied, so later changes to the caller's list are not shown until setItems
     * is called again; null empties the adapter. Every row is then rebound.
     */
    public void setItems(List<AppInfo> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ItemFactory.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ItemFactory.ItemHolder holder = factory.create(parent);
        // The position is read at tap time because the holder is reused for other rows; it is -1
        // (no position) while a row is being removed or not yet laid out, hence the range check.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemListener != null && pos >= 0 && pos < items.size()) {
                itemListener.onClick(v, pos, items.get(pos));
            }
        });
        holder.itemView.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (itemListener != null && pos >= 0 && pos < items.size()) {
                return itemListener.onLongClick(v, pos, items.get(pos));
            }
            // Without a listener or a valid position the long press is not consumed.
            return false;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemFactory.ItemHolder holder, int position) {
        factory.bind(holder, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}

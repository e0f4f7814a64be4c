/*
 * Binds a PathListAdapter to a RecyclerView laid out horizontally, since orientation 0 is
 * LinearLayoutManager.HORIZONTAL. setPaths replaces the adapter's contents and refreshes it.
 * setOrientation keeps the first fully visible item in place after switching layout.
 */
package app.browse;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PathListController {

    private int orientation = 0;
    protected RecyclerView.LayoutManager layoutManager;
    protected final PathListAdapter adapter;
    protected final RecyclerView recyclerView;

    public PathListController(Context context, RecyclerView recyclerView, PathListAdapter pathListAdapter) {
        // This manager is the one that setOrientation installs from the constructor; a manager
        // already on the view is read only for its position.
        layoutManager = new LinearLayoutManager(context);
        adapter = pathListAdapter;
        this.recyclerView = recyclerView;
        recyclerView.setAdapter(pathListAdapter);
        setOrientation(orientation);
    }

    public void refresh() {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    public void setPaths(List<String> list) {
        PathListAdapter pathListAdapter = adapter;
        if (pathListAdapter == null) {
            return;
        }
        pathListAdapter.paths.clear();
        adapter.paths.addAll(list);
        adapter.notifyDataSetChanged();
    }

    public void setClickListener(ItemActionListener itemActionListener) {
        PathListAdapter pathListAdapter = adapter;
        if (pathListAdapter != null) {
            pathListAdapter.setClickListener(itemActionListener);
        }
    }

    public void setOrientation(int i) {
        RecyclerView view = recyclerView;
        if (view == null) {
            return;
        }
        int firstPosition = 0;
        if (view.getLayoutManager() != null) {
            // Assumes the view's current manager is a LinearLayoutManager.
            firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        if (layoutManager == null) {
            layoutManager = new LinearLayoutManager(recyclerView.getContext());
        }
        orientation = i;
        ((LinearLayoutManager) layoutManager).setOrientation(i);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.scrollToPosition(firstPosition);
    }
}

package app.browse;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;

/**
 * Connects the horizontal device RecyclerView to its DeviceListAdapter2, as PathListController
 * does for the path bar. The main screen and the file picker name some calls differently; both
 * names lead to the same action.
 */
public class DeviceListAdapter {

    protected final LinearLayoutManager layoutManager;
    protected final DeviceListAdapter2 adapter;
    protected final RecyclerView recyclerView;

    public DeviceListAdapter(Context context, RecyclerView recyclerView, DeviceListAdapter2 deviceListAdapter) {
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        adapter = deviceListAdapter;
        this.recyclerView = recyclerView;
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(deviceListAdapter);
    }

    /**
     * The adapter holding the device strings.
     */
    public DeviceListAdapter2 getModel() {
        return adapter;
    }

    public void setOnItemClickListener(ItemActionListener listener) {
        adapter.setClickListener(listener);
    }

    public void setItemClickListener(ItemActionListener listener) {
        setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(ItemActionListener listener) {
        adapter.setLongClickListener(listener);
    }

    public void clear() {
        adapter.clear();
    }

    /**
     * Pass notify=false to add several devices and call notifyChanged once at the end.
     */
    public void addItem(String device, boolean notify) {
        adapter.addDevice(device, notify);
    }

    public void addDevice(String device, boolean notify) {
        addItem(device, notify);
    }

    public void notifyChanged() {
        adapter.notifyDataSetChanged();
    }

    public void refresh() {
        notifyChanged();
    }

    /**
     * Exchanges two rows; indexes outside the list are ignored.
     */
    public void swap(int from, int to) {
        int size = adapter.devices.size();
        if (from < 0 || to < 0 || from >= size || to >= size || from == to) {
            return;
        }
        Collections.swap(adapter.devices, from, to);
        adapter.notifyItemChanged(from);
        adapter.notifyItemChanged(to);
    }

    public int firstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    public int lastVisiblePosition() {
        return layoutManager.findLastVisibleItemPosition();
    }

    public void scrollTo(int position) {
        if (position >= 0 && position < adapter.getItemCount()) {
            recyclerView.scrollToPosition(position);
        }
    }
}

package browse;

import android.view.View;

import app.browse.AppInfo;

/**
 * Row callbacks of a ListAdapter: the row view, its position and its app entry. The result tells
 * whether the event was consumed.
 */
public interface ItemListener {
    boolean onClick(View view, int position, AppInfo entry);

    boolean onLongClick(View view, int position, AppInfo entry);
}

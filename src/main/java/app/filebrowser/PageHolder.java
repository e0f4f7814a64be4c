/*
 * Holds a pager page's root view; bindPage leaves the view unchanged.
 */
package app.filebrowser;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/*
ViewHolder used by the main pager.
*/
public class PageHolder extends RecyclerView.ViewHolder {
    public PageHolder(View view) {
        super(view);
    }

    public void bindPage(int position, FileListPanel page) {
    }
}

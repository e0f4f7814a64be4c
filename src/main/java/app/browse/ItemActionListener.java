/*
 * Callback for list item clicks that receives the view, the adapter position and the entry string.
 */
package app.browse;

import android.view.View;

public interface ItemActionListener {
    boolean onItemAction(View view, int i, String str);
}

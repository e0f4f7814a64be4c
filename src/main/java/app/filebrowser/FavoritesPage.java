/*
 * Rebuilds the favorites list from the saved records, keyed by normalized path. It uses
 * applySelectionList when records exist and falls back to applyPaths on the raw records otherwise.
 * The shared find-expanded state is reapplied to the file adapter after either call succeeds.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.View;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.StoragePaths;
import app.util.CatalogEntry;
import app.util.StringStore;

import java.util.ArrayList;
import java.util.List;

/*
Page shown in the main pager.
*/
public class FavoritesPage extends FileListPanel {
    public FavoritesPage(BaseActivity host) {
        super(host);
        // Unlike the other pages built on FileListPanel, this one does not keep a remembered view
        // mode.
        rememberViewMode = false;
        setPageType(3);
    }

    /*
    Attach the page and configure its adapter.
    */
    @Override
    public void attach(View root, int position, PageAdapter adapter, Handler handler) {
        super.attach(root, position, adapter, handler);
    }

    /*
    Reloads the list from the saved records.
    */
    @Override
    public boolean resetPath() {
        try {
            super.resetPath();

            String[] records = AppSettings.getFavorites();
            if (records != null) {
                // Keyed by path so each entry is listed once.
                StringStore seen = new StringStore();
                for (String record : records) {
                    CatalogEntry entry = CatalogEntry.parse(record);
                    if (entry == null) {
                        continue;
                    }
                    // The deleted flag is cleared before toString, so the path string is built
                    // from an entry that is not marked deleted.
                    entry.setDeleted(false);
                    String path = StoragePaths.normalizeRelative(getActivity(), entry.toString());
                    // The value "1" is only filler: the loop below reads back the keys alone.
                    seen.put(path, "1");
                }

                List<String> values = new ArrayList<>();
                for (int i = 0; i < seen.count(); i++) {
                    values.add(seen.getKeyAt(i));
                }
                // If applySelectionList fails, control falls through to applyPaths with the
                // original, unnormalized records.
                if (applySelectionList(values)) {
                    getFileAdapter().setExpandedAll(findExpanded);
                    return true;
                }
            }

            if (applyPaths(records)) {
                getFileAdapter().setExpandedAll(findExpanded);
                return true;
            }

            // Reached when neither way of applying the list succeeds.
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }
}

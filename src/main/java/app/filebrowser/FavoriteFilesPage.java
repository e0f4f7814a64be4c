/*
 * Lists favorite records, filtered by the inherited favorFilter scope. resetPath reads the stored
 * records and parses each into a CatalogEntry. It skips records that fail to parse or that the
 * scope excludes, and stores each remaining normalized path in a StringStore under a built key.
 * The collected paths are then handed to applySelectionList, and any exception during the reload
 * makes resetPath return false.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.View;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.StoragePaths;
import app.settings.TextSize;
import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.StringStore;

import java.util.ArrayList;
import java.util.List;

/*
Favorite files page shown in the pager.
*/
public class FavoriteFilesPage extends FileListPanel {
    /**
     * Keeps the remembered view mode and turns on section headers; FavoritesPage, built on the
     * same base, turns view-mode memory off.
     */
    public FavoriteFilesPage(BaseActivity host, TextSize textSize) {
        super(host, textSize);
        rememberViewMode = true;
        showHeaders = true;
        setPageType(2);
    }

    /*
    Attach the page and configure its adapter.
    */
    @Override
    public void attach(View root, int position, PageAdapter adapter, Handler handler) {
        super.attach(root, position, adapter, handler);
    }

    /*
    Reloads the favorites allowed by the current scope.
    */
    @Override
    public boolean resetPath() {
        try {
            // The base reset runs first so the inherited state is cleared before the new list is
            // applied.
            super.resetPath();

            String[] records = AppSettings.getFavoriteRecords(false);
            if (records != null) {
                StringStore seen = new StringStore();
                for (String record : records) {
                    CatalogEntry entry = CatalogEntry.parse(record);
                    if (entry == null) {
                        continue;
                    }
                    // favFolder drops entries whose isActive() is true and favFile drops those
                    // where it is false, so favAll keeps every parsed entry.
                    FavScope scope = favorFilter;
                    if (scope == FavScope.favFolder && entry.isActive()) {
                        continue;
                    }
                    if (scope == FavScope.favFile && !entry.isActive()) {
                        continue;
                    }
                    // Keys are lower-cased. Active entries get "0" plus file name, a space and the
                    // folder; other entries get "1" plus the full name. The leading digit
                    // therefore keeps the two kinds of entry apart among the store's keys.
                    String key = entry.getName().toLowerCase();
                    String value;
                    if (entry.isActive()) {
                        String folder = FileUtils.getParentDir(key);
                        value = "0" + FileUtils.getFileName(key) + " " + folder;
                    }
                    else {
                        value = "1" + key;
                    }
                    // The stored value is the normalized path; the built key only identifies the
                    // entry inside the store.
                    String path = StoragePaths.normalizeRelative(getActivity(), entry.toString());
                    seen.put(value, path);
                }

                List<String> values = new ArrayList<>();
                // Paths are read back in the store's index order, which is the order
                // applySelectionList receives them.
                for (int i = 0; i < seen.count(); i++) {
                    values.add(seen.getValueAt(i));
                }
                return applySelectionList(values);
            }

            return applyPaths(records);
        }
        catch (Exception ex) {
            return false;
        }
    }
}

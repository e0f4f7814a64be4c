/*
 * Browses a single folder. navigateTo turns a requested path, or when it is empty a chain of
 * stored defaults, into an existing folder or URI. It records the result in AppSettings.lastPath,
 * selects the matching file system and asks StorageHelper's manager to list it, with results going
 * to messageHandler. navigateRoot climbs one level from lastPath, and path-bar taps call
 * navigateTo on the tapped entry.
 */
package app.filebrowser;

import android.os.Handler;
import android.view.View;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TextSize;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;

import com.alvario.easyview.other.ListHelper;

import java.io.File;

/*
Folder browser page shown in the pager.
*/
public class FolderPage extends FileListPanel {
    public FolderPage(BaseActivity host, TextSize textSize) {
        super(host, textSize);
        rememberViewMode = true;
        setPageType(0);
    }

    /*
    Attach the page and configure its adapter.
    */
    @Override
    public void attach(View root, int position, PageAdapter adapter, Handler handler) {
        super.attach(root, position, adapter, handler);

        try {
            FolderPage folder = this;
            // Any failure here is swallowed, so attach still finishes but path-bar taps get no
            // handler.
            getPathBarAdapter().setClickListener((view, index, text) -> folder.onPathItemClick(view, index, text));
        }
        catch (Exception ex) {
        }
    }

    /*
    Opens the remembered or default folder.
    */
    @Override
    public boolean resetPath() {
        // An empty target makes navigateTo run its full fallback chain.
        return navigateTo("");
    }

    /*
    Opens the requested path, or falls back to the last known path.
    */
    @Override
    public boolean navigateTo(String fullPath) {
        try {
            String target = "";
            if (fullPath != null && !fullPath.isEmpty()) {
                target = fullPath;
                // A text that parses as a CatalogEntry is replaced by the entry's name; other text
                // is used as the path unchanged.
                CatalogEntry entry = CatalogEntry.parse(target);
                if (entry != null) {
                    target = entry.getName();
                }
            }

            super.navigateTo(target);

            String path = target;

            // Candidates are tried in order: lastPath, defaultPath, the default root, the system
            // root, then the "#SD" storage path. A candidate equal to "/" or that is a URI is
            // blanked so the next one is tried. An explicit fullPath that is a URI is not filtered
            // this way.
            if (path.isEmpty()) {
                path = AppSettings.lastPath;
                if (path.equals("/") || StoragePaths.isUri(getActivity(), path)) {
                    path = "";
                }

                if (path.isEmpty()) {
                    String p = AppSettings.defaultPath;
                    path = p;
                }
                if (path.equals("/") || StoragePaths.isUri(getActivity(), path)) {
                    path = "";
                }

                if (path.isEmpty()) {
                    path = AppSettings.getDefaultRoot(getActivity());
                }
                if (path.equals("/") || StoragePaths.isUri(getActivity(), path)) {
                    path = "";
                }

                if (path.isEmpty()) {
                    path = AppSettings.getSystemRoot();
                }
                if (path.equals("/") || StoragePaths.isUri(getActivity(), path)) {
                    path = "";
                }

                if (path.isEmpty()) {
                    path = FileUtils.resolveStoragePath(getActivity(), "#SD");
                }
            }

            path = StoragePaths.resolvePath(getActivity(), path);
            path = StoragePaths.normalizeRelative(getActivity(), path);

            // URIs count as valid without a file check; plain paths must exist on disk.
            boolean valid = StoragePaths.isUri(getActivity(), path);
            if (!valid) {
                valid = new File(path).exists();
            }

            String resolved = "";
            if (valid) {
                resolved = path;
            }
            else {
                // If the path does not exist, its parent is tried once. For example, a missing
                // file inside an existing folder lands on that folder. A parent that is empty or
                // "/" is never accepted.
                path = FileUtils.getParentPath(path);
                path = FileUtils.stripTrailingSlash(path);
                if (path != null && !path.isEmpty() && !path.equals("/")) {
                    valid = new File(path).exists();
                    if (valid) {
                        resolved = path;
                    }
                }
            }

            // When neither the path nor its parent is usable, the saved last path from settings is
            // used, and "#SD" if that is empty too; neither is checked for existence.
            if ((resolved == null) || resolved.isEmpty()) {
                path = AppSettings.getLastPath(getActivity());
                if (path == null || path.isEmpty()) {
                    String fallback = FileUtils.resolveStoragePath(getActivity(), "#SD");
                    path = fallback;
                }
            }
            else {
                path = resolved;
            }

            // lastPath is written before listing, so navigateRoot and later resets start from this
            // folder.
            AppSettings.lastPath = path;
            StorageHelper.getManager().selectFs(getActivity(), path);
            StorageHelper.getManager().listFilesPath(getActivity(), messageHandler, path, false);
            // Returns true once the listing has been requested; any exception along the way yields
            // false.
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /*
    Navigates to the parent folder.
    */
    @Override
    public boolean navigateRoot() {
        try {
            super.navigateRoot();

            // Starts from the in-memory lastPath, normalized and without a trailing slash, so the
            // parent is computed from a comparable form.
            String path = AppSettings.lastPath;
            path = StoragePaths.normalizeRelative(getActivity(), path);
            path = FileUtils.stripTrailingSlash(path);

            boolean uri = StoragePaths.isUri(getActivity(), path);
            String parent = FileUtils.getParentPath(path);
            parent = FileUtils.stripTrailingSlash(parent);
            // Navigation never moves up to an empty path or to "/"; those cases return false.
            if (parent == null || parent.isEmpty() || parent.equals("/")) {
                return false;
            }
            // A parent equal to the path (ignoring case) means no higher level was found. For a
            // URI this jumps to defaultPath, or to "#SD" when defaultPath is empty; for a plain
            // path it stops.
            if (parent.equalsIgnoreCase(path)) {
                if (uri) {
                    String defaultPath = AppSettings.defaultPath;
                    if (defaultPath.isEmpty()) {
                        defaultPath = FileUtils.stripTrailingSlash(FileUtils.resolveStoragePath(getActivity(), "#SD"));
                    }
                    parent = defaultPath;

                }
                else {
                    return false;
                }
            }

            // Set before either navigation branch, as onPathItemClick also does before navigating.
            ListHelper.skipNextLoad = true;

            parent = StoragePaths.normalizeRelative(getActivity(), parent);

            // URI parents go through navigateTo for validation and the lastPath update.
            // File-system parents are listed directly through listTask with all known extensions.
            if (uri) {
                return navigateTo(parent);
            }
            else {
                if (parent == null || parent.isEmpty() || parent.equals("/")) {
                    return false;
                }
                StorageHelper.getManager().selectFs(getActivity(), parent);
                return StorageHelper.getManager().listTask(StorageHelper.getManager().currentFsInstance(), getActivity(), messageHandler, parent, FileExtensions.getAllExtensions(), false);
            }
        }
        catch (Exception ex) {
            return false;
        }
    }

    /*
    Navigates when the path bar is tapped.
    */
    private boolean onPathItemClick(View view, int index, String text) {
        try {
            int type = getPageType();
            // Only a page of type 0 reacts to path-bar taps.
            if (type != 0) {
                return false;
            }
            CatalogEntry entry = CatalogEntry.parse(text);
            if (entry == null) {
                return false;
            }
            // Like navigateRoot, sets the flag before navigating to the tapped entry's name.
            ListHelper.skipNextLoad = true;
            navigateTo(entry.getName());
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
}

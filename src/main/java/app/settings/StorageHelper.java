/*
 * Static storage helpers: opening files for reading and writing, mapping a filesystem path to a
 * DocumentFile under a storage tree URI, reading the file named by a launch intent, and keeping a
 * shared BookNavigator. openOutputStream2 tries a plain FileOutputStream for old API levels and
 * for paths under a special local directory. Otherwise it goes through resolveFile, which finds
 * the path's storage root, picks a tree URI and walks or creates each path segment. Failures
 * mostly become null or an empty string rather than exceptions, so callers must check results.
 */
package app.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.alvario.easyview.image.R;

import app.onedrive.FileTransferManager;
import encoding.TextEncoding;
import activity.BaseActivity;
import app.util.BookNavigator;
import app.util.FileUtils;
import app.util.ServerInfo;
import app.util.UriPathResolver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class StorageHelper
{
    /**
     * One transfer manager shared by all callers: init sets up its filesystem, and readName copies
     * content URIs through it.
     */
    private static final FileTransferManager manager = new FileTransferManager();
    /**
     * Created lazily by ensureSettings and kept for the life of the process.
     */
    private static BookNavigator settings = null;
    private static TextEncoding tReqEnc = TextEncoding.ttAuto;
    /**
     * Errors during filesystem setup are swallowed, and nothing tells the caller whether setup
     * worked.
     */
    public static void init(Context context)
    {
        try {
            getManager().initFs(context);
        } catch (Exception ignored) {
        }
    }

    public static FileTransferManager getManager() {
        return (manager);
    }

    /**
     * At API 19 and below it wraps the file directly. Otherwise it strips the matching storage
     * root from the canonical path, opens a tree URI and walks the remaining segments, creating
     * any that are missing. The last missing segment is created as a file of type image when
     * isTarget is false; every other missing segment becomes a directory. Returns null when no
     * root matches or any step throws.
     */
    public static DocumentFile resolveFile(File file, boolean isTarget, Context context) {
        if (Build.VERSION.SDK_INT <= 19) {
            DocumentFile item = DocumentFile.fromFile(file);
            return (item);
        }
        String volume_dir_s = findStorageRoot(file, context);
        if (volume_dir_s == null) {
            return (null);
        }
        boolean isRoot = false;
        String next_dir_s = null;
        try {
            String file_path_s = file.getCanonicalPath();
            // For example, root /storage/AB12-CD34 and file /storage/AB12-CD34/Books/a.txt give
            // Books/a.txt; the +1 skips the separator. A file equal to the root is treated as the
            // root itself.
            if (!volume_dir_s.equals(file_path_s)) {
                next_dir_s = file_path_s.substring(volume_dir_s.length() + 1);
            } else {
                isRoot = true;
            }
        } catch (IOException e) {
            // If canonicalization fails, no relative path can be found, so the lookup gives up.
            // Any other error here falls back to returning the tree root.
            return (null);
        } catch (Exception ignored) {
            isRoot = true;
        }
        try {
            Uri uri = null;
            // Files under the #SD storage path use their parent directory as the URI. Others use
            // the tree URI saved for the path, or else the #SD path with its trailing slash
            // removed.
            if(file.getAbsolutePath().startsWith(FileUtils.resolveStoragePath(context, "#SD"))){
                uri = Uri.parse(FileUtils.getParentDir(file.getAbsolutePath()));
            } else {
                String s = AppSettings.getTreeUriForPath(context, file.getAbsolutePath());
                if (s == null || s.isEmpty()) {
                    s = FileUtils.resolveStoragePath(context, "#SD");
                    s = FileUtils.stripTrailingSlash(s);
                }
                if (s == null || s.isEmpty()) {
                    return (null);
                }
                uri = Uri.parse(s);
                if (uri == null) {
                    return (null);
                }
            }
            DocumentFile item = DocumentFile.fromTreeUri(context, uri);
            // The root, or a path with no relative part, is the tree document itself.
            if (isRoot) {
                return (item);
            }
            if (next_dir_s == null) {
                return (item);
            }
            if (item == null) {
                return (null);
            }
            // Splitting Books/a.txt gives [Books, a.txt], and each step replaces item with the
            // found or created child. If a create call returns null, the next step throws, and the
            // catch below turns that into null.
            String[] folderArr = next_dir_s.split("/");
            for (int i = 0; i < folderArr.length; i++) {
                DocumentFile item2 = item.findFile(folderArr[i]);
                if (item2 == null) {
                    // When isTarget is true, even a missing last segment is made a directory.
                    if (i >= (folderArr.length - 1) && !isTarget) {
                        item = item.createFile("image", folderArr[i]);
                    } else {
                        item = item.createDirectory(folderArr[i]);
                    }
                } else {
                    item = item2;
                }
            }
            return (item);
        } catch (Exception ef) {
            return (null);
        }
    }

    /**
     * Returns the first root, in getStorageRoots order, that prefixes the file's canonical path.
     * Returns null when none does or canonicalization fails.
     */
    private static String findStorageRoot(File file, Context context) {
        String[] dirs_s_req = getStorageRoots(context);
        String sRequested = null;
        try {
            for (String s_dir : dirs_s_req) {
                if (file.getCanonicalPath().startsWith(s_dir)) {
                    sRequested = s_dir;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return (sRequested);
    }

    /**
     * Builds candidate roots in priority order: the primary external storage path, then the
     * fallback paths, then the storage volumes. Each is canonicalized where possible and kept raw
     * otherwise. Duplicates are not removed and only repeat a prefix test. If nothing is found,
     * two fixed paths are used, so the result is never empty.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getStorageRoots(Context context) {
        List<String> roots = new ArrayList<>();
        try {
            String primary_root_s = FileUtils.getExternalStoragePath(context);
            if (!primary_root_s.isEmpty()) {
                // Fall back to the raw path when it cannot be canonicalized
                try {
                    primary_root_s = new File(primary_root_s).getCanonicalPath();
                } catch (Exception ignored) {
                }
                roots.add(primary_root_s);
            }
            List<String> fallbacks = FileUtils.getFallbackStoragePaths(context);
            if (fallbacks != null) {
                for (String s : fallbacks) {
                    try {
                        s = new File(s).getCanonicalPath();
                    } catch (Exception ignored) {
                    }
                    roots.add(s);
                }
            }
            List<String> roots_v = FileUtils.getStorageVolumes(context);
            if (roots_v != null) {
                for (String v_s : roots_v) {
                    String s = v_s;
                    try {
                        s = new File(v_s).getCanonicalPath();
                    } catch (Exception ignored) {
                    }
                    roots.add(s);
                }
            }
        } catch (Exception ignored) {
        }
        if (roots.isEmpty()) {
            roots.add("/storage/sdcard1");
            roots.add("/storage/sdcard/0");
        }
        String[] res = new String[roots.size()];
        roots.toArray(res);
        return (res);
    }

    /**
     * Re-applies the navigator's static values on each call, so current fullscreen and
     * keep-position settings are in place before it is returned.
     */
    public static BookNavigator getSettings() {
        ensureSettings();
        return settings;
    }

    /**
     * Opens a plain file stream, returning null instead of throwing when the path cannot be
     * opened; the caller must close the stream.
     */
    public static FileInputStream openInputStream (Context context, String path){
        FileInputStream fos = null;
        try {
            fos = new FileInputStream(path);
            return (fos);
        }
        catch (Exception ef) {
            return (null);
        }
    }

    public static String readName(BaseActivity informer) {
        String res_name = null;
        try {
            res_name = UriPathResolver.getIntentPath(informer);
            if (res_name == null || res_name.isEmpty()) {
                res_name = UriPathResolver.getIntentDataPath(informer, "");
            }
            if (res_name == null || res_name.isEmpty()) {
                return ("");
            }
            if (!res_name.startsWith("content://")) {
                return (res_name);
            }
        }
        catch (Exception ignored) {
            return ("");
        }
        try {
            String sourceName = getManager().currentFsInstance().copyUriToCache(informer, null,
                    res_name, false);
            if (sourceName != null && !sourceName.isEmpty()) {
                return (sourceName);
            }
        }
        catch (Exception ignored) {
        }
        return (res_name);
    }

    /**
     * The file a launch intent names: its "file" extra, else its VIEW data URI (see readName).
     */
    public static String intentFile(BaseActivity informer) {
        return (readName(informer));
    }

    /**
     * Same result as intentFile; both delegate to readName.
     */
    public static String getIntentFile(BaseActivity informer) {
        return (readName(informer));
    }

    /**
     * Tries several routes in turn to open a buffered stream for writing the path. Returns null
     * when no stream can be opened or the needed directories or file cannot be created.
     */
    public static OutputStream openOutputStream2(Context context, String path){
        BufferedOutputStream bos = null;
        try {
            // Below API 19 a direct file stream is tried first; if that fails, the document route
            // below is used.
            if (Build.VERSION.SDK_INT < 19) {
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(path));
                    return (bos);
                }
                catch (Exception ignored) {
                }
            }
            // Paths under the special local directory, matched case-insensitively, are written
            // directly.
            String s = StoragePaths.getSpecialPath(context, ServerInfo.Protocol.NONE);
            if (path.toLowerCase().startsWith(s.toLowerCase())) {
                try {
                    bos = new BufferedOutputStream(new FileOutputStream(path));
                    return (bos);
                }
                catch (Exception ignored) {
                }
            }
            File selected = new File(path);
            DocumentFile doc_item = null;
            // Because isTarget is false, resolveFile creates the target as a file when it is
            // missing. If no document comes back, a direct stream is returned instead.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    doc_item = resolveFile(selected, false, context);
                    if (doc_item == null) {
                        bos = new BufferedOutputStream(new FileOutputStream(path));
                        return (bos);
                    }
                }
                catch (Exception ignored) {
                }
            }
            if (doc_item == null) {
                // Otherwise the document wraps the file directly.
                doc_item = DocumentFile.fromFile(selected);
            }
            if (doc_item == null) {
                return (null);
            }
            // Missing parent directories and the file itself are created on disk; if either step
            // fails, null is returned.
            if (selected.getParentFile() != null && !selected.getParentFile().exists()) {
                try {
                    boolean res = selected.getParentFile().mkdirs();
                    if (!res) {
                        return (null);
                    }
                }
                catch (Exception ef) {
                    return (null);
                }
            }
            if (!selected.exists()) {
                try {
                    boolean res = selected.createNewFile();
                    if (!res) {
                        return (null);
                    }
                }
                catch (Exception ef) {
                    return (null);
                }
            }
            Uri uri = doc_item.getUri();
            // Read and write access to the document URI is granted to this package and, from API
            // 21, also persisted; a failure to persist is ignored.
            if(uri != null) {
                context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    try {
                        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    } catch (Exception ignored) {
                    }
                }
            }
            try {
                // With no URI, one is looked up for the path, and failing that, one is created
                // under the document.
                if (uri == null) {
                    uri = UriPathResolver.getUriForPath(context, path);
                }
                if (uri == null) {
                    uri = doc_item.createFile("//MIME type", selected.getAbsolutePath()).getUri();
                }
                if(uri != null) {
                    bos = new BufferedOutputStream(
                            context.getContentResolver().openOutputStream(uri));
                }
            } catch (Exception ignored) {
            }
            try {
                bos = new BufferedOutputStream(new FileOutputStream(path));
            } catch (Exception ignored) {
            }
            // A last direct attempt with no inner catch; if it throws, the outer catch returns
            // null.
            if (bos == null) {
                bos = new BufferedOutputStream(new FileOutputStream(path));
            }
            return (bos);
        }
        catch (Exception ef) {
            return (null);
        }
    }

    /**
     * Creates the navigator once, then sets its static values on every call: two resource ids,
     * plus the fullscreen and keep-position settings read from AppSettings. Errors are swallowed,
     * so a failing step skips the ones after it.
     */
    public static void ensureSettings()
    {
       try {
           if (settings == null) {
                settings = new BookNavigator();
           }
           BookNavigator.setPageIndex(R.string.txt_image_skip);
           BookNavigator.setPageTotal(R.string.list_begin);
           BookNavigator.setFullscreen(AppSettings.getFullscreen());
           BookNavigator.setKeepPosition(AppSettings.getKeepPosition());
       } catch (Exception ignored) {
       }
    }

}

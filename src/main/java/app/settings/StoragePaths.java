/*
 * Converts between several path forms for local storage and configured servers: real file paths,
 * "#" forms such as "#SD/..." and wrapped prefixes such as "_$(#SD)$_/...". init computes the
 * storage roots, the server area root ftpRoot and the wrapped prefixes. It also builds two tables
 * mapping each server's directory under ftpRoot to its wrapped name and back. The conversion
 * methods first call init whenever isReady reports the cached state missing or older than
 * FileUtils.refreshIntervalMs, so callers only pass a non-null Context. They also call each other:
 * normalizeRelative runs toRealPath, which runs normalizePath and resolvePath, and toStorageUri
 * and toDisplayPath build on normalizeRelative.
 */
package app.settings;

import android.content.Context;

import com.alvario.easyview.image.R;

import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.ServerInfo;
import app.util.StringStore;

// ================================
// ストレージパス管理クラス
// ================================
public final class StoragePaths {
    /**
     * Maps a wrapped server prefix, e.g. "_$(#nas/)$_/", to that server's directory under ftpRoot;
     * filled by init and scanned by toRealPath.
     */
    private static final StringStore virtualToReal = new StringStore();
    /**
     * The reverse of virtualToReal, scanned by toStoragePath.
     */
    private static final StringStore realToVirtual = new StringStore();

    /**
     * Directory holding one subdirectory per server, named after the server; normalizeRelative
     * strips it so server paths become relative.
     */
    public static String ftpRoot = "";
    /**
     * Set at the start of init; isReady also requires a recent lastInitTime, so this flag alone
     * does not make the state usable.
     */
    public static boolean initialized = false;
    private static long lastInitTime = 0;

    /**
     * Root of internal storage, kept with a trailing slash.
     */
    private static String sdRoot = "";
    /**
     * External card root; stays empty when nothing resolves, so matches against it are guarded,
     * and becomes sdRoot when it resolves to "/".
     */
    public static String externalRoot = "";
    /**
     * Same rules as externalRoot, for USB storage.
     */
    public static String usbRoot = "";

    /**
     * Readable wrapped forms of the three storage tags built by wrapPrefix, e.g. "_$(#SD)$_/".
     */
    private static String sdPrefix = "";
    private static String extPrefix = "";
    private static String usbPrefix = "";

    /**
     * The same prefixes with code points 1 and 2 in place of the parentheses, built by
     * wrapEncodedPrefix.
     */
    private static String sdEncodedPrefix = "";
    private static String extEncodedPrefix = "";
    private static String usbEncodedPrefix = "";

    /**
     * Holds a single path between callers: setPending stores it, and takePending returns it and
     * clears it.
     */
    private static String pendingPath = "";

    /**
     * A key of two characters or fewer gives "": "#SD" gives "_$(#SD)$_/", while "#/" gives "".
     */
    private static String wrapPrefix(String key) {
        if ((key == null) || key.isEmpty() || key.length() <= 2) {
            return "";
        }
        return String.format("_$(%s)$_/", key);
    }

    private static String wrapEncodedPrefix(String key) {
        if ((key == null) || key.isEmpty() || (key.length() <= 2)) {
            return "";
        }
        return String.format("_$%c%s%c$_/", 1, key, 2); // 制御文字 1 ... 2
    }

    /**
     * Rejects a null entry and names that start with "_$" but are shorter than ten characters;
     * even the shortest wrapped prefix, such as "_$(#SD)$_/", is ten characters long.
     */
    public static boolean isValidEntry(CatalogEntry entry) {
        if (entry == null) {
            return false;
        }
        String fullPath = entry.getName();
        if (
            (fullPath.startsWith("_$") == true) &&
            (fullPath.length() < 10)
        ) {
            return false;
        }
        return true;
    }

    public static void clearPending() {
        pendingPath = "";
    }


    public static String takePending() {
        String path = pendingPath;
        pendingPath = "";
        return path;
    }

    /**
     * Returns "" when CatalogEntry.parse rejects the path; otherwise returns the last name
     * component in upper case.
     */
    public static String getNameUpper(String path) {
        CatalogEntry entry = CatalogEntry.parse(path);
        if (entry == null) {
            return "";
        }
        return FileUtils.getFileName(entry.getName()).toUpperCase();
    }
    
    // 初期化済みか？
    public static boolean isReady() {
        // The state is valid only after an init within FileUtils.refreshIntervalMs; once that time
        // has passed, every conversion reruns init to pick up storage changes. externalRoot and
        // usbRoot are not checked because init may leave them empty.
        if (initialized == false) {
            return false;
        }
        if (
            (lastInitTime == 0) ||
            (
                (System.currentTimeMillis() - lastInitTime) >= FileUtils.refreshIntervalMs
            )
        ) {
            return false;
        }

        // いずれかが空なら false
        if (ftpRoot.isEmpty()) {
            return false;
        }
        // If sdRoot is empty after init, this stays false and each conversion calls init again.
        if (sdRoot.isEmpty()) {
            return false;
        }
        if (sdPrefix.isEmpty()) {
            return false;
        }
        if (extPrefix.isEmpty()) {
            return false;
        }
        if (usbPrefix.isEmpty()) {
            return false;
        }
        if (sdEncodedPrefix.isEmpty()) {
            return false;
        }
        if (extEncodedPrefix.isEmpty()) {
            return false;
        }
        if (usbEncodedPrefix.isEmpty()) {
            return false;
        }

        return true;
    }

    /**
     * Only "#" paths are rewritten. Redundant "#SD/" or internal-storage-label prefixes are
     * stripped when they stand in front of an absolute "/storage/" path, a wrapped prefix or
     * another storage tag. E.g. "#SD/storage/emulated/0/a" gives "/storage/emulated/0/a", and
     * "#SD/#USB/a" gives "#USB/a".
     */
    public static String normalizePath(Context context, String path) {
        if ((path == null) || path.isEmpty()) {
            return "";
        }
        if (isReady() == false) {
            init(context);
        }
        if (path.startsWith("#") == false) {
            return path;
        }
        String pb0 = "#" + FileUtils.getStringRes(context, R.string.storage_internal);
        String pb1 = FileUtils.joinPath(pb0, "/storage/");
        if (path.startsWith("#SD/storage/") == true) {
            path = path.substring(3);
        }
        if (path.startsWith(pb1) == true) {
            path = path.substring(pb0.length());
        }
        if (path.startsWith("#SD/_$(") == true) {
            path = path.substring(4);
        }
        if (path.startsWith(pb0 + "/_$(") == true) {
            path = path.substring(pb0.length() + 1);
        }
        if (path.startsWith("#SD/#SD") == true) {
            path = path.substring(4);
        } else if (path.startsWith("#SD/#EXT_SD") == true) {
            path = path.substring(4);
        } else if (path.startsWith("#SD/#USB") == true) {
            path = path.substring(4);
        }
        return path;
    }

    /**
     * Joins the "#PIC" storage root and the save folder name from resources, ending with a slash.
     */
    public static String getPicDir(Context context) {
        String pRoot = FileUtils.stripTrailingSlash(FileUtils.resolveStoragePath(context, "#PIC"));
        String pSave = FileUtils.getStringRes(context, R.string.app_save_path);
        return FileUtils.addTrailingSlash(pRoot + "/" + pSave);
    }
    
    // ===============================
    // パス変換
    // ===============================

    public static String toRealPath(Context context, String path) {
        // Empty input returns sdRoot without its slash. Wrapped prefixes become roots, e.g.
        // "_$(#SD)$_/Books" becomes sdRoot joined with "Books"; otherwise the first matching
        // wrapped server prefix becomes its server directory. The result then passes through
        // resolvePath.
        if (isReady() == false) {
            init(context);
        }

        if (path.isEmpty() == true) {
            return FileUtils.stripTrailingSlash(sdRoot);
        }
        // normalizePath first removes redundant leading tags, so the prefix tests below see the
        // bare wrapped form.
        path = normalizePath(context, path);
        if (path.startsWith(sdPrefix) == true) {
            path = FileUtils.joinPath(sdRoot, path.substring(sdPrefix.length()));
        } else if (path.startsWith(extPrefix) == true) {
            path = FileUtils.joinPath(externalRoot, path.substring(extPrefix.length()));
        } else if (path.startsWith(usbPrefix) == true) {
            path = FileUtils.joinPath(usbRoot, path.substring(usbPrefix.length()));
        } else if (path.startsWith(sdEncodedPrefix) == true) {
            path = FileUtils.joinPath(sdRoot, path.substring(sdEncodedPrefix.length()));
        } else if (path.startsWith(extEncodedPrefix) == true) {
            path = FileUtils.joinPath(externalRoot, path.substring(extEncodedPrefix.length()));
        } else if (path.startsWith(usbEncodedPrefix) == true) {
            path = FileUtils.joinPath(usbRoot, path.substring(usbEncodedPrefix.length()));
        } else {
            // Server prefixes are tried in table order, and the first match wins.
            for (int i = 0; i < virtualToReal.count(); i++) {
                if (path.startsWith(virtualToReal.getKeyAt(i)) == true) {
                    path = FileUtils.joinPath(virtualToReal.getValueAt(i), path.substring(virtualToReal.getKeyAt(i).length()));
                    break;
                }
            }
        }
        return resolvePath(context, path);
    }

    /**
     * "#" で始まるパスを実パスに変換
     */
    public static String toVirtualPath(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        if (path.isEmpty() == true) {
            return FileUtils.stripTrailingSlash(sdRoot);
        }
        // Input that does not start with "#" is returned unchanged, trailing slash included.
        if (path.startsWith("#") == false) {
            // #以外
            return path;
        } else if (path.startsWith("#SD") == true) {
            // "#SD"
            path = FileUtils.joinPath(sdRoot, path.substring(3));
        } else if (path.startsWith("#EXT_SD") == true) {
            // "#EXT_SD"
            path = FileUtils.joinPath(externalRoot, path.substring(7));
        } else if (path.startsWith("#USB") == true) {
            // "#USB"
            path = FileUtils.joinPath(usbRoot, path.substring(4));
        } else {
            // Other "#" forms are tried against each configured server, first by host and then by
            // name. E.g. a server named "nas" turns "#nas/a" into ftpRoot + "nas/" joined with
            // "a". Unmatched input comes back with only its trailing slash removed.
            for (int i = 0; i < ReaderConfig.getServerList().size(); i++) {
                ServerInfo ci = ReaderConfig.getServer(i);
                if (ci == null) {
                    continue;
                }
                String path2 = "#" + ci.getName() + "/";
                String path3 = "#" + FileUtils.joinPath(ci.getHost(), "/");
                if (path.startsWith(path3) == true) {
                    // ホストに変換
                    path = FileUtils.joinPath(ftpRoot + ci.getName() + "/", path.substring(path3.length()));
                    break;
                }
                if (path.startsWith(path2) == true) {
                    // ホストに変換
                    path = FileUtils.joinPath(ftpRoot + ci.getName() + "/", path.substring(path2.length()));
                    break;
                }
            }
            
        }
        return FileUtils.stripTrailingSlash(path);
    }

    /**
     * Reverses toRealPath: the path is first resolved to real form, then a storage root is
     * replaced by its wrapped prefix, e.g. sdRoot + "Books" becomes "_$(#SD)$_/" joined with
     * "Books". Server directories are looked up in realToVirtual.
     */
    public static String toStoragePath(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }

        if (path.isEmpty() == true) {
            return FileUtils.stripTrailingSlash(sdRoot);
        }
        path = resolvePath(context, normalizePath(context, path));
        if (path.startsWith(ftpRoot) == true) {
            path = normalizeRelative(context, path);
        }
        if (path.startsWith(sdRoot) == true) {
            path = FileUtils.joinPath(sdPrefix, path.substring(sdRoot.length()));
        } else if ((externalRoot.isEmpty() == false) && (path.startsWith(externalRoot) == true)) {
            path = FileUtils.joinPath(extPrefix, path.substring(externalRoot.length()));
        } else if ((usbRoot.isEmpty() == false) && (path.startsWith(usbRoot) == true)) {
            path = FileUtils.joinPath(usbPrefix, path.substring(usbRoot.length()));
        } else {
            for (int i = 0; i < realToVirtual.count(); i++) {
                if (path.startsWith(realToVirtual.getKeyAt(i)) == true) {
                    path = FileUtils.joinPath(realToVirtual.getValueAt(i), path.substring(realToVirtual.getKeyAt(i).length()));
                    break;
                }
            }
        }
        return path;
    }

    /**
     * Builds a label for the user from the toStorageUri form. The cache, file and FTP directories
     * become the device cache label, and server paths get the server's display name. Storage tags
     * become localized storage names.
     */
    public static String toDisplayPath(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        // With no context there are no resources to read, so the input is returned as given.
        if (context == null) {
            return path;
        }
        path = toStorageUri(context, path);

        String sCache = FileUtils.addTrailingSlash(getSpecialPath(context, ServerInfo.Protocol.CACHE));
        String sFile = FileUtils.addTrailingSlash(getSpecialPath(context, ServerInfo.Protocol.FILE));
        String sFtp = FileUtils.addTrailingSlash(getSpecialPath(context, ServerInfo.Protocol.FTP));

        if (
            path.equalsIgnoreCase(sCache) ||
            path.equalsIgnoreCase(sFile) ||
            path.equalsIgnoreCase(sFtp)
        ) {
            return "#" + FileUtils.getStringRes(context, R.string.device_cache);
        }
        if (path.startsWith("/") == false) {
            String sRoot = getRootName(context, path);
            if (sRoot.isEmpty() == false) {
                ServerInfo ui = AppSettings.findServer(context, path);
                if (ui != null) {
                    return FileUtils.stripTrailingSlash("#" + ui.getDisplayName() + path.substring(sRoot.length()));
                }
                return FileUtils.stripTrailingSlash(path.substring(sRoot.length()));
            }
        }
        if (path.startsWith("#USB") == true) {
            path = FileUtils.joinPath("#" + FileUtils.getStringRes(context, R.string.storage_usb), path.substring(4));
        } else if (path.startsWith("#EXT_SD") == true) {
            path = FileUtils.joinPath("#" + FileUtils.getStringRes(context, R.string.storage_external), path.substring(7));
        } else if (path.startsWith("#SD") == true) {
            path = FileUtils.joinPath("#" + FileUtils.getStringRes(context, R.string.storage_internal), path.substring(3));
        } else if (path.startsWith("#ExtSD") == true) {
            path = FileUtils.joinPath("#" + FileUtils.getStringRes(context, R.string.storage_external), path.substring(6));
        }
        return FileUtils.stripTrailingSlash(path);
    }

    /**
     * Produces the compact "#" form. Content URIs and server-relative paths are returned as they
     * are, and absolute paths under a storage root get "#SD", "#USB" or "#EXT_SD". A server root
     * is replaced by "#" plus the server's host.
     */
    public static String toStorageUri(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        path = normalizeRelative(context, path);
        if (isUri(context, path) == true) {
            return path;
        }
        if (path.startsWith("#") == true) {
            return FileUtils.stripTrailingSlash(path);
        }
        // The trailing slash lets a root such as sdRoot, which ends in a slash, match the path of
        // the root directory itself.
        path = FileUtils.addTrailingSlash(path);
        if (path.startsWith("/") == false) {
            String sRoot = getRootName(context, path);
            if (sRoot.isEmpty() == false) {
                ServerInfo ui = AppSettings.findServer(context, path);
                if (ui != null) {
                    return FileUtils.stripTrailingSlash("#" + ui.getHost() + path.substring(sRoot.length()));
                }
                return FileUtils.stripTrailingSlash(path.substring(sRoot.length()));
            }
        }
        if (path.startsWith(sdRoot) == true) {
            path = FileUtils.joinPath("#SD", path.substring(sdRoot.length()));
        } else if (
            (usbRoot.isEmpty() == false) &&
            path.startsWith(usbRoot)
        ) {
            path = FileUtils.joinPath("#USB", path.substring(usbRoot.length()));
        } else if (
            (externalRoot.isEmpty() == false) &&
            path.startsWith(externalRoot)
        ) {
            path = FileUtils.joinPath("#EXT_SD", path.substring(externalRoot.length()));
        } else if (
            path.startsWith("/storage/") &&
            (path.startsWith("/storage/emulated") == false)
        ) {
            // Other volumes under /storage/ count as external, and the volume directory is
            // dropped: "/storage/card/DCIM/" gives nPos 4 and then "#EXT_SD" joined with "/DCIM/".
            // The emulated internal area is excluded.
            int nPos = path.substring(9).indexOf('/');
            if (nPos > 1) {
                path = FileUtils.joinPath("#EXT_SD", path.substring(nPos + 9));
            }
        }
        return FileUtils.stripTrailingSlash(normalizePath(context, path));
    }

    /**
     * True for content URIs and for anything that is not absolute after normalizeRelative, which
     * includes paths inside ftpRoot, e.g. ftpRoot + "nas/a" becomes "nas/a".
     */
    public static boolean isUri(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        if (path.startsWith("content://")) {
            return true;
        }
        return normalizeRelative(context, path).startsWith("/") == false;
    }

    /**
     * Maps the path to a real path, then drops ftpRoot so that server paths read as "name/rest";
     * other real paths stay absolute.
     */
    public static String normalizeRelative(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }

        String p = toRealPath(context, path);
        if (p.isEmpty() == true) {
            return p;
        }
        if (p.startsWith(ftpRoot) == true) {
            p = p.substring(ftpRoot.length());
        }
        return FileUtils.stripTrailingSlash(p);
    }

    /**
     * 相対パスの先頭要素（ルート名）を取り除く
     */
    public static String toRelativePath(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        String p = normalizeRelative(context, path);
        // E.g. "nas/dir/f" gives "/dir/f"; a first element of one character, or no slash at all,
        // gives "". Absolute paths are kept.
        if (p.startsWith("/") == false) {
            int nPos = p.indexOf("/");
            if (nPos > 1) {
                p = p.substring(nPos);
            } else {
                p = "";
            }
        }
        return FileUtils.stripTrailingSlash(p);
    }

    public static String resolvePath(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        if (path.startsWith("content://")) {
            return path;
        }
        if (path.isEmpty() == true) {
            return FileUtils.stripTrailingSlash(sdRoot);
        }
        String result = normalizePath(context, path);
        if (result.startsWith("#") == true) {
            result = toVirtualPath(context, result);
        }
        if (result.startsWith("/") == false) {
            // 相対
            result = FileUtils.joinPath(ftpRoot, result);
        }
        if (result.startsWith(ftpRoot) == false) {
            // FTP外
            if (result.startsWith("#SD") == true) {
                result = FileUtils.joinPath(sdRoot, result.substring(3));
            } else if (result.startsWith("#EXT_SD") == true) {
                result = FileUtils.joinPath(externalRoot, result.substring(7));
            } else if (result.startsWith("#USB") == true) {
                result = FileUtils.joinPath(usbRoot, result.substring(4));
            }
        }
        return FileUtils.stripTrailingSlash(result);
    }

    /**
     * 相対パスの先頭要素（ルート名）を返す
     */
    public static String getRootName(Context context, String path) {
        if (isReady() == false) {
            init(context);
        }
        String pt2 = normalizeRelative(context, path);
        pt2 = FileUtils.addTrailingSlash(pt2);
        // E.g. "nas/dir" becomes "nas/dir/" and yields "nas"; absolute paths have no root name and
        // give "".
        if (pt2.startsWith("/") == false) {
            int nPos = pt2.indexOf("/");
            if (nPos > 1) {
                pt2 = pt2.substring(0, nPos);
            }
        } else {
            pt2 = "";
        }
        return pt2;
    }

    /**
     * Directory for the given protocol type inside the configured cache path; init uses the FTP
     * one as ftpRoot.
     */
    public static String getSpecialPath(Context context, ServerInfo.Protocol pType) {
        return FileUtils.getTypedDir(context, pType, ReaderConfig.getCachePath());
    }

    // 初期化
    public static void init(Context context) {
        // A null context leaves the previous state untouched.
        if (context == null) {
            return;
        }
        // lastInitTime is stamped only at the end, so isReady stays false while the roots are
        // being rebuilt.
        initialized = true;
        virtualToReal.clear();
        realToVirtual.clear();

        FileUtils.refreshStoragePaths(context, true);

        ftpRoot = FileUtils.addTrailingSlash(getSpecialPath(context, ServerInfo.Protocol.FTP));

        sdRoot = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#SD"));
        externalRoot = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#EXT_SD"));
        // An external root that resolves to "/" is replaced by sdRoot; an empty one stays empty
        // and is skipped by the guarded matches.
        if (
            externalRoot.isEmpty() ||
            externalRoot.equals("/")
        ) {
            if (externalRoot.equals("/")) {
                externalRoot = sdRoot;
            }
        }
        usbRoot = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#USB"));
        if (
            usbRoot.isEmpty() ||
            usbRoot.equals("/")
        ) {
            if (usbRoot.equals("/")) {
                usbRoot = sdRoot;
            }
        }
            
        sdPrefix = wrapPrefix("#SD");
        extPrefix = wrapPrefix("#EXT_SD");
        usbPrefix = wrapPrefix("#USB");

        sdEncodedPrefix = wrapEncodedPrefix("#SD");
        extEncodedPrefix = wrapEncodedPrefix("#EXT_SD");
        usbEncodedPrefix = wrapEncodedPrefix("#USB");

        // Each server name n maps ftpRoot + n + "/" to wrapPrefix("#" + n + "/") in both tables,
        // e.g. "nas" gives "_$(#nas/)$_/".
        for (int i = 0; i < ReaderConfig.getServerList().size(); i++) {
            String nam = ReaderConfig.getServerName(i);
            String host = ftpRoot + nam + "/";  // ★仮想ホスト
            String vir = wrapPrefix("#" + nam + "/");
            realToVirtual.put(host, vir);
            virtualToReal.put(vir, host);
        }
        lastInitTime = System.currentTimeMillis();
    }

    public static void setPending(String path) {
        pendingPath = path;
    }
}

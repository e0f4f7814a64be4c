/*
 * Moves files between a WebDAV server and local storage on top of the FileCache base. connect
 * creates the shared DavClient, and every listing, download, upload, move and delete here returns
 * false or null until that client exists. Every remote URL is built by buildUrl from the stored
 * server settings plus a percent-encoded relative path. Progress goes out through GlobalState
 * status codes, the handler's numeric messages and the inherited progress and cancel fields, which
 * the transfer methods reset when they start. listFilesFiltered caches the directory it actually
 * listed, and downloadWithHash checks local copies against a cached listing from getCachedList.
 */
package app.onedrive;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import activity.BaseActivity;

import dav.DavClient;
import dav.DavResource;

import davimpl.DavClientImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps no transfer state of its own besides the client; settings, cache fields, saveState,
 * loadState and the progress and cancel flags all come from FileCache and are shared by every
 * method here.
 */
public class WebDavTransfer extends FileCache {

    /**
     * Created once by connect and reused afterwards; while it is null every transfer method
     * returns false or null without contacting the server.
     */
    private DavClient client;

    /**
     * cacheName becomes the fixed prefix followed by "WebDAV", and the settings are switched to
     * the WebDAV protocol so buildUrl and connect read WebDAV values. saveState starts at 0, the
     * same value that listFilesFiltered and connect reset it to.
     */
    public WebDavTransfer() {
        this.kind = ServerInfo.Protocol.WEBDAV;
        this.cacheType = "WebDAV";
        this.cacheName = "easyview.ftp.cache." + this.cacheType;

        getSettings().setProtocol(this.kind);

        this.saveState = 0;
    }

    /**
     * True on Android API level 21 (Lollipop) and above.
     */
    public static boolean isLollipopOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    @Override
    public boolean downloadFiles(BaseActivity activity, Handler handler, String... paths) {
        // Hands the paths to deleteFileList as a new mutable list, so the result is whatever that
        // method reports; any exception becomes false.
        try {
            return deleteFileList(activity, handler, new ArrayList<>(Arrays.asList(paths)));
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Fetches srcFilePath into dstFilePath unless a matching local copy exists. The partial
     * destination file is deleted on cancel, skip, a null stream, an output stream that cannot be
     * opened, or an Exception.
     */
    @Override
    public boolean downloadWithHash(BaseActivity activity, Handler handler, String srcFileName, String srcFilePath, long fileLength, String dstFilePath, boolean readOnly) {
        GlobalState.setCurrent(-1010);
        setCancelled(false);
        this.enabled = false;
        this.lastPath = "";

        DavClient davClient = this.client;
        if (davClient == null) {
            return false;
        }
        // dstFilePath must itself parse as a catalog entry; its name is what is looked up in the
        // cached listing below.
        CatalogEntry entry = CatalogEntry.parse(dstFilePath);
        if (entry == null) {
            return false;
        }

        // A local copy whose size differs from the length recorded in the cached listing of its
        // parent directory is deleted first, so the size check below fails and the file is fetched
        // again; any error during this check is ignored.
        File file2 = new File(dstFilePath);
        if (file2.exists() && file2.isFile()) {
            try {
                long localLength = file2.length();
                String convertExtFile = StoragePaths.normalizeRelative(activity, entry.getName());

                List<String> diskCacheList = getCachedList(activity, FileUtils.stripTrailingSlash(FileUtils.getParentDir(convertExtFile)));
                if (diskCacheList != null) {
                    int findItem = indexOfPath(activity, diskCacheList, convertExtFile);
                    if (findItem >= 0) {
                        CatalogEntry cachedEntry = CatalogEntry.parse(diskCacheList.get(findItem));
                        if (cachedEntry != null && localLength != cachedEntry.getLength()) {
                            file2.delete();
                        }
                    }
                }
            } catch (Exception unused) {
            }
        }

        // Example: fileLength 5000 and a local file of 5000 bytes gives true with only the
        // modified time refreshed; a 0-byte local file or a fileLength of 0 never matches, so the
        // download runs.
        File file3 = new File(dstFilePath);
        if (file3.exists() && file3.isFile() && file3.length() > 0 && file3.length() == fileLength) {
            file3.setLastModified(System.currentTimeMillis());
            return true;
        }

        GlobalState.setCurrent(-1010);
        InputStream inpu = null;
        OutputStream outputStream = null;
        boolean isSuccessfully = true;
        try {
            try {
                if (CatalogEntry.parse(srcFileName) == null) {
                    setCancelled(false);
                    return false;
                }
                String encodeUrl = buildUrl(activity, srcFilePath, true);
                // Clamped so that the expected length set for progress below is at least 1.
                if (fileLength <= 0) {
                    fileLength = 1;
                }
                inpu = client.get(encodeUrl);
                if (inpu == null) {
                    setCancelled(false);
                    try {
                        File delFile = new File(dstFilePath);
                        if (delFile.exists()) {
                            delFile.delete();
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
                outputStream = StorageHelper.openOutputStream2(activity, dstFilePath);
                if (outputStream == null) {
                    setCancelled(false);
                    try {
                        inpu.close();
                    } catch (Exception ex) {
                    }
                    try {
                        File delFile2 = new File(dstFilePath);
                        if (delFile2.exists()) {
                            delFile2.delete();
                        }
                    } catch (Exception ex) {
                    }
                    return false;
                }
                // Name, expected length and a zero byte count are all set before message 5041 is
                // sent.
                setCancelled(false);
                setDisplayName(srcFilePath);
                setExpectedLength(fileLength);
                setBytesRead(0);
                FileUtils.sendMessage(handler, 5041);
                // Counts consecutive zero-length reads; any read that returns data sets it back to
                // 0.
                int empty = 0;

                byte[] bytes = new byte[65536];
                long threshold = 0;
                // Each pass checks cancel before skip: a cancel sets status -1011 and a skip sets
                // -1, and both close both streams, delete the partial file and return false.
                while (true) {
                    if (isCancelled()) {
                        GlobalState.setCurrent(-1011);
                        setCancelled(false);
                        try {
                            inpu.close();
                        } catch (Exception ex) {
                        }
                        try {
                            outputStream.close();
                        } catch (Exception ex) {
                        }
                        try {
                            File delFile3 = new File(dstFilePath);
                            if (delFile3.exists()) {
                                delFile3.delete();
                            }
                        } catch (Exception ex) {
                        }
                        return false;
                    }
                    if (isSkipped(activity, this)) {
                        GlobalState.setCurrent(-1);
                        setCancelled(false);
                        try {
                            inpu.close();
                        } catch (Exception ex) {
                        }
                        try {
                            outputStream.close();
                        } catch (Exception ex) {
                        }
                        try {
                            File delFile4 = new File(dstFilePath);
                            if (delFile4.exists()) {
                                delFile4.delete();
                            }
                        } catch (Exception ex) {
                        }
                        return false;
                    }
                    int length = inpu.read(bytes);
                    if (length < 0) {
                        break;
                    }
                    // The 101st empty read in a row ends the loop just like end of stream, so the
                    // streams are closed normally and the method returns true.
                    if (length == 0) {
                        // give up after too many empty reads in a row
                        if (++empty > 100) {
                            break;
                        }
                    } else {
                        empty = 0;
                        outputStream.write(bytes, 0, length);
                        setBytesRead(getBytesRead() + length);
                        // Message 5043 is sent whenever at least 32768 bytes have arrived since
                        // the last one. Example: four reads of 20000 bytes send it at 40000 and
                        // 80000, but not at 20000 or 60000.
                        if (getBytesRead() - threshold >= 32768) {
                            threshold = getBytesRead();
                            FileUtils.sendMessage(handler, 5043);
                        }
                    }
                }
                // Setting the references to null after a normal close stops the cleanup below from
                // closing them again.
                inpu.close();
                inpu = null;
                outputStream.close();
                outputStream = null;
            } catch (Exception e5) {
                isSuccessfully = false;
            } catch (Throwable th) {
                setCancelled(false);
                if (inpu != null) {
                    try {
                        inpu.close();
                    } catch (Exception ex) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ex) {
                    }
                }
                throw th;
            }
            // Reached only after the loop ends or an Exception; the early returns inside the try
            // close their own streams.
            setCancelled(false);
            if (inpu != null) {
                try {
                    inpu.close();
                } catch (Exception ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
            }
            if (!isSuccessfully) {
                try {
                    File delFile5 = new File(dstFilePath);
                    if (delFile5.exists()) {
                        delFile5.delete();
                    }
                } catch (Exception ex) {
                }
            }
            return isSuccessfully;
        } catch (Exception e10) {
            return false;
        }
    }

    @Override
    public void findCacheDir(BaseActivity activity, String path) {
        this.setCurrentPath(StoragePaths.normalizeRelative(activity, path));
    }

    @Override
    public boolean downloadWithSize(BaseActivity activity, Handler handler, String srcFileName, String indexDir, long fileLength, boolean readOnly) {
        // indexDir serves both as the remote path and, resolved through StoragePaths, as the local
        // destination.
        return downloadWithHash(activity, handler, srcFileName, indexDir, fileLength, StoragePaths.resolvePath(activity, indexDir), readOnly);
    }

    /**
     * Renames srcPath to dstPath on the server with a single move request, so no bytes are
     * transferred. Both paths must be non-empty, and srcPath must parse as a catalog entry.
     */
    @Override
    public boolean downloadByUrl(BaseActivity activity, Handler handler, String fileName, String srcPath, String dstPath) {
        GlobalState.setCurrent(-1006);
        setCancelled(false);
        setExpectedLength(1);
        setBytesRead(-1);

        DavClient davClient = this.client;
        if (davClient == null) {
            return false;
        }
        if (srcPath == null || srcPath.isEmpty() || dstPath == null || dstPath.isEmpty()) {
            return false;
        }
        if (CatalogEntry.parse(srcPath) == null) {
            return false;
        }
        String convertedSrcPath = StoragePaths.normalizeRelative(activity, srcPath);
        String convertedDstPath = StoragePaths.normalizeRelative(activity, dstPath);

        setDisplayName(convertedSrcPath);
        setCancelled(false);
        setExpectedLength(1);
        setBytesRead(-1);

        boolean result = true;
        String encodeUrl = buildUrl(activity, convertedSrcPath, true);
        String targetUrl = buildUrl(activity, convertedDstPath, true);
        try {
            try {
                // Status 0 is set only if move returns without throwing; the finally clears the
                // cancel flag either way.
                client.move(encodeUrl, targetUrl, false);
                GlobalState.setCurrent(0);
            } finally {
                setCancelled(false);
            }
        } catch (IOException e) {
            // Failures return false; isReady in this class always returns true, and its result is
            // ignored here.
            result = false;
            isReady(activity);
        } catch (Exception e2) {
            result = false;
            isReady(activity);
        }
        return result;
    }

    /**
     * Deletes one remote path while holding a server lock: lock, then delete, and in finally
     * unlock only when lock returned an id. Any failure, including a null client, returns false.
     */
    public boolean deleteFile(BaseActivity activity, Handler handler, String path) {
        String dstUrl = buildUrl(activity, path, true);
        String lockId = null;
        try {
            DavClient davClient = client;
            if (davClient == null) {
                return false;
            }
            countSkip();

            setDisplayName(path);
            FileUtils.sendMessage(handler, 5033);
            lockId = client.lock(dstUrl);
            client.delete(dstUrl);
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            if (lockId != null) {
                try {
                    client.unlock(dstUrl, lockId);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Each item whose text parses as a catalog entry has its name made relative and passed to
     * deleteFile; items that do not parse are skipped. Every path that deleteFile reports as
     * deleted goes to addFailedFile, and the method returns true with status 0 only when
     * getFailCount is above zero afterwards.
     */
    public boolean deleteFileList(BaseActivity activity, Handler handler, List<String> list) {
        try {
            setCancelled(false);
            resetFailures();
            GlobalState.setCurrent(-1030);
            if (client == null) {
                return false;
            }
            if (list == null || list.size() == 0) {
                return false;
            }
            GlobalState.setCurrent(-1000);
            FileUtils.sendMessage(handler, 5031);

            GlobalState.setCurrent(-1030);
            for (String item : list) {
                CatalogEntry entry = CatalogEntry.parse(item);
                if (entry == null) {
                    continue;
                }
                String convertStr = StoragePaths.toRelativePath(activity, entry.getName());
                try {
                    boolean iResult = deleteFile(activity, handler, convertStr);
                    if (iResult) {
                        addFailedFile(convertStr);
                    }
                } catch (Exception ex) {
                }
            }
            if (getFailCount() > 0) {
                GlobalState.setCurrent(0);
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Joins the configured server URL, an optional port and a relative path. A null or blank URL
     * setting gives "" whatever the path.
     */
    public String buildUrl(BaseActivity activity, String fileName, boolean encoded) {
        String convertedPath = StoragePaths.toRelativePath(activity, fileName);

        String cloudUrl = getSettings().getUrl();
        if (cloudUrl == null) {
            return "";
        }
        cloudUrl = cloudUrl.trim();
        if (cloudUrl.isEmpty()) {
            return "";
        }

        String scheme = "";
        // Without "//" the whole setting is taken as host and path, and its trailing slash is left
        // in place.
        int offset = cloudUrl.indexOf("//");
        if (offset >= 0) {
            scheme = cloudUrl.substring(0, offset + 2).trim();
            cloudUrl = cloudUrl.substring(offset + 2);
            cloudUrl = FileUtils.stripTrailingSlash(cloudUrl);
        }

        if (scheme.isEmpty() || !scheme.equalsIgnoreCase("https://")) {
            scheme = "http://";
        } else {
            scheme = "https://";
        }

        // A port of 0 (none set) is left out, so the scheme's default port is used. With encoded
        // set, each path segment is percent-encoded.
        if (getSettings().getPort() > 0) {
            // The port goes after everything that follows the scheme, so a path in the URL setting
            // comes before the port.
            cloudUrl = cloudUrl + ":" + getSettings().getPort();
        }
        if (encoded) {
            convertedPath = encodePath(convertedPath);
        }
        return FileUtils.joinPath(scheme + cloudUrl, convertedPath);
    }

    /**
     * Percent-encodes each segment as UTF-8 and joins the segments again with '/'. Splitting with
     * limit -1 keeps empty segments, so leading, trailing and doubled slashes survive. URLEncoder
     * writes a space as "+", which becomes "%20"; a literal plus is already "%2B" and is left
     * alone. Example: "/a b/c" builds "//a%20b/c", and dropping the first character gives
     * "/a%20b/c".
     */
    private static String encodePath(String path) {
        if (path == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/", -1)) {
            if (out.length() > 0 || path.startsWith("/")) {
                out.append('/');
            }
            try {
                out.append(java.net.URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            } catch (Exception e) {
                out.append(segment);
            }
        }
        return path.startsWith("/") ? out.substring(1) : out.toString();
    }

    public void setCurrentPath(String indexDir) {
        // The cache directory key is the settings name followed by the resolved index path.
        this.cacheDir = getSettings().getName() + this.resolvePath(null, indexDir);
    }

    @Override
    public List<String> listFiles(BaseActivity activity, Handler handler, String dstFilePath) {
        // Lists with every known extension as the filter.
        return listFilesFiltered(activity, handler, dstFilePath, FileExtensions.getAllExtensions());
    }

    /**
     * Lists a remote directory and returns one serialized CatalogEntry per child. On success the
     * entries are cached under the directory actually listed and written to the storage manager;
     * on failure null is returned.
     */
    @Override
    public List<String> listFilesFiltered(BaseActivity activity, Handler handler, String dstFilePath, String filter) {
        List<String> entryList = new ArrayList<String>();
        try {
            GlobalState.setCurrent(-1005);
            // Any pending cache load and save finish before saveState is reset, because this
            // method sets saveState again on both outcomes.
            waitIdleLoad();
            waitIdleSave();
            this.saveState = 0;

            if (activity == null) {
                return null;
            }

            if (client == null) {
                return null;
            }

            FileUtils.sendMessage(handler, 5003);

            List<DavResource> davResourceList = null;
            String convertedDstPath = StoragePaths.normalizeRelative(activity, dstFilePath);
            // A null or root path lists the directory named by the settings.
            if (convertedDstPath == null || convertedDstPath.equals("/")) {
                convertedDstPath = getSettingsName();
            }

            String encodeUrl = buildUrl(activity, convertedDstPath, true);

            // srcFileName follows the directory whose request succeeded; child paths and the
            // cached path are built from it, not from the requested path.
            String srcFileName = convertedDstPath;
            boolean switchFlag = true;
            while (switchFlag) {
                try {
                    davResourceList = client.list(encodeUrl);
                    break;
                } catch (Exception e) {
                    String errorMessage = e.getMessage();
                    if (errorMessage == null) {
                        errorMessage = "";
                    }

                    // Error texts containing "auth", "Handshake", "Found" or "rupt" stop the
                    // retries with their own status codes. Any other error moves one level up, and
                    // retrying stops once the parent is empty, null or equal to the settings name.
                    // Example: a failing "/x/y/z" tries "/x/y", then "/x".
                    if (errorMessage.contains("auth")) {
                        GlobalState.setCurrent(-1002);
                        switchFlag = false;
                    } else if (errorMessage.contains("Handshake")) {
                        GlobalState.setCurrent(-1000);
                        switchFlag = false;
                    } else if (errorMessage.contains("Found")) {
                        GlobalState.setCurrent(-1004);
                        switchFlag = false;
                    } else if (errorMessage.contains("rupt")) {
                        GlobalState.setCurrent(-1000);
                        switchFlag = false;
                    } else if (convertedDstPath.isEmpty()
                            || (convertedDstPath = StoragePaths.normalizeRelative(activity, FileUtils.getParentPath(convertedDstPath))) == null
                            || convertedDstPath.isEmpty()
                            || convertedDstPath.equals(this.getSettingsName())) {
                        switchFlag = false;
                    } else {
                        // retry with the parent directory
                        encodeUrl = this.buildUrl(activity, convertedDstPath, true);
                        srcFileName = convertedDstPath;
                    }
                }
            }

            // An unrecovered failure sets saveState to -99, sends 5019 and returns null without
            // touching the stored list.
            if (davResourceList == null) {
                this.saveState = -99;
                entryList.clear();

                FileUtils.sendMessage(handler, 5019);
                return null;
            }

            boolean first = false;
            Iterator<DavResource> it = davResourceList.iterator();
            while (it.hasNext()) {
                DavResource davResource = it.next();
                String name = davResource.getName();
                String fileName = FileUtils.joinPath(srcFileName, name);

                if (!first) {
                    // the first entry is skipped
                    first = true;
                } else {
                    try {
                        boolean add = true;
                        // The extension filter applies only to files: directories are always kept,
                        // and an empty filter keeps every file.
                        if (!davResource.isDirectory()) {
                            if (!filter.isEmpty()) {
                                if (!FileUtils.hasExtension(fileName, filter)) {
                                    add = false;
                                }
                            }
                        }
                        if (add) {
                            // Value 0 holds the full path, the deleted flag comes from
                            // isDirectory, start offset and length both hold the size, and both
                            // times come from the modified date. An exception on one resource
                            // drops only that entry.
                            CatalogEntry entry = new CatalogEntry();
                            entry.setValue(0, fileName);
                            entry.setDeleted(davResource.isDirectory());
                            entry.setStartOffset(davResource.getSize());
                            entry.setLength(davResource.getSize());
                            entry.setModifiedTime(davResource.getModified().getTime());
                            entry.setCreatedTime(davResource.getModified().getTime());
                            entryList.add(entry.toString());
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // saveState 1 marks a successful listing. The directory actually listed becomes the
            // current path and the cached list before the entries are written to the storage
            // manager.
            this.saveState = 1;

            this.setCurrentPath(srcFileName);
            this.putListAndReset(activity, srcFileName, entryList);
            StorageHelper.getManager().setStatus(0);
            StorageHelper.getManager().putString("file_list_path", StorageHelper.getManager().getListPath());
            StorageHelper.getManager().putStringList("file_list", entryList);

            GlobalState.setCurrent(0);
            FileUtils.sendMessage(handler, 5001);
            return entryList;
        } catch (Exception e2) {
            // An unexpected exception sets saveState to -99 and replaces the stored list with an
            // empty one, unlike the null-listing path above, which leaves it alone.
            entryList.clear();
            this.saveState = -99;
            entryList.clear();

            // store the cleared entry list
            StorageHelper.getManager().putString("file_list_path", StorageHelper.getManager().getListPath());
            StorageHelper.getManager().putStringList("file_list", entryList);
            return null;
        }
    }

    /**
     * Uploads the local file srcFileName into the remote directory named by the catalog entry in
     * dstFilePath, keeping the local file name; for example, directory D and a local
     * ".../note.txt" give "D/note.txt". A missing local file sets status -3 and returns false.
     */
    @Override
    public boolean downloadChunk(BaseActivity activity, Handler handler, String dstFilePath, String srcFileName, long dstSize) {
        boolean result = true;
        if (dstFilePath == null || dstFilePath.isEmpty()) {
            // A null or empty destination falls back to "/", which must still parse as a catalog
            // entry below.
            dstFilePath = "/";
        }

        GlobalState.setCurrent(-1020);
        setCancelled(false);
        setExpectedLength(1);
        setBytesRead(-1);

        DavClient davClient = client;
        if (davClient == null) {
            return false;
        }
        CatalogEntry entry = CatalogEntry.parse(dstFilePath);
        if (entry == null) {
            return false;
        }
        String remotePath = FileUtils.addTrailingSlash(StoragePaths.toRelativePath(activity, entry.getName())) + FileUtils.getFileName(srcFileName);
        File file = new File(srcFileName);
        if (!file.exists()) {
            GlobalState.setCurrent(-3);
            return false;
        }

        setDisplayName(srcFileName);
        setCancelled(false);
        setExpectedLength(1);
        setBytesRead(-1);

        String encodeUrl = buildUrl(activity, remotePath, true);
        try {
            try {
                GlobalState.setCurrent(-1020);
                setCancelled(false);
                setExpectedLength(1);
                setBytesRead(-1);

                try {
                    // Creates the parent collection of the target URL first; a failure here is
                    // ignored and the upload is attempted anyway.
                    client.makeDirectory(FileUtils.getParentDir(encodeUrl));
                } catch (Exception ex) {
                }

                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                String fileName = FileUtils.getFileName(remotePath);
                String extension = FileUtils.getExtension(fileName);

                // The dot is removed before the lookup. When MimeTypeMap has no type,
                // "application/" followed by the extension is used, for example "application/xyz"
                // for a .xyz file.
                if (extension != null) {
                    if (!extension.isEmpty()) {
                        if (extension.startsWith(".")) {
                            extension = extension.substring(1);
                        }
                    }
                }

                String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
                if (mimeType == null) {
                    mimeType = "application/" + extension;
                }

                client.put(encodeUrl, file, mimeType);

                GlobalState.setCurrent(0);
            } finally {
                setCancelled(false);
            }
        } catch (IOException e3) {
            // On any failure the remote target is deleted so that no partial upload stays on the
            // server, and false is returned; errors from that deleteFile call are ignored.
            result = false;
            try {
                deleteFile(activity, handler, remotePath);
            } catch (Exception ex) {
            }
            isReady(activity);
        } catch (Exception e4) {
            result = false;
            try {
                deleteFile(activity, handler, remotePath);
            } catch (Exception ex) {
            }
            isReady(activity);
        }
        return result;
    }

    /**
     * Creates the DavClient on first use and reuses it afterwards. Login with the account and
     * label is sent only when passive mode is off. Success reports CONNECT_OK; any exception sets
     * loadState to -99 and reports CONNECT_ERROR.
     */
    @Override
    public boolean connect(BaseActivity activity, Handler handler) {
        try {
            GlobalState.setCurrent(-1005);
            waitIdleLoad();
            this.loadState = 0;
            this.saveState = 0;

            if (activity == null) {
                return false;
            }

            setConnecting();

            if (client == null) {
                client = new DavClientImpl();
            }

            if (!getSettings().isPassiveMode()) {
                client.login(getSettings().getAccount(), getSettings().getLabel());
            }

            onConnectResult(ConnectState.CONNECT_OK);

            return true;
        } catch (Exception e2) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);

            return false;
        }
    }

    @Override
    public boolean isReady(Context context) {
        return true;
    }

    @Override
    public boolean isRemoteAllowed(BaseActivity activity) {
        return true;
    }

}

/*
 * Works on files in local storage for the FileCache framework. It lists a directory, or the
 * members of a zip archive, through a shared FileSearch. It copies trees in chunks and posts
 * progress messages to a Handler, deletes trees by several fallback routes, and moves files. Long
 * operations poll the shared FileCache cancel and skip flags between steps, record a code in
 * GlobalState while working and set 0 on success. cacheDir is shared state: findCacheDir sets it
 * and getCacheDir reads it, so listing calls findCacheDir first. The download overrides map to
 * local operations: downloadChunk copies, downloadByUrl moves, downloadFiles deletes and
 * downloadWithHash only checks that a file exists.
 */
package app.onedrive;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import activity.BaseActivity;

import app.archive.ArchiveReader;
import app.settings.AppSettings;
import app.settings.ConflictPolicy;
import app.settings.ListMode;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileSearch;
import app.util.FileType;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.MediaUriResolver;
import app.util.ServerInfo;

import com.alvario.easyview.other.ListHelper;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileCache2 extends FileCache {
    /**
     * Reused by every listing: it is cleared and reconfigured from AppSettings before each
     * directory scan, and cleared again once its results are copied out.
     */
    private final FileSearch listCache;
    /**
     * Copies source to target in 64 KiB chunks. It returns false if the source is missing, a stream
     * cannot open, or the copy is cancelled, skipped or throws. A failure after the output stream
     * opens deletes the partial target.
     */
    private boolean copyFile(BaseActivity baseActivity, Handler handler, File source, File target) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // the target is only removed when the copy loop itself fails
        boolean keepTarget = true;
        try {
            // Error paths leave -1050 set, except -3 for a missing source, -1051 for cancel and -1
            // for skip.
            GlobalState.setCurrent(-1050);
            if (!source.exists()) {
                GlobalState.setCurrent(-3);
                return false;
            }
            this.setBytesRead(0);
            setDisplayName(source.getAbsolutePath());
            // Under the SKIP conflict policy, a target of the same length counts as already
            // copied. The expected length is set so progress reads as complete, and true is
            // returned without opening any stream, with bytes read left at 0.
            if (target.exists()) {
                if (AppSettings.getConflictValue() == ConflictPolicy.SKIP.getValue() && target.length() == source.length()) {
                    this.setExpectedLength(source.length());
                    GlobalState.setCurrent(0);
                    return true;
                }
            }
            inputStream = StorageHelper.openInputStream(baseActivity, source.getAbsolutePath());
            if (inputStream == null) {
                return false;
            }
            outputStream = StorageHelper.openOutputStream2(baseActivity, target.getAbsolutePath());
            if (outputStream == null) {
                return false;
            }
            // From here on, any exit before the final success path deletes target in the finally
            // block. Earlier exits leave an existing target untouched.
            keepTarget = false;
            this.setExpectedLength(source.length());
            // Posted once per file, after the new total is set and before the first chunk; 5063
            // then marks progress inside the loop.
            FileUtils.sendMessage(handler, 5061);
            byte[] buffer = new byte[65536];
            long copied = 0;
            long lastReported = 0;
            int emptyReads = 0;
            do {
                if (FileCache.isCancelled()) {
                    GlobalState.setCurrent(-1051);
                    return false;
                }
                if (FileCache.isSkipped(baseActivity, this)) {
                    GlobalState.setCurrent(-1);
                    return false;
                }
                // Each read is capped by the length taken before the copy, so a source that grows
                // stops at its old size. Example: 100000 bytes are read as 65536, then 34464,
                // after which remaining is 0.
                long toRead;long remaining = this.getExpectedLength() - this.getBytesRead();
                if (remaining <= 0) break;
                if (remaining > 65536) {
                    toRead = 65536;
                } else {
                    toRead = remaining;
                }
                long read = inputStream.read(buffer, 0, (int) toRead);
                // When the stream ends before the expected length, the loop stops and control goes
                // on to the success path.
                if (read < 0) break;
                // give up after too many empty reads in a row
                if (read == 0 && ++emptyReads > 10000) {
                    GlobalState.setCurrent(-1050);
                    return false;
                }
                outputStream.write(buffer, 0, (int) read);
                this.setBytesRead(this.getBytesRead() + read);
                // At most one 5063 message per 32 KiB of progress. With 64 KiB reads every read
                // posts one; with 16384-byte reads every second read does.
                if (this.getBytesRead() - lastReported >= 32768) {
                    lastReported = this.getBytesRead();
                    FileUtils.sendMessage(handler, 5063);
                }
                copied += read;
            } while (copied < this.getExpectedLength());
            // The streams are closed and nulled here so the finally block skips them. keepTarget
            // turns true only after both closes succeed, so a close that throws still removes the
            // target.
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;
            keepTarget = true;
            GlobalState.setCurrent(0);
            return true;
        } catch (Exception e) {
            GlobalState.setCurrent(-1050);
            return false;
        } finally {
            // A close that throws here propagates as IOException, which the method declares, and
            // replaces the boolean result.
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (!keepTarget) {
                try {
                    target.delete();
                } catch (Exception e2) {
                }
            }
        }
    }

    /**
     * The shared settings are reset before the FILE protocol is applied, so values left from
     * earlier use are cleared.
     */
    public FileCache2() {
        this.listCache = new FileSearch();
        this.kind =  ServerInfo.Protocol.FILE;
        this.cacheType = "FILE";
        getSettings().reset();
        getSettings().setProtocol(this.kind);
    }

    /**
     * Copies the path sourcePath into the directory targetDir under its own name, recursing into
     * directories. An empty or unlistable directory succeeds without copying anything. The first
     * failing child stops the whole copy. Cancel and skip are checked before each child.
     */
    private boolean copyTree(BaseActivity baseActivity, Handler handler, String sourcePath, String targetDir) {
        try {
            GlobalState.setCurrent(-1050);
            // Paths are resolved again at every level of recursion, including child paths built
            // from already resolved ones.
            sourcePath = StoragePaths.resolvePath(baseActivity, sourcePath);
            targetDir = StoragePaths.resolvePath(baseActivity, targetDir);
            GlobalState.setCurrent(-1050);
            File source = new File(sourcePath);
            // Example: sourcePath "/a/dir" and targetDir "/c" give "/c/dir". Children then recurse
            // with "/c/dir" as their destination, so "/a/dir/x" lands at "/c/dir/x".
            File target = new File(targetDir, source.getName());
            if (!source.exists()) {
                GlobalState.setCurrent(-3);
                return false;
            }
            if (source.isDirectory()) {
                // list() gives null for an unreadable directory; like an empty array, that case
                // falls through to success.
                String[] names = source.list();
                if (names != null) {
                    for (String name : names) {
                        GlobalState.setCurrent(-1050);
                        if (FileCache.isCancelled()) {
                            GlobalState.setCurrent(-1051);
                            return false;
                        }
                        if (FileCache.isSkipped(baseActivity, this)) {
                            GlobalState.setCurrent(-1);
                            return false;
                        }
                        // Children go in the order list() returns, which the platform does not
                        // promise to sort. A failed child ends the whole copy at once.
                        if (!copyTree(baseActivity, handler, new File(source, name).getPath(), target.getPath())) {
                            return false;
                        }
                    }
                }
            } else {
                GlobalState.setCurrent(-1050);
                // copyTree creates no directory itself; opening the output for targetDir/name is
                // left to copyFile.
                if (!copyFile(baseActivity, handler, source, target)) {
                    return false;
                }
            }
            GlobalState.setCurrent(0);
            return true;
        } catch (Exception e) {
            GlobalState.setCurrent(-1050);
            return false;
        }
    }

    /**
     * Tries deletion routes in order and returns true at the first one that works. The routes are
     * a storage-access document, DocumentFile.fromFile, a MediaStore row matching the path,
     * File.delete, the canonical file, and Context.deleteFile by name. Each success sets
     * GlobalState to 0 and passes the path to addFailedFile. countSkip runs once per call. Any
     * exception ends the attempt with false.
     */
    private boolean removeFile(File file, BaseActivity baseActivity) {
        try {
            countSkip();
            GlobalState.setCurrent(-1030);
            // The result of this first attempt is not checked; the later steps, or the file no
            // longer existing, decide the outcome.
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    DocumentFile documentFile = StorageHelper.resolveFile(file, false, baseActivity);
                    if (documentFile != null) {
                        documentFile.delete();
                    }
                } catch (Exception unused) {
                }
            }
            if (Build.VERSION.SDK_INT >= 19) {
                DocumentFile document = DocumentFile.fromFile(file);
                if (document != null && document.delete()) {
                    GlobalState.setCurrent(0);
                    addFailedFile(file.getAbsolutePath());
                    return true;
                }
                String absolutePath = file.getAbsolutePath();
                Uri mediaUri = MediaUriResolver.findMediaUri(baseActivity, absolutePath);
                if (mediaUri != null) {
                    // Mode 3 combines the read and write URI grant flags; a failure to take a
                    // persistable grant is ignored.
                    baseActivity.grantUriPermission(baseActivity.getPackageName(), mediaUri, 3);
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            baseActivity.getContentResolver().takePersistableUriPermission(mediaUri, 3);
                        } catch (Exception unused2) {
                        }
                    }
                    try {
                        // Deletes by the _data column of the external Files table; more than zero
                        // rows deleted counts as success.
                        if (baseActivity.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{absolutePath}) > 0) {
                            GlobalState.setCurrent(0);
                            addFailedFile(file.getAbsolutePath());
                            return true;
                        }
                    } catch (Exception unused3) {
                    }
                }
            }
            // A file that vanished during the earlier attempts returns false here; removeTree then
            // judges the result by existence.
            if (!file.exists()) {
                return false;
            }
            if (file.delete()) {
                GlobalState.setCurrent(0);
                addFailedFile(file.getAbsolutePath());
                return true;
            } else if (!file.exists()) {
                return false;
            } else {
                try {
                    File canonicalFile = file.getCanonicalFile();
                    if (canonicalFile.delete()) {
                        GlobalState.setCurrent(0);
                        addFailedFile(file.getAbsolutePath());
                        return true;
                    }
                } catch (IOException unused4) {
                }
                // Context.deleteFile looks the name up in the app's private files directory, not
                // at this file's path.
                if (file.exists() && baseActivity.deleteFile(file.getName())) {
                    GlobalState.setCurrent(0);
                    addFailedFile(file.getAbsolutePath());
                    return true;
                }
            }
        } catch (Exception unused5) {
        }
        return false;
    }

    /**
     * Deletes a file, or a directory after its contents, and clears matching history or bookmark
     * entries. Existence decides the result: a removal that fails or throws still returns true
     * once the path is gone, and false while it remains. Cancel and skip are checked on entry and
     * before each child.
     */
    private boolean removeTree(BaseActivity baseActivity, Handler handler, File file) {
        // Taken before deletion because isDirectory() is false once the path is gone, and the
        // bookmark calls need the original kind.
        boolean isDir = file.isDirectory();
        try {
            if (FileCache.isCancelled()) {
                GlobalState.setCurrent(-1031);
                return false;
            } else if (FileCache.isSkipped(baseActivity, this)) {
                GlobalState.setCurrent(-1);
                return false;
            } else {
                GlobalState.setCurrent(-1030);
                if (file.isFile()) {
                    try {
                        setDisplayName(file.getAbsolutePath());
                        FileUtils.sendMessage(handler, 5033);
                        if (removeFile(file, baseActivity)) {
                            GlobalState.setCurrent(0);
                            AppSettings.removeHistory(baseActivity, file.getAbsolutePath(), false);
                            return true;
                        }
                    } catch (Exception unused) {
                    }
                    // removeFile can return false for a file that no longer exists, so existence
                    // decides the result here.
                    if (file.exists()) {
                        return false;
                    }
                    GlobalState.setCurrent(0);
                    AppSettings.removeBookmark(baseActivity, file.getAbsolutePath(), !file.isDirectory(), false);
                    return true;
                }
                // A null listing skips straight to removing the directory itself.
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (FileCache.isCancelled()) {
                            GlobalState.setCurrent(-1031);
                            return false;
                        } else if (FileCache.isSkipped(baseActivity, this)) {
                            GlobalState.setCurrent(-1);
                            return false;
                        }
                        boolean childIsDir = child.isDirectory();
                        String childPath = child.getAbsolutePath();
                        if (childIsDir) {
                            // The result of the subdirectory removal is ignored; the loop goes on,
                            // and the final removeFile of this directory decides the outcome.
                            removeTree(baseActivity, handler, child);
                        } else {
                            setDisplayName(childPath);
                            FileUtils.sendMessage(handler, 5033);
                        }
                        // A child's bookmark or history entry is cleared only when removeFile
                        // reports success.
                        if (removeFile(child, baseActivity)) {
                            if (childIsDir) {
                                AppSettings.removeBookmark(baseActivity, childPath, !childIsDir, false);
                            } else {
                                AppSettings.removeHistory(baseActivity, childPath, false);
                            }
                        }
                    }
                }
                if (removeFile(file, baseActivity)) {
                    GlobalState.setCurrent(0);
                    AppSettings.removeBookmark(baseActivity, file.getAbsolutePath(), !isDir, false);
                    return true;
                }
            }
        } catch (Exception unused2) {
        }
        if (file.exists()) {
            return false;
        }
        GlobalState.setCurrent(0);
        AppSettings.removeBookmark(baseActivity, file.getAbsolutePath(), !isDir, false);
        return true;
    }

    /**
     * Treats each argument as a catalog entry and deletes it through deleteEntries; any exception
     * becomes false.
     */
    @Override
    public boolean downloadFiles(BaseActivity activity, Handler handler, String... urls) {
        try {
            List toDelete = new ArrayList(Arrays.asList(urls));
            return  deleteEntries(activity, handler, toDelete);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Transfers nothing: it clears the cancel flag and returns whether localPath is an existing
     * regular file. The other arguments are unused.
     */
    @Override
    public boolean downloadWithHash(BaseActivity baseActivity, Handler handler, String path, String uri, long length, String localPath, boolean overwrite) {
        boolean found = true;
        FileCache.setCancelled(false);
        File file = new File(localPath);
        if (!(file.exists() && file.isFile())) {
            found = false;
        }
        return found;
    }

    /**
     * Walks up from the resolved anchor and stores the first existing directory in cacheDir. It
     * stops without a match at "/", at an empty or null path, or at a path with no slash, and then
     * joins the settings path with "/". Example: for "/sdcard/a/b.txt" where only "/sdcard/a"
     * exists, cacheDir becomes "/sdcard/a".
     */
    @Override
    public void findCacheDir(BaseActivity activity, String anchor) {
        String path = StoragePaths.resolvePath(activity, anchor);
        while (path != null && !path.isEmpty()) {
            if (!path.equals("/")) {
                if (!path.contains("/")) {
                    break;
                }
                File file = new File(path);
                if (file.exists() && file.isDirectory()) {
                    this.cacheDir = path;
                    return;
                }
                path = FileUtils.getParentPath(FileUtils.stripTrailingSlash(path));
            } else {
                break;
            }
        }
        this.cacheDir = FileUtils.joinPath(getSettings().getPath(), "/");
    }

    /**
     * Resolves uri to a local path and defers to downloadWithHash, so this only checks that the
     * file exists.
     */
    @Override
    public boolean downloadWithSize(BaseActivity activity, Handler handler, String path, String uri, long length, boolean overwrite) {
        return this.downloadWithHash(activity, handler, path, uri, length, StoragePaths.resolvePath(activity, uri), overwrite);
    }

    /**
     * Moves sourcePath to targetPath once the permission check passes; url is unused, and -1006
     * remains after any failure.
     */
    @Override
    public boolean downloadByUrl(BaseActivity baseActivity, Handler handler, String url, String sourcePath, String targetPath) {
        try {
            GlobalState.setCurrent(-1006);
            if (!FileTransferManager.checkPermission(baseActivity)) {
                return false;
            }
            GlobalState.setCurrent(-1006);
            if (FileUtils.moveFile(baseActivity, sourcePath, targetPath)) {
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    /**
     * Removes each parseable entry in order and stops at the first removeTree failure. It then
     * counts the entries whose path is gone; an entry that does not parse is never counted.
     * Example: with three entries, two parsed and removed, goneCount is 2, which is below 3, so
     * the result is false.
     */
    public boolean deleteEntries(BaseActivity activity, Handler handler, List<String> entries) {
        try {
            FileCache.setCancelled(false);
            resetFailures();
            GlobalState.setCurrent(-1030);
            // A null list returns false after the cancel flag and the failures have already been
            // reset.
            if (entries == null) {
                return false;
            }
            if (!FileTransferManager.checkPermission(activity)) {
                return false;
            }
            for (String entry : entries) {
                CatalogEntry catalogEntry = CatalogEntry.parse(entry);
                if (catalogEntry != null) {
                    if (!removeTree(activity, handler, new File(StoragePaths.toRelativePath(activity, catalogEntry.getName())))) {
                        return false;
                    }
                }
            }
            int goneCount = 0;
            for (String entry : entries) {
                CatalogEntry catalogEntry = CatalogEntry.parse(entry);
                if (catalogEntry != null && !new File(StoragePaths.toRelativePath(activity, catalogEntry.getName())).exists()) {
                    goneCount++;
                }
            }
            if (goneCount >= entries.size()) {
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    @Override
    public String getCacheDir() {
        return getCacheDirFor(false);
    }

    /**
     * The thumb flag makes no difference: both getters return cacheDir as last set by findCacheDir
     * or by the zip listing.
     */
    @Override
    public String getCacheDirFor(boolean thumb) {
        return this.cacheDir;
    }

    /**
     * Passes every known extension as the filter.
     */
    @Override
    public List<String> listFiles(BaseActivity baseActivity, Handler handler, String path) {
        return listFilesFiltered(baseActivity, handler, path, FileExtensions.getAllExtensions());
    }

    /**
     * Returns catalog entry strings for cachePath. It returns null when connect fails, when the
     * entry does not parse in list mode, when the scan fails, or when anything throws. In list
     * mode with a handler, an active, non-URI entry naming a zip archive is listed by its members;
     * otherwise the directory is scanned through listCache.
     */
    @Override
    public List<String> listFilesFiltered(BaseActivity activity, Handler handler, String cachePath, String filterText) {
        try {
            if (connect(activity, handler)) {
                GlobalState.setCurrent(-1005);
                // Runs first so that getCacheDir below returns the nearest existing directory of
                // cachePath.
                findCacheDir(activity, cachePath);
                List<String> catalogEntries;
                String dir = StoragePaths.resolvePath(activity, getCacheDir());
                this.listCache.clearResults();
                this.listCache.configure(AppSettings.getShowHidden(), AppSettings.getSortBy(), true, AppSettings.getRecurse());
                if (AppSettings.getListMode() == ListMode.LIST && handler != null) {
                    CatalogEntry entry = CatalogEntry.parse(cachePath);
                    if (entry == null) {
                        return null;
                    }
                    boolean isActive = entry.isActive();
                    // An inactive entry is marked deleted, and its text becomes the new cachePath.
                    entry.setDeleted(!isActive);
                    cachePath = entry.toString();
                    if (isActive && !StoragePaths.isUri(activity, cachePath)) {
                        entry.loadFrom(cachePath);
                        boolean isZip = FileType.fromFileNameLoose(entry.getName()) == FileType.ZIP;
                        String name = entry.getName();
                        cachePath = entry.formatValues(false);
                        // a zip archive is listed by its entries
                        if (isZip && name.equalsIgnoreCase(cachePath)) {
                            ArchiveReader archiveReader = new ArchiveReader();
                            // If the archive does not open, control falls through to the plain
                            // directory scan below.
                            if (archiveReader.openWithPassword(StoragePaths.resolvePath(activity,entry.getName()), FileExtensions.getAllExtensions(), -1)) {
                                catalogEntries = new ArrayList<String>(archiveReader.getFileNames());
                                CatalogEntry archiveEntry = new CatalogEntry();
                                for (int i = 0; i < catalogEntries.size(); i++) {
                                    // archiveEntry is reused, which works because its text is taken
                                    // with toString() on every pass.
                                    archiveEntry.clear();
                                    archiveEntry.loadFrom(entry.getName());
                                    archiveEntry.getValues().add(catalogEntries.get(i));
                                    // Each member's size is stored as the start offset of its
                                    // entry.
                                    archiveEntry.setStartOffset(archiveReader.getFileSize(catalogEntries.get(i)));
                                    catalogEntries.set(i, archiveEntry.toString());
                                }
                                // cacheDir is set to the archive path rather than a directory.
                                this.cacheDir = entry.getName();
                                FileUtils.sortPaths(catalogEntries, AppSettings.getShowHidden(), AppSettings.getSortBy(), true, AppSettings.getRecurse());
                                ListHelper.prepareList(catalogEntries, false);
                                GlobalState.setCurrent(0);
                                return catalogEntries;
                            }
                        }
                    }
                }
                // A path that equals the FILE, FTP or CACHE root (compared in lower case, with a
                // trailing slash) is redirected to the resolved "#SD" storage path, and cacheDir
                // follows it.
                String lowerDir = FileUtils.addTrailingSlash(dir).toLowerCase();
                String fileRoot = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.FILE)).toLowerCase();
                String ftpRoot = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.FTP)).toLowerCase();
                String cacheRoot = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.CACHE)).toLowerCase();
                if (lowerDir.equals(fileRoot) || lowerDir.equals(ftpRoot) || lowerDir.equals(cacheRoot)) {
                    dir = StoragePaths.resolvePath(activity, FileUtils.resolveStoragePath(activity, "#SD"));
                    findCacheDir(activity, StoragePaths.normalizeRelative(activity, dir));
                }
                this.listCache.setSearchMode(AppSettings.getFindType());
                if (!this.listCache.listDirectoryWithFilter(activity,dir,filterText)) {
                    return null;
                }
                findCacheDir(activity, dir);
                // The results are copied before listCache is cleared, so the returned list is kept
                // after clearResults.
                List<String> results = this.listCache.getResults();
                catalogEntries = new ArrayList<>( results);
                results.clear();
                this.listCache.clearResults();
                ListHelper.prepareList(catalogEntries, false);
                GlobalState.setCurrent(0);
                return catalogEntries;
            }
        } catch (Exception unused) {
        }
        return null;
    }

    /**
     * Copies sourcePath into targetDir through copyTree; length is unused.
     */
    @Override
    public boolean downloadChunk(BaseActivity baseActivity, Handler handler, String targetDir, String sourcePath, long length) {
        return copyTree(baseActivity, handler, sourcePath, targetDir);
    }
}

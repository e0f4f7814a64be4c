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

/**
 * Local file system backend. Each operation sets GlobalState's current code as it goes, 0 on
 * success and a negative code on failure, cancel or skip.
 */
public class FileCache2 extends FileCache {
    private final FileSearch listCache;
    /**
     * Copies file to file2 in 64 KiB chunks. It returns false if the source is missing, a stream
     * cannot open, or the copy is cancelled, skipped or throws. A failure after the output stream
     * opens deletes the partial target.
     */
    private boolean copyFile(BaseActivity baseActivity, Handler handler, File file, File file2) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // the target is only removed when the copy loop itself fails
        boolean keepTarget = true;
        try {
            GlobalState.setCurrent(-1050);
            if (!file.exists()) {
                GlobalState.setCurrent(-3);
                return false;
            }
            this.setBytesRead(0);
            setDisplayName(file.getAbsolutePath());
            // Under the SKIP conflict policy, an existing target of the same length counts as
            // already copied and is never read. A target of any other length is overwritten.
            if (file2.exists()) {
                if (AppSettings.getConflictValue() == ConflictPolicy.SKIP.getValue() && file2.length() == file.length()) {
                    this.setExpectedLength(file.length());
                    GlobalState.setCurrent(0);
                    return true;
                }
            }
            inputStream = StorageHelper.openInputStream(baseActivity, file.getAbsolutePath());
            if (inputStream == null) {
                return false;
            }
            outputStream = StorageHelper.openOutputStream2(baseActivity, file2.getAbsolutePath());
            if (outputStream == null) {
                return false;
            }
            // From here on, any exit before the final success path deletes file2 in the finally
            // block. Earlier exits leave an existing target untouched.
            keepTarget = false;
            // The length is taken once from the source, so the loop copies at most that many bytes
            // even if the source grows meanwhile.
            this.setExpectedLength(file.length());
            FileUtils.sendMessage(handler, 5061);
            byte[] bArr = new byte[65536];
            long j = 0;
            long j2 = 0;
            int i = 0;
            do {
                if (FileCache.isCancelled()) {
                    GlobalState.setCurrent(-1051);
                    return false;
                }
                if (FileCache.isSkipped(baseActivity, this)) {
                    GlobalState.setCurrent(-1);
                    return false;
                }
                // Remaining bytes, capped at the buffer size. For a 100000-byte file the first
                // read asks for 65536 bytes and the second for 34464.
                long j3;long j4 = this.getExpectedLength() - this.getBytesRead();
                if (j4 <= 0) break;
                if (j4 > 65536) {
                    j3 = 65536;
                } else {
                    j3 = j4;
                }
                long read = (long) inputStream.read(bArr, 0, (int) j3);
                // End of stream ends the loop. The copy then reports success even if fewer than
                // the expected bytes arrived.
                if (read < 0) break;
                // give up after too many empty reads in a row
                if (read == 0 && ++i > 10000) {
                    GlobalState.setCurrent(-1050);
                    return false;
                }
                outputStream.write(bArr, 0, (int) read);
                this.setBytesRead(this.getBytesRead() + read);
                // Progress message 5063 goes out once at least 32768 bytes have been read since
                // the last one. With full 65536-byte reads, that is every read.
                if (this.getBytesRead() - j2 >= 32768) {
                    j2 = this.getBytesRead();
                    FileUtils.sendMessage(handler, 5063);
                }
                j += read;
            } while (j < this.getExpectedLength());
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
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (!keepTarget) {
                try {
                    file2.delete();
                } catch (Exception e2) {
                }
            }
        }
    }

    public FileCache2() {
        this.listCache = new FileSearch();
        this.kind =  ServerInfo.Protocol.FILE;
        this.cacheType = "FILE";
        getSettings().reset();
        getSettings().setProtocol(this.kind);
    }

    /**
     * Copies the path str into the directory str2 under its own name, recursing into directories.
     * An empty or unlistable directory succeeds without copying anything. The first failing child
     * stops the whole copy. Cancel and skip are checked before each child.
     */
    private boolean copyTree(BaseActivity baseActivity, Handler handler, String str, String str2) {
        try {
            GlobalState.setCurrent(-1050);
            str = StoragePaths.resolvePath(baseActivity, str);
            str2 = StoragePaths.resolvePath(baseActivity, str2);
            GlobalState.setCurrent(-1050);
            File file2 = new File(str);
            // Example: str "/a/dir" and str2 "/c" give "/c/dir". Children then recurse with
            // "/c/dir" as their destination, so "/a/dir/x" lands at "/c/dir/x".
            File file = new File(str2, file2.getName());
            if (!file2.exists()) {
                GlobalState.setCurrent(-3);
                return false;
            }
            if (file2.isDirectory()) {
                String[] names = file2.list();
                if (names != null) {
                    for (String str3 : names) {
                        GlobalState.setCurrent(-1050);
                        if (FileCache.isCancelled()) {
                            GlobalState.setCurrent(-1051);
                            return false;
                        }
                        if (FileCache.isSkipped(baseActivity, this)) {
                            GlobalState.setCurrent(-1);
                            return false;
                        }
                        if (!copyTree(baseActivity, handler, new File(file2, str3).getPath(), file.getPath())) {
                            return false;
                        }
                    }
                }
            } else {
                GlobalState.setCurrent(-1050);
                if (!copyFile(baseActivity, handler, file2, file)) {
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
     * Tries several delete routes in order and returns true on the first that works. A file
     * already absent at the plain-delete stage returns false, so callers check exists()
     * themselves. Every success path passes the path to addFailedFile.
     */
    private boolean removeFile(File file, BaseActivity baseActivity) {
        try {
            countSkip();
            GlobalState.setCurrent(-1030);
            if (Build.VERSION.SDK_INT >= 21) {
                try {
                    DocumentFile resolveFile = StorageHelper.resolveFile(file, false, baseActivity);
                    if (resolveFile != null) {
                        resolveFile.delete();
                    }
                } catch (Exception unused) {
                }
            }
            if (Build.VERSION.SDK_INT >= 19) {
                // A true result from release() counts as deleted without touching the file system
                // directly.
                DocumentFile fromFile = DocumentFile.fromFile(file);
                if (fromFile != null && fromFile.delete()) {
                    GlobalState.setCurrent(0);
                    addFailedFile(file.getAbsolutePath());
                    return true;
                }
                String absolutePath = file.getAbsolutePath();
                Uri findMediaUri = MediaUriResolver.findMediaUri(baseActivity, absolutePath);
                if (findMediaUri != null) {
                    // Flag value 3 combines the read and write URI grant flags.
                    baseActivity.grantUriPermission(baseActivity.getPackageName(), findMediaUri, 3);
                    if (Build.VERSION.SDK_INT >= 21) {
                        try {
                            baseActivity.getContentResolver().takePersistableUriPermission(findMediaUri, 3);
                        } catch (Exception unused2) {
                        }
                    }
                    try {
                        // Deletes the MediaStore row whose _data column equals the absolute path.
                        // Any deleted row counts as success.
                        if (baseActivity.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[]{absolutePath}) > 0) {
                            GlobalState.setCurrent(0);
                            addFailedFile(file.getAbsolutePath());
                            return true;
                        }
                    } catch (Exception unused3) {
                    }
                }
            }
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
                // Context.deleteFile works by bare name inside the app's private files directory
                // only.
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
     * Deletes a file or a directory depth first. The result depends on whether the path is gone at
     * the end: a failure that still leaves the path absent is reported and recorded as a removal.
     */
    private boolean removeTree(BaseActivity baseActivity, Handler handler, File file) {
        // Captured before deletion, because isDirectory() is false once the directory is gone.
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
                    if (file.exists()) {
                        return false;
                    }
                    GlobalState.setCurrent(0);
                    // The file is already gone here, so isDirectory() passes false.
                    AppSettings.removeBookmark(baseActivity, file.getAbsolutePath(), !file.isDirectory(), false);
                    return true;
                }
                File[] listFiles = file.listFiles();
                if (listFiles != null) {
                    for (File file2 : listFiles) {
                        if (FileCache.isCancelled()) {
                            GlobalState.setCurrent(-1031);
                            return false;
                        } else if (FileCache.isSkipped(baseActivity, this)) {
                            GlobalState.setCurrent(-1);
                            return false;
                        }
                        boolean isDir2 = file2.isDirectory();
                        String absolutePath = file2.getAbsolutePath();
                        if (isDir2) {
                            // The recursive result is ignored. Failed children do not stop their
                            // siblings, and only the final removeFile on the parent decides the
                            // outcome.
                            removeTree(baseActivity, handler, file2);
                        } else {
                            setDisplayName(absolutePath);
                            FileUtils.sendMessage(handler, 5033);
                        }
                        // For a subdirectory this is a second delete attempt after the recursive
                        // call. A removal is recorded only when this call itself succeeds.
                        if (removeFile(file2, baseActivity)) {
                            if (isDir2) {
                                AppSettings.removeBookmark(baseActivity, absolutePath, !isDir2, false);
                            } else {
                                AppSettings.removeHistory(baseActivity, absolutePath, false);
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
        // Reached after a failure or exception. The path's absence alone decides success.
        if (file.exists()) {
            return false;
        }
        GlobalState.setCurrent(0);
        AppSettings.removeBookmark(baseActivity, file.getAbsolutePath(), !isDir, false);
        return true;
    }

    @Override
    public boolean downloadFiles(BaseActivity activity, Handler handler, String... urls) {
        try {
            List toDelete = new ArrayList(Arrays.asList(urls));
            return  deleteEntries(activity, handler, toDelete);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean downloadWithHash(BaseActivity baseActivity, Handler handler, String str, String str2, long j, String str3, boolean z) {
        boolean z2 = true;
        FileCache.setCancelled(false);
        File file = new File(str3);
        if (!(file.exists() && file.isFile())) {
            z2 = false;
        }
        return z2;
    }

    @Override
    public void findCacheDir(BaseActivity activity, String str) {
        String resolvePath = StoragePaths.resolvePath(activity, str);
        while (resolvePath != null && !resolvePath.isEmpty()) {
            if (!resolvePath.equals("/")) {
                if (!resolvePath.contains("/")) {
                    break;
                }
                File file = new File(resolvePath);
                if (file.exists() && file.isDirectory()) {
                    this.cacheDir = resolvePath;
                    return;
                }
                resolvePath = FileUtils.getParentPath(FileUtils.stripTrailingSlash(resolvePath));
            } else {
                break;
            }
        }
        this.cacheDir = FileUtils.joinPath(getSettings().getPath(), "/");
    }

    @Override
    public boolean downloadWithSize(BaseActivity activity, Handler handler, String arg1, String arg2, long arg3, boolean arg4) {
        return this.downloadWithHash(activity, handler, arg1, arg2, arg3, StoragePaths.resolvePath(activity, arg2), arg4);
    }

    @Override
    public boolean downloadByUrl(BaseActivity baseActivity, Handler handler, String str, String str2, String str3) {
        try {
            GlobalState.setCurrent(-1006);
            if (!FileTransferManager.checkPermission(baseActivity)) {
                return false;
            }
            GlobalState.setCurrent(-1006);
            if (FileUtils.moveFile(baseActivity, str2, str3)) {
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    /**
     * First pass removes each parseable entry and stops at the first failure. Second pass counts
     * entries whose files no longer exist. Only a full count succeeds, so an unparseable entry
     * makes the result false. An empty list returns true, and a null list returns false.
     */
    public boolean deleteEntries(BaseActivity activity, Handler handler, List<String> list) {
        try {
            FileCache.setCancelled(false);
            resetFailures();
            GlobalState.setCurrent(-1030);
            if (list == null) {
                return false;
            }
            if (!FileTransferManager.checkPermission(activity)) {
                return false;
            }
            for (String str : list) {
                CatalogEntry catalogEntry = CatalogEntry.parse(str);
                if (catalogEntry != null) {
                    if (!removeTree(activity, handler, new File(StoragePaths.toRelativePath(activity, catalogEntry.getName())))) {
                        return false;
                    }
                }
            }
            int i = 0;
            for (String str2 : list) {
                CatalogEntry catalogEntry2 = CatalogEntry.parse(str2);
                if (catalogEntry2 != null && !new File(StoragePaths.toRelativePath(activity, catalogEntry2.getName())).exists()) {
                    i++;
                }
            }
            // Example: for three entries with one unparseable, at most 2 are counted, 2 < 3, and
            // the result is false.
            if (i >= list.size()) {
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

    @Override
    public String getCacheDirFor(boolean z) {
        return this.cacheDir;
    }

    @Override
    public List<String> listFiles(BaseActivity baseActivity, Handler handler, String str) {
        return listFilesFiltered(baseActivity, handler, str, FileExtensions.getAllExtensions());
    }

    @Override
    public List<String> listFilesFiltered(BaseActivity activity, Handler handler, String cachePath, String PathName) {
        try {
            if (connect(activity, handler)) {
                GlobalState.setCurrent(-1005);
                findCacheDir(activity, cachePath);
                List catalogEntries;
                String pathName2 = StoragePaths.resolvePath(activity, getCacheDir());
                this.listCache.clearResults();
                this.listCache.configure(AppSettings.getShowHidden(), AppSettings.getSortBy(), true, AppSettings.getRecurse());
                if (AppSettings.getListMode() == ListMode.LIST && handler != null) {
                    CatalogEntry parse = CatalogEntry.parse(cachePath);
                    if (parse == null) {
                        return null;
                    }
                    boolean isActive = parse.isActive();
                    parse.setDeleted(!isActive);
                    cachePath = parse.toString();
                    if (isActive && !StoragePaths.isUri(activity, cachePath)) {
                        parse.loadFrom(cachePath);
                        boolean z = FileType.fromFileNameLoose(parse.getName()) == FileType.ZIP;
                        String name = parse.getName();
                        cachePath = parse.formatValues(false);
                        // a zip archive is listed by its entries
                        if (z && name.equalsIgnoreCase(cachePath)) {
                            ArchiveReader archiveReader = new ArchiveReader();
                            if (archiveReader.openWithPassword(StoragePaths.resolvePath(activity,parse.getName()), FileExtensions.getAllExtensions(), -1)) {
                                // Each archive entry becomes a catalog entry of the archive path
                                // plus the entry name, with the entry's size stored as its start
                                // offset. cacheDir then points at the archive.
                                catalogEntries = new ArrayList<String>(archiveReader.getFileNames());
                                CatalogEntry parse2 = new CatalogEntry();
                                for (int i = 0; i < catalogEntries.size(); i++) {
                                    // parse2 is reused, which works because its text is taken with
                                    // toString() on every pass.
                                    parse2.clear();
                                    parse2.loadFrom(parse.getName());
                                    parse2.getValues().add((String) catalogEntries.get(i));
                                    parse2.setStartOffset(archiveReader.getFileSize((String) catalogEntries.get(i)));
                                    catalogEntries.set(i, parse2.toString());
                                }
                                this.cacheDir = parse.getName();
                                FileUtils.sortPaths(catalogEntries, AppSettings.getShowHidden(), AppSettings.getSortBy(), true, AppSettings.getRecurse());
                                ListHelper.prepareList(catalogEntries, false);
                                GlobalState.setCurrent(0);
                                return catalogEntries;
                            }
                        }
                    }
                }
                // The trailing slash and lower case make "/Root" and "/root/" compare equal.
                String lowerCase = FileUtils.addTrailingSlash(pathName2).toLowerCase();
                String fileRoot = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.FILE)).toLowerCase();
                String ftpRoot = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.FTP)).toLowerCase();
                String cacheRoot = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.CACHE)).toLowerCase();
                // A directory equal to the FILE, FTP or CACHE special root is listed from the
                // "#SD" storage path instead.
                if (lowerCase.equals(fileRoot) || lowerCase.equals(ftpRoot) || lowerCase.equals(cacheRoot)) {
                    pathName2 = StoragePaths.resolvePath(activity, FileUtils.resolveStoragePath(activity, "#SD"));
                    findCacheDir(activity, StoragePaths.normalizeRelative(activity, pathName2));
                }
                this.listCache.setSearchMode(AppSettings.getFindType());
                if (!this.listCache.listDirectoryWithFilter(activity,pathName2,PathName)) {
                    return null;
                }
                findCacheDir(activity, pathName2);
                List results = this.listCache.getResults();
                // The copy is taken before results.clear() empties the list it came from.
                catalogEntries = new ArrayList( results);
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

    @Override
    public boolean downloadChunk(BaseActivity baseActivity, Handler handler, String str, String str2, long j) {
        return copyTree(baseActivity, handler, str2, str);
    }
}

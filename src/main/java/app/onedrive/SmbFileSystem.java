/*
 * Gives the app's file cache a backend on an SMB server through the smbj library. It covers
 * listing the server's shares and folders, copying remote files to local storage, uploading local
 * files, renaming, and deleting. Catalog paths have the form "settingsName/share/path", and
 * splitSharePath turns each one into a share name plus a path inside that share. One client,
 * connection, session and open share are kept in fields and reused until the server URL or account
 * changes or an error occurs. On an error, isReady closes all of them so that the next connect
 * builds them again. Progress and outcome go out as GlobalState status codes and handler messages.
 */
package app.onedrive;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import activity.BaseActivity;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;
import app.util.ShuffledListCache;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import com.alvario.easyview.other.ListHelper;

import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.msfscc.fileinformation.FileRenameInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.protocol.commons.EnumWithValue;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskEntry;
import com.hierynomus.smbj.share.DiskShare;
import com.rapid7.client.dcerpc.mssrvs.ServerService;
import com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0;
import com.rapid7.client.dcerpc.transport.SMBTransportFactories;

public class SmbFileSystem extends FileCache {
    /**
     * Created once by ensureClient and kept for the object's lifetime. Each connect call reuses it
     * to open new connections.
     */
    private SMBClient smbClient;
    /**
     * The share opened most recently. openShare replaces it, and several methods also assign its
     * return value here, so at most one share is open at any time.
     */
    private DiskShare share;
    /**
     * The server connection. It is null whenever isReady has torn the connection down.
     */
    private Connection client;
    /**
     * The authenticated session on client. It is used both to connect shares and to enumerate them
     * over SRVSVC.
     */
    private Session session;
    /**
     * Serialized CatalogEntry strings for the shares found at the server root. Both isReady and a
     * change of connection key clear it.
     */
    private final List<String> listedPaths = new ArrayList<>();
    /**
     * The share part of the configured settings path. Both setShareName and splitSharePath
     * overwrite it, the latter clearing it when given an empty path.
     */
    private String shareName = "";
    /**
     * Holds "url#account" from the last fully successful connect. A different key makes connect
     * discard every open handle and cached key.
     */
    private String connectionKey = "";
    /**
     * Holds "settingsName/share" for the share held in the share field. openShare compares it to
     * decide whether that share can be reused.
     */
    private String sharePathKey = "";

    /**
     * The SMB client is built eagerly here, so connect only has to open a connection. For example,
     * cacheName becomes "easyview.ftp.cache.SMB".
     */
    public SmbFileSystem() {
        super();
        kind = ServerInfo.Protocol.SMB;
        cacheType = "SMB";
        cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(kind);
        smbClient = ensureClient();
    }

    /**
     * Result of splitSharePath. share holds the first path segment and path holds the rest with no
     * leading slash. Both stay empty for an empty input.
     */
    public static class SharePath {
        public String share = "";
        public String path = "";
    }

    /**
     * Reduces a catalog name to "share/path" form. Both the name and the settings name go through
     * StoragePaths.resolvePath, and the resolved base prefix is removed. A parent equal to the
     * settings name is dropped, along with any leading slash. For example, with a resolved base
     * "srv", the name "srv/music/a.mp3" loses the prefix to "/music/a.mp3" and ends as
     * "music/a.mp3". If anything throws, the path is returned as far as it was resolved.
     */
    private String resolvePath2(BaseActivity activity, String name) {
        String path = name;
        try {
            String base = StoragePaths.resolvePath(activity, getSettings().getName());
            path = StoragePaths.resolvePath(activity, path);
            if (path.startsWith(base)) {
                path = path.substring(base.length());
            }
            path = FileUtils.stripTrailingSlash(path);
            String parent = FileUtils.getParentDir(path);
            String fileName = FileUtils.getFileName(path);
            // Handles a name that still carries the settings name as its only parent. Dropping
            // that parent leaves just the share name.
            if (parent.equals(getSettings().getName())) {
                parent = "";
            }
            String joined = FileUtils.joinPath(parent, fileName);
            // splitSharePath looks for the first '/' only at index above zero, so a leading slash
            // has to go here.
            if (joined.startsWith("/")) {
                joined = joined.substring("/".length());
            }
            return FileUtils.stripTrailingSlash(joined);
        } catch (Exception ignored) {
            return path;
        }
    }

    /**
     * Linear scan over listedPaths that parses each stored entry. It returns the first index whose
     * name matches, or -1.
     */
    private int indexOfEntry(String name, boolean caseInsensitive) {
        for (int i = 0; i < listedPaths.size(); ++i) {
            CatalogEntry entry = CatalogEntry.parse(listedPaths.get(i));
            if (caseInsensitive) {
                if (name.equalsIgnoreCase(entry.getName())) {
                    return i;
                }
            } else if (name.equals(entry.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the client only when none exists. A failure in the builder leaves the field null, and
     * connect checks for that.
     */
    private SMBClient ensureClient() {
        try {
            if (smbClient == null) {
                // connect, read and write timeouts in milliseconds, no session timeout
                SmbConfig config = SmbConfig.builder()
                        .withTimeout(10000L, TimeUnit.MILLISECONDS)
                        .withReadTimeout(10000L, TimeUnit.MILLISECONDS)
                        .withWriteTimeout(30000L, TimeUnit.MILLISECONDS)
                        .withSoTimeout(0L, TimeUnit.SECONDS)
                        .build();
                smbClient = new SMBClient(config);
            }
        } catch (Exception ignored) {
        }
        return smbClient;
    }

    /**
     * Enumerates the server's shares over the SRVSVC pipe of the current session. Each share
     * becomes an entry "settingsName/share" with the deleted flag set, the same flag listFiles
     * uses for directories. It returns true whenever a client and session exist, even if the
     * enumeration itself threw. It returns false when either is missing, and also on an outer
     * error, after resetting the connection.
     */
    private boolean loadShares(BaseActivity activity, Handler handler) {
        try {
            listedPaths.clear();
            if (client != null) {
                if (session != null) {
                    ServerService shareEnumerator = new ServerService(SMBTransportFactories.SRVSVC.getTransport(session));
                    try {
                        List<NetShareInfo0> shares = shareEnumerator.getShares0();
                        if (shares != null) {
                            for (NetShareInfo0 sh : shares) {
                                CatalogEntry eo = CatalogEntry.parse(getSettingsName() + "/" + sh.getNetName());
                                if (eo == null) {
                                    continue;
                                }
                                eo.setDeleted(true);
                                listedPaths.add(eo.toString());
                            }
                        }
                        // Caches the share list under the bare settings name. A later
                        // getCachedList on the server root then returns the shares.
                        putListAndReset(activity, getSettingsName(), listedPaths);
                    } catch (Exception ignored) {
                    }
                    // With no shares listed, a configured share name that is not among them is
                    // cleared.
                    if (listedPaths.size() == 0 && !shareName.isEmpty() && findEntryIndex(shareName) < 0) {
                        shareName = "";
                    }
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } catch (Exception ignored) {
            listedPaths.clear();
            isReady(activity);
            return false;
        }
    }

    /**
     * Tries an exact match first and falls back to a case-insensitive one. For example, "Music"
     * still finds a listed "music" when no exact "Music" exists.
     */
    private int findEntryIndex(String name) {
        int index = indexOfEntry(name, false);
        if (index >= 0) {
            return index;
        }
        return indexOfEntry(name, true);
    }

    /**
     * API level 19 is Android 4.4.
     */
    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Tears the connection down from the inside out: the share first, then the session, then the
     * connection. Each is nulled, with close errors ignored, and the share list is cleared. The
     * method always returns true. Every failure path in this class calls it so that the next
     * connect starts from scratch.
     */
    @Override
    public boolean isReady(Context context) {
        listedPaths.clear();
        if (share != null) {
            try {
                share.close();
            } catch (Exception ignored) {
            }
            share = null;
        }
        if (session != null) {
            try {
                session.close();
            } catch (Exception ignored) {
            }
            session = null;
        }
        if (client != null) {
            try {
                client.close();
            } catch (Exception ignored) {
            }
            client = null;
        }
        return true;
    }

    /**
     * Wraps the given paths in a list and returns the result of deleteEntries for them.
     */
    @Override
    public boolean downloadFiles(BaseActivity activity, Handler handler, String... files) {
        try {
            List<String> paths = new ArrayList<>(Arrays.asList(files));
            return deleteEntries(activity, handler, paths);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies the remote file named by filePath to the local file named by the md5 argument, which
     * is parsed as an entry whose name is the local path. A local file whose size matches the
     * cached remote listing is kept as it is. Otherwise the file streams in 64 KiB reads, with
     * cancel and skip checks before each read. The local file is removed on any result other than
     * success.
     */
    @Override
    public boolean downloadWithHash(BaseActivity activity, Handler handler, String outPath, String filePath, long length, String md5, boolean useOfflineCache) {
        GlobalState.setCurrent(-1010);
        FileCache.setCancelled(false);
        saveState = 0;
        enabled = false;
        lastPath = "";

        CatalogEntry eo2 = CatalogEntry.parse(md5);
        if (eo2 == null) {
            return false;
        }

        File f = new File(eo2.getName());
        boolean exists = f.exists();

        // an existing local copy of the same size is kept, otherwise it is replaced
        if (exists) {
            if (f.isFile()) {
                try {
                    long ln = f.length();
                    CatalogEntry eo = CatalogEntry.parse(filePath);
                    if (eo != null) {
                        // The remote parent's cached listing supplies the expected size. For
                        // example, with a 1000-byte local file and a listed length of 1000, the
                        // file is only touched and the method returns true. With a listed length
                        // of 1200, length becomes 1200 and the local file is deleted before the
                        // transfer.
                        SharePath sp = splitSharePath(activity, eo.getName());
                        String parent = FileUtils.joinPath(getSettingsName(), sp.share);
                        parent = FileUtils.joinPath(parent, sp.path);
                        parent = FileUtils.stripTrailingSlash(FileUtils.getParentDir(parent));
                        List<String> files = getCachedList(activity, parent);
                        if (files != null) {
                            int index = indexOfPath(activity, files, FileUtils.joinPath(FileUtils.joinPath(getSettingsName(), sp.share), sp.path));
                            if (index >= 0) {
                                eo = CatalogEntry.parse(files.get(index));
                                if (eo != null && ln == eo.getLength()) {
                                    // Touching the modification time marks the local copy as
                                    // freshly used without transferring anything.
                                    f.setLastModified(System.currentTimeMillis());
                                    GlobalState.setCurrent(0);
                                    return true;
                                } else if (eo != null) {
                                    length = eo.getLength();
                                }
                                try {
                                    f.delete();
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }

        boolean ok = false;
        InputStream in = null;
        OutputStream out = null;
        com.hierynomus.smbj.share.File remote = null;
        try {
            CatalogEntry eo3 = CatalogEntry.parse(filePath);
            SharePath sharePath = splitSharePath(activity, eo3 != null ? eo3.getName() : filePath);
            String fullPath = FileUtils.joinPath(getSettingsName(), sharePath.share);
            fullPath = FileUtils.joinPath(fullPath, sharePath.path);

            // An empty share means the path names the server root, which has no file to read.
            if (sharePath.share.isEmpty()) {
                return false;
            }

            share = openShare(activity, sharePath.share);
            if (share == null) {
                return false;
            }

            try {
                GlobalState.setCurrent(-1010);
                FileCache.setCancelled(false);
                String path = sharePath.path;
                // Clamps the expected length to at least 1. A zero-byte file is then announced
                // with length 1.
                if (length <= 1) {
                    length = 1;
                }
                GlobalState.setCurrent(-1010);
                FileCache.setCancelled(false);
                setDisplayName(filePath);
                setBytesRead(0);
                setExpectedLength(length);
                FileUtils.sendMessage(handler, 5041);

                // FILE_OPEN only opens an existing file. A missing file throws, and the outer
                // catch resets the connection.
                remote = share.openFile(path, EnumSet.of(AccessMask.GENERIC_READ), null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, null);
                in = remote.getInputStream();
                if (in == null) {
                    return false;
                }

                out = StorageHelper.openOutputStream2(activity, md5);
                if (out == null) {
                    return false;
                }

                long total = 0;
                long lastProgressBytes = 0;
                // Progress is sent after at least 16 KiB since the last message. For example,
                // reads of 10 KiB and then 8 KiB send one message at 18 KiB, and every full 64 KiB
                // read sends one.
                byte[] buf = new byte[64 * 1024];
                int len;
                while (true) {
                    // Returning here still runs the finally block, which closes the streams and
                    // deletes the partial local file.
                    if (FileCache.isCancelled()) {
                        GlobalState.setCurrent(-1011);
                        return false;
                    }
                    if (FileCache.isSkipped(activity, this)) {
                        GlobalState.setCurrent(-1);
                        return false;
                    }
                    len = in.read(buf);
                    if (len < 0) break;
                    // A zero-byte read neither writes nor advances the total.
                    if (len == 0) continue;
                    out.write(buf, 0, len);
                    total += len;
                    setBytesRead(total);
                    if (total - lastProgressBytes >= 16 * 1024) {
                        FileUtils.sendMessage(handler, 5043);
                        lastProgressBytes = total;
                    }
                }
                GlobalState.setCurrent(0);
                ok = true;
                return true;
            } finally {
                // Closes the input stream, then the output stream, then the remote handle, each
                // ignoring its own close error.
                FileCache.setCancelled(false);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception ignored) {
                    }
                }
                if (remote != null) {
                    try {
                        remote.close();
                    } catch (Exception ignored) {
                    }
                }
                // Every return except the successful one leaves ok false. This includes cancel,
                // skip and a null stream, and in each case the file at md5 is removed.
                if (!ok) {
                    f = new File(md5);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        } catch (Exception ignored) {
            // Any error, including a failed open, resets the connection.
            isReady(activity);
            return false;
        }
    }

    /**
     * Normalizes the path and makes it the current directory through setCurrentPath, which
     * rewrites cacheDir.
     */
    @Override
    public void findCacheDir(BaseActivity activity, String currentPath) {
        currentPath = StoragePaths.normalizeRelative(activity, currentPath);
        setCurrentPath(currentPath);
    }

    /**
     * Uses filePath resolved by StoragePaths.resolvePath as the local target that downloadWithHash
     * receives in its md5 argument.
     */
    @Override
    public boolean downloadWithSize(BaseActivity activity, Handler handler, String outPath, String filePath, long length, boolean useOfflineCache) {
        String filePath2 = StoragePaths.resolvePath(activity, filePath);
        return downloadWithHash(activity, handler, outPath, filePath, length, filePath2, useOfflineCache);
    }

    /**
     * Finds the neighbour of filePath in the listing of its parent folder. That listing comes from
     * the cache, or from the server when nothing is cached and isCancelled is false.
     * useOfflineCache selects the direction: true walks forward and false walks backward. The
     * result is the neighbour's serialized entry, or "" when there is none, with a status code
     * telling which end was reached.
     */
    @Override
    public String resolveFile(BaseActivity activity, Handler handler, String filePath, String outPath, boolean useOfflineCache, boolean isCancelled, boolean isSkipped) {
        try {
            GlobalState.setCurrent(-1);
            List<String> files;

            CatalogEntry eo = CatalogEntry.parse(filePath);
            if (eo == null) {
                return "";
            }
            SharePath sharePath = splitSharePath(activity, eo.getName());
            String fullPath = FileUtils.joinPath(getSettingsName(), sharePath.share);
            fullPath = FileUtils.joinPath(fullPath, sharePath.path);
            String cacheDir = FileUtils.getParentDir(fullPath);

            GlobalState.setCurrent(-1005);
            files = getCachedList(activity, cacheDir);
            // isCancelled here only prevents fetching a listing that is not cached.
            if ((files == null) && !isCancelled) {
                files = listFiles(activity, handler, cacheDir);
            }

            if (files == null) {
                return "";
            }

            GlobalState.setCurrent(-3);
            if (files.size() == 0) {
                return "";
            }

            // When isSkipped is true, a per-folder shuffled order from ShuffledListCache is used.
            // Otherwise any stored shuffle is dropped and the list is sorted, ascending when the
            // sort mode is 0.
            if (isSkipped) {
                List<String> shuffled = ShuffledListCache.shuffleStrings(cacheDir, files);
                files = shuffled;
            } else {
                ShuffledListCache.removeEntry(cacheDir);
                boolean ascending = (AppSettings.getSortMode() == 0);
                ListHelper.sort(files, ascending);
            }
            int index = indexOfPath(activity, files, fullPath);
            if (index < 0) {
                return "";
            }
            // walk forward or backward to the next entry that is not a directory
            String nextFile = "";
            // Directory entries carry the deleted flag and are passed over. For example, in [a,
            // dir, b] a forward step from a skips dir and returns b. A backward step from a finds
            // nothing and sets status -10.
            int nextIndex = useOfflineCache ? index + 1 : index - 1;
            while (nextIndex >= 0 && nextIndex < files.size()) {
                CatalogEntry entry = CatalogEntry.parse(files.get(nextIndex));
                if (entry != null && !entry.isDeleted()) {
                    nextFile = files.get(nextIndex);
                    break;
                }
                nextIndex += useOfflineCache ? 1 : -1;
            }
            if (nextFile.isEmpty()) {
                if (!useOfflineCache) {
                    GlobalState.setCurrent(-10);
                } else {
                    GlobalState.setCurrent(-11);
                }
                return "";
            }
            GlobalState.setCurrent(0);
            return nextFile;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Renames sourcePath to the path part of newName within the source's share, since the share
     * part of newName is discarded. Three attempts run in order. The first sets rename information
     * with replace, for files only. The second does the same without replace. The third renames
     * through an opened handle. The first two count as success once the new name can be looked up.
     */
    @Override
    public boolean downloadByUrl(BaseActivity activity, Handler handler, String sourcePath, String targetPath, String newName) {
        String srcPath;
        boolean isDir;
        try {
            GlobalState.setCurrent(-1000);
            CatalogEntry eo = CatalogEntry.parse(sourcePath);
            if (eo == null) {
                return false;
            }
            // Connecting first makes the later file-information calls run on a live session.
            if (!connect(activity, handler)) {
                return false;
            }
            SharePath sharePath = splitSharePath(activity, eo.getName());
            share = openShare(activity, sharePath.share);
            if (share == null) {
                return false;
            }

            GlobalState.setCurrent(-1006);
            srcPath = sharePath.path;
            // The new name is the target's path in the share, so a move into another folder of
            // the share moves the entry there.
            newName = splitSharePath(activity, newName).path;

            if (srcPath.startsWith("/")) {
                srcPath = srcPath.substring("/".length());
            }

            if (newName.startsWith("/")) {
                newName = newName.substring("/".length());
            }

            // Whether the source is a directory decides whether the replacing rename is tried and
            // which create options the fallback handle uses.
            isDir = share.getFileInformation(srcPath).getStandardInformation().isDirectory();
        } catch (Exception ignored) {
            isReady(activity);
            return false;
        }

        // rename through file information, replacing an existing target first for files
        if (!isDir) {
            try {
                // true replaces an existing target with the same name.
                FileRenameInformation meta = new FileRenameInformation(true, 0L, newName);
                share.setFileInformation(srcPath, meta);
                // A lookup that throws is caught and leads on to the next attempt.
                if (share.getFileInformation(newName) != null) {
                    GlobalState.setCurrent(0);
                    return true;
                }
                if (share.fileExists(newName)) {
                    GlobalState.setCurrent(0);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        try {
            // The non-replacing rename, which directories reach directly.
            FileRenameInformation meta = new FileRenameInformation(false, 0L, newName);
            share.setFileInformation(srcPath, meta);
            if (share.getFileInformation(newName) != null) {
                GlobalState.setCurrent(0);
                return true;
            }
            if (share.fileExists(newName)) {
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception ignored) {
        }

        // fall back to renaming through an opened handle
        try {
            EnumSet<AccessMask> access = EnumSet.of(
                    AccessMask.SYNCHRONIZE,
                    AccessMask.GENERIC_ALL,
                    AccessMask.GENERIC_WRITE,
                    AccessMask.DELETE,
                    AccessMask.FILE_DELETE_CHILD
            );
            EnumSet<FileAttributes> attributes = EnumSet.of(
                    FileAttributes.FILE_ATTRIBUTE_DIRECTORY, FileAttributes.FILE_ATTRIBUTE_NORMAL, FileAttributes.FILE_ATTRIBUTE_ARCHIVE
            );
            // FILE_DIRECTORY_FILE or FILE_NON_DIRECTORY_FILE makes the open match the kind of
            // entry found earlier. FILE_OPEN_IF opens the entry, or creates it when absent.
            EnumSet<SMB2CreateOptions> co = isDir ? EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE) : EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);
            DiskEntry entry = share.open(
                    srcPath,
                    access,
                    attributes,
                    SMB2ShareAccess.ALL,
                    SMB2CreateDisposition.FILE_OPEN_IF,
                    co
            );
            if (entry != null) {
                try {
                    entry.rename(newName);
                    GlobalState.setCurrent(0);
                    return true;
                } catch (Exception e) {
                    // A second rename after the first throws. If it throws too, the finally block
                    // closes the handle and the outer catch returns false.
                    entry.rename(newName);
                } finally {
                    try {
                        entry.close();
                    } catch (Exception ignored) {
                    }
                }
            }
            GlobalState.setCurrent(0);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Removes each listed entry from its share. Entries with the deleted flag, which marks
     * directories here, go through a recursive rmdir, and all other entries through rm. An entry
     * that is a bare share with no path inside it is skipped. A share that cannot be opened stops
     * the loop with false, leaving earlier removals done.
     */
    public boolean deleteEntries(BaseActivity activity, Handler handler, List<String> files) {
        try {
            FileCache.setCancelled(false);
            // Resets the count that is read after the loop.
            resetFailures();
            GlobalState.setCurrent(-1030);

            if (files == null || files.size() == 0) {
                return false;
            }

            GlobalState.setCurrent(-1000);
            FileUtils.sendMessage(handler, 5031);

            GlobalState.setCurrent(-1030);
            for (String filePath : files) {
                CatalogEntry eo = CatalogEntry.parse(filePath);
                if (eo == null) {
                    continue;
                }

                boolean isDir = eo.isDeleted();
                SharePath sharePath = splitSharePath(activity, eo.getName());
                String path = sharePath.path;
                // openShare reuses the open share when consecutive entries live in the same share.
                share = openShare(activity, sharePath.share);
                if (share == null) {
                    return false;
                }

                if (path.isEmpty()) {
                    continue;
                }
                try {
                    if (isDir) {
                        // The recursive flag removes the folder together with its contents.
                        share.rmdir(path, true);
                    } else {
                        share.rm(path);
                    }
                    // Reached only when the removal did not throw. The entry is recorded here, and
                    // a count above zero after the loop makes the method return true.
                    addFailedFile(filePath);
                } catch (Exception ignored) {
                }
            }
            if (getFailCount() > 0) {
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception ignored) {
            isReady(activity);
        }
        return false;
    }

    /**
     * Splits a resolved name at its first '/'. For example, "music/albums/x.mp3" gives share
     * "music" and path "albums/x.mp3", while "music" alone gives share "music" and an empty path.
     * An empty result also clears the shareName field.
     */
    public SharePath splitSharePath(BaseActivity activity, String fullName) {
        SharePath fp = new SharePath();
        String path = resolvePath2(activity, fullName);

        if (path == null || path.isEmpty()) {
            shareName = "";
            return fp;
        }

        fp.share = path;
        fp.path = "";
        int separator = path.indexOf('/');
        if (separator > 0) {
            fp.share = path.substring(0, separator);
            fp.path = path.substring(separator + 1);
        }
        return fp;
    }

    /**
     * Returns a connected DiskShare for shareName, connecting to the server first when needed. The
     * open share is kept when it is still connected and its key "settingsName/share" equals
     * sharePathKey. Otherwise it is closed and a new one is connected. Any error clears the key,
     * tears the connection down and returns null. The result is also stored in the share field.
     */
    public DiskShare openShare(BaseActivity activity, String shareName) {
        if (shareName == null || shareName.isEmpty()) {
            return null;
        }

        try {
            if (!connect(activity, null)) {
                return null;
            }

            if (client == null || session == null) {
                return null;
            }

            if ((share != null) && !share.isConnected()) {
                share.close();
                share = null;
            }

            String key = FileUtils.joinPath(getSettingsName(), shareName);
            if ((share != null) && !sharePathKey.isEmpty() && sharePathKey.equals(key)) {
                sharePathKey = key;
                return share;
            }

            if (share != null) {
                try {
                    share.close();
                } catch (Exception ignored) {
                }
                share = null;
            }
            // A share that is not a disk share fails this cast and ends up in the catch.
            share = (DiskShare) session.connectShare(shareName);
            sharePathKey = key;
            return share;
        } catch (Exception ignored) {
            sharePathKey = "";
            isReady(activity);
            return null;
        }
    }

    /**
     * Builds cacheDir from the settings path only when it is empty, and otherwise returns it
     * unchanged. The null activity is passed to splitSharePath, and any exception inside
     * resolvePath2 leaves the name as given.
     */
    @Override
    public String getDisplayName() {
        if ((cacheDir == null) || cacheDir.isEmpty()) {
            SharePath sp = splitSharePath(null, FileUtils.joinPath(getSettingsName(), getSettings().getPath()));
            cacheDir = FileUtils.joinPath(getSettingsName(), sp.share);
            cacheDir = FileUtils.joinPath(cacheDir, sp.path);
        }
        return cacheDir;
    }

    /**
     * Keeps only the share segment. For example, a settings path "music/albums" sets shareName to
     * "music".
     */
    public void setShareName(BaseActivity activity, String shareName) {
        SharePath sp = splitSharePath(activity, FileUtils.joinPath(getSettingsName(), shareName));
        this.shareName = sp.share;
    }

    /**
     * includePath does not affect the result.
     */
    @Override
    public String getCacheDirFor(boolean includePath) {
        return cacheDir;
    }

    /**
     * Tests the directory bit in the raw attribute mask.
     */
    public boolean isDirectoryAttr(long attrs) {
        return EnumWithValue.EnumUtils.isSet(attrs, FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
    }

    /**
     * Resolves the name without an activity and prefixes the settings name to form cacheDir.
     */
    public void setCurrentPath(String name) {
        name = resolvePath(null, name);
        cacheDir = FileUtils.joinPath(getSettings().getName(), name);
    }

    /**
     * Lists with every known extension, so all files pass the filter.
     */
    @Override
    public List<String> listFiles(BaseActivity activity, Handler handler, String baseDir) {
        return listFilesFiltered(activity, handler, baseDir, FileExtensions.getAllExtensions());
    }

    /**
     * Lists a folder and returns serialized entries. At the server root, with an empty share, it
     * returns a copy of the share list. Otherwise it lists the requested path, or the nearest
     * parent that can be listed. It caches the result under the folder that answered and returns
     * it. It returns null when nothing could be listed or on an error, after resetting the
     * connection.
     */
    @Override
    public List<String> listFilesFiltered(BaseActivity activity, Handler handler, String baseDir, String extensions) {
        try {
            GlobalState.setCurrent(-1005);

            FileUtils.sendMessage(handler, 5003);

            SharePath sharePath = splitSharePath(activity, baseDir);
            String def = getSettingsName();
            findCacheDir(activity, def);

            if (sharePath.share.isEmpty()) {
                return new ArrayList<>(listedPaths);
            }

            GlobalState.setCurrent(-1000);
            share = openShare(activity, sharePath.share);
            if (share == null) {
                return new ArrayList<>(listedPaths);
            }

            GlobalState.setCurrent(-1005);
            findCacheDir(activity, def);

            getDisplayName();

            // step up to the nearest parent that can be listed
            List<FileIdBothDirectoryInformation> entries = null;
            String subPath = sharePath.path;
            while (entries == null) {
                try {
                    entries = share.list(subPath);
                } catch (Exception ignored) {
                }
                if (entries != null) {
                    break;
                }
                // Steps up one level per failure. For example, "a/b/c" tries "a/b" and then "a".
                // The walk stops when the parent is empty or unchanged, so the share root is
                // listed only when the requested path was empty from the start.
                String parentPath = FileUtils.stripTrailingSlash(FileUtils.getParentPath(subPath));
                if (parentPath.isEmpty() || parentPath.equalsIgnoreCase(subPath)) {
                    break;
                }
                subPath = parentPath;
            }

            String basePath = FileUtils.joinPath(getSettingsName(), sharePath.share);
            // Built from the subPath that answered, so the entry paths and the cache key match the
            // folder that was really listed.
            basePath = FileUtils.joinPath(basePath, subPath);
            findCacheDir(activity, basePath);
            if (entries != null) {
                List<String> result = new ArrayList<>();

                for (FileIdBothDirectoryInformation fd : entries) {
                    String name = fd.getFileName();
                    if (name.equals(".") || name.equals("..")) {
                        continue;
                    }

                    boolean isDir = isDirectoryAttr(fd.getFileAttributes());
                    // Only files are filtered. Directories are always kept, and an empty extension
                    // list keeps everything.
                    if (!isDir && !extensions.isEmpty() && !FileUtils.hasExtension(name, extensions)) {
                        continue;
                    }

                    String entryPath = FileUtils.joinPath(basePath, name);
                    long size = fd.getEndOfFile();

                    CatalogEntry eo = CatalogEntry.parse(entryPath);
                    if (eo == null) {
                        continue;
                    }

                    // Both the start offset and the length take the file size, and the creation
                    // time also takes the last write time.
                    eo.setStartOffset(size);
                    eo.setLength(size);
                    eo.setModifiedTime(fd.getLastWriteTime().toEpochMillis());
                    eo.setCreatedTime(fd.getLastWriteTime().toEpochMillis());
                    // The deleted flag carries the directory attribute. resolveFile skips entries
                    // by this flag and deleteEntries uses it to choose rmdir.
                    boolean deleted = EnumWithValue.EnumUtils.isSet(fd.getFileAttributes(), FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
                    eo.setDeleted(deleted);
                    entryPath = eo.toString();
                    result.add(entryPath);
                }

                putListAndReset(activity, getDisplayName(), result);
                GlobalState.setCurrent(0);
                FileUtils.sendMessage(handler, 5001);
                return result;
            } else {
                return null;
            }
        } catch (Exception ignored) {
            isReady(activity);
            return null;
        }
    }

    /**
     * Uploads the local file sourcePath into the remote folder targetPath under its own file name,
     * creating missing parent folders and overwriting any existing target. The length argument is
     * replaced by the local file size. A missing local file sets status -3 and returns false.
     */
    @Override
    public boolean downloadChunk(BaseActivity activity, Handler handler, String targetPath, String sourcePath, long length) {
        if (targetPath == null || targetPath.isEmpty()) {
            targetPath = "/";
        }

        GlobalState.setCurrent(-1020);
        FileCache.setCancelled(false);
        saveState = 0;
        enabled = false;
        lastPath = "";

        File f = new File(sourcePath);
        if (!f.exists()) {
            GlobalState.setCurrent(-3);
            return false;
        }
        length = f.length();

        CatalogEntry eo = CatalogEntry.parse(targetPath);
        if (eo == null) {
            return false;
        }

        GlobalState.setCurrent(-1000);
        GlobalState.setCurrent(-1020);
        SharePath sharePath = splitSharePath(activity, eo.getName());
        share = openShare(activity, sharePath.share);
        if (share == null) {
            return false;
        }

        // Joins the folder's path in the share with the local file name. For example, a target
        // folder path "albums" and source "/sdcard/x.mp3" give "albums/x.mp3".
        String outPath = FileUtils.joinPath(sharePath.path, FileUtils.getFileName(sourcePath));
        setDisplayName(sourcePath);

        InputStream in = null;
        OutputStream out = null;
        com.hierynomus.smbj.share.File out2 = null;
        try {
            String parentPath = FileUtils.getParentDir(outPath);
            String fileName = FileUtils.getFileName(outPath);

            // create every parent directory, ignoring the ones that already exist
            try {
                String currentPath = "";
                // Creates each prefix in turn. For example, "a/b" tries mkdir "a" and then "a/b",
                // and the error from a folder that already exists is ignored.
                String[] segments = parentPath.split("/");
                for (String segment : segments) {
                    currentPath = currentPath.isEmpty() ? segment : currentPath + "/" + segment;
                    try {
                        share.mkdir(currentPath);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            GlobalState.setCurrent(-1020);
            FileCache.setCancelled(false);
            setDisplayName(sourcePath);
            setBytesRead(0);
            setExpectedLength(length);
            FileUtils.sendMessage(handler, 5051);

            String path = outPath;
            if (path.startsWith("/")) {
                path = path.substring("/".length());
            }

            // Removes any existing target first and ignores the error when it is absent.
            // FILE_OVERWRITE_IF then creates the file or truncates it.
            try {
                share.rm(path);
            } catch (Exception ignored) {
            }

            out2 = share.openFile(path,
                    EnumSet.of(AccessMask.MAXIMUM_ALLOWED, AccessMask.GENERIC_ALL, AccessMask.GENERIC_WRITE),
                    null, SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OVERWRITE_IF, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));

            in = StorageHelper.openInputStream(activity, sourcePath);
            if (in == null) {
                return false;
            }
            out = out2.getOutputStream();
            if (out == null) {
                return false;
            }

            // Same copy loop as the download. Progress is sent after at least 16 KiB since the
            // last message, and cancel or skip end it with false.
            long total = 0;
            long lastProgressBytes = 0;
            byte[] buf = new byte[64 * 1024];
            int len;
            while (true) {
                if (FileCache.isCancelled()) {
                    GlobalState.setCurrent(-1021);
                    return false;
                }
                if (FileCache.isSkipped(activity, this)) {
                    GlobalState.setCurrent(-1);
                    return false;
                }
                len = in.read(buf);
                if (len < 0) break;
                if (len == 0) continue;
                out.write(buf, 0, len);
                total += len;
                setBytesRead(total);
                if (total - lastProgressBytes >= 16 * 1024) {
                    FileUtils.sendMessage(handler, 5053);
                    lastProgressBytes = total;
                }
            }
            GlobalState.setCurrent(0);

            return true;
        } catch (Exception ignored) {
            // An error resets the connection. The finally block then closes the local input, the
            // remote stream and the remote handle, in that order.
            isReady(activity);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            if (out2 != null) {
                try {
                    out2.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Opens or reuses the connection described by the settings. A changed "url#account" key
     * discards every handle and cached key. A live connection is reused, and anything else is
     * closed and rebuilt. A new connection connects, authenticates and loads the share list. Each
     * outcome is reported through onConnectResult.
     */
    @Override
    public boolean connect(BaseActivity activity, Handler handler) {
        try {
            String key = getSettings().getUrl() + "#" + getSettings().getAccount();

            smbClient = ensureClient();
            if (smbClient == null) {
                return false;
            }

            // For example, switching the account from "a" to "b" on host "h" changes the key from
            // "h#a" to "h#b" and clears every cached handle.
            if (connectionKey.isEmpty() || !connectionKey.equals(key)) {
                settingsKey = "";
                sharePathKey = "";
                listedPaths.clear();
                isReady(activity);
            }

            // An open client and session are reused only while client.isConnected() holds. Otherwise
            // everything is closed and rebuilt.
            if (client != null && session != null) {
                if (client.isConnected()) {
                    onConnectResult(ConnectState.CONNECT_OK);
                    return true;
                } else {
                    isReady(activity);
                }
            } else {
                isReady(activity);
            }

            // Takes the share name from the settings path before connecting.
            setShareName(activity, getSettings().getPath());

            int port = getSettings().getPort();
            // A port of 0 or below uses the library's default port.
            if (port > 0) {
                client = smbClient.connect(getSettings().getUrl(), port);
            } else {
                client = smbClient.connect(getSettings().getUrl());
            }
            if (client == null) {
                onConnectResult(ConnectState.CONNECT_ERROR);
                return false;
            }

            // The label is passed as the password, with an empty domain.
            AuthenticationContext ac = new AuthenticationContext(getSettings().getAccount(),
                    getSettings().getLabel().toCharArray(), "");
            session = client.authenticate(ac);
            if (session == null) {
                onConnectResult(ConnectState.CONNECT_ERROR);
                return false;
            }

            // loadShares returns false only without a client or session, or on an outer error. A
            // failed enumeration on a live session therefore still lets connect succeed.
            if (!loadShares(activity, handler)) {
                onConnectResult(ConnectState.CONNECT_ERROR);
                return false;
            }

            // The key is stored only after every step has succeeded.
            connectionKey = key;
            onConnectResult(ConnectState.CONNECT_OK);
            return true;
        } catch (Exception ignored) {
            isReady(activity);
            onConnectResult(ConnectState.CONNECT_ERROR);
        }

        return false;
    }
}

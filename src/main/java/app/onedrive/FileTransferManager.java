/*
 * Routes file operations to one of ten storage backend instances held as fields, chosen per path
 * by selectFs or resolveFs: listing, opening, downloading, copying, moving, deleting, renaming,
 * neighbour navigation and background prefetch. Public entry methods check the path, permissions
 * and Wi-Fi settings and select the backend. A startX method then packs the arguments into a
 * TransferTask, replaces the single pending task and posts the CONNECT code to a main-looper
 * Handler. handleMessage asks the task's backend to connect, and when a CONNECT_OK code arrives it
 * hands the task to runTask, which schedules the matching doX method through ScreenUtil. Results
 * go back as extras in one shared Intent plus a message code sent to the caller's Handler, while
 * the progress status is written through FileCache.reportError and read from GlobalState.
 */
package app.onedrive;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import activity.BaseActivity;
import app.queue.QueueType;
import app.queue.ScreenUtil;
import app.settings.AppSettings;
import app.settings.DisplayType;
import app.settings.StoragePaths;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;
import app.util.ShuffledListCache;
import app.util.StringStore;
import com.alvario.easyview.other.ListHelper;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Implements Closeable so that close() can reset all ten backends and then clean the shared
 * database through shutdownFs.
 */
public class FileTransferManager implements Closeable {
    public static ServerInfo.Protocol defaultStorage = ServerInfo.Protocol.GDRIVE;
    /**
     * Maps an entry's old relative name to its new one after a copy or move, through
     * updateEntryPath. moveFilesList empties it at the start of each move.
     */
    public final StringStore cache = new StringStore();
    /**
     * Single result carrier for every operation. The put helpers write extras here and the get
     * helpers read them back, so keys such as file_name, file_list and file_count are shared and
     * overwritten. A caller reading them after a message sees whatever the last writer left.
     */
    private final Intent intent = new Intent();
    private final FileCache2 localFs = new FileCache2();
    private final FtpStorage genericFs = new FtpStorage();
    private final SftpStorage sftpFs = new SftpStorage();
    private final SmbFileSystem smbFs = new SmbFileSystem();
    private final Smb2Cache smb2Fs = new Smb2Cache();
    private final GDriveCache gdriveFs = new GDriveCache();
    private final DropboxFileSystem dropboxFs = new DropboxFileSystem();
    private final WebDavTransfer webdavFs = new WebDavTransfer();
    private final OneDriveProvider onedriveFs = new OneDriveProvider();
    private final OneDriveBizProvider onedriveBizFs = new OneDriveBizProvider();
    /**
     * Holds at most one task, because every startX clears it before adding. A new request
     * therefore replaces one that is still waiting for its connection. handleMessage removes the
     * head when a CONNECT_OK or CONNECT_ERROR code arrives.
     */
    private final Vector<TransferTask> pendingTasks = new Vector<>();
    /**
     * The three prefetch fields are shared between prefetchNext on the caller's thread and
     * prefetch on the worker thread. cancelPrefetch sets the flag, empties the folder and
     * interrupts the thread.
     */
    Thread prefetchThread = null;
    boolean prefetchCancelled = false;
    String prefetchFolder = "";
    private Handler handler = null;
    /**
     * The task handleMessage last took from pendingTasks, kept so that a cancel code 5009 can
     * still be reported to its handler.
     */
    private TransferTask currentTask = null;
    /**
     * The backend that currentFsInstance returns. Status calls, cached listings, findEntry and
     * most doX calls go through it, so selectFs must pick the right storage before any of them
     * runs.
     */
    private FileCache currentFs;

    static {
        System.currentTimeMillis();
    }

    /**
     * The handler must exist and be given to every backend before any operation queues a task. The
     * manager starts on the local backend.
     */
    public FileTransferManager() {
        initHandler();
        currentFs = localFs;
    }

    /**
     * Runs on the ScreenUtil queue once the backend has connected, and sends 5061 before starting.
     * Each parsable source is copied into destDir with copyEntry, and unparsable ones are skipped
     * silently. The first failure ends the loop: it sends 5062 when the status was left at -1051
     * (the code copyEntry sets on cancellation) and 5069 otherwise. Full success sets status 0 and
     * sends 5060.
     */
    private void doCopy(TransferTask task)
    {
        try {
            setStatus(-1050);
            if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
            task.taskHandler.sendEmptyMessage(5061);
            for (String path : task.sourcePaths) {
                CatalogEntry entry = CatalogEntry.parse(path);
                if (entry == null) continue;
                // The source decides the backend, so a selection that mixes storages switches
                // backends for each entry.
                selectFs(task.target, path);
                String name = StoragePaths.normalizeRelative(task.target, entry.getName());
                setStatus(-1050);
                if (!copyEntry(task.fs, task.target, task.taskHandler, name, task.destDir, name, entry.isDeleted())) {
                    if (getStatus() == -1051) {
                        task.taskHandler.sendEmptyMessage(5062);
                    } else {
                        task.taskHandler.sendEmptyMessage(5069);
                    }
                    return;
                }
            }
            setStatus(0);
            task.taskHandler.sendEmptyMessage(5060);
        } catch (Exception ignored) {
        }

    }

    /**
     * Decides whether a file can be shown from an existing local copy or must be fetched.
     * cacheFolder picks the backend, currentFolder is the local file path and listPath the full
     * entry. A local copy is reported with 5040 when its size matches the listed entry, or when no
     * cached listing exists to compare with. A missing local file on a non-URI path is reported
     * with 25039 and status -3. Remote paths pass the cache and Wi-Fi checks before startOpen
     * queues the download.
     */
    private void openFile(BaseActivity target, Handler taskHandler, String cacheFolder, long expectedLength, String currentFolder, String listPath, boolean isVideo) {
        if (intent() == null || target == null || taskHandler == null) return;
        try {
            timestamp();
            setStatus(-1010);
            flag(false);
            // file_name is written before any check, so every message below carries the requested
            // entry, failures included. The catch block replaces it with the local path.
            putString("file_name", listPath);

            FileUtils.cancelToast();
            CatalogEntry entry = CatalogEntry.parse(currentFolder);
            if (entry == null) {
                FileUtils.sendMessage(taskHandler, 5049);
                return;
            }
            selectFs(target, cacheFolder);
            File localFile = new File(currentFolder);
            if (localFile.exists() && localFile.isFile()) {
                // a cached copy whose size differs from the listed entry is stale
                try {
                    long size1 = localFile.length();
                    String path = StoragePaths.normalizeRelative(target, entry.getName());
                    List<String> list = listDir(target, FileUtils.stripTrailingSlash(FileUtils.getParentDir(path)));
                    if (list != null) {
                        // Example: the local copy is 2048 bytes and the listing says 4096. The
                        // copy is deleted, the second exists check below fails, and the file is
                        // fetched again. Equal sizes keep the copy.
                        int imap = findEntry(target, list, path);
                        if (imap >= 0) {
                            CatalogEntry entry1 = CatalogEntry.parse(list.get(imap));
                            if (entry1 != null && size1 != entry1.getLength()) {
                                localFile.delete();
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Re-created because the size check above may have deleted the file.
                localFile = new File(currentFolder);
                if (localFile.exists() && localFile.isFile()) {
                    setStatus(0);
                    FileUtils.sendMessage(taskHandler, 5040);
                    return;
                }
            } else if (!StoragePaths.isUri(target, cacheFolder)) {
                // The path is neither a local file nor a remote URI, so there is nothing to fetch
                // it from.
                setStatus(-3);
                FileUtils.sendMessage(taskHandler, 25039);
                return;
            }
            if (StoragePaths.isUri(target, cacheFolder)) {
                if (!FileCache.shouldUseCache(target, currentFsInstance())) {
                    FileUtils.sendMessage(taskHandler, 5049);
                    return;
                }
                // The two Wi-Fi settings send the same message 5091, so a caller can only tell
                // them apart through getStatus: -901 for the general setting and -1012 for the
                // open-only setting.
                if (AppSettings.isWifiOnly() && !FileCache.isWifi(target)) {
                    setStatus(-901);
                    FileUtils.sendMessage(taskHandler, 5091);
                    return;
                }
                if (AppSettings.isWifiOnlyForOpen() && !FileCache.isWifi(target)) {
                    setStatus(-1012);
                    FileUtils.sendMessage(taskHandler, 5091);
                    return;
                }
            }
            // Queues the fetch. expectedLength travels in the task's offset field, and doOpen
            // hands it to the backend download.
            startOpen(currentFsInstance(), target, taskHandler, cacheFolder, expectedLength, currentFolder, listPath, isVideo);
        } catch (Exception ex) {
            // Any exception reports 5049 with the local path as file_name.
            setStatus(-1);
            putString("file_name", currentFolder);
            FileUtils.sendMessage(taskHandler, 5049);
        }
    }

    /**
     * Sends 5031 first, then deletes each path in turn through the current backend's downloadFiles
     * call. A false return or a non-zero status stops the loop: it sends 5032 when the status is
     * -1031 and 5039 otherwise. On completion the backend's failed files, fail count and skip
     * count go into file_list, file_count and file_count_all, followed by 5030.
     */
    private void doDelete(TransferTask task) {
        try {
            setStatus(-1030);
            if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
            task.taskHandler.sendEmptyMessage(5031);
            for (String path : task.deletePaths) {
                // The backend is reselected for each path and the call goes through
                // currentFsInstance rather than task.fs. The failure lists reported at the end
                // therefore come from the backend selected last.
                selectFs(task.target, path);
                if (!currentFsInstance().downloadFiles(task.target, task.taskHandler, path) || getStatus() != 0) {
                    if (getStatus() == -1031) {
                        task.taskHandler.sendEmptyMessage(5032);
                    } else {
                        task.taskHandler.sendEmptyMessage(5039);
                    }
                    return;
                }
                // The folder's cached listing still holds the deleted entry.
                CatalogEntry entry = CatalogEntry.parse(path);
                if (entry != null) {
                    clearEntry(task.target, FileUtils.getParentDir(FileUtils.stripTrailingSlash(entry.getName())));
                }
            }
            setStatus(0);
            putStringList("file_list", currentFsInstance().getFailedFiles());
            putInt("file_count", currentFsInstance().getFailCount());
            putInt("file_count_all", currentFsInstance().getSkipCount());
            task.taskHandler.sendEmptyMessage(5030);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lazily creates the main-looper handler and assigns it to all ten backends on every call.
     * Messages that reach it go to handleMessage.
     */
    private void initHandler() {
        if (handler == null) {
            // The callback's boolean result tells the Looper whether handleMessage consumed the
            // message.
            handler = new Handler(Looper.getMainLooper(), m -> FileTransferManager.this.handleMessage(m));
        }
        localFs.setHandler(handler);
        genericFs.setHandler(handler);
        sftpFs.setHandler(handler);
        smbFs.setHandler(handler);
        smb2Fs.setHandler(handler);
        gdriveFs.setHandler(handler);
        dropboxFs.setHandler(handler);
        webdavFs.setHandler(handler);
        onedriveFs.setHandler(handler);
        onedriveBizFs.setHandler(handler);
    }

    /**
     * Resolves the file before or after connPath. getFile passes the extension list in
     * localFolder, and openExternal and restoreMode are passed through to resolveFile. Local paths
     * resolve at once. Remote paths resolve at once only when the parent folder's listing is
     * already cached; otherwise, after the cache and Wi-Fi checks, a PREV_NEXT task is queued and
     * resolveFile runs after connecting. A found path is sent as 5101 with file_name. A miss sends
     * 5103, or 5104 when openExternal is set.
     */
    private void fetchFile(BaseActivity ctx, Handler ui, String connPath, String localFolder, boolean openExternal, boolean restoreMode) {
        if (intent() == null || ctx == null || ui == null) return;
        try {
            FileUtils.cancelToast();
            CatalogEntry entry = CatalogEntry.parse(connPath);
            if (entry == null) return;
            selectFs(ctx, connPath);
            if (!StoragePaths.isUri(ctx, connPath)) {
                // The sixth resolveFile argument is false here and true on the cached-listing
                // branch below.
                String result = currentFsInstance().resolveFile(ctx, ui, connPath, localFolder, openExternal, false, restoreMode);
                putString("file_name", result);
                if (result.isEmpty()) {
                    if (!openExternal) {
                        FileUtils.sendMessage(ui, 5103);
                    } else {
                        FileUtils.sendMessage(ui, 5104);
                    }
                } else {
                    FileUtils.sendMessage(ui, 5101);
                }
                return;
            }
            // Status -1 is set before the lookup and replaced by -1005 once the entry parses.
            setStatus(-1);
            CatalogEntry entry1 = CatalogEntry.parse(connPath);
            if (entry1 != null) {
                String path = StoragePaths.normalizeRelative(ctx, entry1.getName());
                String parent = FileUtils.getParentDir(path);
                setStatus(-1005);
                // the parent folder is already listed, so neighbours can be resolved without connecting
                if (currentFsInstance().getCachedList(ctx, parent) != null) {
                    String result = currentFsInstance().resolveFile(ctx, ui, connPath, localFolder, openExternal, true, restoreMode);
                    putString("file_name", result);
                    if (result.isEmpty()) {
                        if (!openExternal) {
                            FileUtils.sendMessage(ui, 5103);
                        } else {
                            FileUtils.sendMessage(ui, 5104);
                        }
                    } else {
                        FileUtils.sendMessage(ui, 5101);
                    }
                    return;
                }
            }
            if (StoragePaths.isUri(ctx, connPath)) {
                // A failed cache check reports 5004 here, the same code connectError uses.
                if (!FileCache.shouldUseCache(ctx, currentFsInstance())) {
                    FileUtils.sendMessage(ui, 5004);
                    return;
                }
                if (AppSettings.isWifiOnly() && !FileCache.isWifi(ctx)) {
                    setStatus(-901);
                    FileUtils.sendMessage(ui, 5091);
                    return;
                }
            }
            startPrevNext(currentFsInstance(), ctx, ui, connPath, localFolder, openExternal, restoreMode);
        } catch (Exception ex) {
            // An exception is reported like a miss, as 5103 or 5104 depending on openExternal.
            FileUtils.sendMessage(ui, openExternal ? 5104 : 5103);
        }
    }

    /**
     * Queues a COPY task. A missing storage permission returns without any message, after
     * checkPermission has asked for it. Clearing pendingTasks drops any task still waiting for its
     * connection. Posting CONNECT makes handleMessage connect task.fs.
     */
    private void startCopy(FileCache fs, BaseActivity target, Handler taskHandler, String destDir, List<String> sources) {
        if (fs == null || target == null || taskHandler == null) return;
        initHandler();
        if (!checkPermission(target)) return;
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.COPY;
        task.fs = fs;
        task.target = target;
        task.taskHandler = taskHandler;
        task.destDir = destDir;
        task.sourcePaths = sources;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    /**
     * Follows the same download path as doOpen, but without the two-page flag, the extras reset or
     * the Google content URI branch. handled records that 5040 was already sent. Otherwise finally
     * sends result: 5042 when the backend left status -1011, and 5049 for other failures or
     * exceptions. finally also calls ScreenUtil.runNext, so the next queued item starts even when
     * the download fails.
     */
    private void doDownload(TransferTask task) {
        int result = 5049;
        boolean handled = false;
        try {
            flag(false);
            holdStatus(5040);
            setStatus(-1010);
            // A task lacking its backend, activity or handler returns here, before the finally
            // block below. No message is sent, and runNext only happens in runTask's TimerTask.
            if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
        } catch (Exception ex) {
            return;
        }
        try {
            try {
                flag(false);
                holdStatus(5040);
                setStatus(-1010);

                long offset = task.offset;
                if (task.fs == null) {
                    setStatus(-1);
                    putString("file_name", task.fileName);
                    task.taskHandler.sendEmptyMessage(5049);
                    return;
                }
                try {
                    // The download goes through whatever backend is current at this moment, not
                    // necessarily task.fs.
                    if (transferFile(task.target, task.taskHandler, task.path, task.remotePath, offset, task.fileName, true)) {
                        handled = true;
                        setStatus(0);
                        if (currentFsInstance().enabled) {
                            putString("file_name", currentFsInstance().lastPath);
                            putString("file_dest", currentFsInstance().lastPath);
                            putInt("file_domain", 1);
                        }
                        task.taskHandler.sendEmptyMessage(5040);
                    } else {
                        // Example: status -1011 after a failed download gives 5042, and any other
                        // status gives 5049.
                        result = getStatus() == -1011 ? 5042 : 5049;
                    }
                } catch (Exception ignored) {
                }
            } finally {
                flushLog();
                if (!handled) {
                    try {
                        task.taskHandler.sendEmptyMessage(result);
                    } catch (Exception ignored) {
                    }
                }
                ScreenUtil.runNext();
            }
        } catch (Exception ex) {
            try {
                setStatus(-1);
                putString("file_name", task.fileName);
                task.taskHandler.sendEmptyMessage(5049);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Queues a DELETE task, with the same single-slot replacement and CONNECT posting as
     * startCopy.
     */
    private void startDelete(FileCache fs, BaseActivity target, Handler taskHandler, List<String> paths) {
        if (fs == null || target == null || taskHandler == null) return;
        initHandler();
        if (!checkPermission(target)) return;
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.DELETE;
        task.fs = fs;
        task.target = target;
        task.taskHandler = taskHandler;
        task.deletePaths = paths;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    /**
     * destDir is stored in newName and the source list in destPaths, which is where doMove reads
     * them.
     */
    private void startMove(FileCache fs, BaseActivity target, Handler taskHandler, String destDir, List<String> sources) {
        if (fs == null || target == null || taskHandler == null) return;
        initHandler();
        if (!checkPermission(target)) return;
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.MOVE;
        task.fs = fs;
        task.target = target;
        task.taskHandler = taskHandler;
        task.newName = destDir;
        task.destPaths = sources;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    /**
     * listPath goes to path, cacheFolder to remotePath, currentFolder to fileName and expected to
     * offset. doOpen later passes path, remotePath, offset and fileName to the backend in that
     * order. Unlike copy, move, delete and rename, opening does not check the storage permission.
     */
    private void startOpen(FileCache fs, BaseActivity ctx, Handler ui, String cacheFolder, long expected, String currentFolder, String listPath, boolean isVideo) {
        if (intent() == null || fs == null || ctx == null || ui == null) return;
        initHandler();
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.OPEN;
        task.fs = fs;
        task.target = ctx;
        task.taskHandler = ui;
        task.path = listPath;
        task.remotePath = cacheFolder;
        task.fileName = currentFolder;
        task.offset = expected;
        task.overwrite = isVideo;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    private void doList(TransferTask task) {
        if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
        listTask(task.fs, task.target, task.taskHandler, task.listPath, task.listSort, task.listRecursive);
    }

    /**
     * openFlag lands in prevFlag and isPrevNext in nextFlag. doPrevNext passes them back to
     * resolveFile in the fifth and seventh positions, the same positions fetchFile uses.
     */
    private void startPrevNext(FileCache fs, BaseActivity target, Handler taskHandler, String currentPath, String targetPath, boolean openFlag, boolean isPrevNext) {
        if (fs == null || target == null || taskHandler == null) return;
        initHandler();
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.PREV_NEXT;
        task.fs = fs;
        task.target = target;
        task.taskHandler = taskHandler;
        task.path = currentPath;
        task.prevPath = targetPath;
        task.prevFlag = openFlag;
        task.nextFlag = isPrevNext;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    /**
     * Unlike the other startX methods there is no null guard here. A null fs throws at setHandler,
     * and renameFile catches that and reports 5029.
     */
    private void startRename(FileCache fs, BaseActivity target, Handler taskHandler, String path, String oldName, String newName) {
        initHandler();
        if (!checkPermission(target)) return;
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.RENAME;
        task.fs = fs;
        task.target = target;
        task.taskHandler = taskHandler;
        task.path = path;
        task.oldName = oldName;
        task.newPath = newName;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    /**
     * Sends 5071, then moves each parsable entry into task.newName with moveEntry. The first
     * failure sends 5072 when the status is -1041 and 5079 otherwise. Success sets status 0 and
     * sends 5070.
     */
    private void doMove(TransferTask task) {
        try {
            setStatus(-1040);
            if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
            task.taskHandler.sendEmptyMessage(5071);
            for (String path : task.destPaths) {
                CatalogEntry entry = CatalogEntry.parse(path);
                if (entry == null) continue;
                selectFs(task.target, path);
                String name = StoragePaths.normalizeRelative(task.target, entry.getName());
                if (!moveEntry(task.fs, task.target, task.taskHandler, name, task.newName, name, entry.isDeleted())) {
                    if (getStatus() == -1041) {
                        task.taskHandler.sendEmptyMessage(5072);
                    } else {
                        task.taskHandler.sendEmptyMessage(5079);
                    }
                    return;
                }
                // The source folder's cached listing still holds the moved entry.
                clearEntry(task.target, FileUtils.getParentDir(name));
            }
            setStatus(0);
            task.taskHandler.sendEmptyMessage(5070);
        } catch (Exception ignored) {
        }

    }

    /**
     * Whenever a current backend exists, resetListCache runs on all ten backends, even when next
     * is already current. Then next becomes current and its index is reset. A null argument leaves
     * everything unchanged.
     */
    private void switchFs(FileCache next) {
        if (next == null) return;
        if (currentFs != null) {
            try {
                localFs.resetListCache();
                genericFs.resetListCache();
                sftpFs.resetListCache();
                gdriveFs.resetListCache();
                dropboxFs.resetListCache();
                smbFs.resetListCache();
                smb2Fs.resetListCache();
                webdavFs.resetListCache();
                onedriveFs.resetListCache();
                onedriveBizFs.resetListCache();
            } catch (Exception ignored) {
            }
        }
        currentFs = next;
        next.resetIndex();
    }

    /**
     * Clears the cancel flag, sets status -1010 and resets the result extras before downloading,
     * so values from an earlier operation do not leak through. two_page is true only for
     * OPEN_TWOPAGE, the counts become 0, file_dest becomes empty, file_domain 0 and file_name the
     * task's path. As in doDownload, handled suppresses the failure message in finally, and
     * runNext always follows.
     */
    private void doOpen(TransferTask task) {
        int result = 5049;
        boolean handled = false;
        try {
            flag(false);
            holdStatus(5040);
            setStatus(-1010);
            if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
        } catch (Exception ex) {
            return;
        }
        try {
            try {
                flag(false);
                holdStatus(5040);
                setStatus(-1010);

                putBoolean("two_page", task.action == TaskAction.OPEN_TWOPAGE);
                putInt("file_count_all", 0);
                putInt("file_count", 0);
                putString("file_dest", "");
                putInt("file_domain", 0);
                putString("file_name", task.path);
                long offset = task.offset;
                if (task.fs == null) {
                    setStatus(-1);
                    putString("file_name", task.fileName);
                    task.taskHandler.sendEmptyMessage(5049);
                    return;
                }
                // Google Drive content URIs are fetched straight through the drive provider
                if (task.fs.getKind() == ServerInfo.Protocol.GDRIVE && task.remotePath.startsWith("content://com.google")) {
                    // This branch downloads with task.fs itself instead of currentFs. A non-empty
                    // lastPath replaces fileName and both name extras. handled is set on both
                    // outcomes, so finally sends nothing more.
                    if (task.fs.downloadWithHash(task.target, task.taskHandler, task.path, task.remotePath, offset, task.fileName, true)) {
                        String lastPath = task.fs.lastPath;
                        if (lastPath != null && !lastPath.isEmpty()) {
                            task.fileName = task.fs.lastPath;
                            putString("file_name", task.fileName);
                            putString("file_dest", task.fileName);
                        }
                        task.taskHandler.sendEmptyMessage(5040);
                        handled = true;
                    } else {
                        task.taskHandler.sendEmptyMessage(5049);
                        handled = true;
                    }
                    return;
                }
                try {
                    // When the current backend's enabled flag is set, its lastPath is reported as
                    // file_name and file_dest, with file_domain 1. Otherwise the extras keep the
                    // values reset above.
                    if (transferFile(task.target, task.taskHandler, task.path, task.remotePath, offset, task.fileName, true)) {
                        handled = true;
                        setStatus(0);
                        if (currentFsInstance().enabled) {
                            putString("file_name", currentFsInstance().lastPath);
                            putString("file_dest", currentFsInstance().lastPath);
                            putInt("file_domain", 1);
                        }
                        task.taskHandler.sendEmptyMessage(5040);
                    } else {
                        result = getStatus() == -1011 ? 5042 : 5049;
                    }
                } catch (Exception ignored) {
                }
            } finally {
                flushLog();
                if (!handled) {
                    try {
                        task.taskHandler.sendEmptyMessage(result);
                    } catch (Exception ignored) {
                    }
                }
                ScreenUtil.runNext();
            }
        } catch (Exception ex) {
            try {
                setStatus(-1);
                putString("file_name", task.fileName);
                task.taskHandler.sendEmptyMessage(5049);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A result that does not parse, or that parses as an entry with isDeleted set, is cleared.
     * Such results are then reported as a miss with 5103 or 5104, chosen by prevFlag.
     */
    private void doPrevNext(TransferTask task) {
        try {
            if (intent() == null || task.target == null || task.taskHandler == null) return;
            String result = currentFsInstance().resolveFile(task.target, task.taskHandler, task.path, task.prevPath, task.prevFlag, false, task.nextFlag);
            CatalogEntry entry = CatalogEntry.parse(result);
            if (entry == null || entry.isDeleted()) {
                result = "";
            }
            putString("file_name", result);
            if (result.isEmpty()) {
                if (!task.prevFlag) {
                    task.taskHandler.sendEmptyMessage(5103);
                } else {
                    task.taskHandler.sendEmptyMessage(5104);
                }
            } else {
                task.taskHandler.sendEmptyMessage(5101);
            }
        } catch (Exception ignored) {
        }
    }

    private void putBoolean(String key, boolean value) {
        intent().putExtra(key, value);
    }

    /**
     * Calls downloadByUrl on the current backend with the path, old name and new path. A true
     * result drops the old name's parent listing and sends 5020, and false sends 5029. Status
     * -1006 is set before the call and is not reset to 0 here.
     */
    private void doRename(TransferTask task) {
        try {
            setStatus(-1006);
            if (task == null || task.fs == null || task.target == null || task.taskHandler == null) return;
            if (currentFsInstance().downloadByUrl(task.target, task.taskHandler, task.path, task.oldName, task.newPath)) {
                // The folder's cached listing still holds the old name.
                clearEntry(task.target, FileUtils.getParentDir(task.oldName));
                task.taskHandler.sendEmptyMessage(5020);
            } else {
                task.taskHandler.sendEmptyMessage(5029);
            }
        } catch (Exception ignored) {
        }
    }

    private void putInt(String key, int value) {
        intent().putExtra(key, value);
    }

    /**
     * Copies one entry, name2, into the folder path and returns true with status 0 on success.
     * name is passed unchanged to the backend calls. force, the entry's isDeleted flag at each
     * call site, makes name2 be treated as a folder: it is listed with an empty filter and each
     * child is copied recursively. Plain entries take one of three routes, depending on whether
     * source and destination are remote URIs. Exits after the transfer starts reselect name2's
     * backend, because the destination's backend may have been selected meanwhile.
     */
    private boolean copyEntry(FileCache fs, BaseActivity target, Handler taskHandler, String name, String path, String name2, boolean force) {
        try {
            // Checked on every call, recursive ones included, so a cancel stops a folder copy at
            // its next entry. A status already left at -1051 by an earlier call also stops here.
            if (FileCache.isCancelled()) {
                setStatus(-1051);
                return false;
            }
            if (FileCache.isSkipped(target, fs)) {
                setStatus(-1);
                return false;
            }
            if (getStatus() == -1051) {
                setStatus(-1050);
                return false;
            }
            setStatus(-1050);
            putString("file_name", name2);
            // Both sides lose their trailing slash before comparison. An empty destination falls
            // back to the current backend's settings name through getRootPath.
            name2 = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(target, name2));
            String path1 = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(target, path));
            if (path1 == null || path1.isEmpty()) {
                path1 = getRootPath();
            }
            String sourceParent = name2;
            if (!force) {
                sourceParent = FileUtils.stripTrailingSlash(FileUtils.getParentDir(name2));
            }
            // Example: copying file /a/b.txt into /a compares parent /a with /a and is refused.
            // Copying folder /a/c into /a/c compares /a/c with itself and is also refused. The
            // comparison ignores case.
            if (sourceParent.equalsIgnoreCase(path1)) {
                setStatus(-1050);
                return false;
            }

            String folder = StoragePaths.toRelativePath(target, name2);
            if (force) {
                // folders are copied entry by entry into a folder of the same name
                path1 = FileUtils.joinPath(path1, FileUtils.getFileName(FileUtils.stripTrailingSlash(name2)));
                selectFs(target, name2);
                // A null listing ends the whole copy, leaving whatever status the backend set.
                List<String> list = listWith(fs, target, taskHandler, folder, "");
                if (list == null) {
                    return false;
                }
                for (String entry : list) {
                    if (FileCache.isCancelled()) {
                        setStatus(-1051);
                        return false;
                    }
                    if (FileCache.isSkipped(target, fs)) {
                        setStatus(-1);
                        return false;
                    }
                    CatalogEntry entry1 = CatalogEntry.parse(entry);
                    if (entry1 == null) continue;
                    setStatus(-1050);
                    if (!copyEntry(fs, target, taskHandler, name, path1, entry1.getName(), entry1.isDeleted())) {
                        // A child failure that left status 0 is set back to -1050, so the caller
                        // cannot read it as success.
                        if (getStatus() == 0) {
                            setStatus(-1050);
                        }
                        selectFs(target, name2);
                        return false;
                    }
                }
                selectFs(target, name2);
                setStatus(0);
                return true;
            } else {
                boolean isSource = StoragePaths.isUri(target, name2);
                boolean isDest = StoragePaths.isUri(target, path1);
                // Remote to remote: the source is first downloaded to its local path from
                // resolvePath. The destination backend's downloadChunk is then given the
                // destination folder and that local file, so the data passes through local
                // storage.
                if (isSource && isDest) {
                    folder = StoragePaths.resolvePath(target, name2);
                    if (StoragePaths.isUri(target, name2)) {
                        setStatus(-1050);
                        selectFs(target, name2);
                        if (!transferWith(currentFsInstance(), target, taskHandler, name, name2, -1, folder, false)) {
                            if (getStatus() == 0) {
                                setStatus(-1050);
                            }
                            selectFs(target, name2);
                            return false;
                        }
                    }
                    setStatus(-1050);
                    selectFs(target, path1);
                    if (!currentFsInstance().downloadChunk(target, taskHandler, StoragePaths.normalizeRelative(target, path1), folder, -1)) {
                        if (getStatus() == 0) {
                            setStatus(-1050);
                        }
                        selectFs(target, name2);
                        return false;
                    }
                    // path2 is the destination folder plus the source file name, e.g. /dst/ plus
                    // b.txt gives /dst/b.txt. The destination listing is dropped so it is read
                    // again, and cache records conn2 mapped to path2.
                    String path2 = FileUtils.addTrailingSlash(StoragePaths.normalizeRelative(target, path1)) + FileUtils.getFileName(folder);
                    String conn2 = StoragePaths.normalizeRelative(target, folder);
                    clearEntry(target, StoragePaths.normalizeRelative(target, path1));
                    updateEntryPath(target, conn2, path2);
                } else if (isSource && !isDest) {
                    setStatus(-1050);
                    selectFs(target, name2);
                    folder = StoragePaths.resolvePath(target, name2);
                    String path2 = FileUtils.addTrailingSlash(StoragePaths.normalizeRelative(target, path1)) + FileUtils.getFileName(folder);
                    String conn2 = StoragePaths.normalizeRelative(target, folder);
                    try {
                        FileCache currentFs = currentFsInstance();
                        if (!transferWith(currentFs, target, taskHandler, name, name2, -1, path2, false)) {
                            if (getStatus() == 0) {
                                setStatus(-1050);
                            }
                            selectFs(target, name2);
                            return false;
                        }
                    } catch (Exception ignored) {
                    }
                    clearEntry(target, StoragePaths.normalizeRelative(target, path1));
                    updateEntryPath(target, conn2, path2);
                } else {
                    // Local source: the destination backend's downloadChunk is given the
                    // destination folder and the source path.
                    setStatus(-1050);
                    selectFs(target, path1);
                    folder = StoragePaths.resolvePath(target, name2);
                    String path2 = FileUtils.addTrailingSlash(StoragePaths.normalizeRelative(target, path1)) + FileUtils.getFileName(folder);
                    String conn2 = StoragePaths.normalizeRelative(target, folder);
                    if (!currentFsInstance().downloadChunk(target, taskHandler, StoragePaths.toRelativePath(target, path1), conn2, -1)) {
                        if (getStatus() == 0) {
                            setStatus(-1050);
                        }
                        selectFs(target, name2);
                        return false;
                    }
                    clearEntry(target, StoragePaths.normalizeRelative(target, path1));
                    updateEntryPath(target, conn2, path2);
                }
                selectFs(target, name2);
                setStatus(0);
                return true;
            }
        } catch (Exception ignored) {
            // Any exception reselects the source backend and reports failure with status -1050.
            selectFs(target, name2);
            setStatus(-1050);
            return false;
        }
    }

    /**
     * Downloads through whatever backend is current when this is called.
     */
    private boolean transferFile(BaseActivity target, Handler taskHandler, String cacheFolder, String listPath, long expected, String currentFolder, boolean isVideo) {
        return transferWith(currentFsInstance(), target, taskHandler, cacheFolder, listPath, expected, currentFolder, isVideo);
    }

    /**
     * Sets status -1010 before the call. A null backend or an exception returns false with status
     * -1010; otherwise the backend's own result and status stand.
     */
    private boolean transferWith(FileCache fs, BaseActivity target, Handler taskHandler, String cacheFolder, String listPath, long expected, String currentFolder, boolean isVideo) {
        try {
            setStatus(-1010);
            if (fs == null) return false;
            return fs.downloadWithHash(target, taskHandler, cacheFolder, listPath, expected, currentFolder, isVideo);
        } catch (Exception ignored) {
        }
        setStatus(-1010);
        return false;
    }

    /**
     * Moves one entry. It tries a same-storage rename first and otherwise falls back to copyEntry
     * followed by a delete of the source. It sends 5073 with file_name set to the entry before
     * starting. An empty destination becomes "/" here, whereas copyEntry uses getRootPath.
     */
    private boolean moveEntry(FileCache fs, BaseActivity target, Handler taskHandler, String name, String path, String name2, boolean force) {
        try {
            // Roots resolved from the #SD and #EXT_SD markers. An empty #EXT_SD result turns off
            // the second local fast-path check below.
            String appSd = FileUtils.resolveStoragePath(target, "#SD");
            String internalSd = FileUtils.resolveStoragePath(target, "#EXT_SD");

            setStatus(-1040);
            putString("file_name", name2);
            FileUtils.sendMessage(taskHandler, 5073);
            name2 = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(target, name2));
            String path1 = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(target, path));
            if (path1 == null || path1.isEmpty()) {
                path1 = "/";
            }
            String sourceParent = name2;
            if (!force) {
                sourceParent = FileUtils.stripTrailingSlash(FileUtils.getParentDir(name2));
            }
            // The same refusal as in copyEntry, reported with status -1040.
            if (sourceParent.equalsIgnoreCase(path1)) {
                setStatus(-1040);
                return false;
            }
            // a plain rename is possible when both ends are on the same storage and the target is free
            boolean fastMove = false;
            // Both remote: the fast path needs the server name from AppSettings to match on both
            // sides, and a path with no server settings fails the whole move. The free check uses
            // java.io.File.exists on path1 joined with the entry name.
            if (StoragePaths.isUri(target, name2) && StoragePaths.isUri(target, path1)) {
                ServerInfo fromServer = AppSettings.getServerInfo(target, name2);
                ServerInfo toServer = AppSettings.getServerInfo(target, path1);
                if (fromServer == null || toServer == null) {
                    setStatus(-1040);
                    return false;
                }
                if (fromServer.getName().equals(toServer.getName())) {
                    String destPath = FileUtils.joinPath(path1, FileUtils.getFileName(name2));
                    fastMove = !(new File(destPath).exists());
                }
            } else if (name2.startsWith(appSd) && path1.startsWith(appSd)) {
                String destPath = FileUtils.joinPath(path1, FileUtils.getFileName(name2));
                fastMove = !(new File(destPath).exists());
            } else if (!internalSd.isEmpty() && name2.startsWith(internalSd) && path1.startsWith(internalSd)) {
                String destPath = FileUtils.joinPath(path1, FileUtils.getFileName(name2));
                fastMove = !(new File(destPath).exists());
            }
            if (fastMove) {
                selectFs(target, name2);
                path = FileUtils.addTrailingSlash(StoragePaths.toRelativePath(target, path1)) + FileUtils.getFileName(name2);
                // A false result from the rename call falls through to copy-and-delete instead of
                // failing.
                if (fs.downloadByUrl(target, taskHandler, name, StoragePaths.toRelativePath(target, name2), path)) {
                    String conn2 = FileUtils.addTrailingSlash(StoragePaths.normalizeRelative(target, path1)) + FileUtils.getFileName(name2);
                    // After a rename the name mapping is recorded and two listings are dropped:
                    // the destination folder's, and the moved entry's own listing under its old
                    // name with a trailing slash.
                    updateEntryPath(target, StoragePaths.normalizeRelative(target, name2), conn2);
                    clearEntry(target, path1);
                    clearEntry(target, FileUtils.addTrailingSlash(name2));
                    setStatus(0);
                    return true;
                }
            }
            // Fallback: a full copy with the same force flag, so folders are copied recursively.
            if (!copyEntry(fs, target, taskHandler, name, path1, name2, force)) {
                selectFs(target, name2);
                setStatus(-1040);
                return false;
            }
            selectFs(target, name2);
            CatalogEntry entry = CatalogEntry.parse(name2);
            if (entry == null) return false;
            // The entry is re-serialized with its isDeleted flag set to force and then handed to
            // downloadFiles, the call doDelete also uses.
            entry.setDeleted(force);
            name2 = entry.toString();
            // A false result or a non-zero status after this call fails the move, while the copy
            // made above stays at the destination.
            if (!fs.downloadFiles(target, taskHandler, name2) || getStatus() != 0) {
                selectFs(target, name2);
                return false;
            }
            selectFs(target, name2);
            // The failure lists and counts come from the fs argument, not the current backend.
            putStringList("file_list", fs.getFailedFiles());
            putInt("file_count", fs.getFailCount());
            putInt("file_count_all", fs.getSkipCount());
            clearEntry(target, path1);
            clearEntry(target, FileUtils.addTrailingSlash(name2));
            setStatus(0);
            return true;
        } catch (Exception ignored) {
            selectFs(target, name2);
            setStatus(-1040);
            return false;
        }
    }

    /**
     * Lists with the full extension list as the filter, through the current backend.
     */
    private List<String> listPaths(BaseActivity target, Handler taskHandler, String cacheFolder) {
        return listWith(currentFsInstance(), target, taskHandler, cacheFolder, FileExtensions.getAllExtensions());
    }

    /**
     * A null backend gives null, which callers treat like a failed listing.
     */
    private List<String> listWith(FileCache fs, BaseActivity target, Handler taskHandler, String cacheFolder, String connPath) {
        if (fs == null) return null;
        return fs.listFilesFiltered(target, taskHandler, cacheFolder, connPath);
    }

    /**
     * On API 23 to 32, a missing WRITE_EXTERNAL_STORAGE permission starts a request with code
     * 119 and returns false. The callers then return, and nothing here starts the operation again
     * after the grant. A null activity passes, and so does API 33 and above, where that permission
     * is never granted.
     */
    public static boolean checkPermission(BaseActivity target) {
        if (target == null) return true;
        if (Build.VERSION.SDK_INT > 22 && Build.VERSION.SDK_INT < 33) {
            if (android.content.pm.PackageManager.PERMISSION_GRANTED != target.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                target.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
                return false;
            }
        }
        return true;
    }

    /**
     * Called by close after every backend has been reset.
     */
    public static void shutdownFs() {
        FileCache.cleanDatabase();
    }

    /**
     * Matches by prefix only. selectFs and resolveFs use it only when no server settings match the
     * path.
     */
    private boolean isGoogleUri(String featurePath) {
        if (featurePath == null || featurePath.isEmpty()) return false;
        return featurePath.startsWith("content://com.google");
    }

    /**
     * FILE, DROPBOX, ONEDRIVE and ONEDRIVE_BIZ backends connect on the calling thread, which is
     * the main looper when this is reached from handleMessage. Every other protocol connects on a
     * new thread through connectTask. A null task.fs throws here; the exception is swallowed and
     * the task stays pending.
     */
    private void connect(TransferTask task) {
        if (task == null || task.taskHandler == null) return;
        try {
            if (task.fs.getKind() == ServerInfo.Protocol.FILE) {
                task.fs.connect(task.target, task.taskHandler);
            } else if (task.fs.getKind() == ServerInfo.Protocol.DROPBOX) {
                task.fs.connect(task.target, task.taskHandler);
            } else if (task.fs.getKind() == ServerInfo.Protocol.ONEDRIVE) {
                task.fs.connect(task.target, task.taskHandler);
            } else if (task.fs.getKind() == ServerInfo.Protocol.ONEDRIVE_BIZ) {
                task.fs.connect(task.target, task.taskHandler);
            } else {
                // the other protocols connect off the main thread
                Thread t = new Thread(() -> FileTransferManager.connectTask(task));
                t.start();
            }
        } catch (Exception ignored) {
        }
    }

    private boolean isDropboxUri(String featurePath) {
        if (featurePath == null || featurePath.isEmpty()) return false;
        return featurePath.startsWith("content://com.dropbox");
    }

    /**
     * Reports 5004 to the caller after handleMessage has removed the failed task.
     */
    private void connectError(TransferTask task) {
        if (task == null || task.taskHandler == null) return;
        task.taskHandler.sendEmptyMessage(5004);
    }

    /**
     * Static, so the thread holds only the task. Exceptions from the backend's connect are
     * swallowed.
     */
    private static void connectTask(TransferTask task) {
        try {
            if (task.fs != null) task.fs.connect(task.target, task.taskHandler);
        } catch (Exception ignored) {
        }
    }

    /**
     * With no task or handler, the cancel code goes out through AppSettings.postMessage instead.
     */
    private void onCancel(TransferTask task) {
        if (task == null || task.taskHandler == null) {
            AppSettings.postMessage(5009);
            return;
        }
        task.taskHandler.sendEmptyMessage(5009);
    }

    /**
     * Runs on prefetchThread. It finds the current entry in list by case-insensitive normalized
     * name and downloads each entry that has no local file, passing a null handler so no progress
     * messages are sent. When the current entry is found it goes forward to the end and then
     * backward from just before it: size 5 and index 2 give the order 3, 4, 1, 0. Otherwise the
     * list is walked in order. prefetchCancelled is checked before each download.
     */
    private void prefetch(BaseActivity ctx, CatalogEntry entry, List list) {
        try {
            if (prefetchCancelled) {
                return;
            }
            String after = StoragePaths.normalizeRelative(ctx, entry.getName());
            int index = -1;
            // An empty normalized name skips the search, leaving index -1 and therefore the
            // in-order walk.
            if (!after.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    CatalogEntry e = CatalogEntry.parse((String) list.get(i));
                    if (e != null && StoragePaths.normalizeRelative(ctx, e.getName()).equalsIgnoreCase(after)) {
                        index = i;
                        break;
                    }
                }
            }
            if (index < 0) {
                for (Object item : list) {
                    if (prefetchCancelled) return;
                    String connPath = (String) item;
                    String localPath = StoragePaths.resolvePath(ctx, connPath);
                    if (new File(localPath).exists()) {
                        continue;
                    }
                    currentFsInstance().downloadWithSize(ctx, null, connPath, connPath, 0, true);
                }
            } else {
                // files after the current one first, then the ones before it
                for (int i = index + 1; i < list.size(); i++) {
                    if (prefetchCancelled) return;
                    String connPath = (String) list.get(i);
                    String localPath = StoragePaths.resolvePath(ctx, connPath);
                    if (new File(localPath).exists()) {
                        continue;
                    }
                    currentFsInstance().downloadWithSize(ctx, null, connPath, connPath, 0, true);
                }
                for (int i = index - 1; i >= 0; i--) {
                    if (prefetchCancelled) return;
                    String connPath = (String) list.get(i);
                    String localPath = StoragePaths.resolvePath(ctx, connPath);
                    if (new File(localPath).exists()) {
                        continue;
                    }
                    currentFsInstance().downloadWithSize(ctx, null, connPath, connPath, 0, true);
                }
            }
        } catch (Exception ignored) {
            return;
        } finally {
            // While this is still the current prefetch thread, finally clears prefetchFolder and
            // prefetchThread, so a later call for the same folder starts again.
            if (prefetchThread == Thread.currentThread()) {
                cancelPrefetch();
            }
        }
    }

    /**
     * Works on a copy, so the task object still held in currentTask can be reset at once. OPEN and
     * OPEN_TWOPAGE go to the OPEN queue and every other action to the LIST queue. The TimerTask
     * calls runNext in finally whatever the action does, and runTask also calls runNext right
     * after scheduling.
     */
    private void runTask(TransferTask task) {
        if (task == null || task.taskHandler == null) return;
        try {
            TransferTask copy = new TransferTask(task);
            task.reset();
            QueueType type = QueueType.LIST;
            type = (copy.action == TaskAction.OPEN || copy.action == TaskAction.OPEN_TWOPAGE)
                    ? QueueType.OPEN : type;
            ScreenUtil.schedule(type, new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (copy.action == TaskAction.LIST) {
                            doList(copy);
                        } else if (copy.action == TaskAction.OPEN) {
                            doOpen(copy);
                        } else if (copy.action == TaskAction.OPEN_TWOPAGE) {
                            doOpen(copy);
                        } else if (copy.action == TaskAction.DOWN) {
                            doDownload(copy);
                        } else if (copy.action == TaskAction.COPY) {
                            doCopy(copy);
                        } else if (copy.action == TaskAction.MOVE) {
                            doMove(copy);
                        } else if (copy.action == TaskAction.DELETE) {
                            doDelete(copy);
                        } else if (copy.action == TaskAction.RENAME) {
                            doRename(copy);
                        } else if (copy.action == TaskAction.PREV_NEXT) {
                            doPrevNext(copy);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        ScreenUtil.runNext();
                    }
                }
            });
            ScreenUtil.runNext();
        } catch (Exception ignored) {
        }
    }

    /**
     * Takes the head of pendingTasks as the current task. CONNECT starts connecting. CONNECT_ERROR
     * and CONNECT_OK remove the head, then report 5004 or run the task. A cancel code 5009 is
     * reported through onCancel before the task checks. The return value tells the Looper whether
     * the message was consumed; unknown codes, an empty queue and failed checks return false.
     */
    private boolean handleMessage(Message msg) {
        try {
            if (msg.what == 5009) {
                onCancel(currentTask);
            }
            TransferTask task = null;
            if (!pendingTasks.isEmpty()) {
                task = pendingTasks.get(0);
                currentTask = task;
            }
            if (task == null) return false;
            if (msg.what == 5009) {
                onCancel(task);
            }
            if (intent() == null || task.target == null || task.taskHandler == null) return false;
            if (task.action == TaskAction.NONE) return false;
            // Message codes are turned into actions through TaskAction.fromCode, so each handler
            // code must match a TaskAction code.
            if (TaskAction.fromCode(msg.what) == TaskAction.CONNECT) {
                connect(task);
                return true;
            }
            if (TaskAction.fromCode(msg.what) == TaskAction.CONNECT_ERROR) {
                if (!pendingTasks.isEmpty()) {
                    pendingTasks.remove(0);
                }
                connectError(task);
                return false;
            }
            if (TaskAction.fromCode(msg.what) == TaskAction.CONNECT_OK) {
                if (!pendingTasks.isEmpty()) {
                    pendingTasks.remove(0);
                }
                runTask(task);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Serves a folder listing from the cache when possible and otherwise queues a LIST task. A
     * folder inside the app's cache directory, compared by lower-cased prefix, is replaced by the
     * #SD root. With force, the cached listing is dropped first and SFTP gets an isReady call. A
     * cached hit is sent at once as 5010 with file_list_path and file_list. A miss passes the
     * cache and Wi-Fi checks, both of which fail with 5019, before startList.
     */
    private void listFiles(FileCache fs, BaseActivity target, Handler taskHandler, String cacheFolder, String listPath, boolean force) {
        if (intent() == null || target == null || fs == null || taskHandler == null) return;
        try {
            FileUtils.cancelToast();
            setStatus(-1005);
            String cacheDir = FileUtils.getCacheDirPath(target).toLowerCase();
            String sourceDir = cacheFolder;
            if (sourceDir != null && !sourceDir.isEmpty() && sourceDir.toLowerCase().startsWith(cacheDir)) {
                sourceDir = FileUtils.resolveStoragePath(target, "#SD");
            }
            CatalogEntry entry = CatalogEntry.parse(sourceDir);
            if (entry == null) {
                putString("file_list_path", sourceDir);
                FileUtils.sendMessage(taskHandler, 5019);
                return;
            }
            String path1 = StoragePaths.normalizeRelative(target, entry.getName());
            if (force) {
                clearEntry(target, path1);
            }
            // the app's own special folders are never listed; fall back to the SD card
            String path2 = FileUtils.addTrailingSlash(path1).toLowerCase();
            String path3 = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(target, ServerInfo.Protocol.FILE)).toLowerCase();
            String path4 = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(target, ServerInfo.Protocol.FTP)).toLowerCase();
            String path5 = FileUtils.addTrailingSlash(StoragePaths.getSpecialPath(target, ServerInfo.Protocol.CACHE)).toLowerCase();
            if (path2.equals(path3) || path2.equals(path4) || path2.equals(path5)) {
                path1 = StoragePaths.resolvePath(target, FileUtils.resolveStoragePath(target, "#SD"));
                invalidateEntry(target, StoragePaths.normalizeRelative(target, path1));
            }
            if (force) {
                clearEntry(target, path1);
            }
            try {
                if (force && fs.getSettings().getProtocol() == ServerInfo.Protocol.SFTP) {
                    fs.isReady(target);
                }
            } catch (Exception ignored) {
            }
            List<String> list = listDir(target, path1);
            if (list != null) {
                setStatus(0);
                putString("file_list_path", path1);
                putStringList("file_list", list);
                FileUtils.sendMessage(taskHandler, 5010);
                return;
            }
            if (StoragePaths.isUri(target, path1)) {
                if (!FileCache.shouldUseCache(target, currentFsInstance())) {
                    FileUtils.sendMessage(taskHandler, 5019);
                    return;
                }
                if (AppSettings.isWifiOnly() && !FileCache.isWifi(target)) {
                    setStatus(-901);
                    FileUtils.sendMessage(taskHandler, 5019);
                    return;
                }
            }
            // A forced GDRIVE listing calls isRemoteAllowed first. The LIST task gets path1 for
            // every protocol except ONEDRIVE and ONEDRIVE_BIZ, which keep sourceDir: the original
            // cacheFolder, or the #SD root it was replaced with.
            if (force && fs.getSettings().getProtocol() == ServerInfo.Protocol.GDRIVE) {
                try {
                    fs.isRemoteAllowed(target);
                } catch (Exception ignored) {
                }
                sourceDir = path1;
            } else if (fs.getSettings().getProtocol() == ServerInfo.Protocol.DROPBOX
                    || fs.getSettings().getProtocol() != ServerInfo.Protocol.ONEDRIVE
                    && fs.getSettings().getProtocol() != ServerInfo.Protocol.ONEDRIVE_BIZ) {
                sourceDir = path1;
            }
            startList(fs, target, taskHandler, sourceDir, listPath, force);
        } catch (Exception ex) {
            setStatus(-1005);
            FileUtils.sendMessage(taskHandler, 5019);
        }
    }

    public static void timestamp() {
        System.currentTimeMillis();
    }

    /**
     * Stores the display mode in file_open_mode, then derives three things from the entry: the
     * normalized name that picks the backend, the local path from resolvePath, and the listed
     * length. A length of 0 or less becomes -1 (0 gives -1, while 5120 stays 5120).
     * useCurrentFolder reaches openFile as isVideo. An exception sets status -5 and sends no
     * message.
     */
    public void openWithMode(BaseActivity target, Handler taskHandler, String path, DisplayType openMode, boolean useCurrentFolder) {
        try {
            putInt("file_open_mode", openMode.getCode());
            String connPath = StoragePaths.normalizeRelative(target, path);
            CatalogEntry entry2 = CatalogEntry.parse(connPath);
            if (entry2 == null) return;
            String path2 = StoragePaths.normalizeRelative(target, entry2.getName());
            String folder1 = StoragePaths.resolvePath(target, entry2.getName());
            long fileSize = entry2.getLength();
            if (fileSize <= 0) {
                fileSize = -1;
            }
            openFile(target, taskHandler, path2, fileSize, folder1, connPath, useCurrentFolder);
        } catch (Exception ex) {
            setStatus(-5);
        }
    }

    public void getFile(BaseActivity target, Handler taskHandler, String path, boolean external, boolean restoreOverrides) {
        fetchFile(target, taskHandler, path, FileExtensions.getAllExtensions(), external, restoreOverrides);
    }

    /**
     * The backend is chosen from currentPath, the old name, before the rename is queued.
     */
    public void renameFile(BaseActivity target, Handler taskHandler, String path, String currentPath, String newPath) {
        if (intent() == null || target == null || taskHandler == null) return;
        try {
            FileUtils.cancelToast();
            selectFs(target, currentPath);
            startRename(currentFsInstance(), target, taskHandler, path, currentPath, newPath);
        } catch (Exception ignored) {
            FileUtils.sendMessage(taskHandler, 5029);
        }
    }

    /**
     * With force, ShuffledListCache drops its entry for the folder first. The extension filter in
     * listPath lands in listSort and force in listRecursive; doList passes both to listTask.
     */
    public void startList(FileCache fs, BaseActivity target, Handler taskHandler, String cacheFolder, String listPath, boolean force) {
        if (fs == null || target == null || taskHandler == null) return;
        if (force) {
            ShuffledListCache.removeEntry(cacheFolder);
        }
        initHandler();
        fs.setHandler(this.handler);
        TransferTask task = new TransferTask();
        task.action = TaskAction.LIST;
        task.fs = fs;
        task.target = target;
        task.taskHandler = taskHandler;
        task.listPath = cacheFolder;
        task.listSort = listPath;
        task.listRecursive = force;
        pendingTasks.clear();
        pendingTasks.add(task);
        this.handler.sendEmptyMessage(TaskAction.CONNECT.getCode());
    }

    public String getCurrentPath() {
        return currentFsInstance().getDisplayName();
    }

    public long getUsedSpace() {
        return currentFsInstance().getExpectedLength();
    }

    public long getTotalSpace() {
        return currentFsInstance().getBytesRead();
    }

    /**
     * Consults only the current backend's getCachedList and does not fetch. null means no listing
     * is cached.
     */
    public List<String> listDir(BaseActivity target, String path) {
        return listCached(currentFsInstance(), target, path);
    }

    /**
     * Runs on the LIST queue. A path naming only the server root, meaning its name equals the
     * server's name, is replaced by joinPath of that name and the server's configured path. A
     * listing sets status 0 and sends 5010, while null sends 5019. file_list_path is the current
     * backend's getCacheDir. On failure file_list is an empty list, because putStringList turns
     * null into an empty list.
     */
    public boolean listTask(FileCache fs, BaseActivity target, Handler taskHandler, String path, String listPath, boolean force) {
        try {
            String path1 = path;
            if (StoragePaths.isUri(target, path1)) {
                // the bare server root is listed from the server's configured start path
                CatalogEntry entry = CatalogEntry.parse(path1);
                ServerInfo type1 = AppSettings.getServerInfo(target, path1);
                String path2 = path1;
                if (entry != null && type1 != null) {
                    if (FileUtils.stripTrailingSlash(entry.getName()).equals(type1.getName())) {
                        path2 = FileUtils.joinPath(type1.getName(), type1.getPath());
                    }
                }
                path1 = path2;
            }
            holdStatus(5010);
            setStatus(-1005);
            if (fs == null || target == null || taskHandler == null) {
                setStatus(-1005);
                FileUtils.sendMessage(taskHandler, 5019);
                return false;
            }
            List<String> list;
            try {
                isReadyStatus();
                list = listWith(fs, target, taskHandler, path1, listPath);
            } finally {
                releaseLock();
            }
            int msgCode = 5019;
            if (list != null) {
                setStatus(0);
                msgCode = 5010;
            }
            putString("file_list_path", currentFsInstance().getCacheDir());
            putStringList("file_list", list);
            FileUtils.sendMessage(taskHandler, msgCode);
            return msgCode == 5010;
        } catch (Exception ignored) {
        }
        setStatus(-1005);
        FileUtils.sendMessage(taskHandler, 5019);
        return false;
    }

    /**
     * The path is normalized before it reaches the current backend's findCacheDir.
     */
    public void invalidateEntry(BaseActivity target, String path) {
        currentFsInstance().findCacheDir(target, StoragePaths.normalizeRelative(target, path));
    }

    /**
     * Returns null for a null backend, the same result as a cache miss.
     */
    public List<String> listCached(FileCache fs, BaseActivity target, String path) {
        if (fs == null) return null;
        return fs.getCachedList(target, path);
    }

    public List<String> listCachedPaths(FileCache fs, BaseActivity target, String path) {
        if (fs == null) return null;
        return fs.getCachedPaths(target, path);
    }

    /**
     * Local paths switch to localFs. Remote paths with server settings go through switchToEntry.
     * Without settings, Google and Dropbox content URIs switch to their backends, and any other
     * unmatched URI leaves the current backend in place.
     */
    public void selectFs(BaseActivity target, String path) {
        String path2 = StoragePaths.normalizeRelative(target, path);
        if (StoragePaths.isUri(target, path2)) {
            ServerInfo display1 = AppSettings.getServerInfo(target, path2);
            if (display1 == null) {
                if (isGoogleUri(path2)) {
                    switchFs(gdriveFs);
                } else if (isDropboxUri(path2)) {
                    switchFs(dropboxFs);
                }
                return;
            }
            switchToEntry(target, display1);
        } else {
            useLocalFs(target);
        }
    }

    public String getDisplayPath() {
        return getPath(false);
    }

    public String getPath(boolean share) {
        return currentFsInstance().getCacheDir();
    }

    /**
     * The backend being left gets an isAvailable check. switchFs runs even when localFs is already
     * current, so resetListCache runs on every call.
     */
    public boolean useLocalFs(BaseActivity target) {
        if (currentFsInstance() != getLocalFs()) {
            isAvailable(target);
        }
        switchFs(localFs);
        return true;
    }

    public FileCache currentFsInstance() {
        return currentFs;
    }

    public void initFs(Context context) {
        currentFsInstance().initDatabase();
    }

    public FileCache resolveFs(BaseActivity target, String path) {
        FileCache fs = localFs;
        String path2 = StoragePaths.normalizeRelative(target, path);
        if (StoragePaths.isUri(target, path2)) {
            ServerInfo display1 = AppSettings.getServerInfo(target, path2);
            if (display1 == null) {
                if (isGoogleUri(path2)) {
                    fs = gdriveFs;
                } else if (isDropboxUri(path2)) {
                    fs = dropboxFs;
                }
            }
            if (display1 == null) {
                return fs;
            }
            String name = display1.getName();
            if (display1.getProtocol() != ServerInfo.Protocol.GDRIVE && (!name.startsWith("google_drive#") || !name.contains("@")) && !name.startsWith("content://")) {
                if (display1.getProtocol() == ServerInfo.Protocol.DROPBOX) {
                    fs = dropboxFs;
                } else if (display1.getProtocol() == ServerInfo.Protocol.SMB) {
                    fs = smbFs;
                } else if (display1.getProtocol() == ServerInfo.Protocol.SMB2) {
                    fs = smb2Fs;
                } else if (display1.getProtocol() == ServerInfo.Protocol.SFTP) {
                    fs = sftpFs;
                } else if (display1.getProtocol() == ServerInfo.Protocol.WEBDAV) {
                    fs = webdavFs;
                } else if (display1.getProtocol() == ServerInfo.Protocol.ONEDRIVE) {
                    fs = onedriveFs;
                } else if (display1.getProtocol() == ServerInfo.Protocol.ONEDRIVE_BIZ) {
                    fs = onedriveBizFs;
                } else {
                    fs = genericFs;
                }
            } else {
                fs = gdriveFs;
            }
        } else {
            fs = localFs;
        }
        return fs;
    }

    /**
     * Like flag, this writes a static FileCache setting, so it affects every backend and not just
     * the current one.
     */
    public void resetCacheStatic() {
        FileCache.setCancelled(false);
    }

    public DropboxFileSystem getDropboxFs() {
        return dropboxFs;
    }

    public void flag(boolean value) {
        FileCache.setCancelled(value);
    }

    public OneDriveProvider getOnedriveFs() {
        return onedriveFs;
    }

    public FileCache2 getLocalFs() {
        return localFs;
    }

    /**
     * Picks the backend with the same protocol and name rules as resolveFs. If it differs from the
     * current one, the current backend's isReady runs first through isAvailable. Settings are
     * applied to the chosen backend both before and after switchFs. A null server entry changes
     * nothing.
     */
    public FileTransferManager switchToEntry(BaseActivity target, ServerInfo display) {
        if (display == null) return this;
        String cacheDir = display.getName();
        FileCache nextFs = currentFs;
        if (display.getProtocol() != ServerInfo.Protocol.GDRIVE && (!cacheDir.startsWith("google_drive#") || !cacheDir.contains("@")) && !cacheDir.startsWith("content://")) {
            if (display.getProtocol() == ServerInfo.Protocol.DROPBOX) {
                nextFs = dropboxFs;
            } else if (display.getProtocol() == ServerInfo.Protocol.SMB) {
                nextFs = smbFs;
            } else if (display.getProtocol() == ServerInfo.Protocol.SMB2) {
                nextFs = smb2Fs;
            } else if (display.getProtocol() == ServerInfo.Protocol.SFTP) {
                nextFs = sftpFs;
            } else if (display.getProtocol() == ServerInfo.Protocol.WEBDAV) {
                nextFs = webdavFs;
            } else if (display.getProtocol() == ServerInfo.Protocol.ONEDRIVE) {
                nextFs = onedriveFs;
            } else if (display.getProtocol() == ServerInfo.Protocol.ONEDRIVE_BIZ) {
                nextFs = onedriveBizFs;
            } else {
                nextFs = genericFs;
            }
        } else {
            nextFs = gdriveFs;
        }
        if (nextFs != null) {
            if (currentFs != null && currentFs != nextFs) {
                isAvailable(target);
            }
            nextFs.applySettings(display);
            switchFs(nextFs);
            nextFs.applySettings(display);
        }
        return this;
    }

    public FtpStorage getGenericFs() {
        return genericFs;
    }

    public GDriveCache getGdriveFs() {
        return gdriveFs;
    }

    /**
     * null is stored as an empty list. A non-null list that is not an ArrayList fails the cast
     * with ClassCastException.
     */
    public void putStringList(String key, List<String> list) {
        List<String> values = list;
        if (values == null) {
            values = new ArrayList<>();
        }
        intent().putStringArrayListExtra(key, (ArrayList<String>) values);
    }

    public boolean isAvailable(Context ctx) {
        return checkFs(ctx, currentFsInstance());
    }

    public OneDriveBizProvider getOnedriveBizFs() {
        return onedriveBizFs;
    }

    public Intent intent() {
        return intent;
    }

    public void putString(String key, String value) {
        intent().putExtra(key, value);
    }

    /**
     * A null backend reads as not ready.
     */
    public boolean checkFs(Context target, FileCache fs) {
        if (fs == null) return false;
        return fs.isReady(target);
    }

    public SftpStorage getSftpFs() {
        return sftpFs;
    }

    /** The folder handle the viewers keep for the storage they came from (0 = none). */
    private int folderHandle = 0;

    public int getFolderHandle() {
        return folderHandle;
    }

    public void setFolderHandle(int handle) {
        folderHandle = handle;
    }

    /**
     * Opens the file before or after path in its listed folder (a random one with shuffle), in
     * the viewer its kind takes; at either end nothing opens.
     */
    public void openNeighborFile(BaseActivity target, Handler taskHandler, String defaultPath, String path, boolean forward, boolean shuffle) {
        // The viewers pass their whole entry; the listing is keyed by its relative name.
        CatalogEntry entry = CatalogEntry.parse(path);
        if (entry == null) return;
        path = StoragePaths.normalizeRelative(target, entry.getName());
        // Example: with 10 entries at index 9, forward gives 10, which is out of range, so nothing
        // opens. Shuffle picks any index 0 to 9, the current file included.
        List<String> list = listDir(target, FileUtils.stripTrailingSlash(FileUtils.getParentDir(path)));
        int index = findEntry(target, list, path);
        if (list == null || list.isEmpty() || index < 0) {
            return;
        }
        int next = shuffle ? new java.util.Random().nextInt(list.size()) : index + (forward ? 1 : -1);
        if (next >= 0 && next < list.size()) {
            openWithMode(target, taskHandler, list.get(next), DisplayType.AUTO, false);
        }
    }

    /**
     * Status is written through FileCache.reportError for the current backend but read from
     * GlobalState.getCurrent, so every backend shares one status value.
     */
    public void setStatus(int code) {
        setStatusCode(currentFsInstance(), code);
    }

    public SmbFileSystem getSmbFs() {
        return smbFs;
    }

    public void setStatusCode(FileCache fs, int code) {
        FileCache.reportError(fs, code);
    }

    public Smb2Cache getSmb2Fs() {
        return smb2Fs;
    }

    private void releaseLock() {
    }

    public WebDavTransfer getWebdavFs() {
        return webdavFs;
    }

    public StringStore getCache() {
        return cache;
    }

    /**
     * Missing keys read as an empty list, false, 0 and an empty string, so callers never see null.
     */
    public List<String> getStringList(String key) {
        ArrayList<String> list = intent().getStringArrayListExtra(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public boolean getBoolean(String key) {
        return intent().getBooleanExtra(key, false);
    }

    public int getInt(String key) {
        return intent().getIntExtra(key, 0);
    }

    public String getString(String key) {
        String value = intent().getStringExtra(key);
        return value == null ? "" : value;
    }

    public int getStatus() {
        return getStatusCode(currentFsInstance());
    }

    /**
     * Records the old name mapped to the new one, both normalized and without trailing slash, e.g.
     * /a/b/ and /c/b give /a/b mapped to /c/b. Input that does not parse records nothing.
     */
    public void updateEntryPath(BaseActivity target, String path, String newPath) {
        CatalogEntry entry = CatalogEntry.parse(path);
        if (entry == null) return;
        CatalogEntry entry2 = CatalogEntry.parse(newPath);
        if (entry2 == null) return;
        String after = FileUtils.stripTrailingSlash(entry.getName());
        String after2 = FileUtils.stripTrailingSlash(entry2.getName());
        after = StoragePaths.normalizeRelative(target, after);
        after2 = StoragePaths.normalizeRelative(target, after2);
        cache.put(after, after2);
    }

    public int getStatusCode(FileCache fs) {
        if (fs == null) return 0;
        // The fs argument only decides between 0 and the global value; it does not pick a
        // per-backend status.
        return GlobalState.getCurrent();
    }

    public String getListPath() {
        return currentFsInstance().getCacheDir();
    }

    /**
     * Calls isReady(null) on each backend in turn. An exception from one backend skips the rest.
     */
    public void disconnectAll() {
        try {
            getLocalFs().isReady(null);
            getGenericFs().isReady(null);
            getSftpFs().isReady(null);
            getSmbFs().isReady(null);
            getSmb2Fs().isReady(null);
            getGdriveFs().isReady(null);
            getDropboxFs().isReady(null);
            getWebdavFs().isReady(null);
            getOnedriveFs().isReady(null);
            getOnedriveBizFs().isReady(null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lists the files beside the given remote file that have no local copy yet,
     * or null when there is nothing to prefetch.
     */
    public List<String> listMissingFiles(BaseActivity target, String path) {
        if (!AppSettings.isPrefetchEnabled()) {
            return null;
        }
        try {
            if (!StoragePaths.isUri(target, path)) {
                return null;
            }
            CatalogEntry entry = CatalogEntry.parse(path);
            if (entry == null) {
                return null;
            }
            String current = StoragePaths.normalizeRelative(target, entry.getName());
            String parent = StoragePaths.normalizeRelative(target, FileUtils.getParentDir(entry.getName()));
            // The listing comes from the cache first, then from a fetch through listPaths with a
            // null handler, then from the cache once more.
            String folder = currentFsInstance().normalizePath(target, parent);
            List<String> list = listCachedPaths(currentFsInstance(), target, folder);
            if (list == null) {
                list = listPaths(target, null, folder);
                if (list == null) {
                    list = listCachedPaths(currentFsInstance(), target, folder);
                }
            }
            // Deleted-flagged entries are skipped. The current file stays in the result but does
            // not count as missing. Example: a listing of a, b and c with current b and only c
            // missing locally gives b and c. A folder where every other file is already local
            // gives null.
            if (list != null && list.size() != 0) {
                List<String> result = new ArrayList<>();
                int missing = 0;
                for (int i = 0; i < list.size(); i++) {
                    CatalogEntry item = CatalogEntry.parse(list.get(i));
                    if (item != null && !item.isDeleted()) {
                        String itemPath = StoragePaths.normalizeRelative(target, item.getName());
                        if (itemPath.equalsIgnoreCase(current)) {
                            result.add(itemPath);
                        } else {
                            String localPath = StoragePaths.resolvePath(target, item.getName());
                            if (!new File(localPath).exists()) {
                                result.add(itemPath);
                                missing++;
                            }
                        }
                    }
                }
                if (missing > 0) {
                    // Sorted with ListHelper.sort before the entries are reduced to getName, so
                    // the returned names keep that order.
                    ListHelper.sort(result, false);
                    for (int i = 0; i < result.size(); i++) {
                        CatalogEntry item = CatalogEntry.parse(result.get(i));
                        if (item != null) {
                            result.set(i, item.getName());
                        }
                    }
                    return result;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public String getRootPath() {
        return currentFsInstance().getSettingsName();
    }

    public void clearCache() {
        cache.clear();
    }

    public int findEntry(BaseActivity target, List<String> values, String path) {
        return currentFsInstance().indexOfPath(target, values, path);
    }

    /**
     * Uses resolveFs, so the backend the path belongs to drops its mapping, not necessarily
     * currentFs. Exceptions are ignored.
     */
    public void clearEntry(BaseActivity target, String path) {
        try {
            FileCache fs = resolveFs(target, path);
            if (fs == null) return;
            fs.removeMapping(target, path);
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the cancel flag and the current backend's failure counters and zeroes the counts. The
     * backend, write access and remote checks are then decided from the first source only. When
     * write access is missing, a true result from requestWriteAccess ends the call without a
     * message, while false continues. Null or empty sources return silently after the reset.
     */
    public void copyFiles(BaseActivity target, Handler taskHandler, String destDir, List<String> sources) {
        if (intent() == null || target == null || taskHandler == null) return;
        try {
            FileUtils.cancelToast();
            flag(false);
            currentFsInstance().resetFailures();
            putInt("file_count_all", 0);
            putInt("file_count", 0);
            setStatus(-1050);
            if (sources == null || sources.size() <= 0) return;
            selectFs(target, sources.get(0));
            if (!AppSettings.hasWriteAccess(target, sources.get(0), destDir)) {
                if (AppSettings.requestWriteAccess(target, sources.get(0))) return;
            }
            if (!checkPermission(target)) return;
            if (StoragePaths.isUri(target, sources.get(0))) {
                if (!FileCache.shouldUseCache(target, currentFsInstance())) {
                    FileUtils.sendMessage(taskHandler, 5069);
                    return;
                }
                if (AppSettings.isWifiOnly() && !FileCache.isWifi(target)) {
                    setStatus(-901);
                    FileUtils.sendMessage(taskHandler, 5091);
                    return;
                }
            }
            startCopy(currentFsInstance(), target, taskHandler, destDir, sources);
        } catch (Exception ignored) {
            setStatus(-1050);
            FileUtils.sendMessage(taskHandler, 5069);
        }
    }

    /**
     * Forwards the result to the current backend only, so an activity result must arrive while the
     * backend that asked for it is still selected.
     */
    public boolean onActivityResult(BaseActivity target, int requestCode, int resultCode, Intent data) {
        try {
            FileCache fs = currentFsInstance();
            if (fs == null) return false;
            return fs.onActivityResult(target, requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Same preparation as copyFiles, with an empty destination in the write-access check. A failed
     * cache check or an exception reports 5039.
     */
    public void deleteFiles(BaseActivity target, Handler taskHandler, List<String> paths) {
        if (intent() == null || target == null || taskHandler == null) return;
        try {
            FileUtils.cancelToast();
            flag(false);
            currentFsInstance().resetFailures();
            putInt("file_count_all", 0);
            putInt("file_count", 0);
            setStatus(-1030);
            if (paths == null || paths.size() <= 0) return;
            selectFs(target, paths.get(0));
            if (!AppSettings.hasWriteAccess(target, paths.get(0), "")) {
                if (AppSettings.requestWriteAccess(target, paths.get(0))) return;
            }
            if (!checkPermission(target)) return;
            if (StoragePaths.isUri(target, paths.get(0))) {
                if (!FileCache.shouldUseCache(target, currentFsInstance())) {
                    FileUtils.sendMessage(taskHandler, 5039);
                    return;
                }
                if (AppSettings.isWifiOnly() && !FileCache.isWifi(target)) {
                    setStatus(-901);
                    FileUtils.sendMessage(taskHandler, 5091);
                    return;
                }
            }
            startDelete(currentFsInstance(), target, taskHandler, paths);
        } catch (Exception ignored) {
            FileUtils.sendMessage(taskHandler, 5039);
        }
    }

    /**
     * Returns the current backend's isAuthRequired result. A null backend or an exception gives
     * false.
     */
    public boolean checkFsPermission(BaseActivity target) {
        try {
            FileCache fs = currentFsInstance();
            if (fs == null) return false;
            return fs.isAuthRequired(target);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * The varargs are copied into a resizable ArrayList before deleteFiles receives them.
     */
    public void deletePaths(BaseActivity target, Handler taskHandler, String... paths) {
        try {
            deleteFiles(target, taskHandler, new ArrayList<>(Arrays.asList(paths)));
        } catch (Exception ignored) {
            FileUtils.sendMessage(taskHandler, 5039);
        }
    }

    /**
     * Keeps one background prefetch per folder. With nothing to fetch, any running prefetch is
     * cancelled. A request for the folder already being prefetched is ignored. Any other folder
     * cancels the old thread and starts a new one. prefetchThread is assigned before start so that
     * prefetch's finally block can tell whether it is still the current thread.
     */
    public void prefetchNext(BaseActivity target, String path) {
        CatalogEntry entry = CatalogEntry.parse(path);
        if (entry == null) return;
        List list = listMissingFiles(target, path);
        if (list == null || list.size() <= 0) {
            cancelPrefetch();
            return;
        }
        try {
            String path1 = StoragePaths.normalizeRelative(target, FileUtils.getParentDir(entry.getName()));
            // this folder is already being prefetched
            if (!prefetchFolder.isEmpty() && prefetchFolder.equalsIgnoreCase(path1)) {
                return;
            }
            cancelPrefetch();
            prefetchFolder = path1;
            prefetchCancelled = false;
            Thread t = prefetchThread = new Thread(() -> FileTransferManager.this.prefetch(target, entry, list));
            prefetchCancelled = false;
            t.start();
        } catch (Exception ignored) {
        }
    }

    /**
     * The normalized path selects the backend before listFiles, which then reads its cache through
     * currentFs.
     */
    public void listPath(BaseActivity target, Handler taskHandler, String path, String connPath, boolean force) {
        String path2 = StoragePaths.normalizeRelative(target, path);
        selectFs(target, path2);
        listFiles(currentFsInstance(), target, taskHandler, path2, connPath, force);
    }

    /**
     * interrupt only signals the worker, which stops at its next prefetchCancelled check. With no
     * thread running, only the fields are reset.
     */
    public void cancelPrefetch() {
        prefetchCancelled = true;
        prefetchFolder = "";
        try {
            Thread thread = prefetchThread;
            if (thread != null) {
                thread.interrupt();
            }
        } catch (Exception ignored) {
        }
        prefetchThread = null;
    }

    public void listFilesPath(BaseActivity target, Handler taskHandler, String path, boolean force) {
        listPath(target, taskHandler, path, FileExtensions.getAllExtensions(), force);
    }

    public void clearFs(BaseActivity target) {
        if (target == null) return;
        try {
            getGdriveFs().startSignIn(target);
        } catch (Exception ignored) {
        }
    }

    /**
     * Same preparation as copyFiles, but it also empties the name-mapping cache. A failed cache
     * check reports 5039, while an exception reports 5079 with status -1040.
     */
    public void moveFilesList(BaseActivity target, Handler taskHandler, String destDir, List<String> sources) {
        if (intent() == null || target == null || taskHandler == null) return;
        try {
            FileUtils.cancelToast();
            flag(false);
            currentFsInstance().resetFailures();
            clearCache();
            putInt("file_count_all", 0);
            putInt("file_count", 0);
            setStatus(-1040);
            if (sources == null || sources.size() <= 0) return;
            selectFs(target, sources.get(0));
            if (!AppSettings.hasWriteAccess(target, sources.get(0), destDir)) {
                if (AppSettings.requestWriteAccess(target, sources.get(0))) return;
            }
            if (!checkPermission(target)) return;
            if (StoragePaths.isUri(target, sources.get(0))) {
                if (!FileCache.shouldUseCache(target, currentFsInstance())) {
                    FileUtils.sendMessage(taskHandler, 5039);
                    return;
                }
                if (AppSettings.isWifiOnly() && !FileCache.isWifi(target)) {
                    setStatus(-901);
                    FileUtils.sendMessage(taskHandler, 5091);
                    return;
                }
            }
            startMove(currentFsInstance(), target, taskHandler, destDir, sources);
        } catch (Exception ignored) {
            setStatus(-1040);
            FileUtils.sendMessage(taskHandler, 5079);
        }
    }

    private void holdStatus(int code) {
    }

    private void flushLog() {
    }

    private boolean isReadyStatus() {
        return true;
    }

    /**
     * The result of checkFsPermission is discarded; only the backend's isAuthRequired call runs.
     */
    public void onResumeActivity(BaseActivity target) {
        checkFsPermission(target);
    }

    /**
     * Argument bundle for every action. Each startX fills only the fields its doX method reads:
     * COPY uses destDir and sourcePaths, MOVE uses newName and destPaths, DELETE uses deletePaths,
     * RENAME uses path, oldName and newPath, and OPEN uses path, remotePath, fileName and offset.
     */
    public static class TransferTask {
        public TaskAction action = TaskAction.NONE;
        public FileCache fs = null;
        public BaseActivity target = null;
        public Handler taskHandler = null;
        public String path = "";
        public String listPath = "";
        public String listSort = "";
        public boolean listRecursive = false;
        public String remotePath = "";
        public String fileName = "";
        public long offset = 0;
        public int resultCode = -1;
        public boolean overwrite = false;
        public String destDir = "";
        public List<String> sourcePaths = null;
        public String newName = "";
        public List<String> destPaths = null;
        public String oldName = "";
        public String newPath = "";
        public List<String> deletePaths = null;
        public String prevPath = "";
        public boolean prevFlag = false;
        public boolean nextFlag = false;

        public TransferTask() {
        }

        public void reset() {
            action = TaskAction.NONE;
            fs = null;
            target = null;
            taskHandler = null;
            path = "";
            listPath = "";
            listSort = "";
            listRecursive = false;
            remotePath = "";
            fileName = "";
            offset = 0;
            resultCode = -1;
            overwrite = false;
            destDir = "";
            sourcePaths = null;
            newName = "";
            destPaths = null;
            oldName = "";
            newPath = "";
            deletePaths = null;
            prevPath = "";
            prevFlag = false;
        }

        /**
         * Shallow copy: the lists, the activity and the handlers stay shared with the source task.
         */
        void copyFrom(TransferTask source) {
            action = source.action;
            fs = source.fs;
            target = source.target;
            taskHandler = source.taskHandler;
            path = source.path;
            listPath = source.listPath;
            listSort = source.listSort;
            listRecursive = source.listRecursive;
            remotePath = source.remotePath;
            fileName = source.fileName;
            offset = source.offset;
            resultCode = source.resultCode;
            overwrite = source.overwrite;
            destDir = source.destDir;
            sourcePaths = source.sourcePaths;
            newName = source.newName;
            destPaths = source.destPaths;
            oldName = source.oldName;
            newPath = source.newPath;
            deletePaths = source.deletePaths;
            prevPath = source.prevPath;
            prevFlag = source.prevFlag;
            nextFlag = source.nextFlag;
        }

        public TransferTask(TransferTask source) {
            copyFrom(source);
        }
    }

    /**
     * Resets each backend in turn. An exception from one skips the remaining resets, but
     * shutdownFs still runs afterwards.
     */
    @Override
    public void close() {
        try {
            localFs.onReset();
            genericFs.onReset();
            sftpFs.onReset();
            smbFs.onReset();
            smb2Fs.onReset();
            gdriveFs.onReset();
            dropboxFs.onReset();
            webdavFs.onReset();
            onedriveFs.onReset();
            onedriveBizFs.onReset();
        } catch (Exception ignored) {
        }
        FileTransferManager.shutdownFs();
    }
}

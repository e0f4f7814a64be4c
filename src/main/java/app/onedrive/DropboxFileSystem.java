/*
 * Connects a cached remote file system to a Dropbox account through the Dropbox v2 client, and
 * uses it to list folders, copy files in both directions, move files and delete them. connect
 * loads stored credentials and then either reports success or starts an OAuth sign-in.
 * ensureAuthenticated is called first by most operations; it installs an account callback that
 * saves the signed-in email or clears the credential, and it reports the outcome through
 * onConnectResult. Listing pages through listFolder results and turns them into serialized
 * CatalogEntry strings kept in the cache. The shared fields saveState, loadState and flagged, and
 * the progress counters, carry state between calls, and handler messages report progress.
 */
package app.onedrive;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.image.R;

import activity.BaseActivity;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;

import com.dropbox.core.v2.users.FullAccount;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import dropbox.DbxAuth;
import dropbox.DbxClients;
import dropbox.FolderRows;

import com.dropbox.core.v2.DbxClientV2;

public class DropboxFileSystem extends FileCache {
    /**
     * Holds the account listener and the credential; ensureAuthenticated returns early once this
     * object reports a listener, so the callback is installed once per instance while that check
     * holds.
     */
    public final FolderRows client = new FolderRows();

    /**
     * True on API level 19 and above.
     */
    public static boolean isSupportedPlatform() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Fixes the protocol kind and the cache name, which comes out as "easyview.ftp.cache.Dropbox",
     * and starts with saveState at 0.
     */
    public DropboxFileSystem() {
        kind = ServerInfo.Protocol.DROPBOX;
        cacheType = "Dropbox";
        cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(kind);
        saveState = 0;
    }

    /**
     * Copies a content URI into a local file under the special Dropbox path plus the settings
     * name, and returns the absolute path of the copy. The file name comes from the provider's
     * "_display_name" column, reduced by File.getName to its last segment; for example
     * "a/b/photo.jpg" becomes "photo.jpg". Data is copied in 256 KiB chunks.
     */
    private String copyUriToFile(Uri uri, BaseActivity activity) throws FileNotFoundException {
        ensureAuthenticated(activity);
        Cursor c = null;
        InputStream in = null;
        try {
            c = activity.getContentResolver().query(uri, null, null, null, null);
            int idx = c.getColumnIndex("_display_name");
            c.moveToFirst();
            String name = c.getString(idx);
            String fileName = (name == null) ? "" : new File(name).getName();
            // A name that reduces to empty, "." or ".." would not name a file inside outDir, so it
            // is rejected as not found.
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
                throw new FileNotFoundException(name);
            name = fileName;
            in = activity.getContentResolver().openInputStream(uri);
            String outDir = StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.DROPBOX) + getSettings().getName();
            FileUtils.ensureDirectory(outDir);
            File out = new File(outDir, name);
            byte[] buffer = new byte[256 * 1024];
            try {
                OutputStream fos = new FileOutputStream(out);
                try {
                    int nRead;
                    while ((nRead = in.read(buffer)) > 0)
                        fos.write(buffer, 0, nRead);
                } finally {
                    fos.close();
                }
            } catch (IOException ex) {
                // A copy that failed partway is removed, so no truncated file is left, and the
                // IOException is rethrown with its cause attached.
                out.delete();
                throw (FileNotFoundException) new FileNotFoundException(ex.getMessage()).initCause(ex);
            }
            return out.getAbsolutePath();
        } finally {
            // Either resource may still be null if the query or open failed first; the resulting
            // exceptions are swallowed so the original result or exception passes through.
            try { c.close(); } catch (Exception ex) {}
            try { in.close(); } catch (Exception ex) {}
        }
    }

    /**
     * Registers the callback that decides the connect result once the client reports the account
     * or an error. Every exception raised while registering is swallowed, so callers go on even if
     * no callback was set.
     */
    private void ensureAuthenticated(final BaseActivity activity) {
        try {
            if (client.hasAccountListener())
                return;
            client.setAccountListener(new DbxAuth.Callback() {
                @Override
                public void onAccount(FullAccount info) {
                    String name = info.getEmail();
                    // An email that is missing or has no "@" is accepted as a successful
                    // connection, but nothing is written to the settings.
                    if (name == null || name.isEmpty() || !name.contains("@")) {
                        saveState = 1;
                        onConnectResult(ConnectState.CONNECT_OK);
                        return;
                    }
                    String savedName = getSettings().getAccount();
                    // The account is saved on first sign-in (empty saved name) or when the same
                    // email comes back, and then the connection is reported as OK.
                    if (getSettings().getAccount().equals(name) || savedName.isEmpty()) {
                        getSettings().setProtocol(ServerInfo.Protocol.DROPBOX);
                        getSettings().setAccount(name);
                        ServerInfo save = new ServerInfo();
                        save.setProtocol(ServerInfo.Protocol.DROPBOX);
                        save.setAccount(name);
                        AppSettings.saveServer(activity, save, true);
                        FileUtils.sendMessage(handler, 5009);
                        saveState = 1;
                        onConnectResult(ConnectState.CONNECT_OK);
                        return;
                    }
                    // Signed in with another account than the saved one: drop the session
                    isRemoteAllowed(activity);
                    client.clearCredential(activity);
                    saveState = -99;
                    onConnectResult(ConnectState.CONNECT_ERROR);
                }

                @Override
                public void onError(Exception ex) {
                    try {
                        loadState = -99;
                        String text = ex.getMessage();
                        // An invalid_access_token error clears the stored credential and sets
                        // flagged, so the next connect skips restoring the session and starts a
                        // fresh OAuth sign-in.
                        if (text != null && text.contains("invalid_access_token")) {
                            isRemoteAllowed(activity);
                            client.clearCredential(activity);
                            flagged = true;
                        }
                    } catch (Exception e) {}
                    onConnectResult(ConnectState.CONNECT_ERROR);
                }
            });
        } catch (Exception e) {}
    }

    @Override
    public void findCacheDir(BaseActivity activity, String cacheDir) {
        updateCachePath(StoragePaths.normalizeRelative(activity, cacheDir));
    }

    @Override
    public boolean isRemoteAllowed(BaseActivity activity) {
        return true;
    }

    @Override
    public boolean isReady(Context context) {
        return true;
    }

    @Override
    public boolean downloadFiles(BaseActivity activity, Handler handler, String... paths) {
        try {
            return shareFiles(activity, handler, new ArrayList<>(Arrays.asList(paths)));
        } catch (Exception ex) {}
        return false;
    }

    @Override
    public boolean isAuthRequired(BaseActivity activity) {
        // Does work only while a connect is pending. It clears the connecting flag, makes sure the
        // callback exists and restores the session with its last argument true. It returns false
        // on every path.
        if (!isConnecting())
            return false;
        try {
            clearConnecting();
            ensureAuthenticated(activity);
            client.restoreSession(activity, getSettings().getAccount(), true);
        } catch (Exception ex) {}
        return false;
    }

    @Override
    public boolean downloadWithSize(BaseActivity activity, Handler handler, String sourcePath, String displayName, long expectedLength, boolean overwrite) {
        // Resolves displayName to a local path, then delegates to downloadWithHash.
        String localPath = StoragePaths.resolvePath(activity, displayName);
        return downloadWithHash(activity, handler, sourcePath, displayName, expectedLength, localPath, overwrite);
    }

    @Override
    public boolean downloadWithHash(BaseActivity activity, Handler handler, String sourcePath, String displayName, long expectedLength, String localPath, boolean overwrite) {
        ensureAuthenticated(activity);
        GlobalState.setCurrent(-1010);
        setCancelled(false);
        enabled = false;
        lastPath = "";
        CatalogEntry source = CatalogEntry.parse(localPath);
        if (source == null)
            return false;
        File localFile = new File(localPath);
        // Compares an existing local file with the cached listing of its parent folder. If the
        // sizes differ, the local copy is deleted so it is fetched again; for example a 1000-byte
        // local file against a listed length of 1200 is removed.
        if (localFile.exists() && localFile.isFile()) {
            try {
                long localLength = localFile.length();
                String relPath = StoragePaths.normalizeRelative(activity, source.getName());
                String parentPath = FileUtils.stripTrailingSlash(FileUtils.getParentDir(relPath));
                List<String> cached = getCachedList(activity, parentPath);
                if (cached != null) {
                    int idx = indexOfPath(activity, cached, relPath);
                    if (idx >= 0) {
                        String value = cached.get(idx);
                        CatalogEntry entry = CatalogEntry.parse(value);
                        if (entry != null) {
                            long remoteLength = entry.getLength();
                            if (localLength != remoteLength) {
                                localFile.delete();
                            }
                        }
                    }
                }
            } catch (Exception ex) {}
        }
        File targetFile = new File(localPath);
        if (targetFile.exists() && targetFile.isFile()) {
            // Skips the transfer and only touches the modification time when the file is non-empty
            // and exactly expectedLength long. An expectedLength of 0 therefore never matches.
            if (targetFile.length() > 0L && targetFile.length() == expectedLength) {
                targetFile.setLastModified(System.currentTimeMillis());
                return true;
            }
        }
        GlobalState.setCurrent(-1010);
        // A content URI from the Dropbox provider is copied locally, and lastPath keeps the
        // resulting path for the caller.
        if (displayName.startsWith("content://com.dropbox")) {
            enabled = true;
            try {
                String result = copyUriToFile(Uri.parse(displayName), activity);
                lastPath = result;
                return true;
            } catch (IOException ex) {
                return false;
            }
        }
        DbxClientV2 client;
        try {
            client = DbxClients.getClient();
            // sourcePath must parse as a catalog entry; otherwise nothing is downloaded.
            if (CatalogEntry.parse(sourcePath) == null) {
                setCancelled(false);
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        boolean completed = false;
        OutputStream out = null;
        InputStream in = null;
        try {
            String remotePath = FileUtils.joinPath("/", resolvePath(activity, displayName));
            // A non-positive expected length is stored as 1, so the progress total is never zero.
            long current = (expectedLength <= 0L) ? 1L : expectedLength;
            setDisplayName(displayName);
            setExpectedLength(current);
            setBytesRead(0L);
            FileUtils.sendMessage(handler, 5041);
            in = client.files().download(remotePath).getInputStream();
            if (in == null)
                return false;
            out = StorageHelper.openOutputStream2(activity, localPath);
            if (out == null)
                return false;
            byte[] buffer = new byte[0x10000];
            int errorCount = 0, bytesRead;
            long lastReportedBytes = 0L;
            while (true) {
                if (isCancelled()) {
                    GlobalState.setCurrent(-1011);
                    return false;
                }
                if (isSkipped(activity, this)) {
                    GlobalState.setCurrent(-1);
                    return false;
                }
                bytesRead = in.read(buffer);
                if (bytesRead < 0)
                    break;
                // Zero-byte reads are retried. After 10000 of them the loop ends and the transfer
                // is closed as if it had finished.
                if (bytesRead == 0) {
                    if (++errorCount > 10000)
                        break;
                    continue;
                }
                out.write(buffer, 0, bytesRead);
                setBytesRead(getBytesRead() + bytesRead);
                // A progress message is sent each time at least 32 KiB (0x8000) more has been
                // written since the last one.
                if (getBytesRead() - lastReportedBytes >= 0x8000) {
                    lastReportedBytes = getBytesRead();
                    FileUtils.sendMessage(handler, 5043);
                }
            }
            // Each stream is nulled after closing so the finally block does not close it again.
            // completed is set only after both streams close without error.
            in.close();
            in = null;
            out.close();
            out = null;
            completed = true;
            return true;
        } catch (Exception ex) {
            return false;
        } finally {
            setCancelled(false);
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ex) {}
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {}
            try {
                // Every exit without completed, whether cancel, skip, exception or a null stream,
                // deletes whatever was written to localPath.
                if (!completed) {
                    File file = new File(localPath);
                    if (file.exists())
                        file.delete();
                }
            } catch (Exception ex) {}
        }
    }

    @Override
    public boolean downloadChunk(BaseActivity activity, Handler handler, String uploadId, String localPath, long startPos) {
        ensureAuthenticated(activity);
        if (uploadId == null || uploadId.isEmpty())
            uploadId = "/";
        GlobalState.setCurrent(-1020);
        setCancelled(false);
        CatalogEntry entry = CatalogEntry.parse(uploadId);
        if (entry == null)
            return false;
        String relativePath = StoragePaths.toRelativePath(activity, entry.getName());
        String destPath = FileUtils.addTrailingSlash(relativePath) + FileUtils.getFileName(localPath);
        File localFile = new File(localPath);
        if (!localFile.exists()) {
            GlobalState.setCurrent(-3);
            return false;
        }
        setDisplayName(localPath);
        boolean uploaded = false;
        // Set once the transfer has begun; a remote file left unfinished after that is removed
        boolean started = false;
        DbxClientV2 client;
        client = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            GlobalState.setCurrent(-1020);
            setCancelled(false);
            client = DbxClients.getClient();
            inputStream = StorageHelper.openInputStream(activity, localPath);
            if (inputStream == null)
                return false;
            UploadUploader uploader = client.files().upload(destPath);
            outputStream = uploader.getOutputStream();
            if (outputStream == null)
                return false;
            // The length is taken once, before the loop, and the loop stops when that many bytes
            // have been counted, so bytes added to the file afterwards are not sent.
            setExpectedLength(localFile.length());
            started = true;
            setBytesRead(0L);
            setDisplayName(localPath);
            FileUtils.sendMessage(handler, 5051);
            setCancelled(false);
            byte[] buffer = new byte[0x10000];
            long totalBytes = 0L, lastReportedBytes = 0L, sentBytes = 0L;
            int errorCount = 0, bytesToRead, bytesRead;
            do {
                if (isCancelled()) {
                    GlobalState.setCurrent(-1021);
                    return false;
                }
                if (isSkipped(activity, this)) {
                    GlobalState.setCurrent(-1);
                    return false;
                }
                totalBytes = getExpectedLength() - getBytesRead();
                if (totalBytes <= 0L)
                    break;
                // The last 64 KiB are read 16 bytes at a time
                bytesToRead = (totalBytes > 0x10000) ? 0x10000 : 0x10;
                bytesRead = inputStream.read(buffer, 0, bytesToRead);
                if (bytesRead < 0)
                    break;
                if (bytesRead == 0) {
                    if (++errorCount > 10000)
                        break;
                } else {
                    outputStream.write(buffer, 0, bytesRead);
                }
                // A zero-byte read adds nothing here, but it still counts toward the 10000-retry
                // limit above.
                setBytesRead(getBytesRead() + bytesRead);
                if (getBytesRead() - lastReportedBytes >= 0x8000) {
                    lastReportedBytes = getBytesRead();
                    FileUtils.sendMessage(handler, 5053);
                }
                sentBytes += bytesRead;
            } while (sentBytes < getExpectedLength());
            inputStream.close();
            inputStream = null;
            outputStream.close();
            outputStream = null;
            // finish commits the upload; success is then judged by comparing the counted bytes
            // with the expected length.
            uploader.finish();
            uploaded = (getBytesRead() == getExpectedLength());
            if (uploaded)
                GlobalState.setCurrent(0);
            return uploaded;
        } catch (IOException ex) {
            isReady(activity);
            return uploaded;
        } catch (Exception ex) {
            isReady(activity);
            return uploaded;
        } finally {
            try { if (inputStream != null) inputStream.close(); } catch (Exception ex) {}
            try { if (outputStream != null) outputStream.close(); } catch (Exception ex) {}
            // A remote file left behind by an upload that started but did not succeed is deleted.
            // client is always set here because started is assigned after getClient.
            if (started && !uploaded) {
                try {
                    client.files().delete(destPath);
                } catch (Exception ex) {}
            }
            setCancelled(false);
        }
    }

    @Override
    public boolean downloadByUrl(BaseActivity activity, Handler handler, String sourceUrl, String displayName, String targetPath) {
        try {
            ensureAuthenticated(activity);
            GlobalState.setCurrent(-1006);
            String fromPath = StoragePaths.toRelativePath(activity, displayName);
            String toPath = StoragePaths.toRelativePath(activity, targetPath);
            if (DbxClients.getClient().files().move(fromPath, toPath) != null)
                GlobalState.setCurrent(0);
            return true;
        } catch (Exception ex) {}
        return false;
    }

    public void updateCachePath(String path) {
        // The cache directory is the settings name followed by the resolved form of path.
        cacheDir = getSettings().getName() + resolvePath(null, path);
    }

    @Override
    public List<String> listFiles(BaseActivity activity, Handler handler, String path) {
        return listFilesFiltered(activity, handler, path, FileExtensions.getAllExtensions());
    }

    @Override
    public List<String> listFilesFiltered(BaseActivity activity, Handler handler, String path, String extensionFilter) {
        ensureAuthenticated(activity);
        ArrayList<String> entries = new ArrayList<String>(0);
        try {
            GlobalState.setCurrent(-1005);
            waitIdleLoad();
            waitIdleSave();
            saveState = 0;
            if (activity == null)
                return null;
            FileUtils.sendMessage(handler, 5003);
            StoragePaths.normalizeRelative(activity, path);
            String requestPath = StoragePaths.toRelativePath(activity, path);
            // The Dropbox API names the root folder with an empty string, so "/" and null are both
            // mapped to "".
            if (requestPath == null || requestPath.equals("/"))
                requestPath = "";
            String targetPath = StoragePaths.normalizeRelative(activity, FileUtils.joinPath(getSettingsName(), requestPath));
            StorageHelper.getManager().invalidateEntry(activity, targetPath);
            ListFolderResult buffer = null;
            List<Metadata> allEntries = new ArrayList<Metadata>();
            try {
                DbxClientV2 client = DbxClients.getClient();
                ListFolderResult page = client.files().listFolder(requestPath);
                allEntries.addAll(page.getEntries());
                while (page.getHasMore()) {
                    page = client.files().listFolderContinue(page.getCursor());
                    allEntries.addAll(page.getEntries());
                }
                // buffer is assigned only after every page has been fetched. A failure on any page
                // leaves it null, and the method falls through to the failure path.
                buffer = page;
            } catch (Exception ex) {}
            if (buffer != null) {
                for (Metadata dirEntry : allEntries) {
                    String fullPath = FileUtils.joinPath(requestPath, dirEntry.getName());
                    String entryPath = FileUtils.joinPath(getSettingsName(), fullPath);
                    try {
                        if (dirEntry instanceof FileMetadata) {
                            FileMetadata fileEntry = (FileMetadata) dirEntry;
                            // An empty filter keeps every file.
                            if (!extensionFilter.isEmpty() && !FileUtils.hasExtension(entryPath, extensionFilter))
                                continue;
                            CatalogEntry catalogEntry = new CatalogEntry();
                            catalogEntry.setValue(0, entryPath);
                            catalogEntry.setDeleted(false);
                            catalogEntry.setSummary(fileEntry.getId());
                            // The revision is stored as the comment; createShareLink later uses it
                            // as the parent revision of the delete.
                            catalogEntry.setComment(fileEntry.getRev());
                            catalogEntry.setStartOffset(fileEntry.getSize());
                            catalogEntry.setLength(fileEntry.getSize());
                            catalogEntry.setModifiedTime(fileEntry.getServerModified().getTime());
                            catalogEntry.setCreatedTime(fileEntry.getServerModified().getTime());
                            entries.add(catalogEntry.toString());
                            continue;
                        }
                        // Folders and other non-file metadata are recorded with only their path
                        // and the deleted flag set.
                        CatalogEntry catalogEntry = new CatalogEntry();
                        catalogEntry.setValue(0, entryPath);
                        catalogEntry.setDeleted(true);
                        entries.add(catalogEntry.toString());
                    } catch (Exception ex) {}
                }
                // The cache is updated under targetPath, and the same list is saved as "file_list"
                // next to the manager's current path.
                saveState = 1;
                updateCachePath(targetPath);
                putListAndReset(activity, targetPath, entries);
                StorageHelper.getManager().setStatus(0);
                StorageHelper.getManager().putString("file_list_path", StorageHelper.getManager().getCurrentPath());
                StorageHelper.getManager().putStringList("file_list", entries);
                GlobalState.setCurrent(0);
                FileUtils.sendMessage(handler, 5001);
                return entries;
            }
        } catch (Exception ex) {
            // An exception discards any partial results, so only an empty list is stored below.
            entries.clear();
        }
        saveState = -99;
        StorageHelper.getManager().putString("file_list_path", StorageHelper.getManager().getCurrentPath());
        StorageHelper.getManager().putStringList("file_list", entries);
        return null;
    }

    @Override
    public boolean connect(BaseActivity activity, Handler handler) {
        try {
            ensureAuthenticated(activity);
            GlobalState.setCurrent(-1005);
            waitIdleLoad();
            loadState = 0;
            saveState = 0;
            if (activity == null)
                return false;
            countSkip();
            try {
                DbxClients.initialize();
                client.prepare(activity);
            } catch (Exception ignore) {}
            client.loadCredential(activity, getSettings().getAccount());
            if (flagged || !client.restoreSession(activity, getSettings().getAccount(), false)) {
                // the request for a new sign-in is used up by this connect
                flagged = false;
                setConnecting();
                this.startAuthorization(activity);
                return true;
            }
            onConnectResult(ConnectState.CONNECT_OK);
            return true;
        } catch (Exception e) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
            return false;
        }
    }

    /**
     * Deletes filePath on Dropbox, passing the comment along when it is non-empty. A non-null
     * result is recorded through addFailedFile, and shareFiles reads the total of these through
     * getFailCount. Any exception gives false.
     */
    public boolean createShareLink(BaseActivity activity, Handler handler, String filePath, String comment) {
        try {
            ensureAuthenticated(activity);
            setBytesRead(0L);
            setDisplayName(filePath);
            FileUtils.sendMessage(handler, 5033);
            DbxClientV2 client = DbxClients.getClient();
            if ((comment != null && !comment.isEmpty() ? client.files().delete(filePath, comment) : client.files().delete(filePath)) != null) {
                addFailedFile(filePath);
                return true;
            }
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Resets the recorded count, then deletes every entry in fileList that parses, skipping those
     * that do not. Returns true when at least one delete was recorded, and false for a null or
     * empty list or when none succeeded.
     */
    public boolean shareFiles(BaseActivity activity, Handler handler, List<String> fileList) {
        try {
            ensureAuthenticated(activity);
            setCancelled(false);
            resetFailures();
            GlobalState.setCurrent(-1030);
            if (fileList == null || fileList.size() == 0)
                return false;
            GlobalState.setCurrent(-1000);
            FileUtils.sendMessage(handler, 5031);
            GlobalState.setCurrent(-1030);
            for (String trial : fileList) {
                CatalogEntry entry = CatalogEntry.parse(trial);
                if (entry == null)
                    continue;
                String resolvedPath = StoragePaths.toRelativePath(activity, entry.getName());
                try {
                    createShareLink(activity, handler, resolvedPath, entry.getComment());
                } catch (Exception ex) {}
            }
            if (getFailCount() > 0) {
                GlobalState.setCurrent(0);
                return true;
            }
            return false;
        } catch (Exception ex) {}
        return false;
    }

    /**
     * Starts the OAuth flow with the app key from the string resources and the scopes
     * account_info.read and files.content.write. Exceptions are swallowed.
     */
    public void startAuthorization(BaseActivity activity) {
        try {
            FolderRows.startOAuth(activity, FileUtils.getStringRes(activity, R.string.dropbox_app_key), Arrays.asList("account_info.read", "files.content.write"));
        } catch (Exception ex) {}
    }
}

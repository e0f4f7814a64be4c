/*
 * Connects to Google Drive through Google Sign-In and a Drive API client, then lists folders into
 * cached catalog entries and downloads, uploads or deletes files by their Drive ID. connect calls
 * signIn, which either reuses the last signed-in account or launches the sign-in intent through
 * ActivityLauncher. The result flows through onSignInResult and handleSignInIntent into a Drive
 * client wrapped in DriveServiceHelper, and the outcome is reported through onConnectResult. Most
 * transfer methods return false or null while driveService is still null, so a connect must finish
 * first. listFilesFiltered resolves a folder ID and turns each Drive file into a serialized
 * CatalogEntry whose summary holds that ID; downloadWithHash and deleteFile later read the ID back
 * from that summary.
 */
package app.onedrive;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.activity.result.ActivityResult;

import com.alvario.easyview.image.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import activity.BaseActivity;
import app.drive.DriveServiceHelper;

import app.util.ActivityLauncher;
import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import app.settings.AppSettings;
import app.settings.MimeTypeResolver;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;

/**
 * FileCache subclass bound to the GDRIVE protocol; its connection state lives in the three fields
 * below, and the Drive client exists only after a sign-in has completed.
 */
public class GDriveCache extends FileCache {
    /**
     * Created in signIn from the built options and dropped by isRemoteAllowed after signing out;
     * when it is non-null, signIn compares the last signed-in account with the requested name
     * before launching a new sign-in.
     */
    private GoogleSignInClient signInClient;
    /**
     * Stays null until connectWithAccount or handleSignInIntent builds a Drive client; the
     * download, delete, upload and list methods check it before any network call.
     */
    private DriveServiceHelper driveService = null;
    /**
     * Created lazily in handleSignInIntent with the full Drive scope and reused across sign-ins;
     * signIn sets it to null when the requested account is not one of the device accounts.
     */
    private GoogleAccountCredential credential;

    /**
     * cacheType is assigned before cacheName because cacheName is built from it, giving
     * "easyview.ftp.cache.GDrive".
     */
    public GDriveCache() {
        super();
        cacheType = "GDrive";
        kind = ServerInfo.Protocol.GDRIVE;
        cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(kind);
    }

    /**
     * Returns true whether or not a Drive client exists yet.
     */
    @Override
    public boolean isReady(Context context) {
        return true;
    }

    /**
     * On API 23 and later, returns false when GET_ACCOUNTS has not been granted; an exception
     * thrown during the check is ignored and the method returns true.
     */
    @Override
    public boolean isCacheAllowed(BaseActivity context) {

        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                if (context.checkSelfPermission(Manifest.permission.GET_ACCOUNTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        catch (Exception e) {

        }
        return true;
    }

    /**
     * Signs out the current sign-in client and drops it; signIn and the listing recovery paths
     * call it as a reset before reconnecting. It always returns true.
     */
    @Override
    public boolean isRemoteAllowed(BaseActivity context) {
        try {
            if (signInClient != null) {
                signInClient.signOut();
            }
            signInClient = null;
        }
        catch (Exception e) {

        }

            // Cleared again outside the try so the field ends null even when signOut throws before
            // the earlier assignment runs.
            signInClient = null;


        return true;
    }

    /**
     * Streams a Drive file, fetched by ID, into localPath. It skips the transfer when a usable
     * local copy exists, checks that path appears in its parent's cached listing, then copies 64
     * KiB chunks with progress messages. A partial file is deleted on any failure.
     */
    private boolean downloadFile(final BaseActivity context, final Handler handler, String fileId, String path, String localPath, long fileLen, boolean checkUpdate) {
        // Resets the save state and waits for any save in progress before starting.
        saveState = 0;
        waitIdleSave();

        if (driveService == null) return false;

        InputStream inputStream = null;
        OutputStream fileOutputStream = null;
        boolean downloaded = false;
        try {
            // A non-zero code is set first so every early return leaves an error code; only the
            // two success paths set it back to 0.
            GlobalState.setCurrent(-1010);
            setCancelled(false);

            // Progress fields are set only when a handler will receive the progress messages.
            if (handler != null) {
                setDisplayName(FileUtils.getFileName(localPath));
                setBytesRead(0);
                setExpectedLength(1);
            }

            boolean skipDownload = false;
            try {
                File fp = new File(localPath);
                // An existing file counts as current when the caller asked for an update check or
                // the cache mode is 0, so no request is sent.
                if (fp.exists() && (checkUpdate || AppSettings.getCacheMode() == 0)) {
                    skipDownload = true;
                }
            }
            catch (Exception e) {

            }
            if (skipDownload) {
                // the local copy is kept, so it must not be removed on the way out
                downloaded = true;
                GlobalState.setCurrent(0);
                return true;
            }

            // The membership check runs only when a cache path is given; the parent directory of
            // the normalized path is looked up, and the settings name, which stands for the root,
            // is used when there is no parent.
            if (path != null && !path.isEmpty()) {
                path = StoragePaths.normalizeRelative(context, path);
                String dir = FileUtils.getParentDir(
                        StoragePaths.normalizeRelative(context, path));
                if (dir == null || dir.isEmpty())
                    dir = getSettingsName();
                List<String> cacheItems = this.getCachedPaths(context, dir);
                // When the parent has no cached paths, a listing is fetched once; listFiles stores
                // its result in the cache, so the second lookup can find it.
                if (cacheItems == null) {
                    listFiles(context, handler, dir);
                    cacheItems = this.getCachedPaths(context, dir);
                }
                // Still uncached after listing means the folder could not be read, so the download
                // fails with a listing error code.
                if (cacheItems == null) {
                    GlobalState.setCurrent(-1005);
                    return false;
                }
                // A file whose path is missing from the fresh listing is not downloaded, even
                // though its ID was supplied.
                if (indexOfPath(context, cacheItems, path) < 0) {
                    GlobalState.setCurrent(-3);
                    return false;
                }
            }

            // The output stream is opened before the network request, so an unwritable destination
            // fails without contacting Drive.
            fileOutputStream = StorageHelper.openOutputStream2(context, localPath);
            if (fileOutputStream == null) {
                GlobalState.setCurrent(-1010);
                return false;
            }
            FileUtils.sendMessage(handler, 5041);
            // The support flags for all drives and team drives let IDs of files on shared drives
            // resolve as well as files in My Drive.
            inputStream = driveService.getDrive().files().get(fileId).setSupportsAllDrives(true)
                    .setSupportsTeamDrives(true).executeMediaAsInputStream();

            int byteRead = 0;
            int count = 0;
            long oldLength = 0;
            byte data[] = new byte[65536];
            // Cancel and skip flags are checked before every read, so either one takes effect
            // between chunks and the finally block removes the partial file.
            while (true) {
                if (isCancelled()) {
                    GlobalState.setCurrent(-1011);
                    return false;
                }
                if (isSkipped(context, this)) {
                    GlobalState.setCurrent(-1);
                    return false;
                }
                count = inputStream.read(data, 0, data.length);
                if (count < 0)
                    break;
                // Zero-byte reads are counted and never reset; once more than 100000 have occurred
                // in total, the loop stops as if the stream had ended.
                if (count == 0) {
                    byteRead ++;
                    if (byteRead > 100000)
                        break;
                }
                else {
                    fileOutputStream.write(data, 0, count);
                }
                // count is 0 on an empty read, so the byte total only grows by data actually
                // written.
                setBytesRead(getBytesRead() + count);

                // A progress message goes out each time at least 32 KiB more has been read; with
                // full 65536-byte reads, every read triggers one, since 65536 − 0 ≥ 32768.
                if (getBytesRead() - oldLength >= 32 * 1024) {
                    oldLength = getBytesRead();
                    FileUtils.sendMessage(handler, 5043);
                }
            }
            // Both streams are closed before downloaded is set, so an error raised while closing
            // still lands in the catch and the file is deleted.
            inputStream.close();
            fileOutputStream.close();
            downloaded = true;
            GlobalState.setCurrent(0);
        } catch (Exception e) {
            downloaded = false;
            GlobalState.setCurrent(-1007);
        }
        finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
                // Removes a partial or empty file; the skip path sets downloaded to true so that
                // an existing local copy survives this step.
                if (!downloaded) {
                    File fp = new File(localPath);
                    if (fp.exists())
                        fp.delete();
                }
            }
            catch (Exception e) {

            }
        }
        return downloaded;
    }

    public static boolean isKitKatOrLater() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * Finishes an asynchronous sign-in. The account delivered by the listener wins when it has a
     * non-empty email; otherwise the one read from the intent is used. The credential must already
     * exist, and handleSignInIntent creates it before registering the listener. On success,
     * loadState becomes 1, the helper is stored, the error is cleared and CONNECT_OK is reported;
     * a build failure sets -99 and reports CONNECT_ERROR.
     */
    private void connectWithAccount(GoogleSignInAccount acct, BaseActivity context,
                                    GoogleSignInAccount signInAccount) {

        if (signInAccount != null && signInAccount.getEmail() != null &&
                !signInAccount.getEmail().isEmpty())
            acct = signInAccount;
        credential.setSelectedAccount(acct.getAccount());
        try {
            // build drive service
            Drive driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                    .setRootUrl(AppSettings.getDriveRootUrl())
                    .setApplicationName(FileUtils.getStringRes(context,
                            R.string.app_name)).build();
            loadState = 1;
            this.driveService = new DriveServiceHelper(driveService);
            reportError(this, 0);
            onConnectResult(ConnectState.CONNECT_OK);
        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
        }
    }


    /**
     * Turns the sign-in result intent into a Drive connection. A saved email updates settings and
     * the stored server record; then an AccountManager name in the extras connects synchronously,
     * or else the account is resolved asynchronously into connectWithAccount.
     */
    private void handleSignInIntent(BaseActivity context, Intent data) {

        if (data != null) {
            try {
                // The credential is built once with the full Drive scope and kept for later
                // sign-ins.
                if (credential == null)
                    credential = GoogleAccountCredential.usingOAuth2(
                            context, Collections.singleton(DriveScopes.DRIVE));
                GoogleSignInAccount acct = null;
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                // The task read from the intent is checked at once; only a successful task with a
                // result gives an account, and anything else reports a connect error.
                if (task.isSuccessful() && task.getResult() != null)
                    acct = task.getResult();
                if (acct == null) {
                    loadState = -99;
                    onConnectResult(ConnectState.CONNECT_ERROR);
                    return;
                }

                String email = acct.getEmail();
                // Only an email containing "@" is saved, both as the settings account and as a
                // persisted GDRIVE server, so the next connect passes it to signIn as the account
                // name.
                if (email != null && !email.isEmpty() && email.contains("@")) {
                    getSettings().setProtocol(ServerInfo.Protocol.GDRIVE);
                    getSettings().setAccount(email);
                    ServerInfo gdriveServer = new ServerInfo();
                    gdriveServer.setProtocol(ServerInfo.Protocol.GDRIVE);
                    gdriveServer.setAccount(email);
                    AppSettings.saveServer(context, gdriveServer, true);
                    FileUtils.sendMessage(handler, 5009);
                }

                // When the extras carry an AccountManager account name, the client is built from
                // that name and the method returns, so the asynchronous path below does not run.
                if (data.getExtras() != null) {
                    String accountName =
                            data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);

                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        try {
                            // build drive service
                            Drive driveService = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                                    .setRootUrl(AppSettings.getDriveRootUrl())
                                    .setApplicationName(FileUtils.getStringRes(context,
                                            R.string.app_name_eng)).build();
                            loadState = 1;
                            this.driveService = new DriveServiceHelper(driveService);
                            reportError(this, 0);
                            onConnectResult(ConnectState.CONNECT_OK);
                        } catch (Exception ex) {
                            loadState = -99;
                            onConnectResult(ConnectState.CONNECT_ERROR);
                        }
                        return;
                    }
                }
                // The intent is resolved again as a task with listeners; success hands both the
                // earlier account and the listener's account to connectWithAccount, and failure
                // goes to onSignInFailure.
                final GDriveCache self = this;
                final GoogleSignInAccount signInAcct = acct;
                GoogleSignIn.getSignedInAccountFromIntent(data)
                        .addOnSuccessListener(account -> {
                            self.connectWithAccount(signInAcct, context, account);
                        })
                        .addOnFailureListener(this::onSignInFailure);
            } catch (Exception err) {

            }
        }
    }

    /**
     * Failure listener for the asynchronous account lookup; marks the load as failed and reports a
     * connect error.
     */
    private void onSignInFailure(Exception ex) {
        loadState = -99;
        onConnectResult(ConnectState.CONNECT_ERROR);
    }

    /**
     * Receives the sign-in activity result. The connecting flag set in connect is cleared before
     * the result is examined, so it is cleared on both outcomes. Only RESULT_OK with data
     * continues to handleSignInIntent.
     */
    private void onSignInResult(BaseActivity context, ActivityResult result) {
        if (result == null)
            return;
        try {
            int resultCode = result.getResultCode();
            Intent data = result.getData();
            clearConnecting();
            if (resultCode == Activity.RESULT_OK && data != null) {
                handleSignInIntent(context, data);
            } else {
                loadState = -99;
                onConnectResult(ConnectState.CONNECT_ERROR);
            }
        } catch (Exception err) {

        }
    }

    /**
     * Builds sign-in options that request the DRIVE and DRIVE_FILE scopes plus the email,
     * preselecting name when one is given. If an earlier client exists and the last signed-in
     * email equals name, CONNECT_OK is reported at once without any UI. Otherwise the old client
     * is signed out and replaced, and the sign-in UI is launched only when a handler is supplied.
     */
    private boolean signIn(final BaseActivity context, Handler handler, String name) {
        boolean authAccount = false;
        try {
            loadState = 0;

            // Configure sign-in to request the user's ID, email address, and basic profile. ID and
            // basic profile are included in DEFAULT_SIGN_IN.
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                    GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(
                            new Scope(DriveScopes.DRIVE),
                            new Scope(Scopes.DRIVE_FILE))
                    .requestEmail();
            if (name != null && !name.isEmpty()) {
                builder.setAccountName(name);
            }
            GoogleSignInOptions gso = builder.build();
            // On the first connect signInClient is null, so the reuse check only happens on later
            // connects.
            if (signInClient != null) {
                GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(context);
                if (acct != null) {
                    String signInAccountName = "";
                    if (acct.getEmail() != null)
                        signInAccountName = acct.getEmail();
                    if (credential != null) {
                        credential.getSelectedAccountName();
                        // Scans the credential's device accounts for one named exactly name; a
                        // match is selected and keeps the credential from being discarded below.
                        Account[] accounts = credential.getAllAccounts();
                        if (accounts != null) {
                            for (Account account : accounts) {
                                if (name != null && name.equals(account.name)) {
                                    credential.setSelectedAccount(account);
                                    authAccount = true;
                                }
                            }
                        }
                    }
                    if (signInAccountName != null && !signInAccountName.isEmpty()
                            && name != null && !name.isEmpty() && signInAccountName.equals(name)) {
                        reportError(this, 0);
                        onConnectResult(ConnectState.CONNECT_OK);
                        return true;
                    } else {
                        isRemoteAllowed(context);
                        signInClient = null;
                        if (!authAccount)
                            credential = null;
                        // The options are rebuilt after the reset, again preselecting name.
                        builder.requestEmail();
                        builder.setAccountName(name);
                        gso = builder.build();
                    }
                }
                else {
                    isRemoteAllowed(context);
                    signInClient = null;
                    credential = null;
                }
            }

            FileUtils.sendMessage(handler, 5002);
            signInClient = GoogleSignIn.getClient(context, gso);

            // With a null handler no sign-in intent is launched and the method returns false.
            if (handler != null) {
                // Start the sign-in Intent
                startSignIn(context);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;

    }

    /**
     * Launches the client's sign-in intent through the app-wide ActivityLauncher and routes the
     * result to onSignInResult with the same activity; nothing happens when either the client or
     * the launcher is null.
     */
    public void startSignIn(BaseActivity context) {
        try {
            if (signInClient != null) {
                Intent signInIntent = signInClient.getSignInIntent();

                final BaseActivity contextRef = context;
                final GDriveCache self = this;
                ActivityLauncher.ResultCallback callback =
                        (result) -> self.onSignInResult(contextRef, result);
                ActivityLauncher activityLauncher = AppSettings.getActivityLauncher();
                if (activityLauncher != null)
                    activityLauncher.launch(signInIntent, callback);
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * Starts a connection using the account saved in settings. It returns true on every path
     * without an exception, even when signIn returns false, because the real outcome arrives later
     * through onConnectResult. Only a null context or a thrown exception gives false.
     */
    @Override
    public boolean connect(BaseActivity context, Handler handler) {
        try {
            GlobalState.setCurrent(-1000);
            waitIdleLoad();
            loadState = 0;
            if (context == null) return false;
            try {
                requestPermission(context, ServerInfo.Protocol.GDRIVE);
            } catch (Exception e) {
            }

            // Drive becomes the default storage before sign-in begins.
            FileTransferManager.defaultStorage = ServerInfo.Protocol.GDRIVE;
            setConnecting();
            boolean result = signIn(context, handler, getSettings().getAccount());
            if (result) return true;
            // A status message is still posted when signIn gave no result and loadState is
            // unchanged.
            if (loadState == 0 && handler != null)
                FileUtils.sendMessage(handler, 5002);
            return true;

        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
            return false;
        }
    }

    /**
     * Lists a folder in two phases: first it resolves the folder's Drive ID, then it queries Drive
     * with at most two attempts. Each file is returned as a serialized CatalogEntry, and the list
     * is also stored in the cache and in StorageHelper's manager. Returns null on any failure.
     */
    @Override
    public List<String> listFilesFiltered(BaseActivity context, Handler handler, String path, String exts) {
        List<String> fileList = new ArrayList<>();
        String searchId;
        String canonicalPath;

        try {
            GlobalState.setCurrent(-1005);
            waitIdleLoad();
            waitIdleSave();

            saveState = 0;
            if (context == null) return null;

            // Without a client, this starts a connection and returns null, so the caller has to
            // list again after the connection succeeds.
            if (driveService == null) {
                connect(context, handler);
                return null;
            }
            searchId = "";
            // When path is itself a serialized entry, its summary already holds the folder ID.
            CatalogEntry location = CatalogEntry.parse(path);
            if (location != null)
                searchId = location.getSummary();

            String folderPath = FileUtils.stripTrailingSlash(
                    StoragePaths.normalizeRelative(context, path));
            boolean rootList = false;
            // The settings name is the root, which Drive addresses by the literal ID "root".
            if (folderPath.equals(getSettingsName()))
                rootList = true;

            if (rootList)
                searchId = "root";

            // Next the ID mapping recorded by earlier listings is consulted for the normalized
            // folder path.
            if (searchId == null || searchId.isEmpty())
                searchId = getIdForPath(context, folderPath);

            // Last, the parent folder's cached list is searched for this path and that entry's
            // summary is taken as the ID.
            if (searchId == null || searchId.isEmpty()) {
                List<String> listItems = this.getCachedList(
                        context, FileUtils.getParentPath(StoragePaths.normalizeRelative(context, path)));
                if (listItems != null) {
                    int index = indexOfPath(context, listItems, path);
                    if (index >= 0) {
                        location = CatalogEntry.parse(listItems.get(index));
                        if (location != null)
                            searchId = location.getSummary();
                    }
                }
            }
            // If every lookup fails, the root is listed instead.
            if (searchId == null || searchId.isEmpty())
                searchId = "root";
            canonicalPath = StoragePaths.normalizeRelative(context, path);

            FileUtils.sendMessage(handler, 5003);
        } catch (Exception ex) {
            fileList.clear();
            saveState = -99;
            return null;
        }

        try {
            path = canonicalPath;
            // a failed lookup of a sub folder is retried once from the root
            for (int i = 0; i < 2; i++) {
                // A fresh result per attempt; it stays null when the query throws and no recovery
                // path returns.
                FileList result = null;
                try {
                    result = driveService.listFiles(context, searchId);
                } catch (UserRecoverableAuthIOException tfd) {
                    CatalogEntry location2 = new CatalogEntry();
                    location2.clear();
                    location2.setValue(0, getSettingsName());
                    location2.setSummary("root");

                    StorageHelper.getManager().putString("file_list_path", location2.toString());
                    StorageHelper.getManager().putStringList("file_list", fileList);

                    FileUtils.sendMessage(handler, 5019);

                    isRemoteAllowed(context);
                    connect(context, handler);

                    if (searchId.equals("root")) path = getSettingsName();
                    StorageHelper.getManager().startList(this, context, handler, path, exts, true);
                    return null;

                } catch (Exception ex) {
                    // A Drive error whose message contains "name must not be empty" gets the same
                    // reset, reconnect and restart as the authorization case.
                    if (ex.getMessage() != null && ex.getMessage().contains("name must not be empty")) {
                        CatalogEntry location2 = new CatalogEntry();
                        location2.clear();
                        location2.setValue(0, getSettingsName());
                        location2.setSummary("root");

                        StorageHelper.getManager().putString("file_list_path", location2.toString());
                        StorageHelper.getManager().putStringList("file_list", fileList);

                        FileUtils.sendMessage(handler, 5019);

                        isRemoteAllowed(context);
                        connect(context, handler);
                        if (searchId.equals("root")) path = getSettingsName();

                        StorageHelper.getManager().startList(this, context, handler, path, exts, true);
                        return null;
                    }
                    // Any other error on a sub folder retries once from the root; a failure on the
                    // root itself falls through with a null result.
                    if (!searchId.equals("root")) {
                        searchId = "root";
                        continue;
                    }
                }

                // A null result stores the current cache dir and the list built so far, and posts
                // an error message.
                if (result == null) {
                    saveState = -99;
                    StorageHelper.getManager().putString("file_list_path", getCacheDir());
                    StorageHelper.getManager().putStringList("file_list", fileList);

                    FileUtils.sendMessage(handler, 5019);
                    return null;
                }
                // cacheDir is set to the folder being listed, so that file paths below are built
                // under it; the root maps to the settings name.
                if (searchId.equals("root"))
                    findCacheDir(context, getSettingsName());
                else
                    findCacheDir(context, path);
                // A single entry object is reused, and each file is serialized into the list
                // before the next one overwrites it.
                CatalogEntry location = new CatalogEntry();
                List<com.google.api.services.drive.model.File> files = result.getFiles();
                if (files != null && !files.isEmpty()) {
                    MimeTypeResolver extensionFinder = new MimeTypeResolver();
                    for (com.google.api.services.drive.model.File f : files) {
                        try {
                            String name = f.getName();
                            // A name without an extension gets the one MimeTypeResolver derives
                            // from its MIME type, so extension filtering and file type checks can
                            // still work.
                            if (FileUtils.getExtension(name).isEmpty())
                                name += extensionFinder.getExtension(context, f.getMimeType());
                            String fullPath = FileUtils.joinPath(getCacheDir(), name);
                            // Folders are recognised by the Google Apps folder MIME type; their
                            // path-to-ID mapping is stored before filtering, and the extension
                            // filter only applies to non-folders.
                            boolean isFolder = f.getMimeType().equals("application/vnd.google-apps.folder");
                            if (isFolder) {
                                putMapping(context, fullPath, f.getId());
                            }
                            if (!isFolder && !exts.isEmpty() && !FileUtils.hasExtension(fullPath, exts)) {
                                continue;
                            }
                            // The deleted flag carries whether the entry is a folder, the summary
                            // carries the Drive ID, the visible flag carries whether the app is
                            // authorized, and both time fields get the modified time.
                            location.setValue(0, fullPath).setDeleted(isFolder).setSummary(f.getId())
                                    .setVisible(f.getIsAppAuthorized()).setModifiedTime(
                                    f.getModifiedTime().getValue()).setCreatedTime(
                                    f.getModifiedTime().getValue());
                            // Files store their size as both start offset and length; folders, or
                            // files whose size cannot be read, store 0.
                            if (!isFolder) {
                                try {
                                    location.setStartOffset(f.getSize()).setLength(f.getSize());
                                } catch (Exception exSize) {
                                    location.setStartOffset(0L).setLength(0L);
                                }
                            } else {
                                location.setStartOffset(0L).setLength(0L);
                            }
                            fileList.add(location.toString());

                            String id = f.getId();
                            // Every listed ID is mapped to its full path so later lookups, such as
                            // getIdForPath in downloadWithHash, can find it without listing again.
                            putIdPath(context, id, fullPath);

                        } catch (Exception e) {
                        }
                    }
                }
                // The list is cached under cacheDir, and the searched folder ID is mapped to it so
                // the next listing of this folder resolves directly.
                putListAndReset(context, getCacheDir(), fileList);
                saveState = 1;

                putIdPath(context, searchId, getCacheDir());

                StorageHelper.getManager().setStatus(0);
                location.clear();
                // The reused entry is cleared and repurposed as the record of the current display
                // path, with the searched folder ID as its summary.
                location.setValue(0, StorageHelper.getManager().getDisplayPath());
                if (searchId.equals("root"))
                    location.setSummary("root");
                else
                    location.setSummary(searchId);
                StorageHelper.getManager().putString("file_list_path", location.toString());
                StorageHelper.getManager().putStringList("file_list", fileList);
                GlobalState.setCurrent(0);
                FileUtils.sendMessage(handler, 5001);
                return fileList;
            }

        } catch (Exception ex) {
            // An unexpected failure records the root as the current path together with whatever
            // was listed, then returns null.
            try {
                saveState = -99;
                CatalogEntry location2 = new CatalogEntry();
                location2.clear();
                location2.setValue(0, getSettingsName());
                location2.setSummary("root");

                StorageHelper.getManager().putString("file_list_path", location2.toString());
                StorageHelper.getManager().putStringList("file_list", fileList);
                return null;
            } catch (Exception e) {

            }
        }

        fileList.clear();
        saveState = -99;
        return null;
    }

    /**
     * Lists without filtering by passing every extension FileExtensions knows.
     */
    @Override
    public List<String> listFiles(BaseActivity context, Handler handler, String path) {
        return listFilesFiltered(context, handler, path, FileExtensions.getAllExtensions());

    }

    public void setPath(String cacheDir) {
        // The cache directory is the server name (its root) followed by the resolved relative path.
        this.cacheDir = getSettings().getName() +
                resolvePath(null, cacheDir);
    }

    /**
     * The path is normalized before setPath prefixes it with the server name.
     */
    @Override
    public void findCacheDir(BaseActivity context, String path) {
        setPath(StoragePaths.normalizeRelative(context, path));
    }


    /**
     * Downloads the file whose Drive ID is the summary of the url entry to the resolved local
     * fileName. It needs an existing client and calls connect first; without a handler, that
     * connect launches no sign-in UI.
     */
    @Override
    public boolean downloadByUrl(BaseActivity context, Handler handler, String url, String authCode, String fileName) {
        try {
            waitIdleLoad();
            waitIdleSave();
            GlobalState.setCurrent(-1000);

            if (driveService == null) return false;

            if (!connect(context, null)) return false;
            GlobalState.setCurrent(-1006);
            CatalogEntry parts = CatalogEntry.parse(url);
            if (parts == null) return false;
            String id = parts.getSummary();
            if (id == null || id.isEmpty())
                return false;
            fileName = resolvePath(context, fileName);
            this.saveState = 0;
            if (driveService.downloadFile(context, id, fileName)) {
                this.saveState = 1;
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Deletes a single file by the Drive ID held in the entry's summary; saveState becomes 1 and
     * the code 0 only when the helper reports success.
     */
    public boolean deleteFile(BaseActivity context, Handler handler, String url) {
        try {
            GlobalState.setCurrent(-1030);
            countSkip();
            if (driveService == null) return false;

            CatalogEntry parts = CatalogEntry.parse(url);
            if (parts == null) return false;
            String id = parts.getSummary();
            if (id == null || id.isEmpty())
                return false;

            this.saveState = 0;
            if (driveService.deleteFile(context, id)) {
                this.saveState = 1;
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }



    /**
     * Deletes each entry of urlList after a connect; a null or empty list returns false before
     * connecting.
     */
    public boolean deleteFiles(BaseActivity context, Handler handler, List<String> urlList) {
        try {
            setCancelled(false);
            resetFailures();
            GlobalState.setCurrent(-1030);
            if (urlList == null) return false;
            int cmpCount = urlList.size();
            if (cmpCount == 0) return false;

            GlobalState.setCurrent(-1000);
            if (!connect(context, handler))
                return false;
            FileUtils.sendMessage(handler, 5031);
            GlobalState.setCurrent(-1030);

            // Entries that don't parse are skipped; each remaining one sets the display name to
            // its normalized path and posts a message before its delete.
            for (String url : urlList) {
                CatalogEntry filePart = CatalogEntry.parse(url);
                if (filePart == null) continue;
                String filePath = StoragePaths.normalizeRelative(context, filePart.getName());
                try {
                    setDisplayName(filePath);
                    FileUtils.sendMessage(handler, 5033);
                } catch (Exception ex) {

                }
                try {
                    if (deleteFile(context, handler, url))
                        addFailedFile(filePath);
                }
                catch (Exception ex2) {

                }
            }
            if (getFailCount() > 0) {
                GlobalState.setCurrent(0);
                return true;
            }
        } catch (Exception ex) {

        }

        return false;
    }

    @Override
    public boolean downloadWithHash(BaseActivity context, Handler handler, String params, String fileName, long fileLen, String dstName, boolean checkUpdate) {
        waitIdleLoad();
        waitIdleSave();
        GlobalState.setCurrent(-1010);
        setCancelled(false);
        saveState = 0;
        enabled = false;
        this.lastPath = "";
        setCancelled(false);
        File fp = new File(dstName);
        if (fp.exists() && fp.isFile()) {
            try {
                saveState = 1;
                GlobalState.setCurrent(0);
                return true;
            } catch (Exception ex) {

            }
        }
        try {
            GlobalState.setCurrent(-1010);
            FileCache.setCancelled(false);
            setDisplayName(fileName);
            setBytesRead(0);
            setExpectedLength(1);

            String shortName = fileName;
            if (fileName.startsWith("content://com.google")) {
                enabled = true;
                shortName = fileName.substring(10);
            }
            GlobalState.setCurrent(-1010);
            String accountName = getSettings().getName();
            // The settings name ("gdrive_<email>") holds the account here. Without it, nothing can be fetched.
            if (accountName == null || accountName.isEmpty()) return false;
            GlobalState.setCurrent(-1010);
            if (!enabled) {
                // From here params must parse as a catalog entry, or the download fails.
                CatalogEntry filePart = CatalogEntry.parse(params);
                if (filePart == null) return false;

                String id = filePart.getSummary();
                if (id == null || id.isEmpty()) {
                     id = getIdForPath(context, params);
                }
                if (id == null || id.isEmpty()) {
                    String dir = FileUtils.getParentDir(filePart.getName());
                    List<String> cacheItems = this.getCachedList(context, dir);
                    // An uncached parent folder is listed once, which also fills the cache for
                    // later lookups.
                    if (cacheItems == null)
                        cacheItems = listFiles(context, handler, dir);
                    if (cacheItems == null) return false;
                    for (String entry : cacheItems) {
                        CatalogEntry part = CatalogEntry.parse(entry);
                        if (part == null) continue;
                        if (part.getName().equalsIgnoreCase(shortName)) {
                            id = part.getSummary();
                            break;
                        }
                    }
                }
                if (id == null || id.isEmpty()) return false;
                boolean result;
                try {
                    // shortName is passed as the cache path, so downloadFile's membership check
                    // runs against that name's parent folder.
                    result = downloadFile(context, handler, id, shortName, dstName, fileLen, checkUpdate);
                } catch (Exception ex) {
                    return false;
                }
                if (result) {
                    GlobalState.setCurrent(0);
                    return true;
                } else {
                    saveState = -99;
                    return false;
                }
            } else {
                try {
                    String mapPath = copyUriToCache(context, handler, fileName, checkUpdate);
                    if (mapPath == null || mapPath.isEmpty()) {
                        saveState = -99;
                        return  false;
                    }
                    GlobalState.setCurrent(0);
                } catch (Exception exx) {
                    saveState = -99;
                    return false;
                }

            }
        } finally {
            // Runs on every exit, including the early returns, so no cancel request carries over
            // to the next transfer.
            FileCache.setCancelled(false);
        }
        return true;
    }

    @Override
    public boolean downloadFiles(BaseActivity context, Handler handler, String... args) {
        try {
            List<String> urlList = new ArrayList<>(Arrays.asList(args));
            return deleteFiles(context, handler, urlList);
        }
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void markDirty(Context context) {
        super.markDirty(context);
    }

    /**
     * Uploads the local file fileName to Drive under its bare file name through the helper; a
     * non-empty result string counts as success, and anything else sets saveState to -99.
     */
    @Override
    public boolean downloadChunk(BaseActivity context, Handler handler, String hashName, String fileName, long chunkLen) {
        try {
            if (hashName != null) {
                hashName.isEmpty();
            }
            GlobalState.setCurrent(-1020);
            this.saveState = 0;
            if (driveService == null) return false;
            String shortName = FileUtils.getFileName(fileName);
            String result = driveService.uploadFile(context, shortName, fileName);
            if (result == null || result.isEmpty()) {
                this.saveState = -99;
                return false;
            }
            GlobalState.setCurrent(0);
            return true;
        } catch (Exception ex) {
            this.saveState = -99;
        }
        this.saveState = -99;
        return false;
    }

    @Override
    public void requestPermission(BaseActivity context, ServerInfo.Protocol protocol) {
        super.requestPermission(context, protocol);
    }

    /**
     * Resolves the local destination for src and delegates, with hashName as the entry to parse
     * and src as both the display name and the short name.
     */
    @Override
    public boolean downloadWithSize(BaseActivity context, Handler handler, String hashName, String src, long fileLen, boolean checkUpdate) {
        String dstName = StoragePaths.resolvePath(context, src);
        return downloadWithHash(context, handler, hashName, src, fileLen, dstName, checkUpdate);
    }
}

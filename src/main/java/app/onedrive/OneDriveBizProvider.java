/*
 * Connects the app to a OneDrive for Business account through MSAL sign-in and the OneDrive SDK,
 * then lists, downloads, uploads, renames and deletes drive items for a FileCache-based browser.
 * connect either reuses the client held in clientRef or builds the MSAL single-account
 * application. That application's callbacks chain silent token requests, interactive sign-in and
 * connectClient until a client is stored and connectCallback reports the outcome through
 * onConnectResult. Each file operation takes its client from requireClient into the oneDriveClient
 * field and addresses items by id, read from the summary of serialized CatalogEntry strings or
 * resolved from cached listings. loadState, saveState, GlobalState codes and handler messages
 * report progress, and isRemoteAllowed performs the sign-out that several sign-in paths run first.
 */
package app.onedrive;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.ICurrentAccountResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.SilentAuthenticationCallback;
import com.microsoft.identity.client.exception.MsalException;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.generated.BaseItem;
import com.onedrive.sdk.generated.IBaseItemCollectionRequestBuilder;
import com.onedrive.sdk.http.IBaseCollectionPage;

import activity.BaseActivity;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import app.auth.ClientCallback;
import app.auth.OneDriveSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OneDriveBizProvider extends FileCache {

    /**
     * Requested on interactive sign-in. Silent token requests use OneDriveProvider.getScopesFor for
     * the account instead.
     */
    public static final String[] SCOPES = {"Files.ReadWrite.All",  "User.Read", "openid", "email", "profile"};

    /**
     * Holds the connected OneDrive client. connectClient or the builder's callback sets it once
     * sign-in succeeds, and isRemoteAllowed clears it. Whether it is empty is what requireClient,
     * and so connect, use to decide whether to sign in again.
     */
    private final AtomicReference<IOneDriveClient> clientRef = new AtomicReference<>();
    /**
     * Created by the first connect call and reused afterwards, so it keeps that call's context.
     * Its success saves the account and reports CONNECT_OK.
     */
    private ICallback<Void> connectCallback;
    /**
     * Sign-out progress: -1 while waiting or after an MSAL sign-out error, 2 after MSAL sign-out,
     * and 1 or 0 after the OneDrive client's logout succeeds or fails. A value of 0 or more when
     * the MSAL application is created makes onCreated sign out once more.
     */
    int signOutState = -1;
    /**
     * Copy of the client taken from requireClient at the start of each operation. deleteItems and
     * isRemoteAllowed read it without refreshing it.
     */
    private IOneDriveClient oneDriveClient;
    private ISingleAccountPublicClientApplication msalApp;
    private IAccount currentAccount;

    /**
     * Fixes this provider to the business protocol and derives the cache name from cacheType, e.g.
     * "easyview.ftp.cache.OneBiz".
     */
    public OneDriveBizProvider() {
        super();
        kind = ServerInfo.Protocol.ONEDRIVE_BIZ;
        cacheType = "OneBiz";
        cacheName = "easyview.ftp.cache." + cacheType;
        getSettings().setProtocol(kind);
        saveState = 0;
    }

    /**
     * Records the business drive as a saved server under the fixed account name "onebiz", both in
     * this provider's settings and through AppSettings.saveServer. Message 5009 is posted only
     * when saveServer reports the server as new, so reconnecting does not repeat it. Any failure
     * is swallowed.
     */
    private void saveAccount(final Context context) {
        try {
            getSettings().setProtocol(ServerInfo.Protocol.ONEDRIVE_BIZ);
            getSettings().setAccount("onebiz");

            final ServerInfo sInfo = new ServerInfo();
            sInfo.setProtocol(ServerInfo.Protocol.ONEDRIVE_BIZ);
            sInfo.setAccount("onebiz");

            boolean newServer = AppSettings.saveServer(context, sInfo, true);
            if (newServer) {
                FileUtils.sendMessage(handler, 5009);
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Starts the MSAL single-account application from the app's auth config. Everything after
     * creation happens in callbacks, and every failure path ends in loadState -99 and
     * CONNECT_ERROR. It is synchronized with connectClient so two connects cannot run it at once.
     */
    private synchronized void createApplication(BaseActivity activity, ICallback<Void> callback) {
        try {
            PublicClientApplication.createSingleAccountPublicClientApplication(
                activity,
                OneDriveProvider.getAuthConfigRes(),
                new IPublicClientApplication.ISingleAccountApplicationCreatedListener() {

                    @Override
                    public void onCreated(ISingleAccountPublicClientApplication application) {
                        msalApp = application;

                        loadCurrentAccountAsync();

                        // A sign-out recorded before the application existed (signOutState 0 or
                        // more) is reset and run again, now that msalApp can sign out.
                        if (signOutState >= 0) {
                            signOutState = -1;
                            isRemoteAllowed(activity);
                        }

                        // acquireSilently queries the account and requests tokens, so it runs on
                        // its own thread rather than inside this creation callback.
                        new Thread(() -> acquireSilently(activity)).start();
                    }

                    @Override
                    public void onError(final MsalException exception) {
                        // When creation fails with a message naming BrowserTabActivity, the
                        // OneDrive SDK's own authenticator is tried through connectClient instead.
                        // The error path runs only if that call throws.
                        if (exception.getMessage() != null &&
                            exception.getMessage().contains("BrowserTabActivity")) {
                            try {
                                connectClient(activity, false);
                                return;
                            } catch (Exception ignored) {
                            }
                        }
                        loadState = -99;
                        onConnectResult(ConnectState.CONNECT_ERROR);
                    }

                    // With an account already signed in, a silent token for that account's scopes
                    // comes first, then interactive signIn with SCOPES, whose callback continues
                    // through signInAccount. Without an account, the app signs out and starts an
                    // interactive sign-in with no account.
                    private void acquireSilently(BaseActivity signInActivity) {
                        IAccount acct = getSignedInAccount(msalApp);

                        if (acct != null) {
                            final String[] scopes = OneDriveProvider.getScopesFor(acct);
                            msalApp.acquireTokenSilentAsync(
                                scopes,
                                acct.getAuthority(),
                                new SilentAuthenticationCallback() {

                                    @Override
                                    public void onSuccess(IAuthenticationResult authenticationResult) {
                                        try {
                                            msalApp.signIn(
                                                signInActivity,
                                                authenticationResult.getAccount().getAuthority(),
                                                SCOPES,
                                                createAuthCallback(signInActivity, authenticationResult.getAccount()));
                                        } catch (Exception ex) {
                                            loadState = -99;
                                            onConnectResult(ConnectState.CONNECT_ERROR);
                                        }
                                    }

                                    @Override
                                    public void onError(final MsalException exception) {
                                        // MSAL reports an existing sign-in as an error. That case
                                        // continues with whatever account getSignedInAccount
                                        // returns instead of failing.
                                        if (exception.getMessage() != null &&
                                            exception.getMessage().contains("already signed in")) {
                                            try {
                                                IAccount signedIn = getSignedInAccount(msalApp);
                                                if (msalApp != null && signedIn != null) {
                                                    currentAccount = signedIn;
                                                }
                                                signInAccount(signInActivity, signedIn);
                                                return;
                                            } catch (Exception ignored) {
                                                loadState = -99;
                                                onConnectResult(ConnectState.CONNECT_ERROR);
                                            }
                                        }

                                        // Shows the MSAL message to the user before the connect
                                        // result is reported as an error.
                                        reportError(signInActivity, exception);
                                        loadState = -99;
                                        onConnectResult(ConnectState.CONNECT_ERROR);
                                    }
                                });
                        } else {
                            // Sign out first, then start an interactive sign-in
                            isRemoteAllowed(signInActivity);
                            signInAccount(signInActivity, null);
                        }
                    }
                });
        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
        }
    }

    /**
     * Builds a OneDrive SDK session from createClientConfig and initializes its authenticator with
     * the config's executors, HTTP provider and logger. It then looks for stored account info,
     * falling back to a silent login. With login info and a connectCallback, the session's client
     * is stored and success is reported at once.
     */
    private synchronized void connectClient(BaseActivity activity, boolean allowSignIn) {
        try {
            String email = (currentAccount != null) ? currentAccount.getUsername() : null;

            // Get the configuration
            IClientConfig config = OneDriveProvider.createClientConfig(activity);
            OneDriveSession oneDriveSession = new OneDriveSession();
            oneDriveSession.getBuilder().setConfig(config);

            oneDriveSession.getClient()
                .getAuthenticator()
                .init(config.getExecutors(), config.getHttpProvider(), activity, config.getLogger());

            IAccountInfo loginInfo = oneDriveSession.getClient()
                .getAuthenticator()
                .getAccountInfo();

            if (loginInfo == null) {
                loginInfo = oneDriveSession.getClient().getAuthenticator().loginSilent();
            }

            if (loginInfo != null) {
                clientRef.set(oneDriveSession.getClient());
                if (connectCallback != null) {
                    connectCallback.success(null);
                    return;
                }
            }
            // Reached when no login info was found, or when there is no connectCallback to notify.
            // The builder then connects, and createClientCallback stores the client it returns.
            oneDriveSession.getBuilder().connect(activity, createClientCallback(activity));

        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
        }
    }

    /**
     * Callback for interactive MSAL sign-in. Success stores the account and passes it to
     * signInAccount, which fetches a silent token and then calls connectClient. Cancel and other
     * errors report CONNECT_ERROR.
     */
    private AuthenticationCallback createAuthCallback(final BaseActivity activity, final IAccount account) {
        return new AuthenticationCallback() {

            @Override
            public void onSuccess(IAuthenticationResult authenticationResult) {
                try {
                    currentAccount = authenticationResult.getAccount();
                    signInAccount(activity, authenticationResult.getAccount());
                } catch (Exception ex) {
                    loadState = -99;
                    onConnectResult(ConnectState.CONNECT_ERROR);
                }
            }

            @Override
            public void onError(final MsalException exception) {
                final IAccount acct = getSignedInAccount(msalApp);
                OneDriveProvider.getScopesFor(acct);
                // Prefers the account MSAL currently reports and falls back to the account this
                // callback was created with, which may be null.
                IAccount selectedAccount = (acct != null) ? acct : account;
                if (exception.getMessage() != null &&
                    exception.getMessage().contains("already signed in")) {
                    try {
                        if (msalApp != null && selectedAccount != null) {
                            currentAccount = selectedAccount;
                        }
                        signInAccount(activity, selectedAccount);
                        return;
                    } catch (Exception ignored) {
                    }
                }
                loadState = -99;
                onConnectResult(ConnectState.CONNECT_ERROR);
            }

            @Override
            public void onCancel() {
                loadState = -99;
                onConnectResult(ConnectState.CONNECT_ERROR);
            }
        };
    }

    /**
     * Receives the builder's result. Success stores the client and notifies connectCallback.
     * Failure signs out first, so the next connect starts from no session, then passes the
     * exception on.
     */
    private ClientCallback<IOneDriveClient> createClientCallback(BaseActivity activity) {
        return new ClientCallback<IOneDriveClient>(activity) {
            @Override
            public void success(IOneDriveClient client) {
                clientRef.set(client);
                if (connectCallback != null) {
                    connectCallback.success(null);
                }
            }

            @Override
            public void failure(ClientException ex) {
                isRemoteAllowed(activity);
                if (connectCallback != null) {
                    connectCallback.failure(ex);
                }
            }
        };
    }

    /**
     * Throws UnsupportedOperationException rather than returning null when no client is connected.
     * connect catches exactly that exception to start sign-in, and other callers let it fall into
     * their own catch blocks.
     */
    private synchronized IOneDriveClient requireClient() {
        if (clientRef.get() == null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return clientRef.get();
    }

    /**
     * Returns the MSAL account by trying the prior account, then the current one, then a second
     * getCurrentAccount query on msalApp. A null application or any exception gives null, which
     * callers treat as no signed-in account.
     */
    private IAccount getSignedInAccount(final ISingleAccountPublicClientApplication pca) {
        IAccount result = null;

        if (pca == null) return null;
        try {
            final ICurrentAccountResult accountResult = pca.getCurrentAccount();
            if (accountResult != null) {
                result = accountResult.getPriorAccount();
                if (result == null) {
                    result = accountResult.getCurrentAccount();
                }
                if (result == null) {
                    result = msalApp.getCurrentAccount().getCurrentAccount();
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * True on API level 19 and above.
     */
    public static boolean isKitKatOrLater() {
        return (Build.VERSION.SDK_INT >= 19);
    }

    /**
     * Blocking silent token request, run on a separate thread by signInAccount. A non-null result
     * moves on to connectClient. A null result or an exception reports CONNECT_ERROR, and only
     * exceptions whose message mentions "administrator" are shown to the user first.
     */
    private void acquireTokenSilently(final String[] scopes, final IAccount acct, BaseActivity signInActivity) {
        try {
            IAuthenticationResult result = msalApp.acquireTokenSilent(scopes, acct.getAuthority());
            if (result == null) {
                loadState = -99;
                onConnectResult(ConnectState.CONNECT_ERROR);
            } else {
                connectClient(signInActivity, false);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null && ex.getMessage().contains("administrator")) {
                reportError(signInActivity, ex);
            }
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
        }
    }

    private void loadCurrentAccountAsync() {
        if (msalApp == null) return;

        try {
            msalApp.getCurrentAccountAsync(new ISingleAccountPublicClientApplication.CurrentAccountCallback() {

                @Override
                public void onAccountLoaded(IAccount activeAccount) {
                }

                @Override
                public void onAccountChanged(IAccount priorAccount, IAccount currentAccount) {
                }

                @Override
                public void onError(MsalException exception) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Null exceptions are ignored here, and null messages in showErrorMessage, so callers need not
     * check.
     */
    private void reportError(final BaseActivity context, final Exception ex) {
        if (ex != null) showErrorMessage(context, ex.getLocalizedMessage());
    }

    private void showErrorMessage(final BaseActivity context, final String msg) {
        if (msg == null) return;

        try {
            // Toast failures are swallowed so error reporting cannot throw back into an MSAL
            // callback.
            FileUtils.showToast(context, msg, true);
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Continues sign-in for a known account by requesting a silent token on a new thread. With no
     * account, it signs out and starts interactive sign-in with a login hint. It returns without
     * any connect result when msalApp is not yet created.
     */
    private void signInAccount(BaseActivity activity, IAccount account) {
        try {
            if (msalApp == null) return; // Not yet ready

            if (account != null) {
                final String[] scopes = OneDriveProvider.getScopesFor(account);
                new Thread(() -> acquireTokenSilently(scopes, account, activity)).start();
            } else {
                isRemoteAllowed(activity);
                // The hint comes from currentAccount's user name, else from the account MSAL
                // reports. It stays null when neither has one.
                String loginHint = null;
                if (currentAccount != null) loginHint = currentAccount.getUsername();
                if (loginHint == null || loginHint.isEmpty()) {
                    IAccount acct = getSignedInAccount(msalApp);
                    if (acct != null) loginHint = acct.getUsername();
                }
                msalApp.signIn(activity, loginHint, SCOPES, createAuthCallback(activity, null));
            }
        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
        }
    }



    /**
     * Skips any directory search and sets the root path from the normalized start folder.
     */
    @Override
    public void findCacheDir(BaseActivity context, String startDir) {
        setRootPath(StoragePaths.normalizeRelative(context, startDir));
    }

    @Override
    public boolean downloadFiles(final BaseActivity context, final Handler handler, final String... paths) {
        try {
            return deleteItems(context, handler, new ArrayList<>(Arrays.asList(paths)));
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Downloads a drive item into localPath, reusing an existing local file when its size matches.
     * The item id comes from the source entry or cached listings. Progress is published through
     * setBytesRead and handler messages. Failures return false and delete the local file so no
     * partial copy remains.
     */
    @Override
    public boolean downloadWithHash(final BaseActivity context, final Handler handler,
                                    final String sourcePath, final String fileName,
                                    final long fileSize, final String localPath,
                                    final boolean createDirectory) {
        GlobalState.setCurrent(-1010);
        setCancelled(false);
        enabled = false;
        lastPath = "";

        // Parse entry and sync local cache size before attempting work
        CatalogEntry entry = CatalogEntry.parse(localPath);
        if (entry == null) return false;

        File currentFile = new File(localPath);
        // A local copy whose length differs from the length in its parent folder's cached listing
        // is deleted, so the size check below cannot accept it. For example, a 1,000-byte file
        // listed at 1,200 bytes is removed and downloaded again.
        if (currentFile.exists() && currentFile.isFile()) {
            try {
                long actual = currentFile.length();
                String filePathRel = StoragePaths.normalizeRelative(context, entry.getName());
                String parentPath = FileUtils.stripTrailingSlash(FileUtils.getParentDir(filePathRel));

                List<String> listing = getCachedList(context, parentPath);
                if (listing != null) {
                    int fileIdx = indexOfPath(context, listing, filePathRel);
                    if (fileIdx >= 0) {
                        CatalogEntry fileInfo = CatalogEntry.parse(listing.get(fileIdx));
                        if (fileInfo != null && actual != fileInfo.getLength()) {
                            currentFile.delete();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        File outFile = new File(localPath);
        // A non-empty file of exactly fileSize bytes counts as downloaded: only its timestamp
        // changes and no request is made. A fileSize of 0 never matches here because of the length
        // > 0 test.
        if (outFile.exists() && outFile.isFile() && outFile.length() > 0 && outFile.length() == fileSize) {
            // Already downloaded. Update modified time to mark as fresh.
            outFile.setLastModified(System.currentTimeMillis());
            return true;
        }

        oneDriveClient = requireClient();
        if (oneDriveClient == null) return false;

        GlobalState.setCurrent(-1010);

        // Parent folder of the requested file
        String rootDir = StoragePaths.normalizeRelative(context, FileUtils.getParentDir(fileName));

        // Names with this prefix end here with no request sent: true when Uri.parse accepts them,
        // false when it throws.
        if (fileName.startsWith("a$a$a")) {
            enabled = true;
            try {
                Uri.parse(fileName);
                // no actual download to perform here
            } catch (Exception ignored) {
                return false;
            }
            return true;
        }

        String orgId;
        try {
            CatalogEntry sourceEntry = CatalogEntry.parse(sourcePath);
            if (sourceEntry == null) {
                setCancelled(false);
                return false;
            }

            // Id lookup order: the source entry's summary, then getEncodedCachedPath, then a
            // case-insensitive name match in the parent's cached listing or, when nothing is
            // cached, in a fresh listing of sourcePath.
            orgId = sourceEntry.getSummary();

            // Try to derive the ID if not present
            if (orgId == null || orgId.isEmpty()) orgId = getEncodedCachedPath(context, sourcePath);

            if (orgId == null || orgId.isEmpty()) {
                // Attempt to populate ID from the folder listing
                List<String> entries = getCachedList(context, rootDir);
                if (entries == null) entries = listFiles(context, handler, sourcePath);

                if (entries == null) {
                    setCancelled(false);
                    return false;
                }

                // The first listed entry whose name matches fileName, ignoring case, supplies the
                // id.
                for (String entryName : entries) {
                    CatalogEntry listed = CatalogEntry.parse(entryName);
                    if (listed == null) continue;

                    if (listed.getName().equalsIgnoreCase(fileName)) {
                        orgId = listed.getSummary();
                        break;
                    }
                }
            }

            // With no id there is nothing to request, so any local file at localPath is deleted
            // and the call fails.
            if (orgId == null || orgId.isEmpty()) {
                setCancelled(false);
                try {
                    File localFile = new File(localPath);
                    if (localFile != null && localFile.exists()) localFile.delete();
                } catch (Exception ignored) {
                }
                return false;
            }

            long newSize = fileSize;
            // Keeps the expected length at least 1; e.g. a fileSize of 0 or -5 is reported as 1
            // byte.
            if (newSize <= 0) newSize = 1;

            // Set up UI counters (download)
            setDisplayName(fileName); // name
            setExpectedLength(newSize);
            setBytesRead(0);
            FileUtils.sendMessage(handler, 5041);
        } catch (Exception ex) {
            setCancelled(false);
            try {
                File localFile = new File(localPath);
                if (localFile != null && localFile.exists()) localFile.delete();
            } catch (Exception ignored) {
            }
            return false;
        }

        // The stream comes from the drive item's content endpoint. A throw or a null stream
        // deletes the local file and fails.
        InputStream contentStream;
        try {
            // Download the content
            contentStream = oneDriveClient.getDrive().getItems(orgId).getContent().buildRequest().get();
        } catch (Exception ex) {
            setCancelled(false);
            try {
                File localFile = new File(localPath);
                if (localFile != null && localFile.exists()) localFile.delete();
            } catch (Exception ignored) {
            }
            return false;
        }

        if (contentStream == null) {
            setCancelled(false);
            try {
                File localFile = new File(localPath);
                if (localFile != null && localFile.exists()) localFile.delete();
            } catch (Exception ignored) {
            }
            return false;
        }

        boolean success = true;
        InputStream inputStream = contentStream;
        OutputStream outputStream = null;

        try {
            // StorageHelper opens the destination. A null stream fails, and the return inside this
            // try still runs the finally block, which deletes the local file.
            outputStream = StorageHelper.openOutputStream2(context, localPath);

            if (outputStream == null) {
                success = false;
                return false;
            }

            byte[] buf = new byte[1 << 16]; // 64KB
            int bytesRead;
            long lastUiAt = 0;
            int zeroStreak = 0;

            // Cancellation and skipping are checked before each read, so they take effect between
            // buffers. Both leave success false, so the finally block removes the partial file.
            while (true) {
                if (isCancelled()) {
                    GlobalState.setCurrent(-1011);
                    success = false;
                    return false;
                }
                if (isSkipped(context, this)) {
                    GlobalState.setCurrent(-1);
                    success = false;
                    return false;
                }

                bytesRead = contentStream.read(buf);
                if (bytesRead < 0) break;         // EOF
                // Empty reads are counted across the whole download. Once more than 10,000 have
                // occurred, the loop ends as it does at EOF.
                if (bytesRead == 0) {
                    // give up after too many empty reads
                    if (++zeroStreak > 10000) {
                        break;
                    }
                    continue;
                }

                outputStream.write(buf, 0, bytesRead);
                setBytesRead(getBytesRead() + bytesRead);

                // Throttle progress updates to every 32KB
                if ((getBytesRead() - lastUiAt) >= (1 << 15)) {
                    lastUiAt = getBytesRead();
                    FileUtils.sendMessage(handler, 5043);
                }
            }

            // Nulling the streams after closing them tells the finally block they need no second
            // close.
            contentStream.close();
            inputStream = null;

            outputStream.flush();
            outputStream.close();
            outputStream = null;

        } catch (Exception ex) {
            success = false;
        } finally {
            // Runs on every exit, including the returns above. It clears the cancel flag, closes
            // any stream still open, and deletes the local file unless success is still true.
            try {
                setCancelled(false);

                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }

                if (!success) {
                    try {
                        File localFile = new File(localPath);
                        if (localFile != null && localFile.exists()) localFile.delete();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return success;
    }

    /**
     * Renames a drive item rather than downloading it. The id comes from sourcePath's summary, and
     * the new name is the last segment of subPath after resolvePath. The PATCH must return an item
     * whose name matches the requested one, ignoring case, or the call returns false. saveState
     * moves from 0 to 1 only on success.
     */
    @Override
    public boolean downloadByUrl(BaseActivity context, Handler handler,
                                 String sourcePath, String fileUri,
                                 String subPath) {
        try {
            // Waits for any running load and save so the rename does not overlap them.
            waitIdleLoad();
            waitIdleSave();

            GlobalState.setCurrent(-1000);

            oneDriveClient = requireClient();
            if (oneDriveClient == null) {
                return false;
            }

            GlobalState.setCurrent(-1006);

            CatalogEntry sourceEntry = CatalogEntry.parse(sourcePath);
            if (sourceEntry == null) return false;

            String orgId = sourceEntry.getSummary();
            if (orgId == null || orgId.isEmpty()) {
                return false;
            }

            FileUtils.getFileName(resolvePath(context, fileUri));
            final String newName = FileUtils.getFileName(resolvePath(context, subPath));

            saveState = 0;

            Item item = new Item();
            item.id = orgId;
            item.name = newName;

            // Rename
            BaseItem newItem = oneDriveClient.getDrive().getItems(item.id).buildRequest().patch(item);
            if (newItem == null) {
                return false;
            }

            if (!newItem.name.equalsIgnoreCase(item.name)) {
                return false;
            }

            saveState = 1;

            GlobalState.setCurrent(0);
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes one drive item by the id in sourcePath's summary, after waiting for idle load and
     * save. It returns false for unparsable entries, missing ids, no client or any request
     * failure. saveState reaches 1 only when the delete call returns.
     */
    public boolean deleteItem(BaseActivity context, Handler handler, String sourcePath) {
        try {
            waitIdleLoad();
            waitIdleSave();

            GlobalState.setCurrent(-1000);

            oneDriveClient = requireClient();
            if (oneDriveClient == null) {
                return false;
            }

            GlobalState.setCurrent(-1030);

            CatalogEntry entry = CatalogEntry.parse(sourcePath);
            if (entry == null) return false;

            String orgId = entry.getSummary();
            if (orgId == null || orgId.isEmpty()) return false;

            saveState = 0;

            oneDriveClient.getDrive().getItems(orgId).buildRequest().delete();

            saveState = 1;

            GlobalState.setCurrent(0);
            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public List<String> listFiles(BaseActivity context, Handler handler, String path) {
        return listFilesFiltered(context, handler, path, FileExtensions.getAllExtensions());
    }

    /**
     * Lists a folder's children, keeping folders and the files whose extension matches filter. The
     * result is stored as serialized CatalogEntry strings in the cache and in StorageHelper's
     * manager. On any failure it returns null and stores an empty list.
     */
    @Override
    public List<String> listFilesFiltered(BaseActivity context, Handler handler, String path, final String filter) {
        List<String> fileList = new ArrayList<>();

        if (context == null) return null;
        oneDriveClient = requireClient();
        if (oneDriveClient == null) {
            return null;
        }

        try {
            GlobalState.setCurrent(-1005);
            waitIdleLoad();
            waitIdleSave();

            saveState = 0;

            String orgId = "";

            // The path may be a serialized catalog entry that carries the folder id
            CatalogEntry entry = CatalogEntry.parse(path);
            // When path parses as an entry, its summary is taken as the folder id and its name
            // replaces path, so the rest works on the plain folder path.
            if (entry != null) {
                orgId = entry.getSummary();
                path = entry.getName();
            }

            String folderPath = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(context, path));

            // The configured settings name stands for the drive root, whose id is "root".
            if (folderPath.equals(getSettingsName())) {
                orgId = "root";
            }

            // Request file IDs before proceeding further
            if (orgId == null || orgId.isEmpty()) {
                // Further resolution order: getIdForPath, then getEncodedCachedPath, then the folder's
                // entry in its parent's cached listing.
                orgId = getIdForPath(context, folderPath);
            }
            if (orgId == null || orgId.isEmpty()) {
                orgId = getEncodedCachedPath(context, folderPath);
            }

            if (orgId == null || orgId.isEmpty()) {
                String parentPath = StoragePaths.normalizeRelative(context, path);
                parentPath = FileUtils.getParentPath(parentPath);
                List<String> entries = getCachedList(context, parentPath);
                if (entries != null) {
                    int index = indexOfPath(context, entries, path);
                    if (index >= 0) {
                        entry = CatalogEntry.parse(entries.get(index));
                        if (entry != null) orgId = entry.getSummary();
                    }
                }
            }

            // A folder whose id cannot be found is listed as the root.
            if (orgId == null || orgId.isEmpty()) {
                orgId = "root";
            }


            FileUtils.sendMessage(handler, 5003); // Update user

            String fullPath = StoragePaths.normalizeRelative(context, path);

            // Root listings are stored under the settings name, so later lookups of the root find
            // them.
            if (orgId.equals("root")) {
                fullPath = getSettingsName();
            }

            FileUtils.joinPath(orgId, "files");

            List<Item> allFolderItems = new ArrayList<>();
            IBaseItemCollectionRequestBuilder nextRequest = oneDriveClient
                .getDrive().getItems(orgId).getChildren();
            if (nextRequest != null) {
                // Follows getNextPage until the service returns none. An exception part way
                // fails the whole listing, so no partial list is saved.
                do {
                    IBaseCollectionPage folderResponse = nextRequest.buildRequest().get();
                    if (folderResponse == null) break;
                    List<Item> folderResults = folderResponse.getCurrentPage();
                    if (folderResults == null) break;
                    allFolderItems.addAll(folderResults);
                    nextRequest = (IItemCollectionRequestBuilder) folderResponse.getNextPage();
                } while (nextRequest != null);

                // One entry object is cleared and refilled for each item, reusing the parsed path
                // entry when there was one. Its string must therefore be taken with toString
                // before the next item.
                if (entry == null) entry = new CatalogEntry();
                for (Item driveItem : allFolderItems) {
                    entry.clear();
                    String itemName = driveItem.name;
                    // An item with a folder facet is a folder, and folders pass the filter
                    // whatever their name.
                    boolean isFolder = (driveItem.folder != null);
                    if (!isFolder && filter != null && !filter.isEmpty() &&
                        !FileUtils.hasExtension(itemName, filter)) {
                        continue; // Skip file with a different extension
                    }

                    String summary = FileUtils.joinPath(fullPath, itemName);
                    entry.setValue(0, summary);
                    entry.setStartOffset(driveItem.size);
                    // Size is written to both start offset and length, and the last-modified time
                    // to both modified and created. An item without lastModifiedDateTime throws
                    // and fails the whole listing.
                    entry.setLength(driveItem.size);
                    entry.setModifiedTime(driveItem.lastModifiedDateTime.getTimeInMillis());
                    entry.setCreatedTime(driveItem.lastModifiedDateTime.getTimeInMillis());
                    // The folder flag is stored through setDeleted. The summary holds the item id
                    // that downloads, renames and deletes later read.
                    entry.setDeleted(isFolder);
                    entry.setSummary(driveItem.id);
                    // Category records the parent folder's id.
                    entry.setCategory(orgId);

                    // Each item's id is paired with its joined path through putIdPath.
                    putIdPath(context, driveItem.id, summary);

                    fileList.add(entry.toString());
                }

                saveState = 1;

                // Stores the folder's own id under its path, sets it as the root path and saves
                // its list. Path-to-id lookups and the cached listing for this folder are then
                // available afterwards.
                putIdPath(context, orgId, fullPath);

                setRootPath(fullPath);
                putListAndReset(context, fullPath, fileList);

                StorageHelper.getManager().setStatus(0);
                // The saved list path is itself a CatalogEntry, with the manager's display path as
                // name and the folder id as summary.
                CatalogEntry listPathEntry = new CatalogEntry();
                listPathEntry.setValue(0, StorageHelper.getManager().getDisplayPath());
                listPathEntry.setSummary(orgId);

                StorageHelper.getManager().putString("file_list_path", listPathEntry.toString());
                StorageHelper.getManager().putStringList("file_list", fileList);
                GlobalState.setCurrent(0); // Finished

                FileUtils.sendMessage(handler, 5001); // Update caller that we are done.
                return fileList;
            }
        } catch (Exception ex) {
            // fall through to the failure state below
        }

        // Also reached when getChildren returns no builder. The failure stores an empty list under
        // the display path, so stale results are not shown.
        saveState = -99;
        fileList.clear();

        StorageHelper.getManager().putString("file_list_path", StorageHelper.getManager().getDisplayPath());
        StorageHelper.getManager().putStringList("file_list", fileList);
        return null;
    }

    /**
     * Resolves fileName to its local path with StoragePaths and delegates to downloadWithHash.
     */
    @Override
    public boolean downloadWithSize(final BaseActivity context, final Handler handler,
                                    final String sourcePath, final String fileName,
                                    final long fileSize,
                                    final boolean createDirectory) {
        String localPath = StoragePaths.resolvePath(context, fileName);
        return downloadWithHash(context, handler, sourcePath, fileName, fileSize, localPath, createDirectory);
    }

    /**
     * Uploads the local file at localPath into the folder named by targetDir's entry. The whole
     * file is read into memory and sent in one PUT to the folder's child with the same file name.
     * The folder id comes from getIdForPath and falls back to root, and the method returns true
     * only after the PUT completes.
     */
    @Override
    public boolean downloadChunk(BaseActivity context, Handler handler,
                                 String targetDir, String localPath, long fileSize) {
        // An empty target folder defaults to "/".
        if (targetDir == null || targetDir.isEmpty()) {
            targetDir = "/";
        }

        GlobalState.setCurrent(-1020);
        boolean success = false;
        setCancelled(false);

        setExpectedLength(1); // We set this to 1 temporarily until it is uploaded.
        setBytesRead(-1);

        CatalogEntry targetInfo = CatalogEntry.parse(localPath);

        if (targetInfo == null) return false;

        CatalogEntry pathInfo = CatalogEntry.parse(targetDir);

        if (pathInfo == null) return false;

        String targetPath = StoragePaths.toRelativePath(context, pathInfo.getName());
        // E.g. a target folder resolving to "Docs" and a local file "a.pdf" give targetPath
        // "Docs/a.pdf". Its parent supplies the folder id and its last segment the uploaded name.
        targetPath = FileUtils.addTrailingSlash(targetPath) + FileUtils.getFileName(localPath);

        File sourceFile = new File(localPath);
        // A missing local file sets GlobalState to -3 and fails before any client is needed.
        if (!sourceFile.exists()) {
            GlobalState.setCurrent(-3);
            return false;
        }

        oneDriveClient = requireClient();
        if (oneDriveClient == null) return false;

        setDisplayName(localPath);
        setCancelled(false);
        setExpectedLength(1);
        setBytesRead(-1);

        FileInputStream inputStream = null;
        try {
            GlobalState.setCurrent(-1020);
            setCancelled(false);
            setExpectedLength(1);
            setBytesRead(-1);

            String fileName = FileUtils.getFileName(targetPath);
            String folderId = getIdForPath(context, normalizePath(context, FileUtils.getParentDir(targetPath)));

            inputStream = StorageHelper.openInputStream(context, localPath);
            if (inputStream == null) {
                setCancelled(false);
                return false;
            }

            // Reading everything first lets the stream close before the network call, and memory
            // use grows with file size.
            byte[] buffer = FileUtils.readAllBytes(inputStream);
            inputStream.close();
            inputStream = null;

            // Upload into the folder's item by file name; a folder whose id is not known is the root
            if (folderId == null || folderId.isEmpty()) folderId = "root";
            oneDriveClient.getDrive().getItems(folderId).getChildren().byId(fileName)
                .getContent().buildRequest().put(buffer);
            success = true;

            GlobalState.setCurrent(0);
            setCancelled(false);
            return success;

        } catch (Exception e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
            try {
                setCancelled(false);
            } catch (Exception ignored) {
            }
            isReady(context);
            return success;
        }
    }

    /**
     * Deletes each parsable entry through deleteItem, which waits for idle load and save and
     * fetches the client itself. It needs oneDriveClient already set by an earlier operation, and
     * a null or empty list returns false.
     */
    public boolean deleteItems(BaseActivity context, Handler handler, List<String> sourcePaths) {
        try {
            setCancelled(false);
            resetFailures();
            GlobalState.setCurrent(-1030);

            if (oneDriveClient == null) return false;

            if (sourcePaths == null || sourcePaths.size() == 0) return false;

            GlobalState.setCurrent(-1000);
            FileUtils.sendMessage(handler, 5031);
            GlobalState.setCurrent(-1030);

            for (String sourcePath : sourcePaths) {
                CatalogEntry entry = CatalogEntry.parse(sourcePath);
                if (entry == null) continue;

                try {
                    if (deleteItem(context, handler, sourcePath)) {
                        addFailedFile(sourcePath);
                    }
                } catch (Exception ignored) {
                }
            }

            if (getFailCount() > 0) {
                GlobalState.setCurrent(0);
                return true;
            }

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Always true; readiness is not checked for this provider.
     */
    @Override
    public boolean isReady(Context context) {
        return true;
    }

    /**
     * cacheDir is the settings name followed by startDir, resolved without a context.
     */
    public void setRootPath(String startDir) {
        cacheDir = getSettings().getName() + resolvePath(null, startDir);
    }

    @Override
    public void requestPermission(BaseActivity context, ServerInfo.Protocol kind) {
        super.requestPermission(context, kind);
    }

    /**
     * On Android 6.0 (API 23) and later, the cache is allowed only when GET_ACCOUNTS is granted,
     * that is, when checkSelfPermission returns 0 (PERMISSION_GRANTED). Earlier versions, and any
     * exception, allow it.
     */
    @Override
    public boolean isCacheAllowed(BaseActivity context) {
        boolean isAllowed = true;
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission("android.permission.GET_ACCOUNTS") != 0) {
                    isAllowed = false;
                }
            }
        } catch (Exception ignored) {
        }
        return isAllowed;
    }

    // Signs out of MSAL and logs out the OneDrive client
    @Override
    public boolean isRemoteAllowed(final BaseActivity context) {
        // MSAL sign-out is asynchronous, so the loop waits up to ten 50 ms sleeps, about 500 ms,
        // for its callback to set signOutState. After an MSAL error the state stays -1 and the
        // full wait runs.
        try {
            if (msalApp != null) {
                signOutState = -1;
                msalApp.signOut(new ISingleAccountPublicClientApplication.SignOutCallback() {

                    @Override
                    public void onSignOut() {
                        currentAccount = null;
                        signOutState = 2;
                    }

                    @Override
                    public void onError(MsalException exception) {
                        currentAccount = null;
                        signOutState = -1;
                    }
                });

                for (int i = 0; i < 10; i++) {
                    if (signOutState >= 0) break;
                    Thread.sleep(50);
                }
            } else {
                // With no MSAL application yet, state 2 stands for signed out. A later onCreated
                // sees it and signs out again.
                signOutState = 2; // We are signed out already
            }
        } catch (Exception ignored) {
        }

        try {
            // With no OneDrive client to log out, the method returns false even when the MSAL
            // sign-out ran.
            if (oneDriveClient == null || oneDriveClient.getAuthenticator() == null) {
                return false;
            }

            oneDriveClient.getAuthenticator().logout(new ICallback<Void>() {
                @Override
                public void success(Void result) {
                    try {
                        signOutState = 1;
                        clientRef.set(null);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void failure(ClientException error) {
                    signOutState = 0;
                }
            });
            try {
                for (int i = 0; i < 10; i++) {
                    if (signOutState >= 0) break;
                    Thread.sleep(50);
                }
            } catch (Exception ignored) {
            }
            // The client is cleared whether or not the logout callback has run within the wait.
            // requireClient then fails, and the next connect signs in again.
            try {
                clientRef.set(null);
            } catch (Exception ignored) {
            }
            oneDriveClient = null;
            currentAccount = null;

            return true;

        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns true when a connection attempt is under way or already done. The outcome arrives
     * through onConnectResult: at once when clientRef holds a client, otherwise after the MSAL
     * callbacks finish. It returns false only when context is null or setup throws.
     */
    @Override
    public boolean connect(BaseActivity context, Handler handler) {

        try {
            GlobalState.setCurrent(-1005);
            waitIdleLoad();

            // Both states start at 0 for this attempt, and callbacks later set them to 1 or -99.
            loadState = 0;
            saveState = 0;

            if (context == null) return false;

            setConnecting();

            if (connectCallback == null) {
                connectCallback = new ClientCallback<Void>(context) {
                    @Override
                    public void success(Void returnValue) {
                        saveAccount(context);
                        saveState = 1;
                        onConnectResult(ConnectState.CONNECT_OK);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        saveState = -99;
                        onConnectResult(ConnectState.CONNECT_ERROR);
                    }
                };
            }

        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
            return false;
        }

        try {
            requestPermission(context, ServerInfo.Protocol.ONEDRIVE_BIZ);
        } catch (Exception ignored) {
        }

        try {
            FileTransferManager.defaultStorage = ServerInfo.Protocol.ONEDRIVE_BIZ;

            // requireClient throws when no client is stored, which is the signal to sign in. A
            // stored client is reported as connected without contacting the service.
            try {
                oneDriveClient = requireClient();
                saveAccount(context);
                loadState = 1;
                onConnectResult(ConnectState.CONNECT_OK);
                return true;
            } catch (UnsupportedOperationException ex) {
                // No client yet: create the MSAL application and sign in
                createApplication(context, connectCallback);
                return true;
            }
        } catch (Exception ex) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
            return false;
        }
    }

}

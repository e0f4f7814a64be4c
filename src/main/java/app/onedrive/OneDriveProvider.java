/*
 * Backs a OneDrive cloud store with the FileCache machinery: it logs in through the OneDrive SDK,
 * lists folders into CatalogEntry strings, streams item content to local files, uploads whole
 * local files, and sends rename (PATCH) and delete requests by item id. connect must run first. It
 * reuses the client held in clientRef, or it starts the SDK's login, whose callback fills
 * clientRef. Most operations then refresh the oneDriveClient field from getClient, which throws
 * UnsupportedOperationException while no login has completed. Item ids travel in the summary field
 * of CatalogEntry strings, with fallbacks to id/path and listing caches that listFilesFiltered
 * fills. Progress and outcome go through GlobalState codes, numeric Handler messages and the
 * saveState/loadState fields.
 */
package app.onedrive;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.image.R;
import com.microsoft.identity.client.IAccount;
import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.http.IBaseCollectionPage;
import com.onedrive.sdk.logger.LoggerLevel;

import activity.BaseActivity;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ServerInfo;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import app.common.BuildType;
import app.auth.ClientCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OneDriveProvider extends FileCache {
	/**
	 * Returned by getScopesFor when there is no account or when the account's authority does not
	 * contain microsoftonline.com.
	 */
	public static final String [] DEFAULT_SCOPES = {
		"Files.ReadWrite.All",
		"User.Read",
		"openid",
		"email",
		"profile",
	};


	/**
	 * Used by the MSA authenticator built in createClientConfig, and returned by getScopesFor for
	 * authorities containing microsoftonline.com.
	 */
	public static final String [] MSA_SCOPES = {
		"wl.offline_access",
		"onedrive.readwrite",
		"onedrive.appfolder",
	};


	/**
	 * Holds the logged-in client. The login success callback sets it, isRemoteAllowed clears it,
	 * and getClient reads it, so its state decides whether connect reuses a client or starts a
	 * login.
	 */
	private final AtomicReference<IOneDriveClient> clientRef = new AtomicReference<>();

	/**
	 * Created once, on the first connect, and then reused. It captures that first call's activity,
	 * so later successful logins save settings through that same activity.
	 */
	private ICallback<Void> loginCallback;


	/**
	 * A cached copy refreshed from getClient at the start of most operations. deleteItems and
	 * isRemoteAllowed read it without refreshing, so they see null until some other call has set
	 * it.
	 */
	private IOneDriveClient oneDriveClient;

	public OneDriveProvider() {
		super();
		// cacheType is set before cacheName because the name is built from it, giving
		// easyview.ftp.cache.OneDrive.
		cacheType = "OneDrive";
		kind = ServerInfo.Protocol.ONEDRIVE;
		cacheName = "easyview.ftp.cache." + cacheType;
		
		getSettings().setProtocol(kind);
		saveState = 0;

	}

	// ===========================================================================

	private void saveProviderSettings(Context context) {
		try {
			// Tags the live settings object as the OneDrive account. It then saves a separate
			// ServerInfo that carries only the protocol and account. Message 5009 goes to the
			// handler field only when saveServer reports true, and any exception is swallowed so
			// the connect flow continues.
			ServerInfo server = getSettings();
			server.setProtocol(ServerInfo.Protocol.ONEDRIVE);
			getSettings().setAccount("onedrive");

			ServerInfo settings = new ServerInfo();
			settings.setProtocol(ServerInfo.Protocol.ONEDRIVE);
			settings.setAccount("onedrive");
			if (AppSettings.saveServer(context, settings, true)) {
				FileUtils.sendMessage(handler, 5009);
			}
		} catch (Exception ignore) { }
	}

	// ===========================================================================

	// ---------------------------------------------------------------------
	// Create client config for authentication
	// ---------------------------------------------------------------------
	public static IClientConfig createClientConfig(BaseActivity activity) {
		// Both values are read from string resources each time the SDK asks. The redirect resource
		// depends on the build flavour through getRedirectUriRes.
		ADALAuthenticator adalAuthenticator = new ADALAuthenticator() {
			@Override
			public String getClientId() {
				return FileUtils.getStringRes(activity, R.string.onedrive_client_id);
			}

			@Override
			protected String getRedirectUrl() {
                int uri;
                uri = getRedirectUriRes();
                return FileUtils.getStringRes(activity, uri);
			}
		};

		MSAAuthenticator msaAuthenticator = new MSAAuthenticator() {
			@Override
			public String getClientId() {
				return FileUtils.getStringRes(activity, R.string.onedrive_client_id);
			}

			@Override
			public String[] getScopes() {
				return MSA_SCOPES;
			}
		};

		// The MSA authenticator is passed first and the ADAL one second. Every config returned
		// here has its SDK logger set to Debug.
		IClientConfig clientConfig = DefaultClientConfig.createWithAuthenticators(
				msaAuthenticator,
				adalAuthenticator);

		clientConfig.getLogger().setLoggingLevel(LoggerLevel.Debug);
		return clientConfig;
	}

	// ---------------------------------------------------------------------
	// Create a client and login for a new client
	// ---------------------------------------------------------------------
	private synchronized void loginAndCreateClient(final BaseActivity activity, final ICallback<Void> callback) {
		// The client is stored in clientRef before callback.success runs, so code inside that
		// callback can already call getClient. The callback itself receives null.
		ClientCallback<IOneDriveClient> clientCallback = new ClientCallback<IOneDriveClient>(activity) {

			@Override
			public void success(IOneDriveClient client) {
                clientRef.set(client);

                if (callback != null) callback.success(null);
			}

			@Override
			public void failure(ClientException ex) {
				if (callback != null) callback.failure(ex);
			}
		};

		try {
			// The login result arrives through clientCallback. Only an exception thrown while
			// building or starting the request is reported here, as loadState -99 with
			// CONNECT_ERROR.
			new OneDriveClient.
					Builder().
					fromConfig(createClientConfig(activity)).
					loginAndBuildClient(activity, clientCallback);
		} catch (Exception ignore) {
			loadState = -99;
			onConnectResult(ConnectState.CONNECT_ERROR);
		}
	}

	// ===========================================================================

	private synchronized IOneDriveClient getClient() {
        // Throws instead of returning null when no client is stored. connect catches this
        // exception to decide that a login is needed.
        if (clientRef.get() == null) throw new UnsupportedOperationException("Unable to generate a new service object");
        return clientRef.get();
	}

	public static int getAuthConfigRes() {
		int configRes;
		// A debug build takes priority over the build type. A release build that is not APK uses
		// the aab config.
		if (AppSettings.debugBuild) configRes = R.raw.ms_auth_config_debug;
		else
			if (AppSettings.buildType == BuildType.APK) configRes = R.raw.ms_auth_config_apk;
			else configRes = R.raw.ms_auth_config_aab;
		return configRes;
	}

	public static int getRedirectUriRes() {
		int uri;

		// Same selection as getAuthConfigRes: debug first, then APK, and every other release build
		// gets the aab redirect URI.
		if (AppSettings.debugBuild) uri = R.string.onedrive_redirect_uri_debug;
		else
			if (AppSettings.buildType == BuildType.APK) uri = R.string.onedrive_redirect_uri_apk;
			else uri = R.string.onedrive_redirect_uri_aab;
		return uri;
	}

	public static String [] getScopesFor(IAccount account) {
		// An account whose authority contains microsoftonline.com gets MSA_SCOPES. A null account
		// or any other authority gets DEFAULT_SCOPES.
		if (account == null || !account.getAuthority().contains("microsoftonline.com")) {
			return DEFAULT_SCOPES;
		} else {
			return MSA_SCOPES;
		}
	}

	public static boolean isApiLevelSupported() {
		// True on API level 19 (KitKat) and above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	// ===========================================================================

	@Override
	public boolean downloadFiles(BaseActivity activity, Handler h, String... remote_paths) {
		try {
			// The paths are copied into a mutable list and handed to deleteItems. Its result is
			// returned, and any exception yields false.
			List<String> remoteFiles = new ArrayList<>(Arrays.asList(remote_paths));
			return deleteItems(activity, h, remoteFiles);
		} catch (Exception ignore) {
			return false;
		}
	}

	// ---------------------------------------------------------------------
	// Download a remote file to a local folder
	// ---------------------------------------------------------------------
	@Override
	public boolean downloadWithHash(BaseActivity mActivity, Handler h, String provider_path,
			String remote_file, long fileHash, String destination_file, boolean force) {
		InputStream inputStream = null;
		OutputStream out = null;
		
		// Progress code -1010 and a cleared cancel flag are set before any early return.
		GlobalState.setCurrent(-1010);
		FileCache.setCancelled(false);
		enabled = false;
		lastPath = "";
        CatalogEntry destination = CatalogEntry.parse(destination_file);
        // destination_file must parse as a CatalogEntry, otherwise the method returns false before
        // touching the file system.
        if (destination == null) return false;

		// Check if the file exists in the local storage
		// Get the file length from the cached catalog
		try {
			// If a local copy exists and its parent folder's cached listing has an entry for it
			// with a different length, the copy is deleted so it gets fetched again. For example,
			// a 1000-byte local file against a cached length of 1200 is removed.
			File f = new File(destination_file);
			if (f.exists() && f.isFile()) {
				long fSize = f.length();
                String remote_catalog_file = StoragePaths.normalizePath(mActivity, destination.getName());
				List<String> cacheList = getCachedList(mActivity, FileUtils.stripTrailingSlash(FileUtils.getParentDir(remote_catalog_file)));
				if (cacheList != null) {
					int offset = indexOfPath(mActivity, cacheList, remote_catalog_file);
					if (offset >= 0) {
						String fileItem = cacheList.get(offset);
						CatalogEntry entry = CatalogEntry.parse(fileItem);
						if (entry != null) {
							long fLength = entry.getLength();
							if (fSize != fLength) {
								f.delete();
							}
						}
					}
				}
			}
		} catch (Exception ignore) { }

		// Check if the file exists and size is equal to the remote (if provided)
		File file = new File(destination_file);
		// fileHash is compared as an expected byte count. An empty file is never fresh. A match
		// only refreshes the modification time and returns true without any network call.
		if (file.exists() && file.isFile() && file.length() > 0 && file.length() == fileHash) {
			file.setLastModified(System.currentTimeMillis());
			return true;			// file already fresh
		}

		// This call sits outside the try blocks, so with no logged-in client the
		// UnsupportedOperationException reaches the caller.
		oneDriveClient = getClient();
		if (oneDriveClient == null) return false;
		
		GlobalState.setCurrent(-1010);
				
		// This normalized parent folder is used only as the key for the cached listing lookup
		// below.
		String destination_folder_full_path = FileUtils.getParentDir(remote_file);
		destination_folder_full_path = StoragePaths.normalizePath(mActivity, destination_folder_full_path);

		boolean ok = false;
		// A failed lookup of the remote item leaves an existing local file in place
		boolean keepFile = false;

		// Paths with this prefix are not downloaded. The method only checks that the string parses
		// as a Uri and returns true.
		if (remote_file.startsWith("a$a$a")) {
			enabled = true;
			Uri fileUri;
			try {
				fileUri = Uri.parse(remote_file);
			} catch (Exception err) {
				return false;
			}
			return (fileUri != null);
		}

		// Download the file from onedrive client
		try {
            String file_id;
			long total;

            CatalogEntry selected = CatalogEntry.parse(provider_path);
            // keepFile stops the finally block from deleting an existing local file when
            // provider_path cannot be parsed.
            if (selected == null) {
                keepFile = true;
                return false;
            }

            file_id = selected.getSummary();
            // The id is looked up in this order: the summary field of provider_path, then
            // getEncodedCachedPath, then a case-insensitive name match against remote_file in the folder
            // listing. That listing comes from the cache, or else is fetched.
            if (file_id == null || file_id.isEmpty()) file_id = getEncodedCachedPath(mActivity, provider_path);

            if (file_id == null || file_id.isEmpty()) {
                List<String> cacheList = null;
                cacheList = getCachedList(mActivity, destination_folder_full_path);
                // When no cached listing exists, listFiles fetches the folder and stores the
                // listing in the cache.
                if (cacheList == null) cacheList = listFiles(mActivity, h, provider_path);
                if (cacheList == null) {
                    keepFile = true;
                    return false;
                }
                for (String item : cacheList) {
                    CatalogEntry entry = CatalogEntry.parse(item);
                    if (entry == null) continue;
                    String entryName = entry.getName();
                    // Names are compared case-insensitively, and the first match wins.
                    if (entryName.equalsIgnoreCase(remote_file)) {
                        file_id = entry.getSummary();
                        break;
                    }
                }
            }

            // Returning here leaves keepFile false, so the finally block deletes any file already
            // at destination_file.
            if (file_id == null || file_id.isEmpty()) return false;
            // The expected length is never below 1. For example, a fileHash of 0 or -5 gives 1,
            // and 2048 stays 2048.
            total = (fileHash <= 0) ? 1 : fileHash;

			setDisplayName(remote_file);
			setExpectedLength(total);
			setBytesRead(0);
			// Message 5041 marks the start of the transfer, and 5043 below reports progress.
			FileUtils.sendMessage(h, 5041);

			try {
				// Any failure to open the content stream becomes a null stream, which returns
				// false and lets the finally block delete the destination.
				inputStream = oneDriveClient.getDrive().getItems(file_id).getContent().buildRequest().get();
			} catch (Exception e) {
                inputStream = null;
            }
			if (inputStream == null) {
				return false;
			}
			
			// The local output is opened only after the remote stream exists.
			out = StorageHelper.openOutputStream2(mActivity, destination_file);
			if (out == null) return false;

			// Read the file in chunks
			long lastBytesRead = 0;
			byte[] buffer = new byte[64*1024];
			int consequentEmptyReads = 0;
			while (true) {
				// Cancel and skip are checked before every read. Cancel sets code -1011 and skip
				// sets -1. Both return false with ok unset, so the finally block removes the
				// partial file.
				if (FileCache.isCancelled()) {
					GlobalState.setCurrent(-1011);
					return false;
				}
				if (FileCache.isSkipped(mActivity, this)) {
					GlobalState.setCurrent(-1);
					return false;
				}

				// Download chunks one-by-one
				int bytesRead = inputStream.read(buffer);
				// A negative count ends the stream. Zero-length reads are retried, and the loop
				// stops once more than 10000 have been counted, which is then treated as a
				// finished download.
				if (bytesRead < 0) {
					break;
				} else if (bytesRead == 0) {
					consequentEmptyReads++;
					if (consequentEmptyReads > 10000) break;
					continue;			// continue to read while possible errors
				}

				// Save the bytes to the local file
                out.write(buffer, 0, bytesRead);

				// Update the progress status
				setBytesRead(getBytesRead() + bytesRead);
				// Progress message 5043 is sent at most once per 32 KiB. With 10000-byte reads,
				// the fourth read reaches 40000, which is at least 32768, and triggers it.
				long dif = getBytesRead() - lastBytesRead;
				if (dif >= 32*1024) {
					lastBytesRead = getBytesRead();
					FileUtils.sendMessage(h, 5043);
				}
			} // while - downloading chunks
			// Both streams are closed and nulled here so the finally block does not close them
			// twice. ok becomes true only after the flush and close succeed.
			inputStream.close();
			inputStream = null;
			
			out.flush();
			out.close();
			out = null;
			ok = true;

		} catch (Exception ignore) {
		} catch (Error err) {
			keepFile = true;
			throw err;
		} finally {
				if (inputStream != null) {
				try { inputStream.close(); } catch (Exception ig) { }
			}
				if (out != null) {
				try { out.close(); } catch (Exception ig) { }
			}
			// A failed download that was not marked keepFile deletes the destination, whether it
			// is partial or stale.
			if (!ok && !keepFile) {
				try {
					file = new File(destination_file);
					if (file.exists()) file.delete();
				} catch (Exception ignore) { }
			} // not successfully downloaded

			// The cancel flag is cleared so the next transfer starts uncancelled.
			FileCache.setCancelled(false);
		} // handle global errors

		return ok;
	}

    @Override
    public void findCacheDir(BaseActivity mActivity, String provider_path_with_name) {
        // Stores the normalized path through setCurrentPath, which sets cacheDir.
        setCurrentPath(StoragePaths.normalizePath(mActivity, provider_path_with_name));
    }

    @Override
	public boolean downloadWithSize(BaseActivity mActivity, Handler h, String provider_path,
			String remote_file, long fileHash, boolean force) {
		// The local destination is derived from remote_file, and the work is delegated to
		// downloadWithHash.
		String destinationPath = StoragePaths.resolvePath(mActivity, remote_file);
		return downloadWithHash(mActivity, h, provider_path, remote_file, fileHash, destinationPath, force);
	}

	// ===========================================================================

	public boolean downloadByUrl(BaseActivity mActivity, Handler h, String providerPath, String currentItem, String renameToItem) {
		try {
			// Waits for pending cache loads and saves before using the client.
			waitIdleLoad();
			waitIdleSave();
			GlobalState.setCurrent(-1000);
			oneDriveClient = getClient();
			if (oneDriveClient == null) return false;
			
			GlobalState.setCurrent(-1006);
			CatalogEntry entry = CatalogEntry.parse(providerPath);
			if (entry == null) return false;
			String file_id = entry.getSummary();
			if (file_id == null || file_id.isEmpty()) return false;

			String current_filename = FileUtils.getFileName(resolvePath(mActivity, currentItem));
			String renamed_filename = FileUtils.getFileName(resolvePath(mActivity, renameToItem));
			
			// saveState stays 0 while the request runs and becomes 1 only on a confirmed name
			// match.
			saveState = 0;
			Item newfile = new Item();
			newfile.id = file_id;
			newfile.name = renamed_filename;

			Item responsefile = oneDriveClient.
										getDrive().
										getItems(newfile.id).
										buildRequest().
										patch(newfile);
			if (responsefile == null) return false;
			
			if (!responsefile.name.equalsIgnoreCase(newfile.name)) return false;

			saveState = 1;
			GlobalState.setCurrent(0);
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}
	
	/**
	 * Deletes the item whose id is in del_item's summary. An empty id or any exception from the
	 * request gives false, and saveState reaches 1 only after the request returns.
	 */
	public boolean deleteItem(BaseActivity mActivity, Handler h, String del_item) {
		try {
			waitIdleLoad();
			waitIdleSave();
			GlobalState.setCurrent(-1000);
			oneDriveClient = getClient();
			if (oneDriveClient == null) return false;
			
			GlobalState.setCurrent(-1030);
			CatalogEntry entry = CatalogEntry.parse(del_item);
			if (entry == null) return false;
			String file_id = entry.getSummary();
			if (file_id == null || file_id.isEmpty()) return false;
			saveState = 0;

			oneDriveClient.
				getDrive().
				getItems(file_id).
				buildRequest().
				delete();

			saveState = 1;
			GlobalState.setCurrent(0);
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}
	
	public boolean deleteItems(BaseActivity mActivity, Handler h, List<String> items) {
		try {
			FileCache.setCancelled(false);
			// The failure list is reset so its count covers only this call.
			resetFailures();
			GlobalState.setCurrent(-1030);
			// This checks the field without calling getClient, so it needs an earlier call to have
			// set oneDriveClient. deleteItem refreshes the field for each item.
			if (oneDriveClient == null) return false;
			if (items == null || items.size() == 0) return false;
			
			GlobalState.setCurrent(-1000);
			// Message 5031 is sent once before the loop. Code -1000 is set briefly around it, then
			// -1030 again.
			FileUtils.sendMessage(h, 5031);
			GlobalState.setCurrent(-1030);
			
			for (String del_item : items) {
                CatalogEntry entry = CatalogEntry.parse(del_item);
                // Entries that do not parse are skipped without affecting the result.
                if (entry == null) continue;
                try {
					if (deleteItem(mActivity, h, del_item)) {
                        addFailedFile(del_item);
                    }
				} catch (Exception ignore) {
                }
			}
			if (getFailCount() > 0) {
				GlobalState.setCurrent(0);
				return true;
			} else return false;
		} catch (Exception ignore) {
			return false;
		}
	}

	public void setCurrentPath(String current_path) {
		// For example, a settings name of OneDrive and a resolved folder of /Photos give a
		// cacheDir of OneDrive/Photos.
		String folder = resolvePath(null, current_path);
		// The settings name (the root) and the resolved folder are joined with no separator added.
		cacheDir = getSettings().getName() + folder;
	}
	
	@Override
	public List<String> listFiles(BaseActivity activity, Handler h, String cloudPath) {
		// Passes every known extension as the filter, so folders and only those files are listed.
		return listFilesFiltered(activity, h, cloudPath, FileExtensions.getAllExtensions());
	}

	// ---------------------------------------------------------------------
	// Return a file list of the current remote directory
	// ---------------------------------------------------------------------
	@Override
	public List<String> listFilesFiltered(BaseActivity activity, Handler handler, String provider_path, String filterExtensions) {
		List<String> catalog = new ArrayList<>();
		// A null activity returns null. getClient sits outside the try, so a missing client throws
		// to the caller.
		if (activity == null) return null;
		oneDriveClient = getClient();
		if (oneDriveClient == null) return null;
		
		try {
			GlobalState.setCurrent(-1005);
			waitIdleLoad();
			waitIdleSave();
			// saveState is 0 while listing, 1 after the listing is stored, and -99 on failure.
			saveState = 0;

			// -----------------------------------------------------------------------------------
			// STEP #1: Find out the folder/item id from the passed item file/folder name
			// -----------------------------------------------------------------------------------
			String file_id = "";
			CatalogEntry entry = CatalogEntry.parse(provider_path);
			// When provider_path parses, its summary is the first candidate id and its name
			// becomes the path used below.
			if (entry != null) {
				file_id = entry.getSummary();
				provider_path = entry.getName();
			}
			String destination_name = StoragePaths.normalizePath(activity, provider_path);
			destination_name = FileUtils.stripTrailingSlash(destination_name);
			// Resolution order for the folder id is: the entry's summary, "root" for the settings
			// name, getIdForPath, getEncodedCachedPath, the parent's cached listing, and finally "root".
			// A path that cannot be resolved therefore lists the root folder.
			if (destination_name.equals(getSettingsName())) file_id = "root";
			if (file_id == null || file_id.isEmpty()) {
				file_id = getIdForPath(activity, destination_name);
			}
			if (file_id == null || file_id.isEmpty()) {
				file_id = getEncodedCachedPath(activity, destination_name);
			}

			if (file_id == null || file_id.isEmpty()) {
				List<String> cachedList;
				destination_name = StoragePaths.normalizePath(activity, provider_path);
				// Looks up provider_path in the cached listing of its parent folder.
				destination_name = FileUtils.getParentPath(destination_name);
				cachedList = getCachedList(activity, destination_name);
				if (cachedList != null) {
					int pos = indexOfPath(activity, cachedList, provider_path);
					if (pos >= 0) {
						String cacheItem1 = cachedList.get(pos);
						entry = CatalogEntry.parse(cacheItem1);
						if (entry != null) {
							file_id = entry.getSummary();
						}
					}
				}
			}
			if (file_id == null || file_id.isEmpty()) {
				file_id = "root";
			}

			// -----------------------------------------------------------------------------------
			// STEP #2: Fill out the list with remote items
			// -----------------------------------------------------------------------------------
			FileUtils.sendMessage(handler, 5003);

			destination_name = StoragePaths.normalizePath(activity, provider_path);
			String current_path = destination_name;
			// A root listing is stored and published under the settings name, not the requested
			// path.
			if (file_id.equals("root")) current_path = getSettingsName();

			String fullName = FileUtils.joinPath(file_id, "files");
			boolean isFolder;
			List<Item> remoteItems = new ArrayList<>();
            IItemCollectionRequestBuilder rb = oneDriveClient.
					getDrive().
					getItems(file_id).
					getChildren();
			if (rb != null) {
				// Next-page builders are followed until none remain. An exception while paging
				// fails the whole listing, so no partial list is stored.
				while (true) {
					// Each page's request comes from the previous page's next-page builder.
					IBaseCollectionPage folderItems = ((IItemCollectionRequestBuilder) rb).buildRequest().get();
					if (folderItems == null) break;
					List list1 = (List<Item>) folderItems.getCurrentPage();
					if (list1 == null) break;
					remoteItems.addAll(list1);
					rb = (IItemCollectionRequestBuilder) folderItems.getNextPage();
					if (rb == null) break;
				} // while
				
				// One CatalogEntry is reused and cleared for each item. Only its toString snapshot
				// goes into the catalog. When provider_path parsed, that parsed entry is the one
				// reused.
				if (entry == null) entry = new CatalogEntry();
				for (Item oldItem : remoteItems) {
					entry.clear();
					String fName = oldItem.name;
					isFolder = oldItem.folder != null;
					// Folders skip the extension filter. A null or empty filter keeps every file.
					if (!isFolder)
						if (filterExtensions != null && !filterExtensions.isEmpty()) {
							if (!FileUtils.hasExtension(fName, filterExtensions)) continue;
						}

					// Each catalog name is the full path under current_path, not the bare item
					// name.
					fName = FileUtils.joinPath(current_path, fName);
					entry.setValue(0, fName);
					// The size goes into both start offset and length. The last-modified time
					// fills both time fields. The folder flag is stored with setDeleted, and the
					// parent id with setCategory.
					entry.setStartOffset(oldItem.size);
					entry.setLength(oldItem.size);
					entry.setModifiedTime(oldItem.lastModifiedDateTime.getTimeInMillis());
					entry.setCreatedTime(oldItem.lastModifiedDateTime.getTimeInMillis());
					entry.setDeleted(isFolder);
					entry.setSummary(oldItem.id);
					entry.setCategory(file_id);
					// Every child's id is recorded against its path so getIdForPath can resolve it
					// later without another listing. A null lastModifiedDateTime throws and fails
					// the whole listing.
					putIdPath(activity, oldItem.id, fName);
					catalog.add(entry.toString());
				} // for

				saveState = 1;
				// The folder's id and path are recorded, cacheDir is updated, and the listing is
				// cached. Then file_list_path is published as an entry holding the display path
				// and folder id, alongside file_list.
				putIdPath(activity, file_id, current_path);
				setCurrentPath(current_path);
				putListAndReset(activity, current_path, catalog);
				StorageHelper.getManager().setStatus(0);

				CatalogEntry p1 = new CatalogEntry();
				p1.setValue(0, StorageHelper.getManager().getDisplayPath());
				p1.setSummary(file_id);
				StorageHelper.getManager().putString("file_list_path", p1.toString());
				StorageHelper.getManager().putStringList("file_list", catalog);
				GlobalState.setCurrent(0);
				FileUtils.sendMessage(handler, 5001);
				return catalog;
			} // children != null
		} catch (Exception ignore) { }

		// Reached on any exception or when no children builder exists. It publishes an empty list,
		// with file_list_path as a plain display path instead of a CatalogEntry, and returns null.
		saveState = -99;
		catalog.clear();
		StorageHelper.getManager().putString("file_list_path", StorageHelper.getManager().getDisplayPath());
		StorageHelper.getManager().putStringList("file_list", catalog);
		return null;
	}

	// ===========================================================================

	// ---------------------------------------------------------------------
	// Upload a file to the remote server within the provider
	// ---------------------------------------------------------------------
	@Override
	public boolean downloadChunk(BaseActivity mActivity, Handler h, String upload_folder, String local_file, long localFileMtime) {
		// An empty folder becomes "/", but it must still parse as a CatalogEntry below.
		if (upload_folder == null || upload_folder.isEmpty()) upload_folder = "/";
		GlobalState.setCurrent(-1020);
		FileCache.setCancelled(false);

		setExpectedLength(1);
		setBytesRead(-1);
		// Validate arguments
        CatalogEntry p1 = CatalogEntry.parse(local_file);
        if (p1 == null) return false;
        CatalogEntry p2 = CatalogEntry.parse(upload_folder);
        if (p2 == null) return false;

        // Build the destination path from the folder and the local file name
		upload_folder = StoragePaths.toRelativePath(mActivity, p2.getName());
		upload_folder = FileUtils.addTrailingSlash(upload_folder);
        String destination_path = upload_folder + FileUtils.getFileName(local_file);

    	// Check if local file exists
		File local = new File(local_file);
		// A missing local file sets code -3 and returns false before any network use.
		if (!local.exists()) {
			GlobalState.setCurrent(-3);
			return false;
		}
		
		// Refresh current client (check its validity)
		oneDriveClient = getClient();
		// getClient sits outside the try, so a missing client throws to the caller.
		if (oneDriveClient == null) return false;
		
		setDisplayName(local_file);
		FileCache.setCancelled(false);
		setExpectedLength(1);
		setBytesRead(-1);

		// Put the file to OneDrive
		boolean result2 = false;
		FileInputStream in = null;
		try {
			GlobalState.setCurrent(-1020);
			FileCache.setCancelled(false);
			setExpectedLength(1);
			setBytesRead(-1);
			String filename = FileUtils.getFileName(destination_path);
			String folder = FileUtils.getParentDir(destination_path);
			// The parent folder's id comes from the id/path cache. An unknown folder sends the
			// file to the drive root.
			String folder_id = getIdForPath(mActivity, normalizePath(mActivity, folder));
			if (folder_id == null || folder_id.isEmpty()) folder_id = "root";
			
			byte[] fileData = null;
			in = StorageHelper.openInputStream(mActivity, local_file);
			if (in == null) return false;
			// The whole file is read into memory and sent in one PUT to the child with that file
			// name under the folder id. The file's size is therefore bounded by available heap.
			fileData = FileUtils.readAllBytes(in);
			in.close();
			in = null;
			oneDriveClient.
						getDrive().
						getItems(folder_id).
						getChildren().
						byId(filename).
						getContent().
						buildRequest().
						put(fileData);
			
			// No progress messages are sent, so bytesRead stays -1 throughout.
			result2 = true;
			GlobalState.setCurrent(0);
		} catch (Exception e) {
			// Any exception leaves result2 false.
			isReady(mActivity);
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (Exception ignore) { }

			try {
				FileCache.setCancelled(false);
			} catch (Exception e) { }
		} // handle errors		

		return result2;
	}
	
	// ===========================================================================

	@Override
	public void requestPermission(BaseActivity mActivity, ServerInfo.Protocol provider) {
		// Adds nothing to the inherited behaviour.
		super.requestPermission(mActivity, provider);
	}

	@Override
	public boolean isCacheAllowed(BaseActivity mActivity) {
		// Returns false only on API 23 and above when GET_ACCOUNTS is not granted. Earlier
		// versions, and any exception during the check, give true.
		boolean res = true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (mActivity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) 
						!= PackageManager.PERMISSION_GRANTED) res = false;
			}
		} catch (Exception ig) { }
		
		return res;
	}

	@Override
	public boolean isRemoteAllowed(BaseActivity mActivity) {
		// Logs out through the client's authenticator and clears both clientRef and the field, so
		// the next connect starts a fresh login. Returns true only when a logout ran.
		boolean res = false;
		
		try {
			if (oneDriveClient == null) return false;
			oneDriveClient = getClient();
            if (oneDriveClient.getAuthenticator() != null) {
                oneDriveClient.getAuthenticator().logout();

                try {
                    clientRef.set(null);
                } catch (Exception e) { }
                oneDriveClient = null;
                res = true;
            }
        } catch (Exception e) { }
		
		return res;
	}

	@Override
	public boolean connect(BaseActivity mActivity, Handler h) {
		try {
			// Waits for pending loads, then resets both states to 0 before any result is reported.
			GlobalState.setCurrent(-1005);
			waitIdleLoad();
			loadState = 0;
			saveState = 0;
			if (mActivity == null) return false;
			isCacheAllowed(mActivity);

			// The success path saves settings, sets saveState to 1 and reports CONNECT_OK. The
			// failure path sets saveState to -99 and reports CONNECT_ERROR.
			if (loginCallback == null) loginCallback = new ClientCallback<Void>(mActivity) {
				@Override
				public void success(Void result) {
					saveProviderSettings(mActivity);
					saveState = 1;
					onConnectResult(ConnectState.CONNECT_OK);
				}

				@Override
				public void failure(ClientException ex) {
					saveState = -99;
					onConnectResult(ConnectState.CONNECT_ERROR);
				}
			};
        } catch (Exception e) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
			return false;
		}

		try {
			// Permission request failures are ignored so the connection attempt continues.
			requestPermission(mActivity, ServerInfo.Protocol.ONEDRIVE);
        } catch (Exception ig) { }

        try {
            // OneDrive is made the default storage before it is known whether a client exists.
            FileTransferManager.defaultStorage = ServerInfo.Protocol.ONEDRIVE;

            try {
                // An existing client saves settings, sets loadState to 1 and reports CONNECT_OK
                // right away.
                oneDriveClient = getClient();
                saveProviderSettings(mActivity);
                loadState = 1;
                onConnectResult(ConnectState.CONNECT_OK);
                return true;
            } catch (UnsupportedOperationException ignore) {
                // With no client, a login starts and true is returned at once. The real outcome
                // comes later through loginCallback.
                loginAndCreateClient(mActivity, loginCallback);
                return true;
            }
        } catch (Exception e) {
            loadState = -99;
            onConnectResult(ConnectState.CONNECT_ERROR);
            return false;
        }
	}

    @Override
    public boolean isReady(Context mActivity) {
        // Always reports ready, whatever state the client is in.
        return true;
    }

}

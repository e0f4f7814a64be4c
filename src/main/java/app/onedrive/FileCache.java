/*
 * Keeps a process-wide SQLite cache of directory listings and of remote-id/path pairs, plus the
 * per-instance state of one storage connection. The static methods share one database handle,
 * which the first constructor creates through initDatabase. Each read or write returns quietly
 * when that handle is null or closed. Listings are stored as newline-joined text in t_cache, keyed
 * by type and normalized path, and ids are stored in t_cache_id, keyed by type and id. Instance
 * methods read those listings to step to neighbouring entries, copy content URIs into a cache
 * folder while checking the shared cancel and skip flags, and hold in-memory path/id maps.
 */
package app.onedrive;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.alvario.easyview.image.R;
import com.alvario.easyview.other.ListHelper;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import app.util.CatalogEntry;
import app.util.FileUtils;
import app.util.GlobalState;
import app.util.ResultLauncher;
import app.util.ServerInfo;
import app.util.ShuffledListCache;
import app.util.SqliteDatabaseHelper;
import app.util.StringStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileCache {
	/**
	 * Shared by every instance and by the static methods. initDatabase creates it only while it is
	 * null, and cleanDatabase closes it without setting it back to null, so afterwards every
	 * guarded method sees it as not open and returns early.
	 */
	protected static SqliteDatabaseHelper database;
	/**
	 * Process-wide flags that copyUriToCache polls on each read. They are not tied to any one
	 * instance.
	 */
	private static boolean cancelled = false;
	private static boolean skipped = false;
	/**
	 * Wall-clock milliseconds of the last expiry purge started by putList. Zero means no purge has
	 * run yet, which isRecentlyChecked treats as not recent.
	 */
	private static long lastCleanTime = 0;

	/**
	 * Two-way map filled only by putMapping: idToPath goes from remote id to normalized path, and
	 * pathToId goes the other way.
	 */
	public final StringStore idToPath = new StringStore();
	public final StringStore pathToId = new StringStore();

	/**
	 * Copy of the last applied connection settings. applySettings compares its buildKey against
	 * that of new settings before overwriting it.
	 */
	private final ServerInfo settings = new ServerInfo();
	private final List<String> failedFiles = new ArrayList<>();
	/**
	 * Type key under which this instance's listings and ids are stored in both tables. clearAll
	 * and removeMapping touch only rows of this type.
	 */
	public String cacheType = ".base";
	public String lastPath = "";
	public boolean enabled = false;
	/**
	 * loadState and saveState are 0 when idle and -99 while setBusy or a waitIdle method is
	 * running.
	 */
	public int loadState = 0;
	public int saveState = 0;
	public Handler handler = null;
	public ServerInfo.Protocol kind = ServerInfo.Protocol.NONE;
	public boolean flagged = false;
	protected String cacheDir = "";
	protected boolean dirty = false;
	protected boolean connecting = false;
	protected String settingsKey = "";
	protected String cacheName = "easyview.cache";
	private long lastUpdate = 0;
	/**
	 * Single-entry memo for getCachedPaths. cachedKey is the normalized path that cachedList
	 * belongs to, and an empty key means nothing is memoized.
	 */
	private String cachedKey = "";
	private List<String> cachedList;
	private long expectedLength = 0;
	private long bytesRead = 0;
	private String displayName = "";
	/**
	 * Incremented by addFailedFile and countSkip, and zeroed by resetFailures.
	 */
	private int failCount = 0;
	private int skipCount = 0;

	/**
	 * Every construction runs initDatabase. That deletes the two files named by getCacheFilePath
	 * and getIdFilePath each time, but creates and opens the shared database only once.
	 */
	public FileCache() {
		initDatabase();
	}

	private static void markCleanTime() {
		try {
			lastCleanTime = System.currentTimeMillis();
		} catch (Exception ex) {
			
		}
	}

	public static void setSkipped() {
		skipped = true;
	}

	/**
	 * Clearing the cancel flag also clears skipped, so copyUriToCache's setCancelled(false) starts
	 * each copy with both flags reset. Setting it to true leaves skipped unchanged.
	 */
	public static void setCancelled(final boolean flag) {
		cancelled = flag;
		if (!flag) {
			skipped = false;
		}
	}

	/**
	 * The code reaches GlobalState only when a cache instance is given. With a null cache it is
	 * dropped.
	 */
	public static void reportError(final FileCache cache, final int code) {
		if (cache == null) {
			return;
		}
		GlobalState.setCurrent(code);
	}

	/**
	 * Appends a newline after every item, so ["a","b"] becomes "a\nb\n" and an empty list becomes
	 * "". splitLines reverses this, because String.split drops trailing empty strings.
	 */
	public static String joinLines(final List<String> lines) {
		if (lines == null) {
			return "";
		}
		final StringBuilder builder = new StringBuilder();
		for (final String item : lines) {
			builder.append(item);
			builder.append('\n');
		}
		return builder.toString();
	}

	/**
	 * VACUUM rebuilds the database file so that space freed by deleted rows is returned. Failures
	 * are ignored.
	 */
	public static void vacuumDatabase() {
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		try {
			if (database != null) {
				database.execute("VACUUM;");
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads the "EPUB" row that putEntry writes. The path is used exactly as given, while putEntry
	 * normalizes it first, so callers must pass an already normalized path to get a match.
	 */
	public static String getCachedFile(final Context context, final String path) {
		if (database == null) {
			return null;
		}
		if (!database.isOpen()) {
			return null;
		}
		return getData(context, "EPUB", path);
	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(final String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Upsert done as two statements under the class lock. The insert hits the (type, path) primary
	 * key when the row already exists, that exception is caught, and the update runs instead. It
	 * returns true if either statement changed a row. Both set mdate to the current time, which is
	 * the column the expiry purge compares.
	 */
	public static synchronized boolean putData(final String type, final String path, final String data) {
		if (database == null) {
			return false;
		}
		if (!database.isOpen()) {
			return false;
		}
		SQLiteStatement stmt = null;
		// insert first, fall back to an update when the row already exists
		try {
			stmt = database.getDatabase().compileStatement("INSERT INTO t_cache (type, path, data, mdate) VALUES (?, ?, ?, ?);");
			if (stmt != null) {
				stmt.clearBindings();
				stmt.bindString(1, type);
				stmt.bindString(2, path);
				stmt.bindString(3, data);
				stmt.bindLong(4, System.currentTimeMillis());
				// executeInsert returns the new row id. A key conflict throws instead and lands in
				// the catch below.
				if (stmt.executeInsert() >= 0) {
					stmt.close();
					stmt = null;
					return true;
				}
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
		try {
			stmt = database.getDatabase().compileStatement("UPDATE t_cache SET data=?, mdate=? WHERE type=? AND path=?; ");
			if (stmt != null) {
				stmt.clearBindings();
				stmt.bindString(1, data);
				stmt.bindLong(2, System.currentTimeMillis());
				stmt.bindString(3, type);
				stmt.bindString(4, path);
				// Fewer than one updated row means no (type, path) row matched, and the method
				// falls through to return false.
				if (stmt.executeUpdateDelete() >= 1) {
					stmt.close();
					stmt = null;
					return true;
				}
			}
			stmt.close();
			stmt = null;
		} catch (Exception ex) {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
		return false;
	}

	/**
	 * The path is normalized before anything else, so deletePath and callers of getList must use
	 * the same normalized form to find this row. Any error in purging or writing is swallowed.
	 */
	public static void putList(final Context context, final String type, final String path, final List<String> list) {
		final String normalized = StoragePaths.normalizeRelative(context, path);
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		try {
			// purge expired entries at most once every two hours
			if (!isRecentlyChecked()) {
				// A lifetime of zero or less makes deleteOlderThan return without deleting, but
				// the clean time is still recorded.
				deleteOlderThan(context, AppSettings.getCacheLifetime());
				markCleanTime();
			}
			final String data = joinLines(list);
			putData(type, normalized, data);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Removes every listing stored under one type, whatever its path. t_cache_id is left alone.
	 */
	public static synchronized void deleteType(final String type) {
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		SQLiteStatement stmt = null;
		try {
			stmt = database.getDatabase().compileStatement("DELETE FROM t_cache WHERE type=?;");
			if (stmt != null) {
				stmt.clearBindings();
				stmt.bindString(1, type);
				stmt.executeUpdateDelete();
			}
		} catch (Exception ignored) {
		} finally {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
	}

	/**
	 * Normalizes the path the same way putList does, so it removes exactly the row putList wrote
	 * for that path.
	 */
	public static synchronized void deletePath(final BaseActivity activity, final String type, final String path) {
		final String normalized = StoragePaths.normalizeRelative(activity, path);
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		SQLiteStatement stmt = null;
		try {
			stmt = database.getDatabase().compileStatement("DELETE FROM t_cache WHERE type=? AND path=?;");
			if (stmt != null) {
				stmt.clearBindings();
				stmt.bindString(1, type);
				stmt.bindString(2, normalized);
				stmt.executeUpdateDelete();
			}
		} catch (Exception ignored) {
		} finally {
			if (stmt != null) {
				stmt.close();
				stmt = null;
			}
		}
	}

	/**
	 * Returns null when the database is unavailable, the row is missing, the stored text is empty,
	 * or anything throws. The stored text "\n" (from a list holding one empty string) yields an
	 * empty list, because split removes trailing empty strings.
	 */
	public static List<String> getList(final BaseActivity activity, final String type, final String path) {
		if (database == null) {
			return null;
		}
		if (!database.isOpen()) {
			return null;
		}
		try {
			final String data = getData(activity, type, path);
			if (data != null && !data.isEmpty()) {
				return splitLines(data);
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	/**
	 * Returns null for a missing row, an empty value or any error, so callers cannot tell those
	 * cases apart. Both values are quoted through escapeSql.
	 */
	public static synchronized String getData(final Context context, final String type, final String path) {
		if (database == null) {
			return null;
		}
		if (!database.isOpen()) {
			return null;
		}
		try {
			String query = "SELECT data FROM t_cache WHERE type = '" + escapeSql(type) + "' AND path = '" + escapeSql(path) + "' LIMIT 1";
			final String data = database.queryString(query);
			if (data != null && !data.isEmpty()) {
				return data;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Null or empty input gives a new empty list. The result is a fresh ArrayList, so callers may
	 * add to it or remove from it.
	 */
	public static List<String> splitLines(final String data) {
		if (data == null || data.isEmpty()) {
			return new ArrayList<>();
		}
		final String[] lines = data.split("\\n");
		return new ArrayList<>(Arrays.asList(lines));
	}

	/**
	 * Stored as a one-item list, so joinLines adds a newline. Storing "x" saves "x\n", and
	 * getCachedFile later returns it with that trailing newline.
	 */
	public static void putEntry(final Context context, final String path, final String data) {
		final List<String> list = new ArrayList<>();
		list.add(data);
		putList(context, "EPUB", path, list);
	}

	/**
	 * Recent means within 2 × 60 × 60 × 1000 = 7,200,000 ms. After a clean at time T, a call at T
	 * + 1 h returns true, while one at T + 3 h, or any call before the first clean, returns false.
	 */
	private static boolean isRecentlyChecked() {
		boolean flag = false;
		try {
			if (lastCleanTime > 0 && lastCleanTime >= System.currentTimeMillis() - 2 * 60 * 60 * 1000L) {
				flag = true;
			}
		} catch (Exception ignored) {
		}
		return flag;
	}

	/**
	 * FILE storage, taken from either the settings or kind, always returns true without a network
	 * check. Otherwise the result is the network state, and when offline the code -900 is recorded
	 * through reportError. Any exception along the way yields true.
	 */
	public static boolean shouldUseCache(final BaseActivity activity, final FileCache fileCache) {
		try {
			if (fileCache != null && fileCache.getSettings().getProtocol() == ServerInfo.Protocol.FILE) {
				return true;
			}
			if (fileCache != null && fileCache.kind == ServerInfo.Protocol.FILE) {
				return true;
			}
			if (isOnline(activity)) {
				return true;
			} else {
				reportError(fileCache, -900);
				return false;
			}
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * Rows are deleted when mdate is older than now minus duration. With a lifetime of 86,400,000
	 * ms and now at T, every listing written before T − 86,400,000 goes.
	 */
	public static synchronized void deleteOlderThan(final Context context, final long duration) {
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		if (duration <= 0) {
			return;
		}
		SQLiteStatement stmt = null;
		try {
			final long threshold = System.currentTimeMillis() - duration;
			stmt = database.getDatabase().compileStatement("DELETE FROM t_cache WHERE mdate < ?");
			if (stmt != null) {
				stmt.bindLong(1, threshold);
				stmt.executeUpdateDelete();
			}
		} catch (Exception ignored) {
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {
				}
				stmt = null;
			}
		}
	}

	/**
	 * Returns the shared flag and ignores both arguments.
	 */
	public static boolean isSkipped(final BaseActivity activity, final FileCache cache) {
		return skipped;
	}

	/**
	 * Unlike putList, this purges both tables without the two-hour throttle and does not update
	 * lastCleanTime. It then vacuums to reclaim the freed space.
	 */
	public static void clearOld(final Context context) {
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		try {
			deleteOlderThan(context, AppSettings.getCacheLifetime());
			deleteOlderIds(context, AppSettings.getCacheLifetime());
			vacuumDatabase();
		} catch (Exception ignored) {
		}
	}

	public static boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Online means the active network reports isConnected. A missing network or any failure,
	 * including a null activity, gives false.
	 */
	public static boolean isOnline(BaseActivity activity) {
		boolean flag = false;
		try {
			final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				flag = true;
			}
		} catch (Exception ignored) {
		}
		return flag;
	}

	/**
	 * Same expiry rule as deleteOlderThan, applied to the id table.
	 */
	public static synchronized void deleteOlderIds(final Context context, final long duration) {
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		if (duration <= 0) {
			return;
		}
		SQLiteStatement stmt = null;
		try {
			final long threshold = System.currentTimeMillis() - duration;
			stmt = database.getDatabase().compileStatement("DELETE FROM t_cache_id WHERE mdate < ?");
			if (stmt != null) {
				stmt.bindLong(1, threshold);
				stmt.executeUpdateDelete();
			}
		} catch (Exception ignored) {
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ignored) {
				}
				stmt = null;
			}
		}
	}

	/**
	 * Counts a Wi-Fi network that is still connecting, whereas isOnline requires a completed
	 * connection.
	 */
	public static boolean isWifi(BaseActivity activity) {
		boolean flag = false;
		try {
			final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo info = cm.getActiveNetworkInfo();
			boolean active = (info != null && info.isConnectedOrConnecting());

			if (!active) {
				return false;
			}
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				flag = true;
			}
		} catch (Exception ignored) {
		}
		return flag;
	}

	/**
	 * Callback for the permission request launched in requestPermission, and it does nothing when
	 * permission is refused. The branch comes from FileTransferManager.defaultStorage, which
	 * requestPermission set before launching. Each successful branch points
	 * AppSettings.currentFolder at the new entry's name joined with its path, then posts message
	 * 2002. All exceptions are swallowed.
	 */
	private static void connectCloud(final BaseActivity activity, final boolean granted) {
		if (granted) {
			try {
				if (FileTransferManager.defaultStorage == ServerInfo.Protocol.GDRIVE) {
					StorageHelper.init(activity);
					StorageHelper.getManager().initFs(activity);
					StorageHelper.getManager().currentFsInstance().isRemoteAllowed(activity);

					final ServerInfo localStore = new ServerInfo();
					localStore.setProtocol(ServerInfo.Protocol.GDRIVE);

					StorageHelper.getManager().switchToEntry(activity, localStore);
					// Failures of this second initialization are ignored, so the second
					// switchToEntry below still runs.
					try {
						StorageHelper.getManager().initFs(activity);
						StorageHelper.getManager().currentFsInstance().isRemoteAllowed(activity);
					} catch (Exception ignored) {
					}
					StorageHelper.getManager().switchToEntry(activity, localStore);

					AppSettings.currentFolder = FileUtils.joinPath(localStore.getName(), localStore.getPath());
					AppSettings.postMessage(2002);
				} else if (FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE) {

					// On an unsupported API level the user sees a toast and storage is not
					// switched.
					if (!OneDriveProvider.isApiLevelSupported()) {
						FileUtils.showToastResource(activity, R.string.msg_not_os_support);
						return;
					}

					StorageHelper.init(activity);

					final ServerInfo localStore = new ServerInfo();
					localStore.setProtocol(ServerInfo.Protocol.ONEDRIVE);
					StorageHelper.getManager().switchToEntry(activity, localStore);
					StorageHelper.getManager().currentFsInstance().isRemoteAllowed(activity);
					StorageHelper.getManager().currentFsInstance().flagged = true;
					StorageHelper.getManager().getOnedriveFs().clearAll();

					AppSettings.currentFolder = FileUtils.joinPath(localStore.getName(), localStore.getPath());
					AppSettings.postMessage(2002);
				} else if (FileTransferManager.defaultStorage == ServerInfo.Protocol.ONEDRIVE_BIZ) {

					if (!OneDriveProvider.isApiLevelSupported()) {
						FileUtils.showToastResource(activity, R.string.msg_not_os_support);
						return;
					}

					final ServerInfo localStore = new ServerInfo();
					localStore.setProtocol(ServerInfo.Protocol.ONEDRIVE_BIZ);
					StorageHelper.getManager().switchToEntry(activity, localStore);
					StorageHelper.getManager().currentFsInstance().isRemoteAllowed(activity);
					StorageHelper.getManager().currentFsInstance().flagged = true;
					StorageHelper.getManager().getOnedriveFs().clearAll();

					AppSettings.currentFolder = FileUtils.joinPath(localStore.getName(), localStore.getPath());
					AppSettings.postMessage(2002);
				}
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Vacuums before closing because VACUUM needs an open database. Because the handle stays
	 * non-null, initDatabase will not reopen it afterwards.
	 */
	public static void cleanDatabase() {
		if (database == null) {
			return;
		}
		if (!database.isOpen()) {
			return;
		}
		try {
			if (database != null) {
				vacuumDatabase();
				database.close();
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * getCacheFilePath ignores its argument, so passing null is fine. Both files sit in the data
	 * directory as cacheName and cacheName plus ".id".
	 */
	public void deleteCacheFiles() {
		try {
			final String cacheFile = getCacheFilePath(null);
			final String idFile = getIdFilePath(null);
			final File file = new File(cacheFile);
			if (file.exists()) {
				file.delete();
			}
			final File idfile = new File(idFile);
			if (idfile.exists()) {
				idfile.delete();
			}
		} catch (Exception ignored) {
		}
	}

	public void resetFailures() {
		failCount = 0;
		skipCount = 0;
		failedFiles.clear();
	}

	/**
	 * Only the OK and ERROR states end the connecting phase. Every state, including those two, is
	 * forwarded to the handler as an empty message carrying its code.
	 */
	public void onConnectResult(final ConnectState code) {
		try {
			if (code == ConnectState.CONNECT_OK || code == ConnectState.CONNECT_ERROR) {
				clearConnecting();
			}
			Handler h = this.handler;
			if (h != null) {
				h.sendEmptyMessage(code.getCode());
			}
		} catch (Exception ignored) {
		}
	}

	public void clearConnecting() {
		connecting = false;
	}

	public void setHandler(final Handler handler) {
		this.handler = handler;
	}

	/**
	 * Walks upward from the anchor's relative path until it finds an existing directory. The loop
	 * stops at an empty path, at "/", or at one with no slash left, and then falls back to the
	 * path resolved from "#SD".
	 */
	public void findCacheDir(final BaseActivity activity, final String anchor) {
		String path = StoragePaths.toRelativePath(activity, anchor);
		while (path != null && !path.isEmpty() && !path.equals("/") && path.contains("/")) {
			final File dir = new File(path);
			if (dir.exists() && dir.isDirectory()) {
				cacheDir = path;
				return;
			}
			path = FileUtils.getParentPath(FileUtils.stripTrailingSlash(path));
		}
		cacheDir = FileUtils.resolveStoragePath(activity, "#SD");
	}

	/**
	 * Sets the flag only, and the context is not used.
	 */
	public void markDirty(Context context) {
		dirty = true;
	}

	/**
	 * Returns the neighbour of filePath within its parent folder's listing, or "" when there is
	 * none. With sub true it looks at later entries, otherwise earlier ones, skipping entries that
	 * fail to parse or are marked deleted. GlobalState ends at 0 on success, -10 or -11 when no
	 * neighbour exists before or after, and -1 on an early exit; an empty listing returns with -3
	 * still set.
	 */
	public String resolveFile(final BaseActivity activity, final Handler handler, final String filePath, final String name, final boolean sub, final boolean recursive, final boolean random) {
		try {
			GlobalState.setCurrent(-1);
			final CatalogEntry item = CatalogEntry.parse(filePath);
			if (item == null) {
				return "";
			}
			final String file = StoragePaths.normalizeRelative(activity, item.getName());
			final String parentDir = FileUtils.stripTrailingSlash(FileUtils.getParentDir(item.getName()));
			GlobalState.setCurrent(-1005);
			List<String> entries = getCachedList(activity, parentDir);
			// A live listing is fetched only when nothing is cached and recursive is false. A
			// recursive call with no cached listing therefore returns "".
			if (entries == null && !recursive) {
				entries = listFiles(activity, handler, parentDir);
			}
			if (entries == null) {
				return "";
			}
			GlobalState.setCurrent(-3);
			if (entries.size() == 0) {
				return "";
			}
			// Random order keeps a per-folder shuffle, so repeated calls step through the same
			// shuffled sequence. Sorted order drops that shuffle and sorts ascending when the sort
			// order setting is 0.
			if (random) {
				entries = ShuffledListCache.shuffleStrings(parentDir, entries);
			} else {
				ShuffledListCache.removeEntry(parentDir);
				ListHelper.sortPaths(entries, AppSettings.getSortOrder() == 0);
			}
			final int index = indexOfPath(activity, entries, file);
			if (index < 0) {
				return "";
			}
			String result = "";
			final int step = sub ? 1 : (-1);
			// Starts one step away from the current index. With entries [a, b, c] and file b, sub
			// true gives c. With file c and sub true, i starts at 3, the loop never runs, and the
			// result is "" with code -11.
			for (int i = index + step; i >= 0 && i < entries.size(); i += step) {
				final CatalogEntry candidate = CatalogEntry.parse(entries.get(i));
				if (candidate != null && !candidate.isDeleted()) {
					result = entries.get(i);
					break;
				}
			}
			if (result.isEmpty()) {
				if (!sub) {
					GlobalState.setCurrent(-10);
				} else {
					GlobalState.setCurrent(-11);
				}
				return "";
			} else {
				GlobalState.setCurrent(0);
			}
			return result;
		} catch (Exception ex) {
			return "";
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Keys the map by the normalized path without a trailing slash, and an empty path is ignored.
	 * An empty or null remote id is stored as "root".
	 */
	public void putMapping(final BaseActivity activity, final String local, final String remote) {
		final String value = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(activity, local));
		if (value == null || value.isEmpty()) {
			return;
		}
		final String id = (remote == null || remote.isEmpty()) ? "root" : remote;
		pathToId.put(value, id);
		idToPath.put(id, value);
	}

	public long getExpectedLength() {
		return expectedLength;
	}

	/**
	 * The dirty flag must be computed before copyFrom, because it compares the old settings' key
	 * with the new one. Copying first would make the two keys always equal.
	 */
	public FileCache applySettings(final ServerInfo info) {
		if (info == null) {
			return this;
		}
		dirty = isSettingsChanged(info);
		settingsKey = buildKey(info);
		settings.copyFrom(info, true);
		return this;
	}

	public long getBytesRead() {
		return bytesRead;
	}

	public void setDisplayName(final String value) {
		displayName = value;
	}

	public void setBusy() {
		loadState = -99;
		saveState = -99;
	}

	public void setExpectedLength(final long length) {
		expectedLength = length;
	}

	/**
	 * When not idle, marks the save state busy, waits 4 × 50 = 200 ms, and then forces it back to
	 * 0. It does not check whether other work has finished.
	 */
	public void waitIdleSave() {
		try {
			if (saveState == 0) {
				return;
			}
			saveState = -99;
			final int tryCount = 4;
			final int sleep = 50;
			for (int i = 0; i < tryCount; i++) {
				try {
					Thread.sleep(sleep);
				} catch (Exception ignored) {
				}
			}
			saveState = 0;
		} catch (Exception ignored) {
		}
	}

	public void setBytesRead(final long value) {
		bytesRead = value;
	}

	public void waitIdleLoad() {
		try {
			if (loadState == 0) {
				return;
			}
			loadState = -99;
			final int tryCount = 4;
			final int sleep = 50;
			for (int i = 0; i < tryCount; i++) {
				try {
					Thread.sleep(sleep);
				} catch (Exception ignored) {
				}
			}
			loadState = 0;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Passes the path through unchanged, so it must already be in the normalized form putList
	 * stored.
	 */
	public List<String> getCachedList(final BaseActivity activity, final String path) {
		return getList(activity, cacheType, path);
	}

	/**
	 * A repeat call for the same normalized path returns the memoized list itself, even when that
	 * is null. Callers that change the returned list change what later calls see until
	 * resetListCache runs.
	 */
	public List<String> getCachedPaths(final BaseActivity activity, final String path) {
		final String target = StoragePaths.normalizeRelative(activity, path);
		if (!cachedKey.isEmpty() && target.equals(cachedKey)) {
			return cachedList;
		}
		resetListCache();
		cachedList = getCachedList(activity, target);
		cachedKey = target;
		if (cachedList == null || cachedList.size() == 0) {
			return cachedList;
		}
		// Walks backwards so that removing an entry does not shift the indices still to be
		// visited.
		for (int i = cachedList.size() - 1; i >= 0; i--) {
			final CatalogEntry item = CatalogEntry.parse(cachedList.get(i));
			if (item == null || item.isDeleted()) {
				cachedList.remove(i);
			}
		}
		final boolean ascending = AppSettings.getSortOrder() == 0;
		ListHelper.sortPaths(cachedList, ascending);
		return cachedList;
	}

	/**
	 * Normalizes the parsed entry name and strips its trailing slash the same way putIdPath stores
	 * paths, so the lookup matches rows written there. Unavailable database, empty input and
	 * errors all give "".
	 */
	public synchronized String getIdForPath(final BaseActivity activity, final String filePath) {
		try {
			if (database == null) {
				return "";
			}
			if (!database.isOpen()) {
				return "";
			}
			if (filePath == null) {
				return "";
			}
			if (filePath.isEmpty()) {
				return "";
			}
			final CatalogEntry item = CatalogEntry.parse(filePath);
			if (item != null) {
				final String target = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(activity, item.getName()));
				final String query = "SELECT id FROM t_cache_id WHERE type='" + escapeSql(cacheType) + "' AND path='" + escapeSql(target) + "'";
				return database.queryString(query);
			}
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * The activity argument is ignored, and the file always lives in the configured data
	 * directory.
	 */
	public String getCacheFilePath(final BaseActivity activity) {
		final String base = AppSettings.getDataDir();
		return FileUtils.joinPath(base, cacheName);
	}

	public String getIdFilePath(final BaseActivity activity) {
		return getCacheFilePath(activity) + ".id";
	}

	protected String getSettingsKey() {
		return settingsKey;
	}

	/**
	 * Joins protocol code, host, port, account and label with "#", lowercases the result, and
	 * takes its MD5. For example, code c with host "Srv", port 21, account "u" and an empty label
	 * hashes "c#srv#21#u#". Null info uses the FILE code with empty fields and port 0.
	 */
	protected String buildKey(final ServerInfo info) {
		int protocol = ServerInfo.Protocol.FILE.getCode();
		String host = "";
		int port = 0;
		String user = "";
		String pass = "";
		if (info != null) {
			protocol = info.getProtocolCode();
			host = info.getHost();
			port = info.getPort();
			user = info.getAccount();
			pass = info.getLabel();
		}
		final String raw = protocol + "#" + host + "#" + port + "#" + user + "#" + pass;
		return FileUtils.md5(raw.toLowerCase());
	}

	public String getCacheDir() {
		return getCacheDirFor(false);
	}

	/**
	 * The flag is ignored, so thumbnails and files share one directory.
	 */
	public String getCacheDirFor(final boolean thumb) {
		return cacheDir;
	}

	public ServerInfo.Protocol getKind() {
		return kind;
	}

	public List<String> getFailedFiles() {
		return failedFiles;
	}

	public int getFailCount() {
		return failCount;
	}

	public int getSkipCount() {
		return skipCount;
	}

	/**
	 * Copies a content URI into the cache folder under its display name and returns the cache path
	 * before resolution, or "" on failure. A name from the provider is cut to its last path
	 * segment, and empty, "." or ".." names are rejected. On any exception the partly written
	 * target file is deleted.
	 */
	public String copyUriToCache(final BaseActivity activity, final Handler handler, final String uriText, final boolean overwrite) {
		InputStream inputStream = null;
		OutputStream output = null;
		String cachePath = "";
		try {
			final int chunk = 65536;
			GlobalState.setCurrent(-1010);
			setCancelled(false);
			final Uri uri = Uri.parse(uriText);
			final ContentResolver resolver = activity.getContentResolver();
			String current = "";
			final String baseDir = getSettingsName();
			final Cursor cursor = resolver.query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					// If the provider has no _display_name column the index is -1 and getString
					// throws, which ends in the catch with code -1.
					final int index = cursor.getColumnIndex("_display_name");
					current = cursor.getString(index);
				} else {
					throw new IOException("Empty cursor returned for file.");
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (current != null) {
				current = new File(current).getName();
				if (current.isEmpty() || ".".equals(current) || "..".equals(current)) {
					throw new IOException("Invalid file name returned for file.");
				}
			}
			final String uriPath = FileUtils.joinPath(baseDir, current);
			final String cacheRoot = StoragePaths.getSpecialPath(activity, ServerInfo.Protocol.CACHE);
			final String cachedFileUri = FileUtils.joinPath(cacheRoot, current);
			cachePath = StoragePaths.resolvePath(activity, cachedFileUri);
			if (handler != null) {
				setDisplayName(uriPath);
				setExpectedLength(1);
			}
			try {
				final File existing = new File(cachePath);
				if (existing.exists()) {
					// An existing file is reused only when its length equals expectedLength, and
					// overwrite is set or the reuse mode is 0. When a handler is given that length
					// was just set to 1, so only a one-byte file qualifies.
					if (existing.length() == getExpectedLength() && (overwrite || AppSettings.getCacheReuseMode() == 0)) {
						GlobalState.setCurrent(0);
						return cachedFileUri;
					}
				}
			} catch (Exception ignored) {
			}
			output = StorageHelper.openOutputStream2(activity, cachePath);
			inputStream = resolver.openInputStream(uri);
			if (output == null || inputStream == null) {
				GlobalState.setCurrent(-1010);
				return "";
			}
			long lastSent = 0;
			FileUtils.sendMessage(handler, 5041);
			final byte[] buffer = new byte[chunk];
			int zeroReads = 0;
			while (true) {
				if (isCancelled()) {
					GlobalState.setCurrent(-1011);
					return "";
				}
				if (isSkipped(activity, this)) {
					GlobalState.setCurrent(-1);
					return "";
				}
				// Reads at most half the buffer, 32,768 bytes, per call.
				final int read = inputStream.read(buffer, 0, chunk / 2);
				if (read < 0) {
					break;
				}
				if (read == 0) {
					// give up on a stream that keeps returning nothing
					if (++zeroReads > 10000) {
						break;
					}
				} else {
					output.write(buffer, 0, read);
				}
				setBytesRead(getBytesRead() + read);
				// Sends progress once at least 32,768 bytes have come in since the last message.
				// Full 32,768-byte reads trigger it every time; 8,192-byte reads trigger it every
				// fourth read.
				if (getBytesRead() - lastSent >= chunk / 2) {
					lastSent = getBytesRead();
					FileUtils.sendMessage(handler, 5043);
				}
			}
			GlobalState.setCurrent(0);
			lastPath = cachedFileUri;
			return lastPath;
		} catch (Exception ex) {
			if (!cachePath.isEmpty()) {
				try {
					new File(cachePath).delete();
				} catch (Exception ignored) {
				}
			}
			GlobalState.setCurrent(-1);
			return "";
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception ex) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Uses the same normalization as putMapping, so a path stored with or without a trailing slash
	 * finds the same id.
	 */
	public String getEncodedCachedPath(final BaseActivity activity, final String path) {
		final String key = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(activity, path));
		if (key == null || key.isEmpty()) {
			return "";
		}
		return pathToId.lookup(key);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		isReady(null);
	}

	public ServerInfo getSettings() {
		return settings;
	}

	/**
	 * If normalization throws, returns whatever was computed so far, which is the raw input when
	 * the first step fails.
	 */
	public String resolvePath(final BaseActivity activity, final String input) {
		String result = input;
		try {
			result = StoragePaths.toRelativePath(activity, input);
			result = FileUtils.stripTrailingSlash(result);
		} catch (final Exception ignored) {
		}
		return result;
	}

	/**
	 * Prefixes the settings name when the input does not already start with it; input "a/b/" under
	 * name "srv" is joined to "srv/a/b/" and then has its trailing slash stripped. A null input
	 * throws inside the try and is returned as null.
	 */
	public String normalizePath(final BaseActivity activity, final String input) {
		String result = input;
		try {
			if (!input.startsWith(getSettingsName())) {
				result = FileUtils.joinPath(getSettingsName(), input);
			}
			result = StoragePaths.normalizeRelative(activity, result);
			result = FileUtils.stripTrailingSlash(result);
		} catch (final Exception ignored) {
		}
		return result;
	}

	/**
	 * Drops the memo so the next getCachedPaths reads the listing just written.
	 */
	public void putListAndReset(final BaseActivity activity, final String path, final List<String> list) {
		putList(activity, cacheType, path, list);
		resetListCache();
	}

	public String getSettingsName() {
		return getSettings().getName();
	}

	/**
	 * Stores an id-to-path pair under cacheType, inserting first and updating by type and id when
	 * the insert conflicts. Expired ids are purged on every call, without the two-hour throttle
	 * putList uses.
	 */
	public synchronized void putIdPath(final BaseActivity activity, final String value, final String path) {
		try {
			if (database == null) {
				return;
			}
			if (!database.isOpen()) {
				return;
			}
			if (value == null || path == null) {
				return;
			}
			if (value.isEmpty() || path.isEmpty()) {
				return;
			}

			// The purge runs before the write, so the row written now is never among those
			// deleted.
			deleteOlderIds(activity, AppSettings.getCacheLifetime());

			lastUpdate = System.currentTimeMillis();
			String value2 = FileUtils.stripTrailingSlash(StoragePaths.normalizeRelative(activity, path));
			SQLiteStatement st = null;
			try {
				st = database.getDatabase().compileStatement("INSERT INTO t_cache_id (type, id, path, mdate) VALUES (?, ?, ?, ?);");
				if (st != null) {
					st.clearBindings();
					st.bindString(1, cacheType);
					st.bindString(2, value);
					st.bindString(3, value2);
					st.bindLong(4, lastUpdate);
					if (st.executeInsert() >= 0) {
						st.close();
						st = null;
						return;
					}
				}
				st.close();
				st = null;
			} catch (Exception ex) {
				if (st != null) {
					st.close();
					st = null;
				}
			}
			try {
				// Matches on type and id only. If the path is already held by a different id, the
				// unique (type, path) index makes this statement fail too, and the error is
				// swallowed.
				st = database.getDatabase().compileStatement("UPDATE t_cache_id SET path=?, mdate=? WHERE type=? AND id=?; ");
				if (st != null) {
					st.clearBindings();
					st.bindString(1, value2);
					st.bindLong(2, System.currentTimeMillis());
					st.bindString(3, cacheType);
					st.bindString(4, value);
					st.executeUpdateDelete();
				}
			} catch (Exception ex) {
			} finally {
				if (st != null) {
					st.close();
					st = null;
				}
			}
		} catch (Exception ignored) {
		}
	}

	public void addFailedFile(final String path) {
		failCount++;
		failedFiles.add(path);
	}

	public void setConnecting() {
		connecting = true;
	}

	public void countSkip() {
		skipCount++;
	}

	/**
	 * Compares each parsed entry name against the normalized target ignoring case, and returns the
	 * first match. A null or empty list, or no match, gives -1.
	 */
	public int indexOfPath(final BaseActivity activity, final List<String> paths, final String targetPath) {
		if (paths != null && paths.size() > 0) {
			String candidate = StoragePaths.normalizeRelative(activity, targetPath);
			for (int i = 0; i < paths.size(); i++) {
				CatalogEntry entry = CatalogEntry.parse(paths.get(i));
				if (entry != null && entry.getName().equalsIgnoreCase(candidate)) {
					return i;
				}
			}
			return -1;
		}
		return -1;
	}

	public void resetIndex() {
		loadState = 0;
		saveState = 0;
	}

	/**
	 * Null settings count as unchanged, so applySettings(null) never reaches this.
	 */
	public boolean isSettingsChanged(final ServerInfo info) {
		if (info == null) {
			return false;
		}
		return !buildKey(getSettings()).equals(buildKey(info));
	}

	/**
	 * The two cache files are deleted on every call, even when the database already exists. The
	 * (type, path) primary key of t_cache is what makes putData's insert fail for an existing row.
	 * In t_cache_id the unique index also limits each path to one id per type.
	 */
	public void initDatabase() {
		deleteCacheFiles();

		if (database != null) {
			return;
		}
		try {
			database = new SqliteDatabaseHelper();
			database.setName("cache");
			database.setDirectory(AppSettings.getDataDir());
			database.addStatement("CREATE TABLE IF NOT EXISTS [t_cache] (\n" + "  [type] VARCHAR(50), \n" + "  [path] VARCHAR(2048), \n" + "  [data] MEMO,\n" + "  [mdate] INT64(144) NOT NULL DEFAULT 0,\n" + "CONSTRAINT [sqlite_autoindex_t_cache_1] PRIMARY KEY ([type], [path]));\n");

			database.addStatement("CREATE TABLE IF NOT EXISTS [t_cache_id] (\n" + "  [type] VARCHAR(50), \n" + "  [id] VARCHAR(200), \n" + "  [path] VARCHAR(2048),\n" + "  [mdate] INT64(144) NOT NULL DEFAULT 0,\n" + "CONSTRAINT [sqlite_autoindex_t_cache_id_1] PRIMARY KEY ([type], [id]));\n");
			database.addStatement("CREATE UNIQUE INDEX IF NOT EXISTS [i_cache_id_path] ON [t_cache_id] ([type], [path]);");

			database.openDatabase();
		} catch (final Exception ignored) {
		}
	}

	/**
	 * Launches only when isCacheAllowed is false, the API level is 23 or higher, and GET_ACCOUNTS
	 * is not yet granted. defaultStorage is set before the launch so the callback's connectCloud
	 * picks the branch for target.
	 */
	public void requestPermission(final BaseActivity activity, final ServerInfo.Protocol target) {
		if (activity == null) {
			return;
		}
		try {
			if (!isCacheAllowed(activity)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
						FileTransferManager.defaultStorage = target;
						final ResultLauncher launcher = AppSettings.getPermissionLauncher();
						if (launcher != null) {
							launcher.launch(Manifest.permission.GET_ACCOUNTS, granted -> connectCloud(activity, granted));
						}
					}
				}
			}
		} catch (Exception ignored) {

		}
	}

	public boolean isConnecting() {
		return connecting;
	}

	/**
	 * Deletes every listing of this instance's type and drops the memo, so neither stale rows nor
	 * the memoized list survive.
	 */
	public void clearAll() {
		deleteType(cacheType);
		resetListCache();
	}

	public void resetListCache() {
		cachedKey = "";
		cachedList = null;
	}

	/**
	 * Reports success at once, which clears the connecting flag and notifies the handler.
	 */
	public boolean connect(final BaseActivity activity, final Handler progressHandler) {
		onConnectResult(ConnectState.CONNECT_OK);
		return true;
	}

	/**
	 * Removes the stored listing row of cacheType for that path; the in-memory id maps are left
	 * unchanged. The memo is dropped only when it belongs to that same path.
	 */
	public void removeMapping(final BaseActivity activity, final String local) {
		final String value = StoragePaths.normalizeRelative(activity, local);
		deletePath(activity, cacheType, value);
		if (value.equals(cachedKey)) {
			resetListCache();
		}
	}

	public boolean isReady(final Context context) {
		return true;
	}

	public boolean downloadFiles(final BaseActivity activity, final Handler handler, final String... paths) {
		throw null;
	}

	public boolean downloadWithHash(final BaseActivity activity, final Handler handler, final String path, final String uri, final long length, final String targetHash, final boolean overwrite) {
		throw null;
	}

	public boolean downloadWithSize(final BaseActivity activity, final Handler handler, final String path, final String uri, final long length, final boolean overwrite) {
		throw null;
	}

	public boolean downloadByUrl(final BaseActivity activity, final Handler handler, final String url, final String path, final String targetPath) {
		throw null;
	}

	public List<String> listFiles(final BaseActivity activity, final Handler handler, final String path) {
		throw null;
	}

	public List<String> listFilesFiltered(final BaseActivity activity, final Handler handler, final String relativePath, final String normalized) {
		throw null;
	}

	public boolean downloadChunk(final BaseActivity activity, final Handler handler, final String path, final String expectedMimeType, final long length) {
		throw null;
	}

	public void onReset() {
	}

	public boolean isCacheAllowed(final BaseActivity activity) {
		return true;
	}

	public boolean isRemoteAllowed(final BaseActivity activity) {
		return true;
	}

	public boolean onActivityResult(final BaseActivity activity, final int requestCode, final int resultCode, final Intent data) {
		return false;
	}

	public boolean isAuthRequired(final BaseActivity activity) {
		return false;
	}
}

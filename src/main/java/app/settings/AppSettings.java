package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's settings model. Every setting is a static value kept under one key; loadSettings reads
 * them from SharedPreferences and save writes them back. It also holds the app's global state and
 * the message hub to the screen whose Handler registered last.
 */
public class AppSettings {
	private static final String PREFS_NAME = "easyview_settings";
	/** The purchase flag: nothing in the app writes it. */
	private static final String KEY_PRO_PURCHASED = "pro_purchased";

	private static final Map<String, Object> values = new HashMap<>();
	private static boolean loaded = false;
	private static Handler handler;

	//------------------------------------------------------------------
	// Persistence
	//------------------------------------------------------------------
	private static SharedPreferences preferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void loadSettings(Context context) {
		values.clear();
		values.putAll(preferences(context).getAll());
		loaded = true;
	}

	public static void reloadSettings(Context context) {
		loadSettings(context);
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void save(Context context) {
		SharedPreferences.Editor editor = preferences(context).edit();
		editor.clear();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			Object value = entry.getValue();
			if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
			else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
			else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
			else if (value instanceof Float) editor.putFloat(entry.getKey(), (Float) value);
			else if (value != null) editor.putString(entry.getKey(), value.toString());
		}
		editor.commit();
	}

	public static void saveSettings(Context context) {
		save(context);
	}

	static boolean getBoolean(String key, boolean def) {
		Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : def;
	}

	static int getInt(String key, int def) {
		Object value = values.get(key);
		return value instanceof Integer ? (Integer) value : def;
	}

	static long getLong(String key, long def) {
		Object value = values.get(key);
		return value instanceof Long ? (Long) value : def;
	}

	static float getFloat(String key, float def) {
		Object value = values.get(key);
		return value instanceof Float ? (Float) value : def;
	}

	static String getString(String key, String def) {
		Object value = values.get(key);
		return value instanceof String ? (String) value : def;
	}

	static void put(String key, Object value) {
		values.put(key, value);
	}

	//------------------------------------------------------------------
	// Purchase check: answers "not bought" unless the stored flag is set
	//------------------------------------------------------------------
	public static boolean isProPurchased() {
		return getBoolean(KEY_PRO_PURCHASED, false);
	}

	public static boolean isPro() {
		return isProPurchased();
	}

	public static boolean isProVersion() {
		return isProPurchased();
	}

	public static boolean isAdFree() {
		return isProPurchased();
	}

	//------------------------------------------------------------------
	// Message hub: messages go to the Handler of the screen that registered last
	//------------------------------------------------------------------
	public static void setHandler(Handler newHandler) {
		handler = newHandler;
	}

	public static void sendMessage(int what) {
		if (handler != null) handler.sendEmptyMessage(what);
	}

	public static void postMessage(int what) {
		if (handler != null) handler.sendEmptyMessage(what);
	}

	public static void postMessage(int what, int delayMillis) {
		if (handler != null) handler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public static void removeMessage(int what) {
		if (handler != null) handler.removeMessages(what);
	}

	//------------------------------------------------------------------
	// Settings (one key each; callers that use several names for one setting share its key)
	//------------------------------------------------------------------
	// --- settings: app/settings + activity + theme (helper A) ---
	// --- end A ---
	// --- settings: app/util part 1 (helper B) ---
	// --- end B ---
	// --- settings: app/util part 2, text (helper C) ---
	// --- end C ---
	// --- settings: dialogs part 1 (helper D) ---
	// --- end D ---
	// --- settings: dialogs part 2 (helper E) ---
	// --- end E ---
	// --- settings: storage paths, history (helper F) ---
	/** Full-screen mode as its arrFullScreen position; getFullScreen/setFullScreen share this key. */
	private static final String KEY_FULL_SCREEN = "full_screen";
	private static final String KEY_KEEP_POSITION = "keep_position";
	/** ScopeLevel value; NONE turns off the text-page cache prefetch of RecentItems. */
	private static final String KEY_RECENT_SCOPE = "recent_scope";
	/** The device list: one ServerInfo.toString() per line. Writers put the joined list here. */
	private static final String KEY_DEVICES = "devices";
	private static final String DEVICE_SEPARATOR = "\n";

	private static java.util.List<app.util.ServerInfo> deviceList = null;
	private static String deviceText = null;

	public static boolean getFullscreen() {
		return getInt(KEY_FULL_SCREEN, 0) != 0;
	}

	public static boolean getKeepPosition() {
		return getBoolean(KEY_KEEP_POSITION, true);
	}

	public static ScopeLevel getRecentScope() {
		return ScopeLevel.fromValue(getInt(KEY_RECENT_SCOPE, ScopeLevel.FILE.getValue()));
	}

	/**
	 * The device list, parsed again whenever the stored text changed (e.g. after loadSettings).
	 * Changes to the list are kept only once the joined list is put back under KEY_DEVICES.
	 */
	public static java.util.List<app.util.ServerInfo> devices() {
		String text = getString(KEY_DEVICES, "");
		if (deviceList == null || !text.equals(deviceText)) {
			deviceList = new java.util.ArrayList<>();
			for (String line : text.split(DEVICE_SEPARATOR)) {
				app.util.ServerInfo info = app.util.ServerInfo.parse(line);
				if (info != null) {
					deviceList.add(info);
				}
			}
			deviceText = text;
		}
		return deviceList;
	}

	/**
	 * The device whose name (its folder under the FTP cache root) is the first element of path,
	 * or, for a "#" path, whose host is; null when none is.
	 */
	public static app.util.ServerInfo findServer(Context context, String path) {
		if (path == null) {
			return null;
		}
		boolean hashed = path.startsWith("#");
		String root = hashed ? path.substring(1) : path;
		int pos = root.indexOf('/');
		if (pos >= 0) {
			root = root.substring(0, pos);
		}
		if (root.isEmpty()) {
			return null;
		}
		for (app.util.ServerInfo info : devices()) {
			if (root.equals(info.getName())) {
				return info;
			}
		}
		if (hashed) {
			for (app.util.ServerInfo info : devices()) {
				if (root.equals(info.getHost())) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * The persisted, writable tree URI granted for the root of the storage volume that holds
	 * path ("primary" for /storage/emulated/..., else the volume id after /storage/), or "".
	 */
	public static String getTreeUriForPath(Context context, String path) {
		if (context == null || path == null || android.os.Build.VERSION.SDK_INT < 21) {
			return "";
		}
		String volume = "primary";
		if (path.startsWith("/storage/") && !path.startsWith("/storage/emulated/")) {
			String rest = path.substring(9);
			int pos = rest.indexOf('/');
			volume = (pos < 0) ? rest : rest.substring(0, pos);
		}
		try {
			for (android.content.UriPermission perm : context.getContentResolver().getPersistedUriPermissions()) {
				if (!perm.isWritePermission()) {
					continue;
				}
				try {
					String docId = android.provider.DocumentsContract.getTreeDocumentId(perm.getUri());
					if ((volume + ":").equals(docId)) {
						return perm.getUri().toString();
					}
				} catch (Exception ignored) {
					// not a tree URI
				}
			}
		} catch (Exception ignored) {
		}
		return "";
	}
	// --- end F ---
}

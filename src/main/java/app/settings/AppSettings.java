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
		defaultPath = getStartPath();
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
	// Settings (one key each; callers that use several names for one setting share its key):
	// theme, pass lock, ads
	//------------------------------------------------------------------
	private static final String KEY_APP_THEME = "app_theme";
	private static final String KEY_APP_PASSWORD = "app_password";
	private static final String KEY_FINGERPRINT_LOCK = "fingerprint_lock";
	/** The ad switch: nothing in the app writes it, so ads stay off. */
	private static final String KEY_ADS_ENABLED = "ads_enabled";
	/** Level 1..5 of the option buttons' transparency (arrButtonTransparency). */
	private static final String KEY_BUTTON_TRANSPARENCY = "button_transparency";

	/** The last result code of a pass check that had no listener (2300 ok, 2302 failed). */
	private static int passCheckResult = 0;
	/** Set when the pass lock screen has been asked for. */
	public static boolean passDialogShown = false;

	// Theme name: "black", "dark", "light", "pink", "brown" or "blue"; "" until one is chosen.
	public static String getAppTheme() {
		return getString(KEY_APP_THEME, "");
	}

	public static String getSavedThemeName() {
		return getAppTheme();
	}

	public static String getThemeName() {
		return getAppTheme();
	}

	public static void setAppTheme(String name) {
		put(KEY_APP_THEME, name == null ? "" : name);
	}

	public static void setSavedThemeName(String name) {
		setAppTheme(name);
	}

	public static void setThemeName(String name) {
		setAppTheme(name);
	}

	public static int getViewAlphaLevel() {
		return getInt(KEY_BUTTON_TRANSPARENCY, 2);
	}

	// Pass lock: a 4-digit PIN, "" when none is set.
	public static String getPassword(Context context) {
		return getString(KEY_APP_PASSWORD, "");
	}

	public static String getAppPassword(Context context) {
		return getPassword(context);
	}

	public static String password(Context context) {
		return getPassword(context);
	}

	public static void savePassword(String value) {
		put(KEY_APP_PASSWORD, value == null ? "" : value);
	}

	public static void deletePassword() {
		put(KEY_APP_PASSWORD, "");
	}

	public static void setPassCheckResult(int result) {
		passCheckResult = result;
	}

	public static void onPassDialogShown(Context context) {
		passDialogShown = true;
	}

	public static boolean isFingerPrintLock() {
		return getBoolean(KEY_FINGERPRINT_LOCK, false);
	}

	public static boolean isFingerprintEnabled() {
		return isFingerPrintLock();
	}

	public static void setFingerPrintLock(boolean value) {
		put(KEY_FINGERPRINT_LOCK, value);
	}

	// Ads: off unless the stored switch is on and the app is not ad-free.
	public static boolean isAdEnabled() {
		return !isAdFree() && getBoolean(KEY_ADS_ENABLED, false);
	}

	public static boolean isAdUpdateBlocked() {
		return !isAdEnabled();
	}

	public static boolean isAdSuppressed() {
		return !isAdEnabled();
	}

	public static boolean isSuppressedByUser() {
		return !isAdEnabled();
	}

	public static boolean isBannerHidden() {
		return !isAdEnabled();
	}

	public static boolean isBannerAllowed() {
		return isAdEnabled();
	}

	/** Closes every screen of the app's task. */
	public static void exitApp(Context context) {
		if (context instanceof android.app.Activity) {
			((android.app.Activity) context).finishAffinity();
		}
	}
	//------------------------------------------------------------------
	// Text
	//------------------------------------------------------------------
	/** "Show images in text" of the text viewer; isImageUse/getImgUse/isTextImageUse/setImgUse/setTextImageUse share this key. */
	private static final String KEY_TEXT_IMAGE_USE = "text_image_use";

	public static boolean isTextImageUse() {
		return getBoolean(KEY_TEXT_IMAGE_USE, true);
	}
	//------------------------------------------------------------------
	// Storage roots, lists and search
	//------------------------------------------------------------------
	// Keys: the start folder ("init_path"; getInitPath/setInitPath are the same setting), the last
	// browsed folder ("last_path"), the reader's background image ("back_image_file",
	// "back_image_mode" = BackgroundFit code, "back_image_alpha" = 10..100, "back_image_bw"; the
	// reader's getBackImage*/setBackImage* are the same settings), the search options
	// ("search_mode" = SearchMode code, shared with getSearchMode/setSearchMode; "search_in_folder",
	// shared with isSearchInFolder/setSearchInFolder), and the lists "history" (shared with
	// getStorageEntries) and "bookmarks": catalog entry records, newest first, one per line.
	private static final String KEY_INIT_PATH = "init_path";
	private static final String KEY_LAST_PATH = "last_path";
	private static final String KEY_BACK_IMAGE_FILE = "back_image_file";
	private static final String KEY_BACK_IMAGE_MODE = "back_image_mode";
	private static final String KEY_BACK_IMAGE_ALPHA = "back_image_alpha";
	private static final String KEY_BACK_IMAGE_BW = "back_image_bw";
	private static final String KEY_SEARCH_MODE = "search_mode";
	private static final String KEY_SEARCH_IN_FOLDER = "search_in_folder";
	private static final String KEY_FOLLOW_LINKS = "follow_links";
	private static final String KEY_HISTORY = "history";
	private static final String KEY_BOOKMARKS = "bookmarks";

	// Storage roots found at run time ("" when absent) and the list state shared by the screens.
	public static String defaultPath = "";
	public static String sdPath = "";
	public static String extSdPath = "";
	public static String usbPath = "";
	public static String pendingQuery = "";
	public static String clickedPath = "";

	public static String getStartPath() {
		return getString(KEY_INIT_PATH, "");
	}

	public static String getSavedPath(Context context) {
		return getString(KEY_LAST_PATH, "");
	}

	/** The primary external storage root, the last resort of the folder pickers. */
	public static String getFallbackPath() {
		try {
			return android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean isFollowLinks() {
		return getBoolean(KEY_FOLLOW_LINKS, false);
	}

	public static String getImagePath() {
		return getString(KEY_BACK_IMAGE_FILE, "");
	}

	public static com.alvario.easyview.ezview.BackgroundFit getImageScale() {
		return com.alvario.easyview.ezview.BackgroundFit.fromCode(getInt(KEY_BACK_IMAGE_MODE, com.alvario.easyview.ezview.BackgroundFit.STRETCH.getCode()));
	}

	public static int getImageAlpha() {
		return getInt(KEY_BACK_IMAGE_ALPHA, 100);
	}

	public static boolean isImageBlackWhite() {
		return getBoolean(KEY_BACK_IMAGE_BW, false);
	}

	public static app.util.SearchMode getFindType() {
		return app.util.SearchMode.fromCode(getInt(KEY_SEARCH_MODE, app.util.SearchMode.FILENAME.getCode()));
	}

	public static boolean isFindInCurrentPath() {
		return getBoolean(KEY_SEARCH_IN_FOLDER, false);
	}

	/**
	 * The history records; newestFirst false gives them oldest first.
	 */
	public static String[] getHistoryPaths(Context context, boolean newestFirst) {
		String[] records = splitRecords(getString(KEY_HISTORY, ""));
		if (!newestFirst) {
			java.util.Collections.reverse(java.util.Arrays.asList(records));
		}
		return records;
	}

	public static String[] getBookmarks() {
		return splitRecords(getString(KEY_BOOKMARKS, ""));
	}

	private static String[] splitRecords(String stored) {
		java.util.List<String> records = new java.util.ArrayList<>();
		for (String record : stored.split("\n")) {
			if (!record.isEmpty()) {
				records.add(record);
			}
		}
		return records.toArray(new String[0]);
	}

	private static boolean adSdkStarted = false;

	/** Starts the ad SDK once, and only when ads are on (see isAdEnabled). */
	public static void initAdSdk(Context context) {
		if (context == null || adSdkStarted || !isAdEnabled()) {
			return;
		}
		adSdkStarted = true;
		com.google.android.gms.ads.MobileAds.initialize(context.getApplicationContext(), null);
	}

	/** Stores the theme name, and with persist writes the settings out. */
	public static void saveTheme(Context context, String name, boolean persist) {
		setAppTheme(name);
		if (persist && context != null) {
			save(context);
		}
	}

	/**
	 * Gives the spacer the navigation bar's height when the window reaches under that bar (full
	 * screen) or when always is set; otherwise it takes no room.
	 */
	public static void applyNavigationSpacer(Context context, android.widget.Space space, boolean always) {
		if (context == null || space == null) {
			return;
		}
		int height = 0;
		if (always || getFullscreen()) {
			int id = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (id != 0) {
				height = context.getResources().getDimensionPixelSize(id);
			}
		}
		android.view.ViewGroup.LayoutParams params = space.getLayoutParams();
		if (params != null) {
			params.height = height;
			space.setLayoutParams(params);
		}
	}
	//------------------------------------------------------------------
	// Dialogs: title bar, viewers, backup, touch zones, read aloud
	//------------------------------------------------------------------
	// Title bar items (AppTitleOptionDialog). The settings screen's setShow*/isTitle* names are the
	// same settings: time used = "title_time_used", file name = "title_file_name", overlay =
	// "title_overlay", bottom = "title_bottom".
	public static boolean isTitleBarShown() {
		return getBoolean("title_bar_show", true);
	}

	public static boolean isBatteryShown() {
		return getBoolean("title_battery", true);
	}

	public static boolean isTimeShown() {
		return getBoolean("title_time", true);
	}

	public static boolean isFileNameShown() {
		return getBoolean("title_file_name", true);
	}

	public static boolean isTimeUsedShown() {
		return getBoolean("title_time_used", false);
	}

	public static boolean isOverlayShown() {
		return getBoolean("title_overlay", false);
	}

	public static boolean isBottomShown() {
		return getBoolean("title_bottom", false);
	}

	// This build carries both viewers (ReaderActivity and actViewImage), so their options, file
	// kinds and backup groups are all offered.
	private static final boolean TEXT_VIEWER = true;
	private static final boolean IMAGE_VIEWER = true;

	public static boolean isTextViewerEnabled() {
		return TEXT_VIEWER;
	}

	public static boolean isImageViewerEnabled() {
		return IMAGE_VIEWER;
	}

	public static boolean isTextViewEnabled() {
		return isTextViewerEnabled();
	}

	public static boolean isImageViewEnabled() {
		return isImageViewerEnabled();
	}

	public static boolean isTextFilterEnabled() {
		return isTextViewerEnabled();
	}

	public static boolean isImageFilterEnabled() {
		return isImageViewerEnabled();
	}

	// Backup of settings: the groups chosen last time (one key per group, in DisplayFlags order:
	// visible = app, enabled = text viewer, anchored = image viewer, persistent = history,
	// animated = favourites, focusable = bookmarks, interactive = devices, locked = device
	// passwords). Backups are "*.ezvcfg" files in the root of the external or internal storage.
	public static final String[] BACKUP_GROUP_KEYS = {"backup_app", "backup_text_view", "backup_image_view",
			"backup_history", "backup_favor", "backup_bookmark", "backup_device", "backup_device_pass"};
	public static final String BACKUP_EXTENSION = ".ezvcfg";

	public static DisplayFlags getBackupFlags() {
		DisplayFlags flags = new DisplayFlags();
		flags.visible = getBoolean(BACKUP_GROUP_KEYS[0], flags.visible);
		flags.enabled = getBoolean(BACKUP_GROUP_KEYS[1], flags.enabled);
		flags.anchored = getBoolean(BACKUP_GROUP_KEYS[2], flags.anchored);
		flags.persistent = getBoolean(BACKUP_GROUP_KEYS[3], flags.persistent);
		flags.animated = getBoolean(BACKUP_GROUP_KEYS[4], flags.animated);
		flags.focusable = getBoolean(BACKUP_GROUP_KEYS[5], flags.focusable);
		flags.interactive = getBoolean(BACKUP_GROUP_KEYS[6], flags.interactive);
		flags.locked = getBoolean(BACKUP_GROUP_KEYS[7], flags.locked);
		return flags;
	}

	// Memos are kept on one line: backslash, line breaks, tabs and the record separators
	// \u0001/\u0002 are written as backslash escapes.
	public static String encodeMemo(String memo) {
		if (memo == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(memo.length());
		for (int i = 0; i < memo.length(); i++) {
			char c = memo.charAt(i);
			switch (c) {
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				case '\u0001': out.append("\\1"); break;
				case '\u0002': out.append("\\2"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	public static String decodeMemo(String memo) {
		if (memo == null) {
			return "";
		}
		StringBuilder out = new StringBuilder(memo.length());
		for (int i = 0; i < memo.length(); i++) {
			char c = memo.charAt(i);
			if (c != '\\' || i + 1 >= memo.length()) {
				out.append(c);
				continue;
			}
			char n = memo.charAt(++i);
			switch (n) {
				case 'n': out.append('\n'); break;
				case 'r': out.append('\r'); break;
				case 't': out.append('\t'); break;
				case '1': out.append('\u0001'); break;
				case '2': out.append('\u0002'); break;
				default: out.append(n);
			}
		}
		return out.toString();
	}

	// Read aloud. The settings screen's isTtsLangSelect/setTtsLangSelect are the same setting
	// ("tts_lang_select"); the reader's getTtsAutoStopSetting/setTtsAutoStop read and write
	// "tts_auto_stop" (a SleepTimer code).
	public static boolean isTtsLangSelectShown() {
		return getBoolean("tts_lang_select", true);
	}

	public static void setTtsLangSelectShown(boolean shown) {
		put("tts_lang_select", shown);
	}

	public static com.alvario.easyview.ezview.SleepTimer getTtsAutoStop() {
		return com.alvario.easyview.ezview.SleepTimer.fromCode(getInt("tts_auto_stop", com.alvario.easyview.ezview.SleepTimer.NONE.getCode()));
	}

	/** Stores the settings changed from a dialog, so the screen and the next start see them. */
	public static void refreshActivity(activity.BaseActivity activity) {
		save(activity);
	}
	/** The backup files in the roots of the external and the internal storage (each root once). */
	public static java.util.List<java.io.File> getConfigBackupFiles(Context context) {
		java.util.List<java.io.File> result = new java.util.ArrayList<>();
		java.util.List<String> roots = new java.util.ArrayList<>();
		for (String token : new String[] {"#EXT_SD", "#SD"}) {
			String root = app.util.FileUtils.addTrailingSlash(app.util.FileUtils.resolveStoragePath(context, token));
			if (root == null || root.isEmpty() || root.equals("/")) {
				continue;
			}
			boolean seen = false;
			for (String r : roots) {
				seen |= r.equalsIgnoreCase(root);
			}
			if (seen) {
				continue;
			}
			roots.add(root);
			java.io.File[] files = new java.io.File(root).listFiles();
			if (files == null) {
				continue;
			}
			for (java.io.File file : files) {
				if (file.isFile() && file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(BACKUP_EXTENSION)) {
					result.add(file);
				}
			}
		}
		return result;
	}

	// Touch zones of the viewers (TouchOptionDialog): the action code (ezview.ViewAction, the
	// position in R.array.arrTouchAction) per file type, gesture and zone, column 0..2 left to
	// right, row 0..2 top to bottom. A single tap turns pages by default: left and top middle go
	// back, right and bottom middle go on, the centre opens the viewer options.
	private static String touchKey(app.util.FileType fileType, com.alvario.easyview.ezview.TapGesture gesture, int column, int row) {
		return "touch_" + fileType.name() + "_" + gesture.name() + "_" + column + "_" + row;
	}

	private static int defaultTouchAction(com.alvario.easyview.ezview.TapGesture gesture, int column, int row) {
		if (gesture != com.alvario.easyview.ezview.TapGesture.SINGLE_TAP) {
			return com.alvario.easyview.ezview.ViewAction.NONE.getCode();
		}
		if (column == 1 && row == 1) {
			return com.alvario.easyview.ezview.ViewAction.VIEW_OPTION.getCode();
		}
		if (column == 0 || (column == 1 && row == 0)) {
			return com.alvario.easyview.ezview.ViewAction.PAGE_PREV.getCode();
		}
		return com.alvario.easyview.ezview.ViewAction.PAGE_NEXT.getCode();
	}

	public static int getTouchAction(app.util.FileType fileType, com.alvario.easyview.ezview.TapGesture gesture, int column, int row) {
		return getInt(touchKey(fileType, gesture, column, row), defaultTouchAction(gesture, column, row));
	}

	public static void setTouchAction(app.util.FileType fileType, com.alvario.easyview.ezview.TapGesture gesture, int column, int row, int action) {
		put(touchKey(fileType, gesture, column, row), action);
	}
	//------------------------------------------------------------------
	// Storage paths
	//------------------------------------------------------------------
	/** Full-screen mode as its arrFullScreen position; getFullScreen/setFullScreen share this key. */
	private static final String KEY_FULL_SCREEN = "full_screen";
	private static final String KEY_KEEP_POSITION = "keep_position";
	/** ScopeLevel value; NONE turns off the text-page cache prefetch of RecentItems. */
	private static final String KEY_RECENT_SCOPE = "recent_scope";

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
	//------------------------------------------------------------------
	// Remote storage and the list sort
	//------------------------------------------------------------------
	// Keys: "cache_time" (CacheRetention value of the listing cache; getCacheTime/setCacheTime are the
	// same setting), "file_overwrite" (ConflictPolicy value, arrFileOverWrite; getConflictPolicy,
	// getConflictValue, getCacheReuseMode and getFileOverWrite/setFileOverWrite share it),
	// "network_list_wifi", "network_down_wifi", "network_file_down_all" (the Wi-Fi-only listing,
	// Wi-Fi-only download and download-whole-folder switches; isNetworkListWifi/isNetworkDownWifi/
	// isNetworkFileDownAll and their setters are the same settings), "view_file_sort" (the list sort,
	// arrViewFileSort position = SortKey ordinal * 2 + 1 when descending; getViewFileSort/
	// setViewFileSort, getSortBy, getSortOrder/getSortMode share it), "show_hidden" (isShowHidden/
	// isShowHiddenFiles share it) and "zip_file_folder" (ListMode value: LIST shows a zip archive as
	// a folder; getZipFileFolder/setZipFileFolder share it).
	private static final String KEY_CACHE_TIME = "cache_time";
	private static final String KEY_FILE_OVERWRITE = "file_overwrite";
	private static final String KEY_NETWORK_LIST_WIFI = "network_list_wifi";
	private static final String KEY_NETWORK_DOWN_WIFI = "network_down_wifi";
	private static final String KEY_NETWORK_FILE_DOWN_ALL = "network_file_down_all";
	private static final String KEY_VIEW_FILE_SORT = "view_file_sort";
	private static final String KEY_SHOW_HIDDEN = "show_hidden";
	private static final String KEY_ZIP_FILE_FOLDER = "zip_file_folder";
	/** Key "drive_root_url": the root URL of the Google Drive service (the Drive library's own unless set). */
	private static final String KEY_DRIVE_ROOT_URL = "drive_root_url";

	public static String getDriveRootUrl() {
		return getString(KEY_DRIVE_ROOT_URL, com.google.api.services.drive.Drive.DEFAULT_ROOT_URL);
	}

	/** The folder the main screen opens on message 2002 (a cloud storage just set up). */
	public static String currentFolder = "";
	private static String dataDir = "";
	private static app.util.ResultLauncher permissionLauncher = null;

	/** The listing cache lifetime in ms; 0 (KEEP) keeps listings until they are cleared. */
	public static long getCacheLifetime() {
		final long day = 24L * 60 * 60 * 1000;
		switch (CacheRetention.fromValue(getInt(KEY_CACHE_TIME, CacheRetention.AUTO.getValue()))) {
			case KEEP: return 0;
			case DAY: return day;
			case DAY_3: return 3 * day;
			case WEEK_2: return 14 * day;
			case MONTH: return 30 * day;
			case MONTH_2: return 60 * day;
			case MONTH_3: return 90 * day;
			case MONTH_6: return 180 * day;
			case WEEK:
			case AUTO:
			default: return 7 * day;
		}
	}

	/** ConflictPolicy value: SKIP (0) keeps an existing copy of the same size, OVERWRITE (1) replaces it. */
	public static int getConflictPolicy() {
		return getInt(KEY_FILE_OVERWRITE, ConflictPolicy.SKIP.getValue());
	}

	public static int getConflictValue() {
		return getConflictPolicy();
	}

	public static int getCacheReuseMode() {
		return getConflictPolicy();
	}

	public static app.util.SortKey getSortBy() {
		app.util.SortKey[] keys = app.util.SortKey.values();
		int index = getInt(KEY_VIEW_FILE_SORT, 0) / 2;
		return (index >= 0 && index < keys.length) ? keys[index] : app.util.SortKey.NAME;
	}

	/** 0 ascending, 1 descending. */
	public static int getSortOrder() {
		return getInt(KEY_VIEW_FILE_SORT, 0) % 2 == 0 ? 0 : 1;
	}

	public static boolean getShowHidden() {
		return getBoolean(KEY_SHOW_HIDDEN, true);
	}

	/** The sort direction flag that FileSearch.configure and FileUtils.sortPaths take last: true = descending. */
	public static boolean getRecurse() {
		return getSortOrder() != 0;
	}

	public static ListMode getListMode() {
		return ListMode.fromValue(getInt(KEY_ZIP_FILE_FOLDER, ListMode.OPEN.getValue()));
	}

	/** Listings (and every remote job) only over Wi-Fi. */
	public static boolean isWifiOnly() {
		return getBoolean(KEY_NETWORK_LIST_WIFI, false);
	}

	/** Opening (downloading) remote files only over Wi-Fi. */
	public static boolean isWifiOnlyForOpen() {
		return getBoolean(KEY_NETWORK_DOWN_WIFI, false);
	}

	/** Download the rest of a remote folder in the background once a file of it is open. */
	public static boolean isPrefetchEnabled() {
		return getBoolean(KEY_NETWORK_FILE_DOWN_ALL, false);
	}

	/**
	 * The app's private files folder, which holds the storage cache database. It is taken from the
	 * running application, so it needs no context argument.
	 */
	public static String getDataDir() {
		if (dataDir.isEmpty()) {
			try {
				Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
				if (app != null) {
					dataDir = app.getFilesDir().getAbsolutePath();
				}
			} catch (Exception ignored) {
			}
		}
		return dataDir;
	}

	/** The runtime-permission launcher of the screen that registered one last, or null. */
	public static app.util.ResultLauncher getPermissionLauncher() {
		return permissionLauncher;
	}

	public static void setPermissionLauncher(app.util.ResultLauncher launcher) {
		permissionLauncher = launcher;
	}

	/**
	 * False when either local path lies on a removable volume (under /storage/, not the emulated
	 * primary one) for which no writable folder grant is kept (API 21+). Remote and empty paths pass.
	 */
	public static boolean hasWriteAccess(Context context, String source, String dest) {
		return isWriteGranted(context, source) && isWriteGranted(context, dest);
	}

	private static boolean isWriteGranted(Context context, String path) {
		if (path == null || !path.startsWith("/storage/") || path.startsWith("/storage/emulated/")) {
			return true;
		}
		if (android.os.Build.VERSION.SDK_INT < 21) {
			return true;
		}
		return !getTreeUriForPath(context, path).isEmpty();
	}

	/**
	 * Asks the user for a writable grant on the volume of path (the system folder picker), and
	 * keeps the grant. Returns true when the picker was started; the job is then not run, and the
	 * user starts it again after granting.
	 */
	public static boolean requestWriteAccess(Context context, String path) {
		if (!(context instanceof androidx.activity.ComponentActivity) || isWriteGranted(context, path)) {
			return false;
		}
		final androidx.activity.ComponentActivity activity = (androidx.activity.ComponentActivity) context;
		try {
			final java.util.List<androidx.activity.result.ActivityResultLauncher<android.net.Uri>> holder = new java.util.ArrayList<>();
			holder.add(activity.getActivityResultRegistry().register("write_access_" + System.currentTimeMillis(),
					new androidx.activity.result.contract.ActivityResultContracts.OpenDocumentTree(), uri -> {
						if (uri != null) {
							try {
								activity.getContentResolver().takePersistableUriPermission(uri,
										android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							} catch (Exception ignored) {
							}
						}
						holder.get(0).unregister();
					}));
			holder.get(0).launch(null);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	//------------------------------------------------------------------
	// Builds and remote caches
	//------------------------------------------------------------------
	/** True in a debug build: OneDrive then signs in with its debug redirect URI and MSAL config. */
	public static boolean debugBuild = false;
	/** How this build is shipped; OneDrive picks its redirect URI and MSAL config by it. */
	public static app.common.BuildType buildType = app.common.BuildType.APK;

	/** The list sort direction (0 ascending); one setting with getSortOrder ("view_file_sort"). */
	public static int getSortMode() {
		return getSortOrder();
	}

	/** 0 (SKIP) reuses an existing local copy of a remote file; one setting with getCacheReuseMode. */
	public static int getCacheMode() {
		return getCacheReuseMode();
	}
	//------------------------------------------------------------------
	// File list pages
	//------------------------------------------------------------------
	// Keys: "last_path" (the folder tab's last folder; shared with getSavedPath),
	// "search_mode"/"search_in_folder" (shared with getFindType/isFindInCurrentPath),
	// "show_hidden", "history" (getStorageEntries = getHistoryPaths), "bookmarks"
	// (getFavorites = getBookmarks), "favorites" (the favorite files and folders: catalog
	// entry records, newest first, one per line), "menu_tab_start" (the start tab; actOption's
	// setMenuTabStart/getMenuTabStart and actMain's startTab are the same setting), "mode_bw"
	// (arrModeBW: 0 theme colours, 1 contrast text, 2 greyscale; actOption's getModeBW/setModeBW are
	// the same setting), "gesture_list" (multi-finger paging in the lists; actOption's
	// setGestureList), "file_ani" (TransitionType of the lists; actOption's setFileAni/getFileAni)
	// and "find_top" (the find bar above the list rather than below it).
	private static final String KEY_FAVORITE_FILES = "favorites";
	private static final String KEY_MENU_TAB_START = "menu_tab_start";
	private static final String KEY_MODE_BW = "mode_bw";
	private static final String KEY_GESTURE_LIST = "gesture_list";
	private static final String KEY_FILE_ANI = "file_ani";
	private static final String KEY_FIND_TOP = "find_top";

	/** The folder the folder tab shows or is loading. */
	public static String lastPath = "";
	/** The file record a list tap asks the main screen to open (message 2020). */
	public static String openFileName = "";

	public static String getLastPath(Context context) {
		return getString(KEY_LAST_PATH, "");
	}

	/** Stores the folder tab's folder as the "last path" setting (written by save). */
	public static void setLastPath(String path) {
		put(KEY_LAST_PATH, path == null ? "" : path);
	}

	/** The primary shared storage root, or "" when it cannot be read. */
	public static String getDefaultRoot(Context context) {
		String root = getFallbackPath();
		return root.isEmpty() ? sdPath : root;
	}

	/** The root of the system partition, the last real folder tried before "#SD". */
	public static String getSystemRoot() {
		try {
			return android.os.Environment.getRootDirectory().getAbsolutePath();
		} catch (Exception e) {
			return "";
		}
	}

	public static String[] getStorageEntries(Context context, boolean newestFirst) {
		return getHistoryPaths(context, newestFirst);
	}

	public static String[] getFavorites() {
		return getBookmarks();
	}

	/** The favorite file and folder records; newestFirst false gives them oldest first. */
	public static String[] getFavoriteRecords(boolean newestFirst) {
		String[] records = splitRecords(getString(KEY_FAVORITE_FILES, ""));
		if (!newestFirst) {
			java.util.Collections.reverse(java.util.Arrays.asList(records));
		}
		return records;
	}

	/** Adds a record to the favorites, newest first, replacing an older record of the same name. */
	public static void addFavoriteRecord(String record) {
		String name = recordName(record);
		if (name.isEmpty()) {
			return;
		}
		StringBuilder stored = new StringBuilder(record);
		for (String old : splitRecords(getString(KEY_FAVORITE_FILES, ""))) {
			if (!recordName(old).equalsIgnoreCase(name)) {
				stored.append('\n').append(old);
			}
		}
		put(KEY_FAVORITE_FILES, stored.toString());
	}

	/** Drops every favorite record whose name equals the name of the given record, ignoring case. */
	public static void removeFavoriteRecord(String record) {
		String name = recordName(record);
		if (name.isEmpty()) {
			return;
		}
		StringBuilder stored = new StringBuilder();
		for (String old : splitRecords(getString(KEY_FAVORITE_FILES, ""))) {
			if (!recordName(old).equalsIgnoreCase(name)) {
				if (stored.length() > 0) {
					stored.append('\n');
				}
				stored.append(old);
			}
		}
		put(KEY_FAVORITE_FILES, stored.toString());
	}

	/** The name of a catalog entry record: its first value, before the first tab or record mark. */
	private static String recordName(String record) {
		if (record == null) {
			return "";
		}
		int end = record.length();
		int tab = record.indexOf('\t');
		int mark = record.indexOf('\u0001');
		if (tab >= 0) {
			end = Math.min(end, tab);
		}
		if (mark >= 0) {
			end = Math.min(end, mark);
		}
		return record.substring(0, end);
	}

	public static app.util.SearchMode getSearchMode() {
		return getFindType();
	}

	public static void setSearchMode(app.util.SearchMode mode) {
		put(KEY_SEARCH_MODE, (mode == null ? app.util.SearchMode.FILENAME : mode).getCode());
	}

	public static boolean isSearchInFolder() {
		return isFindInCurrentPath();
	}

	public static void setSearchInFolder(boolean inFolder) {
		put(KEY_SEARCH_IN_FOLDER, inFolder);
	}

	public static boolean isShowHiddenFiles() {
		return getShowHidden();
	}

	public static boolean isTopFindPosition() {
		return getBoolean(KEY_FIND_TOP, true);
	}

	/**
	 * Shows the find bar: the top row (which holds the text box) always, and the find buttons in
	 * the top row or in the bottom row, as the find position says.
	 */
	public static void applyFindBarState(android.view.View topRow, android.view.View bottomRow) {
		boolean top = isTopFindPosition();
		int shown = android.view.View.VISIBLE;
		int hidden = android.view.View.GONE;
		if (topRow != null) {
			topRow.setVisibility(shown);
			android.view.View find = topRow.findViewById(com.alvario.easyview.image.R.id.btnFile_Find);
			android.view.View findType = topRow.findViewById(com.alvario.easyview.image.R.id.btnFile_FindType);
			if (find != null) {
				find.setVisibility(top ? shown : hidden);
			}
			if (findType != null) {
				findType.setVisibility(top ? shown : hidden);
			}
		}
		if (bottomRow != null) {
			bottomRow.setVisibility(top ? hidden : shown);
		}
	}

	/** The tab shown at start: 0 file list, 1 history, 2 favorites, 3 bookmarks. */
	public static int getStartPage() {
		return getInt(KEY_MENU_TAB_START, 0);
	}

	/** Multi-finger paging in the file lists. */
	public static boolean isTouchAllowed() {
		return getBoolean(KEY_GESTURE_LIST, true);
	}

	/** True when the list animation is off: paging then jumps instead of scrolling smoothly. */
	public static boolean isSingleRow() {
		return TransitionType.fromValue(getInt(KEY_FILE_ANI, TransitionType.NONE.getValue())) == TransitionType.NONE;
	}

	/** 0 theme colours, 1 contrast text, 2 greyscale. */
	public static int getColorMode() {
		return getInt(KEY_MODE_BW, 0);
	}

	/** The drawable name of a device's protocol icon (protocol is a ServerInfo.Protocol). */
	public static String getProtocolIconName(app.util.ServerInfo.Protocol protocol) {
		switch (protocol == null ? "" : protocol.name()) {
			case "FTP": return "ic_device_ftp";
			case "SFTP": return "ic_device_sftp";
			case "SMB":
			case "SMB2": return "ic_device_smb";
			case "WEBDAV": return "ic_device_webdav";
			case "GDRIVE": return "ic_device_gdrive";
			case "DROPBOX": return "ic_device_dropbox";
			case "ONEDRIVE":
			case "ONEDRIVE_BIZ": return "ic_device_onedrive";
			default: return "ic_device_sd";
		}
	}
	//------------------------------------------------------------------
	// Main screen
	//------------------------------------------------------------------
	// Keys: "devices" (the device bar: one server record, ServerInfo.toString(), per line, in bar
	// order; kept as text so that this class needs no ServerInfo), "back_key" (the main screen's
	// back key mode, see backKeyMode; actOption's getBackKey/setBackKey are the same setting),
	// "file_vol_key" (volume keys page the lists; isFileVolKey/setFileVolKey), "swipe_menu_tab"
	// (swiping switches tabs; isSwipeMenuTab/setSwipeMenuTab), "open_start" (the last file at
	// start: 0 nothing, 1 ask, 2 open; getOpenStart/setOpenStart), "open_next" (OpenAction code of
	// the next/previous file; getOpenNext/setOpenNext), "file_icon_size" (TextSize value of the list
	// rows; getFileIconSize/setFileIconSize), "keep_screen" (0 the system timeout, else the screen
	// stays on while the app shows; getKeepScreen/setKeepScreen), "file_folder_same" (the folder tab
	// follows the file a viewer opened; isFileFolderSame/setFileFolderSame), "storage_bar" (the
	// device bar is shown) and "list_toolbar" (the pages show their path bar and find rows).
	private static final String KEY_DEVICES = "devices";
	private static final String KEY_BACK_KEY = "back_key";
	private static final String KEY_FILE_VOL_KEY = "file_vol_key";
	private static final String KEY_SWIPE_MENU_TAB = "swipe_menu_tab";
	private static final String KEY_OPEN_START = "open_start";
	private static final String KEY_OPEN_NEXT = "open_next";
	private static final String KEY_FILE_ICON_SIZE = "file_icon_size";
	private static final String KEY_KEEP_SCREEN = "keep_screen";
	private static final String KEY_FILE_FOLDER_SAME = "file_folder_same";
	private static final String KEY_STORAGE_BAR = "storage_bar";
	private static final String KEY_LIST_TOOLBAR = "list_toolbar";
	/** This build has the Bluetooth page-turner options (the manifest asks for Bluetooth). */
	private static final boolean BLUETOOTH = true;

	/** The main screen has passed its pass lock and built its tabs in this process. */
	public static boolean appCreated = false;
	/** The last file was offered once; the main screen clears this when it finishes. */
	public static boolean lastFileHandled = false;
	/** The tab the main screen shows: 0 file list, 1 history, 2 favorites, 3 bookmarks, 4 find. */
	public static int selectedTab = 0;
	/** The first row shown in the file list tab, kept over a re-creation of the main screen. */
	public static int listPosition = 0;
	public static String lastListPath = "";
	public static final ListState currentList = new ListState();
	/** A file opened in a viewer; message 2004 moves the folder tab to its folder. */
	public static String pendingFile = "";
	/** A file that message 2005 focuses in the list shown. */
	public static String targetFile = "";
	/** The path the main screen opened last through the storage manager. */
	public static String selectedPath = "";
	/** The size of the screen the lists were shown on when a file was opened. */
	public static final android.graphics.Point screenSize = new android.graphics.Point();

	private static final StorageState storage = new StorageState();
	private static final Map<Integer, Integer> listPositions = new HashMap<>();
	private static java.util.List<app.util.ServerInfo> deviceRecords = null;
	private static String deviceSource = null;
	private static app.util.ActivityLauncher activityLauncher = null;
	private static java.lang.ref.WeakReference<android.app.Activity> launcherOwner = null;
	private static boolean running = false;
	private static boolean mainActive = false;
	private static final java.util.List<String> notices = new java.util.ArrayList<>();
	private static android.widget.Toast noticeToast = null;

	/** The folder and first row of a list, as saveListState stored them. */
	public static class ListState {
		public String path = "";
		public int position = 0;
	}

	/** Whether the shared storage was checked, and whether it can be read. */
	public static class StorageState {
		public boolean checked = false;
		public boolean readable = false;
	}

	public static void init(Context context) {
		running = true;
	}

	public static void setRunning(Context context, boolean value) {
		running = value;
		if (!value) {
			closeNotice();
		}
	}

	public static void setActive(boolean active) {
		mainActive = active;
	}

	/**
	 * Registers a screen's result launchers; it runs in onCreate, before the screen starts. The
	 * activity launcher (launchMode) stays with the screen that made it while that screen lives,
	 * so a screen opened over the main screen leaves the main screen's one in place.
	 */
	public static void prepareActivity(android.app.Activity screen) {
		if (!(screen instanceof activity.BaseActivity)) {
			return;
		}
		activity.BaseActivity base = (activity.BaseActivity) screen;
		android.app.Activity owner = launcherOwner == null ? null : launcherOwner.get();
		if (activityLauncher == null || owner != screen) {
			if (activityLauncher != null) {
				activityLauncher.close();
			}
			activityLauncher = new app.util.ActivityLauncher(base);
			launcherOwner = new java.lang.ref.WeakReference<>(screen);
		}
		new app.util.ResultLauncher(base);
	}

	/** The launcher the viewers and the pass lock are started with (see prepareActivity), or null. */
	public static app.util.ActivityLauncher launchMode() {
		return activityLauncher;
	}

	/** The main screen starts with its layers hidden. */
	public static void prepareViews(android.app.Activity screen) {
		if (screen == null) {
			return;
		}
		hideLayer(screen.findViewById(com.alvario.easyview.image.R.id.layerDialog_Main));
		hideLayer(screen.findViewById(com.alvario.easyview.image.R.id.layerDeviceFtp_Move));
	}

	/** Runs the job once the screen has been laid out, after its start. */
	public static void runAfterStart(android.app.Activity screen, Runnable work) {
		if (work == null) {
			return;
		}
		if (screen == null || screen.getWindow() == null) {
			work.run();
			return;
		}
		screen.getWindow().getDecorView().post(work);
	}

	/** Settings read again after the process was restarted under a screen. */
	public static void refreshSettings(Context context) {
		if (!isLoaded() && context != null) {
			loadSettings(context);
		}
	}

	/** The settings screen's result: its changes are stored, and the screen applies them (1999). */
	public static void onSettingsResult(Context context, android.content.Intent data) {
		save(context);
		sendMessage(1999);
	}

	public static void onMainPaused(Context context) {
		save(context);
	}

	/** The main screen is gone: its activity launcher goes with it. */
	public static void onMainDestroyed() {
		if (activityLauncher != null) {
			android.app.Activity owner = launcherOwner == null ? null : launcherOwner.get();
			if (owner == null || owner.isDestroyed()) {
				activityLauncher.close();
				activityLauncher = null;
				launcherOwner = null;
			}
		}
	}

	/** The tab state starts again with the next main screen (a re-created one restores it). */
	public static void afterMainDestroyed() {
		selectedTab = 0;
		listPosition = 0;
		listPositions.clear();
		mainActive = false;
	}

	public static void releaseResources() {
		closeNotice();
	}

	// Screen: full screen ("full_screen", getFullscreen) and keep-screen-on ("keep_screen").
	public static void applyScreenOptions(android.app.Activity screen) {
		if (screen == null || screen.getWindow() == null) {
			return;
		}
		if (getFullscreen()) {
			screen.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			screen.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/** The window loses the full-screen flags to some dialogs; they are set again on focus. */
	public static void onFocusRegained(android.app.Activity screen) {
		applyScreenOptions(screen);
	}

	/** Keeps the screen on while the layout shows, or lets it and the wake lock go. */
	public static void applyScreenState(android.app.Activity screen, android.os.PowerManager.WakeLock lock, android.view.View layout, app.util.FileType fileType, boolean viewer) {
		boolean keep = getInt(KEY_KEEP_SCREEN, 0) != 0;
		if (layout != null && layout.getKeepScreenOn() != keep) {
			layout.setKeepScreenOn(keep);
		}
		if (!keep && lock != null && lock.isHeld()) {
			lock.release();
		}
	}

	public static void updateWakeState(android.app.Activity screen, android.os.PowerManager.WakeLock lock, android.view.View layout, boolean userAction) {
		applyScreenState(screen, lock, layout, null, false);
	}

	public static void refreshLayoutState(android.app.Activity screen, android.os.PowerManager.WakeLock lock, android.view.View layout) {
		applyScreenState(screen, lock, layout, null, false);
	}

	// Storage access: all-files access (API 30+) or the read permission.
	public static StorageState storageState() {
		return storage;
	}

	public static boolean isStorageReady() {
		return storage.checked && storage.readable;
	}

	public static void checkStorageAccess(Context context) {
		storage.readable = hasStorageAccess(context);
		storage.checked = true;
	}

	/** Checks again only while the storage was not found readable. */
	public static void recheckStorage(Context context) {
		if (!isStorageReady()) {
			checkStorageAccess(context);
		}
	}

	private static boolean hasStorageAccess(Context context) {
		if (context == null) {
			return false;
		}
		if (android.os.Build.VERSION.SDK_INT >= 30 && android.os.Environment.isExternalStorageManager()) {
			return true;
		}
		return context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	// Tabs and lists
	public static boolean isSwipeEnabled() {
		return getBoolean(KEY_SWIPE_MENU_TAB, true);
	}

	public static boolean isListVisible() {
		return getBoolean(KEY_LIST_TOOLBAR, true);
	}

	public static boolean isStorageBarVisible() {
		return getBoolean(KEY_STORAGE_BAR, true);
	}

	public static void setStorageBarVisible(boolean visible) {
		put(KEY_STORAGE_BAR, visible);
	}

	public static TextSize viewMode() {
		return TextSize.fromValue(getInt(KEY_FILE_ICON_SIZE, TextSize.NORMAL.getValue()));
	}

	public static boolean isVolumeKeyPaging() {
		return getBoolean(KEY_FILE_VOL_KEY, false);
	}

	/**
	 * 1 exit, 2 up or else ask to exit, 3 as 2 but a double or held back exits, 4 nothing (a long
	 * press exits), 5 up or else exit, 6 nothing (a long press asks), 7 as 2, 0 ask to exit.
	 */
	public static int backKeyMode() {
		return getInt(KEY_BACK_KEY, 2);
	}

	public static boolean usesBluetooth() {
		return BLUETOOTH;
	}

	public static int listPositionOf(Context context, int tab) {
		Integer position = listPositions.get(tab);
		return position == null ? listPosition : position;
	}

	public static void saveListState(Context context, int tab, int position, String path) {
		listPositions.put(tab, position);
		currentList.path = path == null ? "" : path;
		currentList.position = position;
		lastListPath = currentList.path;
		if (tab == 0) {
			listPosition = position;
		}
	}

	// Opening files
	public static int startupOpenMode() {
		return getInt(KEY_OPEN_START, 1);
	}

	public static OpenAction nextOpenAction() {
		return OpenAction.fromCode(getInt(KEY_OPEN_NEXT, OpenAction.CONFIRM.getCode()));
	}

	public static boolean keepPendingFile() {
		return getBoolean(KEY_FILE_FOLDER_SAME, true);
	}

	/** The file opened last: the newest history record, or null. */
	public static app.util.CatalogEntry lastOpenedFile(Context context) {
		String[] history = getHistoryPaths(context, true);
		return history.length > 0 ? app.util.CatalogEntry.parse(history[0]) : null;
	}

	/** History records are stored as catalog entry records already, so they need no formatting. */
	public static boolean isLastFileFormatted() {
		return false;
	}

	/**
	 * The viewer a file opens in: the hint, unless it is AUTO; else by its kind (a FileType):
	 * images, TIFF, archives, PDF and documents in the image viewer, texts, HTML and EPUB in the
	 * text viewer; AUTO for the rest.
	 */
	public static DisplayType resolveDisplayType(Context context, String fileName, DisplayType hint) {
		if (hint != null && hint != DisplayType.AUTO) {
			return hint;
		}
		app.util.FileType fileType = app.util.FileType.fromPath(recordName(fileName));
		switch (fileType == null ? "" : fileType.name()) {
			case "IMAGE":
			case "TIFF":
			case "ZIP":
			case "PDF":
			case "DOC":
				return isImageViewerEnabled() ? DisplayType.IMAGE : DisplayType.AUTO;
			case "TEXT":
			case "HTML":
			case "EPUB":
				return isTextViewerEnabled() ? DisplayType.TEXT : DisplayType.AUTO;
			default:
				return DisplayType.AUTO;
		}
	}

	public static boolean openImageViewer(android.app.Activity screen, app.util.ActivityLauncher launcher, String file) {
		return openViewer(screen, launcher, "com.alvario.easyview.actViewImage", file);
	}

	public static boolean openTextViewer(android.app.Activity screen, app.util.ActivityLauncher launcher, String file) {
		return openViewer(screen, launcher, "app.reader.ReaderActivity", file);
	}

	/** Starts a viewer with the file record in its "file" extra, through the launcher when there is one. */
	private static boolean openViewer(android.app.Activity screen, app.util.ActivityLauncher launcher, String viewer, String file) {
		if (screen == null || file == null || file.isEmpty()) {
			return false;
		}
		android.content.Intent intent = new android.content.Intent();
		intent.setClassName(screen, viewer);
		intent.putExtra(app.util.UriPathResolver.EXTRA_FILE, file);
		if (launcher != null && launcher.launch(intent, result -> { })) {
			return true;
		}
		screen.startActivity(intent);
		return true;
	}

	/** The file that next/previous step from: the one opened from a list last, else the newest in the history. */
	private static String currentFileRecord() {
		if (openFileName != null && !openFileName.isEmpty()) {
			return openFileName;
		}
		String[] history = getHistoryPaths(null, true);
		return history.length > 0 ? history[0] : "";
	}

	public static boolean hasFileList() {
		return !recordName(currentFileRecord()).isEmpty();
	}

	/**
	 * The file after (forward) or before the current one in its folder, by name ignoring case;
	 * extensions (";"-separated, "" for all) limits the files counted, and wrap goes round at the
	 * ends. Null at an end, or when the current file is not a local file.
	 */
	public static app.util.CatalogEntry findAdjacentFile(Context context, boolean forward, String extensions, boolean wrap) {
		java.io.File current = new java.io.File(recordName(currentFileRecord()));
		java.io.File folder = current.getParentFile();
		java.io.File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return null;
		}
		java.util.List<String> names = new java.util.ArrayList<>();
		for (java.io.File file : files) {
			if (file.isFile() && !file.isHidden() && hasListedExtension(file.getName(), extensions)) {
				names.add(file.getAbsolutePath());
			}
		}
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		int index = names.indexOf(current.getAbsolutePath());
		if (index < 0) {
			return null;
		}
		int next = index + (forward ? 1 : -1);
		if (next < 0 || next >= names.size()) {
			if (!wrap || names.size() < 2) {
				return null;
			}
			next = (next + names.size()) % names.size();
		}
		return app.util.CatalogEntry.parse(names.get(next));
	}

	private static boolean hasListedExtension(String name, String extensions) {
		if (extensions == null || extensions.isEmpty()) {
			return true;
		}
		String lower = name.toLowerCase(java.util.Locale.ROOT);
		for (String ext : extensions.toLowerCase(java.util.Locale.ROOT).split("[;,]")) {
			String e = ext.trim();
			if (!e.isEmpty() && lower.endsWith(e.startsWith(".") ? e : "." + e)) {
				return true;
			}
		}
		return false;
	}

	/** Drops the history records of a file. */
	public static void removeHistory(Context context, String path, boolean persist) {
		dropRecords(KEY_HISTORY, recordName(path), false);
		if (persist && context != null) {
			save(context);
		}
	}

	/** Drops the bookmarks of a file, or of everything in a folder (isFile false). */
	public static void removeBookmark(Context context, String path, boolean isFile, boolean persist) {
		dropRecords(KEY_BOOKMARKS, recordName(path), !isFile);
		if (persist && context != null) {
			save(context);
		}
	}

	private static void dropRecords(String key, String name, boolean withChildren) {
		if (name.isEmpty()) {
			return;
		}
		String folder = name.endsWith("/") ? name : name + "/";
		StringBuilder kept = new StringBuilder();
		for (String record : splitRecords(getString(key, ""))) {
			String recordName = recordName(record);
			boolean drop = recordName.equalsIgnoreCase(name)
					|| (withChildren && recordName.toLowerCase(java.util.Locale.ROOT).startsWith(folder.toLowerCase(java.util.Locale.ROOT)));
			if (!drop) {
				if (kept.length() > 0) {
					kept.append('\n');
				}
				kept.append(record);
			}
		}
		put(key, kept.toString());
	}

	// Devices: the bar's server records, in bar order
	public static java.util.List<app.util.ServerInfo> devices() {
		String stored = getString(KEY_DEVICES, "");
		if (deviceRecords == null || !stored.equals(deviceSource)) {
			deviceRecords = new java.util.ArrayList<>();
			for (String record : splitRecords(stored)) {
				app.util.ServerInfo info = app.util.ServerInfo.parse(record);
				if (info != null) {
					deviceRecords.add(info);
				}
			}
			deviceSource = stored;
		}
		return deviceRecords;
	}

	/** Adds a server, or replaces the one of the same name; false for a server with no name. */
	public static boolean addDevice(Context context, app.util.ServerInfo server, boolean persist) {
		if (server == null || server.getName().isEmpty()) {
			return false;
		}
		java.util.List<app.util.ServerInfo> list = devices();
		int index = -1;
		for (int i = 0; i < list.size() && index < 0; i++) {
			if (list.get(i).getName().equals(server.getName())) {
				index = i;
			}
		}
		if (index >= 0) {
			list.set(index, server);
		} else {
			list.add(server);
		}
		if (persist) {
			saveDevices(context);
		}
		return true;
	}

	/** Drops the server of the same name; saveDevices stores the change. */
	public static void deleteDevice(Context context, app.util.ServerInfo server) {
		if (server == null) {
			return;
		}
		java.util.Iterator<app.util.ServerInfo> it = devices().iterator();
		while (it.hasNext()) {
			if (it.next().getName().equals(server.getName())) {
				it.remove();
			}
		}
	}

	public static void saveDevices(Context context) {
		StringBuilder stored = new StringBuilder();
		for (app.util.ServerInfo record : devices()) {
			if (stored.length() > 0) {
				stored.append('\n');
			}
			stored.append(record.toString());
		}
		deviceSource = stored.toString();
		put(KEY_DEVICES, deviceSource);
		if (context != null) {
			save(context);
		}
	}


	// File tasks: results of the storage manager's jobs
	public static boolean closeDownloadLayer(android.app.Activity screen) {
		return screen != null && hideLayer(screen.findViewById(com.alvario.easyview.image.R.id.layerDialog_Main));
	}

	/** The waiting view is the download layer. */
	public static void hideWaiting(android.app.Activity screen) {
		closeDownloadLayer(screen);
	}

	public static void finishFileTask(android.app.Activity screen) {
		hideWaiting(screen);
	}

	public static void finishCopyTask(android.app.Activity screen) {
		hideWaiting(screen);
	}

	public static void showTaskFailed(Context context) {
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_task_failed);
	}

	public static void showTaskCancelled(Context context) {
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_task_cancelled);
	}

	public static void showTaskPartial(Context context) {
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_task_partial);
	}

	public static void showTaskNoSpace(Context context) {
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_task_no_space);
	}

	public static void showCopyFailed(Context context) {
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_copy_failed);
	}

	public static void showCopyCancelled(Context context) {
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_copy_cancelled);
	}

	private static void showTaskMessage(Context context, int resId) {
		if (context != null) {
			android.widget.Toast.makeText(context, resId, android.widget.Toast.LENGTH_SHORT).show();
		}
	}

	/** After a move the moved file's pending folder jump is stale. */
	public static void resetMoveState(Context context) {
		pendingFile = "";
	}

	public static void resetCopyState(Context context) {
		targetFile = "";
	}

	public static void resetClipboard(Context context) {
		selectedPath = "";
	}

	private static boolean hideLayer(android.view.View view) {
		if (view == null || view.getVisibility() != android.view.View.VISIBLE) {
			return false;
		}
		view.setVisibility(android.view.View.GONE);
		return true;
	}

	// Notices: short messages shown while the main screen is up (2113 shows the newest, 2115 all)
	public static void clearNotice() {
		notices.clear();
		closeNotice();
	}

	public static void showNotice(Context context) {
		if (context == null || notices.isEmpty() || !running || !mainActive) {
			return;
		}
		closeNotice();
		noticeToast = android.widget.Toast.makeText(context, notices.get(notices.size() - 1), android.widget.Toast.LENGTH_LONG);
		noticeToast.show();
	}

	public static void closeNotice() {
		if (noticeToast != null) {
			noticeToast.cancel();
			noticeToast = null;
		}
	}

	public static void showNoticeList(Context context) {
		if (context == null || notices.isEmpty()) {
			return;
		}
		new android.app.AlertDialog.Builder(context)
				.setItems(notices.toArray(new String[0]), null)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** The house banner leads to the app's store page. */
	public static void openBannerLink(Context context) {
		if (context == null) {
			return;
		}
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
				android.net.Uri.parse("market://details?id=" + context.getPackageName()));
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			intent.setData(android.net.Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
			try {
				context.startActivity(intent);
			} catch (Exception ignored) {
			}
		}
	}
	//------------------------------------------------------------------
	// Sort and type filter
	//------------------------------------------------------------------
	// Keys: "view_file_sort" (the list sort key; the sort dialog's position is the same
	// arrViewFileSort position) and "file_ext_filter" (the file type filter of the lists: the
	// extensions shown, ";"-joined as ExtensionFilterDialog builds them; "" shows every file).
	private static final String KEY_FILE_EXT_FILTER = "file_ext_filter";

	public static int getViewFileSort() {
		return getInt(KEY_VIEW_FILE_SORT, 0);
	}

	public static void setViewFileSort(int position) {
		put(KEY_VIEW_FILE_SORT, position);
	}

	public static String getExtensionFilter() {
		return getString(KEY_FILE_EXT_FILTER, "");
	}

	public static void setExtensionFilter(String extensions) {
		put(KEY_FILE_EXT_FILTER, extensions == null ? "" : extensions);
	}
	//------------------------------------------------------------------
	// File operations
	//------------------------------------------------------------------
	/**
	 * A copy, move or delete has started (5031, 5061, 5071) or goes on (5033, 5063, 5073): the
	 * waiting layer, with its cancel button, shows until the result closes it; once cancelled it
	 * stays closed.
	 */
	public static void showFileTask(android.app.Activity screen) {
		if (screen == null || app.onedrive.FileCache.isCancelled()) {
			return;
		}
		android.view.View layer = screen.findViewById(com.alvario.easyview.image.R.id.layerDialog_Main);
		if (layer != null) {
			layer.setVisibility(android.view.View.VISIBLE);
		}
	}
	//------------------------------------------------------------------
	// Screens' life cycle, devices, media keys
	//------------------------------------------------------------------
	private static final String KEY_TEXT_BT_USE = "text_bt_use";
	private static final String KEY_IMAGE_BT_USE = "image_bt_use";
	/** The screen that resumed last. */
	private static android.app.Activity currentActivity;

	/** Loads the settings when a screen starts before the main screen did. */
	public static void initActivity(android.app.Activity activity) {
		if (!loaded) loadSettings(activity);
	}

	/** Full screen as the setting says. */
	public static void initWindow(android.app.Activity activity) {
		if (getFullscreen()) {
			activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	public static void onActivityResume(android.app.Activity activity) {
		currentActivity = activity;
	}

	public static void onActivityFocused(android.app.Activity activity) {
		currentActivity = activity;
	}

	/** A screen that goes to the background stores the settings. */
	public static void onActivityPause(android.app.Activity activity) {
		if (currentActivity == activity) currentActivity = null;
		save(activity);
	}

	public static boolean isTextBtUse() {
		return getBoolean(KEY_TEXT_BT_USE, false);
	}

	public static boolean isImageBtUse() {
		return getBoolean(KEY_IMAGE_BT_USE, false);
	}

	/** Media keys (Bluetooth buttons) are taken while a viewer uses them. */
	public static boolean isMediaSessionEnabled() {
		return isTextBtUse() || isImageBtUse();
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

	public static void applyDisplayMode(android.app.Activity activity, android.os.PowerManager.WakeLock wakeLock, android.view.View layout, app.util.FileType type) {
		initWindow(activity);
	}

	/** Stores a cloud account or server as a device. */
	public static boolean saveServer(Context context, app.util.ServerInfo server, boolean persist) {
		return addDevice(context, server, persist);
	}

	public static app.util.ServerInfo getServerInfo(Context context, String path) {
		return findServer(context, path);
	}

	public static java.util.List<app.util.ServerInfo> getServerList() {
		return devices();
	}

	public static app.util.ActivityLauncher getActivityLauncher() {
		return launchMode();
	}
	/** Two pages side by side in the viewers; isTwoPageMode, getTwoPageMode and kin share the key. */
	public static boolean isTwoPage() {
		return getBoolean("two_page", false);
	}

	/** The open book's state, as the reader left it. */
	public static boolean isMarkDirty() {
		return app.util.BookNavigator.isDirty();
	}

	public static boolean isClosed() {
		return app.util.BookNavigator.isClosed();
	}
}

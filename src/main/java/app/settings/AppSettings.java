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
		appContext = context.getApplicationContext();
		if (!getLanguageManager(context).getSavedLanguage().isEmpty()) {
			reloadLanguage();
		}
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
	// Purchase check: answers "not bought"; no stored setting, backup or start sets it
	//------------------------------------------------------------------
	/** The purchase state: there is no billing service here, so only a test's own call sets it. */
	private static boolean proPurchased = false;

	public static boolean isProPurchased() {
		return proPurchased;
	}

	/** For tests only: the app and a restore never call it. */
	static void setProPurchasedForTest(boolean purchased) {
		proPurchased = purchased;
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

	public static Handler getHandler() {
		return handler;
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

	// Settings screen (actOption): the option button ("button_position", Corner value;
	// "button_transparency" is getViewAlphaLevel's level), the navigation bar colour
	// ("soft_key_color", arrSoftKeyColor: 0 system, 1 black, 2 the theme's background) and the
	// language (LanguageManager keeps it as "app.lang", an arrLang code; "" is the system's).
	private static final String KEY_BUTTON_POSITION = "button_position";
	private static final String KEY_SOFT_KEY_COLOR = "soft_key_color";
	/** The app's context, for the language that applies to the whole app. */
	private static Context appContext;

	public static app.settings.Corner getButtonPosition() {
		return app.settings.Corner.fromValue(getInt(KEY_BUTTON_POSITION, app.settings.Corner.TOP_RIGHT.getValue()));
	}

	public static void setButtonPosition(app.settings.Corner value) {
		put(KEY_BUTTON_POSITION, value.getValue());
	}

	public static int getButtonTransparency() {
		return getInt(KEY_BUTTON_TRANSPARENCY, 2);
	}

	public static void setButtonTransparency(int value) {
		put(KEY_BUTTON_TRANSPARENCY, value);
	}

	public static int getSoftKeyColor() {
		return getInt(KEY_SOFT_KEY_COLOR, 0);
	}

	public static void setSoftKeyColor(int value) {
		put(KEY_SOFT_KEY_COLOR, value);
	}

	public static void applySoftKeyColor(android.app.Activity screen) {
		if (screen == null || screen.getWindow() == null) {
			return;
		}
		try {
			if (getSoftKeyColor() == 1) {
				screen.getWindow().setNavigationBarColor(android.graphics.Color.BLACK);
			} else if (getSoftKeyColor() == 2) {
				screen.getWindow().setNavigationBarColor(android.graphics.Color.parseColor(ThemeHelper.activeColors.backColor));
			}
		} catch (Exception ignored) {
		}
	}

	/** The theme chosen in the settings is applied to the main screen (as on its 1999 message). */
	public static void reloadTheme() {
		sendMessage(1999);
	}

	public static app.util.LanguageManager getLanguageManager(Context context) {
		return new app.util.LanguageManager(context, com.alvario.easyview.image.R.array.arrLang);
	}

	/** The language's name in itself, e.g. "English" for "en"; "" is the language in use. */
	public static String getLanguageName(Context context, String code) {
		if (code == null || code.isEmpty()) {
			code = java.util.Locale.getDefault().getLanguage();
		}
		java.util.Locale locale = new java.util.Locale(code);
		String name = locale.getDisplayLanguage(locale);
		return name.isEmpty() ? code : name.substring(0, 1).toUpperCase(locale) + name.substring(1);
	}

	public static void setLanguage(Context context, String code) {
		getLanguageManager(context).setLanguage(context, code == null ? "" : code);
	}

	/** The saved language becomes the app's: its strings are read in it from now on. */
	public static void reloadLanguage() {
		if (appContext == null) {
			return;
		}
		String code = getLanguageManager(appContext).getSavedLanguage();
		java.util.Locale locale = code.isEmpty() ? android.content.res.Resources.getSystem().getConfiguration().getLocales().get(0) : new java.util.Locale(code);
		java.util.Locale.setDefault(locale);
		android.content.res.Resources resources = appContext.getResources();
		android.content.res.Configuration config = new android.content.res.Configuration(resources.getConfiguration());
		config.setLocale(locale);
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}
	//------------------------------------------------------------------
	// Text
	//------------------------------------------------------------------
	/** "Show images in text" of the text viewer; isImageUse/getImgUse/isTextImageUse/setImgUse/setTextImageUse share this key. */
	private static final String KEY_TEXT_IMAGE_USE = "text_image_use";

	public static boolean isTextImageUse() {
		return getBoolean(KEY_TEXT_IMAGE_USE, true);
	}

	// The text reader (ReaderActivity). Keys, one per setting; the reader's several names for one
	// setting share its key: "font_size" (float), "line_space", "text_char_space",
	// "text_margin_width", "text_margin_top", "text_margin_bottom", "text_margin_split",
	// "text_font_scale" (percent), "text_font_type" (0 sans serif, 1 and 2 the asset fonts, 3 the
	// user font "text_user_font"; getFontType/getFontKind/getFontSourceType/setFontVariant/
	// setFontSourceType), "text_font_bold" (isBold/isFontBold/setFontStyleFlag), "text_font_shadow"
	// (getFontShadow/isFontShadow/isFontShadowOn/setFontEffectFlag), "text_text_color",
	// "text_back_color" (getBackColor/getBackColorName), "text_user_text_color",
	// "text_user_back_color", "back_image_res", "text_scroll_smooth", "text_page_prev_line",
	// "text_trim_left", "text_trim_right", "text_word_wrap" (SelectionUnit code), "text_indent",
	// "text_indent_size", "text_bidi_mode" (PageDirection code), "text_split_mode" (SplitMode code),
	// "text_split_line", "text_vert_mode" (ReadingDirection code; getVerticalMode/getVertMode/
	// isVerticalMode), "text_change_hanja", "text_change_japan", "text_arrange" (LineEditMode code;
	// getTextArrange/getTextArrangeType), "text_ruby_type" (TextFormat code), "text_ruby_use",
	// "text_unicode_decimal", "epub_link_use" (getLinkUse/isLinkUsed), "text_auto_scroll_time"
	// (ms; getAutoScrollTime/getAutoScrollMillis), "text_auto_scroll_type" (MoveUnit code),
	// "bright_use" (getBrightUse/isCustomBrightnessUsed, the settings screen's own brightness; the level is "brightness"), the back key's
	// close confirmation "file_close_confirm" (0 close, 1 ask), "text_menu_bar_color", "tts_speed"
	// (getTtsSpeed/getTtsRate), "tts_pitch", "tts_language", "tts_delay", "tts_max_length",
	// and the stop on a call is the settings screen's "tts_tel_stop".
	private static final String KEY_TEXT_FONT_SIZE = "font_size";
	private static final String KEY_TEXT_LINE_SPACE = "line_space";
	private static final String KEY_TEXT_CHAR_SPACE = "text_char_space";
	private static final String KEY_TEXT_MARGIN_WIDTH = "text_margin_width";
	private static final String KEY_TEXT_MARGIN_TOP = "text_margin_top";
	private static final String KEY_TEXT_MARGIN_BOTTOM = "text_margin_bottom";
	private static final String KEY_TEXT_MARGIN_SPLIT = "text_margin_split";
	private static final String KEY_TEXT_FONT_SCALE = "text_font_scale";
	private static final String KEY_TEXT_FONT_TYPE = "text_font_type";
	private static final String KEY_TEXT_USER_FONT = "text_user_font";
	private static final String KEY_TEXT_FONT_BOLD = "text_font_bold";
	private static final String KEY_TEXT_FONT_SHADOW = "text_font_shadow";
	private static final String KEY_TEXT_TEXT_COLOR = "text_text_color";
	private static final String KEY_TEXT_BACK_COLOR = "text_back_color";
	private static final String KEY_TEXT_USER_TEXT_COLOR = "text_user_text_color";
	private static final String KEY_TEXT_USER_BACK_COLOR = "text_user_back_color";
	private static final String KEY_BACK_IMAGE_RES = "back_image_res";
	private static final String KEY_TEXT_SCROLL_SMOOTH = "text_scroll_smooth";
	private static final String KEY_TEXT_PAGE_PREV_LINE = "text_page_prev_line";
	private static final String KEY_TEXT_TRIM_LEFT = "text_trim_left";
	private static final String KEY_TEXT_TRIM_RIGHT = "text_trim_right";
	private static final String KEY_TEXT_WORD_WRAP = "text_word_wrap";
	private static final String KEY_TEXT_INDENT = "text_indent";
	private static final String KEY_TEXT_INDENT_SIZE = "text_indent_size";
	private static final String KEY_TEXT_BIDI_MODE = "text_bidi_mode";
	private static final String KEY_TEXT_SPLIT_MODE = "text_split_mode";
	private static final String KEY_TEXT_SPLIT_LINE = "text_split_line";
	private static final String KEY_TEXT_VERT_MODE = "text_vert_mode";
	private static final String KEY_TEXT_CHANGE_HANJA = "text_change_hanja";
	private static final String KEY_TEXT_CHANGE_JAPAN = "text_change_japan";
	private static final String KEY_TEXT_ARRANGE = "text_arrange";
	private static final String KEY_TEXT_RUBY_TYPE = "text_ruby_type";
	private static final String KEY_TEXT_RUBY_USE = "text_ruby_use";
	private static final String KEY_TEXT_UNICODE_DECIMAL = "text_unicode_decimal";
	private static final String KEY_TEXT_AUTO_SCROLL_TIME = "text_auto_scroll_time";
	private static final String KEY_TEXT_AUTO_SCROLL_TYPE = "text_auto_scroll_type";
	private static final String KEY_TEXT_BRIGHT_USE = "bright_use";
	private static final String KEY_TEXT_MENU_BAR_COLOR = "text_menu_bar_color";
	private static final String KEY_TTS_SPEED = "tts_speed";
	private static final String KEY_TTS_PITCH = "tts_pitch";
	private static final String KEY_TTS_LANGUAGE = "tts_language";
	private static final String KEY_TTS_DELAY = "tts_delay";
	private static final String KEY_TTS_MAX_LENGTH = "tts_max_length";

	public static float getFontSize() { return getFloat(KEY_TEXT_FONT_SIZE, 10f); }
	public static void setFontSize(float size) { put(KEY_TEXT_FONT_SIZE, size); }
	public static int getLineSpace() { return getInt(KEY_TEXT_LINE_SPACE, 30); }
	public static void setLineSpace(int space) { put(KEY_TEXT_LINE_SPACE, space); }
	public static int getCharSpace() { return getInt(KEY_TEXT_CHAR_SPACE, 0); }
	public static void saveCharSpace(int space) { put(KEY_TEXT_CHAR_SPACE, space); }
	public static int getMarginWidth() { return getInt(KEY_TEXT_MARGIN_WIDTH, 10); }
	public static void saveMarginWidth(int margin) { put(KEY_TEXT_MARGIN_WIDTH, margin); }
	public static int getMarginTop() { return getInt(KEY_TEXT_MARGIN_TOP, 10); }
	public static void saveMarginTop(int margin) { put(KEY_TEXT_MARGIN_TOP, margin); }
	public static int getMarginBottom() { return getInt(KEY_TEXT_MARGIN_BOTTOM, 10); }
	public static void saveMarginBottom(int margin) { put(KEY_TEXT_MARGIN_BOTTOM, margin); }
	public static int getMarginSplit() { return getInt(KEY_TEXT_MARGIN_SPLIT, 20); }
	public static void saveMarginSplit(int margin) { put(KEY_TEXT_MARGIN_SPLIT, margin); }
	public static int getFontScale() { return getInt(KEY_TEXT_FONT_SCALE, 100); }
	public static void saveFontScale(int scale) { put(KEY_TEXT_FONT_SCALE, scale); }
	public static int getFontType() { return getInt(KEY_TEXT_FONT_TYPE, 0); }
	public static int getFontKind() { return getFontType(); }
	public static int getFontSourceType() { return getFontType(); }
	public static void setFontVariant(int type) { put(KEY_TEXT_FONT_TYPE, type); }
	public static void setFontSourceType(int type) { setFontVariant(type); }
	public static String getUserFontPath() { return getString(KEY_TEXT_USER_FONT, ""); }
	public static String getUserFontName() { return getUserFontPath(); }
	public static void setUserFontPath(String path) { put(KEY_TEXT_USER_FONT, path == null ? "" : path); }
	public static boolean isBold() { return getBoolean(KEY_TEXT_FONT_BOLD, false); }
	public static boolean isFontBold() { return isBold(); }
	public static void setFontStyleFlag(boolean bold) { put(KEY_TEXT_FONT_BOLD, bold); }
	public static boolean getFontShadow() { return getBoolean(KEY_TEXT_FONT_SHADOW, false); }
	public static boolean isFontShadow() { return getFontShadow(); }
	public static boolean isFontShadowOn() { return getFontShadow(); }
	public static void setFontEffectFlag(boolean shadow) { put(KEY_TEXT_FONT_SHADOW, shadow); }
	public static String getTextColor() { return getString(KEY_TEXT_TEXT_COLOR, "#FF000000"); }
	public static void setFontColor(String color) { put(KEY_TEXT_TEXT_COLOR, color); }
	public static String getBackColor() { return getString(KEY_TEXT_BACK_COLOR, "#FFFFFFFF"); }
	public static String getBackColorName() { return getBackColor(); }
	public static void setBackColor(String color) { put(KEY_TEXT_BACK_COLOR, color); }
	public static String getUserTextColor() { return getString(KEY_TEXT_USER_TEXT_COLOR, "#FF000000"); }
	public static String getUserBackColor() { return getString(KEY_TEXT_USER_BACK_COLOR, "#FFFFFFFF"); }
	public static int getBackImageRes() { return getInt(KEY_BACK_IMAGE_RES, 0); }
	public static void setBackImageRes(int res) { put(KEY_BACK_IMAGE_RES, res); }
	public static void setBackImageFile(String file) { put(KEY_BACK_IMAGE_FILE, file == null ? "" : file); }
	public static void setBackImageMode(com.alvario.easyview.ezview.BackgroundFit mode) { put(KEY_BACK_IMAGE_MODE, mode.getCode()); }
	public static void setBackImageAlpha(int alpha) { put(KEY_BACK_IMAGE_ALPHA, alpha); }
	public static void setBackImageBW(boolean bw) { put(KEY_BACK_IMAGE_BW, bw); }
	public static boolean getScrollSmooth() { return isTextScrollSmooth(); }
	public static boolean isScrollSmooth() { return getScrollSmooth(); }
	public static boolean getPagePrevLine() { return getBoolean(KEY_TEXT_PAGE_PREV_LINE, false); }
	public static boolean getTrimLeft() { return getBoolean(KEY_TEXT_TRIM_LEFT, false); }
	public static boolean isTrimLeft() { return getTrimLeft(); }
	public static void setTrimLeft(boolean trim) { put(KEY_TEXT_TRIM_LEFT, trim); }
	public static boolean getTrimRight() { return getBoolean(KEY_TEXT_TRIM_RIGHT, false); }
	public static boolean isTrimRight() { return getTrimRight(); }
	public static void setTrimRight(boolean trim) { put(KEY_TEXT_TRIM_RIGHT, trim); }
	public static com.alvario.easyview.ezview.SelectionUnit getWordWrapType() { return com.alvario.easyview.ezview.SelectionUnit.fromCode(getInt(KEY_TEXT_WORD_WRAP, 0)); }
	public static void setWordWrapType(com.alvario.easyview.ezview.SelectionUnit type) { put(KEY_TEXT_WORD_WRAP, type.getCode()); }
	public static boolean getIndent() { return getBoolean(KEY_TEXT_INDENT, false); }
	public static boolean isIndent() { return getIndent(); }
	public static void setIndent(boolean indent) { put(KEY_TEXT_INDENT, indent); }
	public static int getIndentSize() { return getInt(KEY_TEXT_INDENT_SIZE, 1); }
	public static void setIndentSize(int size) { put(KEY_TEXT_INDENT_SIZE, size); }
	public static com.alvario.easyview.ezview.PageDirection getBidiMode() { return com.alvario.easyview.ezview.PageDirection.fromCode(getInt(KEY_TEXT_BIDI_MODE, 0)); }
	public static void setBidiMode(com.alvario.easyview.ezview.PageDirection mode) { put(KEY_TEXT_BIDI_MODE, mode.getCode()); }
	public static com.alvario.easyview.ezview.SplitMode getSplitMode() { return com.alvario.easyview.ezview.SplitMode.fromCode(getInt(KEY_TEXT_SPLIT_MODE, 0)); }
	public static void setSplitMode(com.alvario.easyview.ezview.SplitMode mode) { put(KEY_TEXT_SPLIT_MODE, mode.getCode()); }
	public static boolean getSplitLine() { return getBoolean(KEY_TEXT_SPLIT_LINE, false); }
	public static boolean isSplitLine() { return getSplitLine(); }
	public static void setSplitLine(boolean line) { put(KEY_TEXT_SPLIT_LINE, line); }
	public static com.alvario.ezlib.text.ReadingDirection getVerticalMode() { return com.alvario.ezlib.text.ReadingDirection.fromCode(getInt(KEY_TEXT_VERT_MODE, 0)); }
	public static com.alvario.ezlib.text.ReadingDirection getVertMode() { return getVerticalMode(); }
	public static boolean isVerticalMode() { return getVerticalMode() != com.alvario.ezlib.text.ReadingDirection.AUTO && getVerticalMode() != com.alvario.ezlib.text.ReadingDirection.HORZ; }
	public static void setVerticalMode(com.alvario.ezlib.text.ReadingDirection mode) { put(KEY_TEXT_VERT_MODE, mode.getCode()); }
	public static boolean getChangeHanja() { return getBoolean(KEY_TEXT_CHANGE_HANJA, false); }
	public static boolean isHanjaChange() { return getChangeHanja(); }
	public static void setChangeHanja(boolean change) { put(KEY_TEXT_CHANGE_HANJA, change); }
	public static boolean getChangeJapan() { return getBoolean(KEY_TEXT_CHANGE_JAPAN, false); }
	public static boolean isJapanChange() { return getChangeJapan(); }
	public static void setChangeJapan(boolean change) { put(KEY_TEXT_CHANGE_JAPAN, change); }
	public static com.alvario.easyview.ezview.LineEditMode getTextArrangeType() { return com.alvario.easyview.ezview.LineEditMode.fromCode(getInt(KEY_TEXT_ARRANGE, 0)); }
	public static com.alvario.easyview.ezview.LineEditMode getTextArrange() { return getTextArrangeType(); }
	public static void setTextArrangeType(com.alvario.easyview.ezview.LineEditMode mode) { put(KEY_TEXT_ARRANGE, mode.getCode()); }
	public static com.alvario.easyview.ezview.TextFormat getRubyType() { return com.alvario.easyview.ezview.TextFormat.fromCode(getInt(KEY_TEXT_RUBY_TYPE, 0)); }
	public static void setRubyType(com.alvario.easyview.ezview.TextFormat type) { put(KEY_TEXT_RUBY_TYPE, type.getCode()); }
	public static boolean getRubyUse() { return getBoolean(KEY_TEXT_RUBY_USE, true); }
	public static boolean isRubyUse() { return getRubyUse(); }
	public static void setRubyUse(boolean use) { put(KEY_TEXT_RUBY_USE, use); }
	public static void setImgUse(boolean use) { put(KEY_TEXT_IMAGE_USE, use); }
	public static boolean getUnicodeDecimal() { return getBoolean(KEY_TEXT_UNICODE_DECIMAL, false); }
	public static boolean isUnicodeDecimal() { return getUnicodeDecimal(); }
	public static void setUnicodeDecimal(boolean use) { put(KEY_TEXT_UNICODE_DECIMAL, use); }
	public static boolean getLinkUse() { return isEpubLinkUse(); }
	public static boolean isLinkUsed() { return getLinkUse(); }
	public static int getAutoScrollTime() { return getInt(KEY_TEXT_AUTO_SCROLL_TIME, 20000); }
	public static int getAutoScrollMillis() { return getAutoScrollTime(); }
	public static void saveAutoScrollTime(int millis) { put(KEY_TEXT_AUTO_SCROLL_TIME, millis); }
	public static com.alvario.easyview.ezview.MoveUnit getAutoScrollType() { return com.alvario.easyview.ezview.MoveUnit.fromCode(getInt(KEY_TEXT_AUTO_SCROLL_TYPE, com.alvario.easyview.ezview.MoveUnit.LINE.getCode())); }
	public static com.alvario.easyview.ezview.MoveUnit getAutoScrollTypeSetting() { return getAutoScrollType(); }
	public static void saveAutoScrollType(com.alvario.easyview.ezview.MoveUnit type) { put(KEY_TEXT_AUTO_SCROLL_TYPE, type.getCode()); }
	public static int getBackKeyMode() { return getFileCloseConfirm(); }
	public static String getMenuBarColor() { return getString(KEY_TEXT_MENU_BAR_COLOR, "#FF303030"); }
	public static int getTtsSpeed() { return getInt(KEY_TTS_SPEED, 100); }
	public static int getTtsRate() { return getTtsSpeed(); }
	public static void setTtsSpeed(int speed) { put(KEY_TTS_SPEED, speed); }
	public static int getTtsPitch() { return getInt(KEY_TTS_PITCH, 100); }
	public static void setTtsPitch(int pitch) { put(KEY_TTS_PITCH, pitch); }
	public static String getTtsLanguage() { return getString(KEY_TTS_LANGUAGE, ""); }
	public static void setTtsLanguage(String language) { put(KEY_TTS_LANGUAGE, language == null ? "" : language); }
	public static String getDefaultTtsLanguage() { return java.util.Locale.getDefault().getLanguage(); }
	// The pause between read pieces (ms) is what the option dialog saves with setTtsMaxLength.
	public static int getTtsDelayTime() { return getTtsMaxLength(); }
	public static int getTtsMaxLength() { return getInt(KEY_TTS_MAX_LENGTH, 200); }
	public static void setTtsMaxLength(int length) { put(KEY_TTS_MAX_LENGTH, length); }
	public static boolean isStopOnCall() { return isTtsTelStop(); }
	public static void setStopOnCall(boolean stop) { setTtsTelStop(stop); }
	public static void setTtsAutoStop(com.alvario.easyview.ezview.SleepTimer timer) { put("tts_auto_stop", timer.getCode()); }

	/** Custom brightness of the reader: off by default; the level is 0..100. */
	public static boolean getBrightUse() { return getBoolean(KEY_TEXT_BRIGHT_USE, false); }
	public static boolean isCustomBrightnessUsed() { return getBrightUse(); }
	public static void saveBrightness(Context context) { if (context != null) save(context); }

	// Viewer gestures and state (ReaderView, ViewController): "text_zoom_vert", "text_zoom_horz"
	// (pinch hooks on), "gesture_bright" (three-finger brightness swipe), the own brightness
	// ("bright_use"/"brightness", below), "text_page_ani" (TransitionType value),
	// "reset_mode" (ResetMode value), "cache_age" (hours a cached page is kept),
	// "use_container_path" (a saved entry is reopened by its container path).
	public static String lastFileName = "";
	public static String lastOpenedEntry = "";
	public static String lastViewedEntry = "";
	public static String lastLoadedEntry = "";

	public static boolean isPinchZoomInEnabled() {
		return isTextZoomVert();
	}

	public static boolean isPinchZoomOutEnabled() {
		return isTextZoomHorz();
	}

	public static boolean isGestureBrightnessEnabled() {
		return getBoolean("gesture_bright", false);
	}

	public static boolean isBrightnessCustom() {
		return isBrightUse();
	}

	public static void setBrightnessCustom(Context context, boolean custom) {
		setBrightUse(context, custom);
	}

	/** Sets the window's brightness to the custom value, or back to the system's. */
	public static void applyBrightness(Context context) {
		if (context instanceof android.app.Activity) {
			applyBrightness((android.app.Activity) context);
		}
	}

	public static TransitionType getPageTransition() {
		return getTextPageAni();
	}

	public static void startAnimation(android.view.View view, int animationRes) {
		view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animationRes));
	}

	public static ResetMode getResetMode() {
		return ResetMode.fromValue(getInt("reset_mode", ResetMode.KEEP.getValue()));
	}

	public static long getCacheAgeSetting() {
		return getLong("cache_age", 24L);
	}

	public static boolean useContainerPath() {
		return getBoolean("use_container_path", false);
	}

	/** The tap zone of the event (thirds of the view) mapped to its action by getTouchAction. */
	public static com.alvario.easyview.ezview.ViewAction getTouchAction(app.util.FileType fileType, com.alvario.easyview.ezview.TapGesture gesture, int width, int height, android.view.MotionEvent event) {
		int column = width > 0 ? Math.min(2, Math.max(0, (int) (event.getX() * 3 / width))) : 1;
		int row = height > 0 ? Math.min(2, Math.max(0, (int) (event.getY() * 3 / height))) : 1;
		return com.alvario.easyview.ezview.ViewAction.fromCode(getTouchAction(fileType, gesture, column, row));
	}

	/** Puts the file's record first in the history, in place of its older record. */
	public static void addHistoryFile(Context context, String entry, boolean persist, boolean keepOld) {
		String name = recordName(entry);
		if (name.isEmpty()) {
			return;
		}
		if (!keepOld) {
			dropRecords(KEY_HISTORY, name, false);
		}
		String rest = getString(KEY_HISTORY, "");
		String[] records = splitRecords(rest.isEmpty() ? entry : entry + "\n" + rest);
		// The settings screen's "history_max": the newest that many stay (keepOld keeps the older ones too).
		put(KEY_HISTORY, String.join("\n", java.util.Arrays.copyOf(records, keepOld ? records.length : Math.min(records.length, getInt(KEY_HISTORY_MAX, 100)))));
		if (persist && context != null) {
			save(context);
		}
	}

	// Text view (TEzViewText): the tap zones are the settings screen's "text_page_move" (and the image
	// viewer's, getTouchMode, "image_page_move"; PageAnimation codes), "epub_link_use",
	// "text_touch_reverse", "external_viewer", "hanja_mode" (HanjaMode code), "font_size" and "line_space"
	// (saved by a pinch); the previous/next file is "open_next" and page turns by dragging are the
	// settings screen's "text_drag_page" (vertical) and "text_page_horz" (horizontal). The statics
	// hold the loader's state.
	public static String statusText = "";
	public static String currentFileName = "";
	public static String missingFileName = "";
	public static String lastOpenedPath = "";
	public static boolean longPressWordSelect = false;

	public static int getTouchMode() {
		return getImagePageMove();
	}

	public static boolean isLinkEnabled() {
		return isEpubLinkUse();
	}

	public static boolean isBidiEnabled() {
		return isTextTouchReverse();
	}

	public static boolean isExternalViewerEnabled() {
		return getBoolean("external_viewer", false);
	}

	public static com.alvario.easyview.ezview.HanjaMode getHanjaMode() {
		return com.alvario.easyview.ezview.HanjaMode.fromCode(getInt("hanja_mode", 0));
	}

	public static void saveFontSize(float size) {
		put("font_size", size);
	}

	public static void saveLineSpace(int space) {
		put("line_space", space);
	}

	public static OpenAction getOpenAction() {
		return getOpenNext();
	}

	public static boolean isVertDragEnabled() {
		return isTextDragPage();
	}

	public static boolean isHorzDragEnabled() {
		return isTextPageHorz();
	}

	/** HTML (and with withEpub, EPUB) content is parsed as markup. */
	public static boolean isMarkupFile(String path, boolean withEpub) {
		app.util.FileType type = app.util.FileType.fromFileName(path);
		return type == app.util.FileType.HTML || (withEpub && type == app.util.FileType.EPUB);
	}

	/** Keeps the entry (its page and position) as the file's history record. */
	public static void saveEntry(Context context, app.util.CatalogEntry entry) {
		if (entry != null) {
			addHistoryFile(context, entry.toString(), false, false);
		}
	}

	public static void showOpenError(android.app.Activity activity) {
		if (activity != null) {
			android.widget.Toast.makeText(activity, com.alvario.easyview.image.R.string.msg_file_open_error, android.widget.Toast.LENGTH_SHORT).show();
		}
	}

	/** Moves the file's newest bookmark to the given position; false when it has none. */
	public static boolean updateBookmark(com.alvario.easyview.ezview.ReaderView view, int position) {
		String name = recordName(view.getFileName());
		String[] records = splitRecords(getString(KEY_BOOKMARKS, ""));
		for (int i = 0; i < records.length; i++) {
			app.util.CatalogEntry entry = app.util.CatalogEntry.parse(records[i]);
			if (entry != null && recordName(records[i]).equalsIgnoreCase(name)) {
				records[i] = entry.setPage(position).toString();
				put(KEY_BOOKMARKS, String.join("\n", records));
				return true;
			}
		}
		return false;
	}

	/** The next (or previous) text file by name in the file's folder, as an entry; "" at the end. */
	public static String findNextFile(Context context, String current, boolean wrap) {
		return findAdjacentText(current, true);
	}

	public static String findPrevFile(Context context, String current, boolean wrap) {
		return findAdjacentText(current, false);
	}

	private static String findAdjacentText(String current, boolean next) {
		app.util.CatalogEntry entry = app.util.CatalogEntry.parse(current);
		if (entry == null) {
			return "";
		}
		java.io.File file = new java.io.File(entry.getName());
		java.io.File[] files = file.getParentFile() == null ? null : file.getParentFile().listFiles();
		if (files == null) {
			return "";
		}
		java.util.List<String> names = new java.util.ArrayList<>();
		for (java.io.File f : files) {
			if (f.isFile() && app.util.FileUtils.hasExtension(f.getName(), app.util.FileExtensions.getTextAndHtmlExtensions())) {
				names.add(f.getAbsolutePath());
			}
		}
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		int index = names.indexOf(file.getAbsolutePath()) + (next ? 1 : -1);
		if (names.indexOf(file.getAbsolutePath()) < 0 || index < 0 || index >= names.size()) {
			return "";
		}
		app.util.CatalogEntry found = app.util.CatalogEntry.parse(names.get(index));
		return found == null ? "" : found.toString();
	}

	/** The newest history record of the entry's file, or null. */
	public static app.util.CatalogEntry findSavedEntry(Context context, app.util.CatalogEntry entry) {
		if (entry == null) {
			return null;
		}
		String name = recordName(entry.toString());
		for (String record : splitRecords(getString(KEY_HISTORY, ""))) {
			if (recordName(record).equalsIgnoreCase(name)) {
				return app.util.CatalogEntry.parse(record);
			}
		}
		return null;
	}

	// Text viewer options (settings screen). Keys: "epub_font_use", "epub_link_use",
	// "text_bt_keep_connect", the buttons "text_bt_play_pause", "text_bt_prev", "text_bt_next",
	// "text_vol_key_up", "text_vol_key_down" (ReadAction values, arrBT_ButtonType; the reader's
	// media and volume key actions), "text_back_key" (FindCloseAction code, arrBackKey_Viewer),
	// "text_touch_reverse", "text_scroll_smooth", "text_page_prev_line", "text_drag_page",
	// "text_page_horz", "text_zoom_vert", "text_zoom_horz", "text_screen_rotate" (arrScreenRotate),
	// "text_page_ani" (TransitionType) and "text_page_move" (PageAnimation code, arrTextView_PageMove).
	public static boolean isEpubFontUse() {
		return getBoolean("epub_font_use", true);
	}

	public static void setEpubFontUse(boolean value) {
		put("epub_font_use", value);
	}

	public static boolean isEpubLinkUse() {
		return getBoolean("epub_link_use", true);
	}

	public static void setEpubLinkUse(boolean value) {
		put("epub_link_use", value);
	}

	public static void setTextImageUse(boolean value) {
		put(KEY_TEXT_IMAGE_USE, value);
	}

	public static boolean isTextBtKeepConnect() {
		return getBoolean("text_bt_keep_connect", false);
	}

	public static void setTextBtKeepConnect(boolean value) {
		put("text_bt_keep_connect", value);
	}

	public static ReadAction getTextBtPlayPause() {
		return ReadAction.fromValue(getInt("text_bt_play_pause", ReadAction.TTS.getValue()));
	}

	public static void setTextBtPlayPause(ReadAction value) {
		put("text_bt_play_pause", value.getValue());
	}

	public static ReadAction getTextBtPrev() {
		return ReadAction.fromValue(getInt("text_bt_prev", ReadAction.PAGE_PREV.getValue()));
	}

	public static void setTextBtPrev(ReadAction value) {
		put("text_bt_prev", value.getValue());
	}

	public static ReadAction getTextBtNext() {
		return ReadAction.fromValue(getInt("text_bt_next", ReadAction.PAGE_NEXT.getValue()));
	}

	public static void setTextBtNext(ReadAction value) {
		put("text_bt_next", value.getValue());
	}

	public static ReadAction getTextVolKeyUp() {
		return ReadAction.fromValue(getInt("text_vol_key_up", ReadAction.PAGE_PREV.getValue()));
	}

	public static void setTextVolKeyUp(ReadAction value) {
		put("text_vol_key_up", value.getValue());
	}

	public static ReadAction getTextVolKeyDown() {
		return ReadAction.fromValue(getInt("text_vol_key_down", ReadAction.PAGE_NEXT.getValue()));
	}

	public static void setTextVolKeyDown(ReadAction value) {
		put("text_vol_key_down", value.getValue());
	}

	public static com.alvario.easyview.ezview.FindCloseAction getTextBackKey() {
		return com.alvario.easyview.ezview.FindCloseAction.fromCode(getInt("text_back_key", com.alvario.easyview.ezview.FindCloseAction.CLOSE.getCode()));
	}

	public static void setTextBackKey(com.alvario.easyview.ezview.FindCloseAction value) {
		put("text_back_key", value.getCode());
	}

	public static boolean isTextTouchReverse() {
		return getBoolean("text_touch_reverse", false);
	}

	public static void setTextTouchReverse(boolean value) {
		put("text_touch_reverse", value);
	}

	public static boolean isTextScrollSmooth() {
		return getBoolean("text_scroll_smooth", true);
	}

	public static void setTextScrollSmooth(boolean value) {
		put("text_scroll_smooth", value);
	}

	public static boolean isTextPagePrevLine() {
		return getBoolean("text_page_prev_line", false);
	}

	public static void setTextPagePrevLine(boolean value) {
		put("text_page_prev_line", value);
	}

	public static boolean isTextDragPage() {
		return getBoolean("text_drag_page", false);
	}

	public static void setTextDragPage(boolean value) {
		put("text_drag_page", value);
	}

	public static boolean isTextPageHorz() {
		return getBoolean("text_page_horz", false);
	}

	public static void setTextPageHorz(boolean value) {
		put("text_page_horz", value);
	}

	public static boolean isTextZoomVert() {
		return getBoolean("text_zoom_vert", true);
	}

	public static void setTextZoomVert(boolean value) {
		put("text_zoom_vert", value);
	}

	public static boolean isTextZoomHorz() {
		return getBoolean("text_zoom_horz", true);
	}

	public static void setTextZoomHorz(boolean value) {
		put("text_zoom_horz", value);
	}

	public static int getTextScreenRotate() {
		return getInt("text_screen_rotate", 0);
	}

	public static void setTextScreenRotate(int value) {
		put("text_screen_rotate", value);
	}

	public static TransitionType getTextPageAni() {
		return TransitionType.fromValue(getInt("text_page_ani", TransitionType.NONE.getValue()));
	}

	public static void setTextPageAni(TransitionType value) {
		put("text_page_ani", value.getValue());
	}

	public static int getTextPageMove() {
		return getInt("text_page_move", 7);
	}

	public static void setTextPageMove(int value) {
		put("text_page_move", value);
	}

	/** "read_done": what the viewers do at the end of a file (ReadAction value, arrReadDone). */
	public static ReadAction getReadDone() {
		return ReadAction.fromValue(getInt("read_done", ReadAction.NONE.getValue()));
	}

	public static void setReadDone(ReadAction value) {
		put("read_done", value.getValue());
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

	public static String getInitPath(Context context) {
		return getStartPath();
	}

	/** The settings screen hands the folder as a catalog entry record; the folder itself is kept. */
	public static void setInitPath(Context context, String path) {
		app.util.CatalogEntry entry = app.util.CatalogEntry.parse(path);
		put(KEY_INIT_PATH, entry == null ? "" : entry.getName());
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
	public static boolean isTitleBattery() {
		return getBoolean("title_battery", true);
	}

	public static void setShowBattery(boolean value) {
		put("title_battery", value);
	}

	public static boolean isTitleTime() {
		return getBoolean("title_time", true);
	}

	public static void setShowTime(boolean value) {
		put("title_time", value);
	}

	public static boolean isTitleFile() {
		return getBoolean("title_file_name", true);
	}

	public static void setShowFileInfo(boolean value) {
		put("title_file_name", value);
	}

	public static boolean isTitleTimeUsage() {
		return getBoolean("title_time_used", false);
	}

	public static void setShowTimeUsage(boolean value) {
		put("title_time_used", value);
	}

	public static void setShowTitleBar(boolean value) {
		put("title_bar_show", value);
	}

	public static void setShowPageInfo(boolean value) {
		put("title_overlay", value);
	}

	public static void setShowBottomBtn(boolean value) {
		put("title_bottom", value);
	}

	public static void setBackupFlags(DisplayFlags flags) {
		boolean[] values = {flags.visible, flags.enabled, flags.anchored, flags.persistent, flags.animated,
				flags.focusable, flags.interactive, flags.locked};
		for (int i = 0; i < values.length; i++) {
			put(BACKUP_GROUP_KEYS[i], values[i]);
		}
	}

	public static java.util.List<java.io.File> getBackupFiles(Context context) {
		return getConfigBackupFiles(context);
	}

	/**
	 * The backup group of a setting, in DisplayFlags order: 1 text viewer, 2 image viewer,
	 * 3 history, 4 favourites, 5 bookmarks, 6 devices, else 0 the app's own settings. (The devices
	 * keep no passwords of their own here, so group 7 holds none.)
	 */
	private static int backupGroup(String key) {
		if (key.equals(KEY_HISTORY)) return 3;
		if (key.equals(KEY_FAVORITE_FILES)) return 4;
		if (key.equals(KEY_BOOKMARKS)) return 5;
		if (key.equals(KEY_DEVICES)) return 6;
		if (key.startsWith("text_") || key.startsWith("tts_") || key.startsWith("epub_") || key.startsWith("touch_TEXT_")) return 1;
		if (key.startsWith("image_") || key.startsWith("touch_IMAGE_")) return 2;
		return 0;
	}

	private static boolean isGroupChosen(DisplayFlags flags, int group) {
		boolean[] values = {flags.visible, flags.enabled, flags.anchored, flags.persistent, flags.animated,
				flags.focusable, flags.interactive, flags.locked};
		return values[group];
	}

	/**
	 * Writes the settings of the groups chosen last (getBackupFlags) to the file: one line a
	 * setting, "key TAB type TAB value", type b/i/l/f/s, the value escaped as encodeMemo does.
	 */
	public static boolean backupConfig(Context context, String path) {
		DisplayFlags flags = getBackupFlags();
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, Object> entry : new java.util.TreeMap<>(values).entrySet()) {
			Object value = entry.getValue();
			if (value == null || !isGroupChosen(flags, backupGroup(entry.getKey()))) {
				continue;
			}
			String type = value instanceof Boolean ? "b" : value instanceof Integer ? "i" : value instanceof Long ? "l" : value instanceof Float ? "f" : "s";
			text.append(entry.getKey()).append('\t').append(type).append('\t').append(encodeMemo(value.toString())).append('\n');
		}
		try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
			out.write(text.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Restores the chosen groups from a backup file: each chosen group takes the backup's
	 * settings in place of its own. With persist the result is saved at once.
	 */
	public static boolean restoreConfig(Context context, String path, boolean persist, DisplayFlags flags) {
		java.util.List<String> lines;
		try {
			lines = java.nio.file.Files.readAllLines(new java.io.File(path).toPath(), java.nio.charset.StandardCharsets.UTF_8);
		} catch (Exception e) {
			return false;
		}
		java.util.Iterator<String> keys = values.keySet().iterator();
		while (keys.hasNext()) {
			if (isGroupChosen(flags, backupGroup(keys.next()))) {
				keys.remove();
			}
		}
		for (String line : lines) {
			String[] parts = line.split("\t", 3);
			if (parts.length < 3 || !isGroupChosen(flags, backupGroup(parts[0]))) {
				continue;
			}
			String text = decodeMemo(parts[2]);
			try {
				switch (parts[1]) {
					case "b": put(parts[0], Boolean.parseBoolean(text)); break;
					case "i": put(parts[0], Integer.parseInt(text)); break;
					case "l": put(parts[0], Long.parseLong(text)); break;
					case "f": put(parts[0], Float.parseFloat(text)); break;
					default: put(parts[0], text); break;
				}
			} catch (NumberFormatException ignored) {
			}
		}
		deviceRecords = null;
		if (persist) {
			save(context);
		}
		return true;
	}

	// Read aloud options of the settings screen: "tts_tel_stop" (stop on a call), "tts_noti" (the
	// notification) and "tts_ignore_char" (IgnoreCharMode value, arrTTS_IgnoreChar).
	public static boolean isTtsLangSelect() {
		return getBoolean("tts_lang_select", true);
	}

	public static void setTtsLangSelect(boolean value) {
		put("tts_lang_select", value);
	}

	public static boolean isTtsTelStop() {
		return getBoolean("tts_tel_stop", true);
	}

	public static void setTtsTelStop(boolean value) {
		put("tts_tel_stop", value);
	}

	public static boolean isTtsNoti() {
		return getBoolean("tts_noti", true);
	}

	public static void setTtsNoti(boolean value) {
		put("tts_noti", value);
	}

	public static com.alvario.easyview.ezview.IgnoreCharMode getTtsIgnoreChar() {
		return com.alvario.easyview.ezview.IgnoreCharMode.fromValue(getInt("tts_ignore_char", com.alvario.easyview.ezview.IgnoreCharMode.NONE.getValue()));
	}

	public static void setTtsIgnoreChar(com.alvario.easyview.ezview.IgnoreCharMode value) {
		put("tts_ignore_char", value.getValue());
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

	/** The arrFullScreen position: 0 off, 1 no status bar, 2 also no navigation bar, 3-4 into the cutout. */
	public static int getFullScreen() {
		return getInt(KEY_FULL_SCREEN, 0);
	}

	public static void setFullScreen(Context context, int position, boolean apply) {
		put(KEY_FULL_SCREEN, position);
		if (apply && context instanceof android.app.Activity) {
			initWindow((android.app.Activity) context);
		}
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
		return getCacheLifetime(getCacheTime());
	}

	/** The lifetime in ms of a CacheRetention value (the list or the download cache); 0 for KEEP. */
	public static long getCacheLifetime(CacheRetention retention) {
		final long day = 24L * 60 * 60 * 1000;
		switch (retention) {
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

	/** "cache_time_down": the CacheRetention value of the downloaded files. */
	private static final String KEY_CACHE_TIME_DOWN = "cache_time_down";
	/** The file on the clipboard of a copy or move (a catalog entry record), "" when none. */
	public static String copyFilePath = "";

	public static CacheRetention getCacheTime() {
		return CacheRetention.fromValue(getInt(KEY_CACHE_TIME, CacheRetention.AUTO.getValue()));
	}

	public static void setCacheTime(CacheRetention value) {
		put(KEY_CACHE_TIME, value.getValue());
	}

	public static CacheRetention getCacheTimeDown() {
		return CacheRetention.fromValue(getInt(KEY_CACHE_TIME_DOWN, CacheRetention.AUTO.getValue()));
	}

	public static void setCacheTimeDown(CacheRetention value) {
		put(KEY_CACHE_TIME_DOWN, value.getValue());
	}

	public static int getFileOverWrite() {
		return getInt(KEY_FILE_OVERWRITE, 0);
	}

	public static void setFileOverWrite(int value) {
		put(KEY_FILE_OVERWRITE, value);
	}

	public static boolean isNetworkListWifi() {
		return getBoolean(KEY_NETWORK_LIST_WIFI, false);
	}

	public static void setNetworkListWifi(boolean value) {
		put(KEY_NETWORK_LIST_WIFI, value);
	}

	public static boolean isNetworkDownWifi() {
		return getBoolean(KEY_NETWORK_DOWN_WIFI, false);
	}

	public static void setNetworkDownWifi(boolean value) {
		put(KEY_NETWORK_DOWN_WIFI, value);
	}

	public static boolean isNetworkFileDownAll() {
		return getBoolean(KEY_NETWORK_FILE_DOWN_ALL, false);
	}

	public static void setNetworkFileDownAll(boolean value) {
		put(KEY_NETWORK_FILE_DOWN_ALL, value);
	}

	public static ListMode getZipFileFolder() {
		return ListMode.fromValue(getInt(KEY_ZIP_FILE_FOLDER, ListMode.OPEN.getValue()));
	}

	public static void setZipFileFolder(ListMode value) {
		put(KEY_ZIP_FILE_FOLDER, value.getValue());
	}

	/**
	 * Deletes the files under the folder (and its subfolders with recurse), except
	 * FileUtils.protectedPath; returns the bytes freed.
	 */
	public static long deleteFolderFiles(Context context, String folder, boolean recurse) {
		java.io.File[] files = folder == null || folder.isEmpty() ? null : new java.io.File(folder).listFiles();
		long freed = 0;
		if (files == null) {
			return 0;
		}
		for (java.io.File file : files) {
			if (file.isDirectory()) {
				freed += recurse ? deleteFolderFiles(context, file.getAbsolutePath(), true) : 0;
			} else if (!file.getAbsolutePath().equals(app.util.FileUtils.protectedPath)) {
				long size = file.length();
				if (file.delete()) {
					freed += size;
				}
			}
		}
		return freed;
	}

	/** Asks for access to all files (API 30+), else for the storage permissions. */
	public static void requestStorageFolder(android.app.Activity screen, String path) {
		if (screen == null) {
			return;
		}
		try {
			if (android.os.Build.VERSION.SDK_INT >= 30) {
				screen.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
						android.net.Uri.parse("package:" + screen.getPackageName())));
			} else {
				screen.requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		} catch (Exception ignored) {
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

	// File list options of the settings screen: "file_highlight", "file_highlight_old",
	// "file_highlight_done" (new, being read and read files coloured), "file_sort_ai" (natural
	// number order), "file_icon_type", "folder_icon_type" (FileIconType/FolderIconType values),
	// "show_epub_info", "file_save_pos_never", "file_share_pos", "file_close_confirm"
	// (arrFileClose), "show_process_msg", "mode_reader" and "history_max" (the history's length).
	private static final String KEY_HISTORY_MAX = "history_max";

	public static int getMenuTabStart() {
		return getInt(KEY_MENU_TAB_START, 0);
	}

	public static void setMenuTabStart(int value) {
		put(KEY_MENU_TAB_START, value);
	}

	public static int getModeBW() {
		return getInt(KEY_MODE_BW, 0);
	}

	public static void setModeBW(int value) {
		put(KEY_MODE_BW, value);
	}

	public static boolean isGestureList() {
		return getBoolean(KEY_GESTURE_LIST, true);
	}

	public static void setGestureList(boolean value) {
		put(KEY_GESTURE_LIST, value);
	}

	public static TransitionType getFileAni() {
		return TransitionType.fromValue(getInt(KEY_FILE_ANI, TransitionType.NONE.getValue()));
	}

	public static void setFileAni(TransitionType value) {
		put(KEY_FILE_ANI, value.getValue());
	}

	public static boolean isFileHighLight() {
		return getBoolean("file_highlight", true);
	}

	public static void setFileHighLight(boolean value) {
		put("file_highlight", value);
	}

	public static boolean isFileHighLightOld() {
		return getBoolean("file_highlight_old", true);
	}

	public static void setFileHighLightOld(boolean value) {
		put("file_highlight_old", value);
	}

	public static boolean isFileHighLightDone() {
		return getBoolean("file_highlight_done", true);
	}

	public static void setFileHighLightDone(boolean value) {
		put("file_highlight_done", value);
	}

	public static boolean isFileSortAI() {
		return getBoolean("file_sort_ai", true);
	}

	public static void setFileSortAI(boolean value) {
		put("file_sort_ai", value);
	}

	public static FileIconType getFileIconType() {
		return FileIconType.fromValue(getInt("file_icon_type", FileIconType.ICON.getValue()));
	}

	public static void setFileIconType(FileIconType value) {
		put("file_icon_type", value.getValue());
	}

	public static FolderIconType getFolderIconType() {
		return FolderIconType.fromValue(getInt("folder_icon_type", FolderIconType.FOLDER.getValue()));
	}

	public static void setFolderIconType(FolderIconType value) {
		put("folder_icon_type", value.getValue());
	}

	public static boolean isShowEpubInfo() {
		return getBoolean("show_epub_info", true);
	}

	public static void setShowEpubInfo(boolean value) {
		put("show_epub_info", value);
	}

	public static boolean isFileSavePosNever() {
		return getBoolean("file_save_pos_never", false);
	}

	public static void setFileSavePosNever(boolean value) {
		put("file_save_pos_never", value);
	}

	public static boolean isFileSharePos() {
		return getBoolean("file_share_pos", false);
	}

	public static void setFileSharePos(boolean value) {
		put("file_share_pos", value);
	}

	public static int getFileCloseConfirm() {
		return getInt("file_close_confirm", 0);
	}

	public static void setFileCloseConfirm(int value) {
		put("file_close_confirm", value);
	}

	public static boolean isShowProcessMsg() {
		return getBoolean("show_process_msg", true);
	}

	public static void setShowProcessMsg(boolean value) {
		put("show_process_msg", value);
	}

	public static boolean isModeReader() {
		return getBoolean("mode_reader", false);
	}

	public static void setModeReader(boolean value) {
		put("mode_reader", value);
	}

	public static void showHistoryMax(Context context, android.view.View view) {
		if (view instanceof android.widget.TextView) {
			((android.widget.TextView) view).setText(String.valueOf(getInt(KEY_HISTORY_MAX, 100)));
		}
	}

	/** Asks for the history's length (a number) and shows it in the view. */
	public static void editHistoryMax(android.app.Activity screen, android.view.View view, Runnable done) {
		final android.widget.EditText edit = new android.widget.EditText(screen);
		edit.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
		edit.setText(String.valueOf(getInt(KEY_HISTORY_MAX, 100)));
		new android.app.AlertDialog.Builder(screen).setView(edit)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					try {
						put(KEY_HISTORY_MAX, Math.max(1, Integer.parseInt(edit.getText().toString().trim())));
						save(screen);
					} catch (NumberFormatException ignored) {
					}
					showHistoryMax(screen, view);
					if (done != null) {
						done.run();
					}
				})
				.setNegativeButton(android.R.string.cancel, null).show();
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
	 * Registers a screen's result launchers; it runs in onCreate, before the screen starts. Each
	 * new main screen makes its own activity launcher (launchMode); another screen makes one only
	 * when the screen that made the last one is gone, so a screen opened over the main screen
	 * leaves the main screen's one in place.
	 */
	public static void prepareActivity(android.app.Activity screen) {
		if (!(screen instanceof activity.BaseActivity)) {
			return;
		}
		activity.BaseActivity base = (activity.BaseActivity) screen;
		android.app.Activity owner = launcherOwner == null ? null : launcherOwner.get();
		if (activityLauncher == null || owner == null || owner.isDestroyed() || screen instanceof com.alvario.easyview.actMain) {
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

	/** A text opens in the text viewer that asks, as openImage opens an image (message 2028). */
	public static void openTextViewer(android.app.Activity screen, app.util.ActivityLauncher launcher, Handler viewerHandler, String file) {
		openImage(screen, viewerHandler, file);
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

	// The text reader's file records. currentFile is the record that the reader's open messages
	// (2027, 2021, 2020, 2026) open; setLastFile keeps the record of the file the reader shows
	// ("last_file", read back by getLastFile). saveReadPosition puts the record of the file read,
	// with its position, first in "history" (one record a file); getReadPosition and
	// getSavedPosition read it. addBookmark/saveBookmark put a record first in "bookmarks", the
	// line's text as its summary.
	public static String currentFile = "";
	public static String lastFilePath = "";

	public static void setLastFile(Context context, String record) {
		if (record != null && !record.isEmpty()) {
			put("last_file", record);
		}
	}

	public static String getLastFile(Context context) {
		return getString("last_file", "");
	}

	public static String getReadPosition() {
		String[] history = getHistoryPaths(null, true);
		return history.length > 0 ? history[0] : "";
	}

	public static void saveReadPosition(Context context, String record, boolean persist) {
		app.util.CatalogEntry entry = app.util.CatalogEntry.parse(record);
		if (entry != null && !entry.getName().isEmpty()) {
			addHistoryFile(context, entry.toString(), persist, false);
		}
	}

	/** The page saved in the history for the file, or -1. */
	public static int getSavedPosition(Context context, String name) {
		String file = recordName(name);
		for (String record : getHistoryPaths(context, true)) {
			if (recordName(record).equalsIgnoreCase(file)) {
				app.util.CatalogEntry entry = app.util.CatalogEntry.parse(record);
				return entry == null ? -1 : entry.getPage();
			}
		}
		return -1;
	}

	public static void addBookmark(Context context, String record, String text, boolean persist) {
		app.util.CatalogEntry entry = app.util.CatalogEntry.parse(record);
		if (entry == null || entry.getName().isEmpty()) {
			return;
		}
		if (text != null) {
			entry.setSummary(text);
		}
		String rest = getString(KEY_BOOKMARKS, "");
		put(KEY_BOOKMARKS, rest.isEmpty() ? entry.toString() : entry + "\n" + rest);
		if (persist && context != null) {
			save(context);
		}
	}

	/**
	 * The bookmark that reading aloud keeps of the line read: unless keepOthers, it takes the place
	 * of the newest bookmark when that is its file's own one (a bookmark without text).
	 */
	public static void saveBookmark(Context context, String record, boolean keepOthers, boolean persist) {
		String[] records = getBookmarks();
		if (!keepOthers && records.length > 0 && recordName(records[0]).equalsIgnoreCase(recordName(record))) {
			app.util.CatalogEntry newest = app.util.CatalogEntry.parse(records[0]);
			if (newest != null && newest.getSummary().isEmpty()) {
				put(KEY_BOOKMARKS, String.join("\n", java.util.Arrays.copyOfRange(records, 1, records.length)));
			}
		}
		addBookmark(context, record, null, persist);
	}

	// The text reader's screen. Keys: the screen rotation is the settings screen's
	// "text_screen_rotate" (arrTextView_ScreenRotate follows arrScreenRotate), "button_position" (Corner of the option button), "text_keep_menu",
	// "text_quick_lock", "text_tap_action", "text_key_pass", "text_reopen_book",
	// "tts_background", "tts_auto_next", "tts_enabled", "media_keep_session", the
	// volume, media, pen and back key actions (the settings screen's "text_vol_key_*", "text_bt_*",
	// "spen_*" and "text_back_key"), "media_play", "media_stop", "text_nav_bar_color".
	/** The message that showDelayedMessage/postWorkingMessage post, and cancelPendingMessages drops. */
	private static final int WORKING_MESSAGE = 2290;
	private static boolean readerForeground = false;
	private static boolean ttsActive = false;
	private static int cachedHeight = 0;

	public static void setTextViewType(int type) { setTextScreenRotate(type); }

	public static String[] getScreenRotateItems(Context context) {
		return context.getResources().getStringArray(com.alvario.easyview.image.R.array.arrTextView_ScreenRotate);
	}

	public static void applyOrientation(android.app.Activity screen) {
		applyScreenRotate(screen, app.util.FileType.TEXT);
	}

	public static void applyViewType(android.app.Activity screen, app.util.FileType type) {
		applyOrientation(screen);
	}

	public static Corner getCorner() { return getButtonPosition(); }
	public static boolean isKeepMenu() { return getBoolean("text_keep_menu", false); }
	public static boolean isQuickMenuLocked() { return getBoolean("text_quick_lock", false); }
	public static boolean isTapActionEnabled() { return getBoolean("text_tap_action", true); }
	public static boolean isSettingsKeyPassThrough() { return getBoolean("text_key_pass", false); }
	public static boolean isReopenLastBook() { return getBoolean("text_reopen_book", false); }
	public static boolean isBackgroundTtsEnabled() { return getBoolean("tts_background", false); }
	public static boolean isTtsAutoNext() { return getBoolean("tts_auto_next", true); }
	public static boolean isTtsEnabled() { return getBoolean("tts_enabled", true); }
	public static boolean isSpeechEnabled() { return isTtsEnabled(); }
	public static boolean isKeepMediaSession() { return getBoolean("media_keep_session", false); }
	public static ReadAction getVolumeUpAction() { return getTextVolKeyUp(); }
	public static ReadAction getVolumeDownAction() { return getTextVolKeyDown(); }
	public static ReadAction getMediaPlayAction() { return ReadAction.fromValue(getInt("media_play", ReadAction.TTS.getValue())); }
	public static ReadAction getMediaPlayPauseAction() { return getTextBtPlayPause(); }
	public static ReadAction getMediaStopAction() { return ReadAction.fromValue(getInt("media_stop", ReadAction.TTS.getValue())); }
	public static ReadAction getMediaNextAction() { return getTextBtNext(); }
	public static ReadAction getMediaPrevAction() { return getTextBtPrev(); }
	public static boolean isPenRemoteEnabled() { return isSPenUse(); }
	public static PageAction getPenHorizontalAction() { return getSPenAirHorz(); }
	public static PageAction getPenVerticalAction() { return getSPenAirVert(); }
	public static PageAction getPenClickAction() { return getSPenButton(); }
	public static com.alvario.easyview.ezview.FindCloseAction getBackKeyAction() { return getTextBackKey(); }
	public static String getNavigationBarColor() { return getString("text_nav_bar_color", "#FF000000"); }

	public static void setForeground(boolean foreground) { readerForeground = foreground; }
	public static void setTtsActive(android.app.Activity screen, boolean active) { ttsActive = active; }

	/** The text colour of the reader's background: the window behind the page takes it. */
	public static void applyBackColor(android.app.Activity screen, int color) {
		screen.getWindow().getDecorView().setBackgroundColor(color);
	}

	public static void setBackColor(android.app.Activity screen, int color) {
		applyBackColor(screen, color);
	}

	/** A message shown after a delay (2290 with the string in arg1), unless cancelPendingMessages drops it. */
	public static void showDelayedMessage(android.app.Activity screen, Handler target, int stringRes, long delay) {
		if (target != null) target.sendMessageDelayed(target.obtainMessage(WORKING_MESSAGE, stringRes, 0), delay);
	}

	public static void cancelPendingMessages(Handler target) {
		if (target != null) target.removeMessages(WORKING_MESSAGE);
	}

	public static void clearWorkingMessage() {
		cancelPendingMessages(handler);
	}

	/** The page line of the reader's title: "page/pages". */
	public static void updatePageDisplay(android.app.Activity screen, int page, int pages) {
		android.widget.TextView info = screen.findViewById(com.alvario.easyview.image.R.id.txtPageMax);
		if (info != null) info.setText(page + "/" + pages);
		setTitleBarPart(screen, com.alvario.easyview.image.R.id.txtPageMax, page + "/" + pages);
	}

	public static android.widget.LinearLayout findInfoLayout(android.app.Activity screen) {
		return screen.findViewById(com.alvario.easyview.image.R.id.layerViewMenu);
	}

	public static int getCachedHeight() { return cachedHeight; }

	public static void refreshLayoutHeight(android.app.Activity screen) {
		android.view.View layout = findInfoLayout(screen);
		cachedHeight = layout == null ? 0 : layout.getHeight();
	}

	public static void setTitleText(android.app.Activity screen, String title) {
		android.widget.TextView name = screen.findViewById(com.alvario.easyview.image.R.id.txtFileName);
		if (name != null) name.setText(title);
		setTitleBarPart(screen, com.alvario.easyview.image.R.id.txtFileName, title);
	}

	/** The reader opened with no file: it says so. */
	public static void notifyNoFile(android.app.Activity screen) {
		android.widget.Toast.makeText(screen, com.alvario.easyview.image.R.string.msg_file_not_found, android.widget.Toast.LENGTH_SHORT).show();
	}

	/** The reader's download started (5041) or went on (5043): its waiting layer shows, as playNext's. */
	public static void showFileBrowser(android.app.Activity screen) {
		showFileTask(screen);
	}

	public static void showFolderBrowser(android.app.Activity screen) {
		showFileTask(screen);
	}

	/** The reader's help (2700): the settings screen, which holds the help and the question pages. */
	public static void showHelp(android.app.Activity screen) {
		screen.startActivity(new android.content.Intent(screen, com.alvario.easyview.actOption.class));
	}

	// The reader's passing state: the message it posts once the file shows (setPendingMessage),
	// whether its settings screen is open, the battery level of its title, the time the sleep
	// timer of reading aloud ends. The read-aloud listening mode follows "tts_stop_on_call".
	private static int pendingMessage = 0;
	private static boolean optionActivityOpen = false;
	private static int batteryLevel = -1;
	private static long ttsEndTime = 0;

	public static void resetViewState() {
		pendingMessage = 0;
	}

	public static void resetViewState(Context context) {
		resetViewState();
	}

	public static void resetTtsState() {
		ttsActive = false;
		ttsEndTime = 0;
	}

	public static void clearSpeechState(Context context) {
		resetTtsState();
	}

	// The open text reader and its Handler: the read-aloud notification's actions (notiReceiver)
	// go to it as commands (getViewer/setViewer/runCommand).
	private static java.lang.ref.WeakReference<android.app.Activity> viewer = null;
	private static Handler viewerHandler = null;

	public static android.app.Activity getViewer() { return viewer == null ? null : viewer.get(); }

	public static void setViewer(android.app.Activity screen, Handler target) {
		viewer = screen == null ? null : new java.lang.ref.WeakReference<>(screen);
		viewerHandler = target;
	}

	/** Hands a command to the open reader's Handler; false when there is none to take it. */
	public static boolean runCommand(int command) {
		return getViewer() != null && viewerHandler != null && viewerHandler.sendEmptyMessage(command);
	}

	public static void setPendingMessage(int message) { pendingMessage = message; }
	public static void setOptionActivityOpen(boolean open) { optionActivityOpen = open; }
	public static void setTtsTimestamp(Context context, long endTime) { ttsEndTime = endTime; }
	// Listening for the loss of audio focus (a call) is the "stop on call" option.
	public static int getTtsListening() { return isStopOnCall() ? 1 : 0; }
	public static boolean getScanned() { return isEpubFontUse(); }

	/** The brightness check box of the quick layer and the link check box of the options. */
	public static void setOptionChecked(Context context, boolean checked) { put(KEY_TEXT_BRIGHT_USE, checked); }
	public static void setOptionChecked(boolean checked) { setEpubLinkUse(checked); }

	/**
	 * True when the line read (a text position) differs from the one in the view's file record;
	 * the record then takes it, so that saving the record saves the position.
	 */
	public static boolean isLineChanged(com.alvario.easyview.ezview.ReaderView view, int line) {
		app.util.CatalogEntry entry = app.util.CatalogEntry.parse(view.getFileName());
		if (entry == null || entry.getPage() == line) return false;
		view.setFileName(entry.setPage(line).toString());
		return true;
	}

	/** The viewer shows a file (with index -1 any page, else that page). */
	public static boolean isViewerReady(android.view.View view, int index) {
		return view != null && !getReadPosition().isEmpty();
	}

	public static void setTitleBarVisible(android.app.Activity screen, boolean visible) {
		if (screen instanceof androidx.appcompat.app.AppCompatActivity) {
			androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) screen).getSupportActionBar();
			if (bar != null) {
				if (visible) bar.show(); else bar.hide();
			}
		}
	}

	public static void setNavigationBarColor(android.app.Activity screen, int color) {
		screen.getWindow().setNavigationBarColor(color);
	}

	/** Title texts in the text colour over the background colour of the menu bar. */
	public static void applyThemeColors(android.app.Activity screen, String textColor, String backColor) {
		android.widget.TextView name = screen.findViewById(com.alvario.easyview.image.R.id.txtFileName);
		if (name != null) name.setTextColor(android.graphics.Color.parseColor(textColor));
	}

	/** Hides the reader's dialog layer when it shows; true when it did. */
	public static boolean closePopups(android.app.Activity screen) {
		android.view.View layer = screen.findViewById(com.alvario.easyview.image.R.id.layerDialog);
		if (layer == null || layer.getVisibility() != android.view.View.VISIBLE) return false;
		layer.setVisibility(android.view.View.GONE);
		return true;
	}

	/** The battery level shown in the viewers' title bar, from a battery broadcast. */
	public static void updateBattery(android.app.Activity screen, android.content.Intent intent) {
		if (intent != null) batteryLevel = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
		updateTitleBar(screen);
	}

	/** The option layer (2112) and the quick layer with the brightness (2115) of the reader. */
	public static void showTextSettings(android.app.Activity screen) {
		android.view.View layer = screen.findViewById(com.alvario.easyview.image.R.id.layerTextViewOption);
		if (layer != null) layer.setVisibility(android.view.View.VISIBLE);
	}

	public static void showBrightnessSettings(android.app.Activity screen) {
		android.view.View layer = screen.findViewById(com.alvario.easyview.image.R.id.layerTextView_QuickMenu);
		if (layer != null) layer.setVisibility(android.view.View.VISIBLE);
	}

	/** Settings changed while the reader was paused are written out on its next pause. */
	public static boolean isSyncPending() { return optionActivityOpen; }

	public static void syncNow(Context context) {
		optionActivityOpen = false;
		save(context);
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

	/** A download started (actMain's 5041): the download layer shows, and the note to wait. */
	public static void showTaskPartial(Context context) {
		if (context instanceof android.app.Activity) {
			showFileTask((android.app.Activity) context);
		}
		showTaskMessage(context, com.alvario.easyview.image.R.string.msg_alarm_working);
	}

	/** A download went on (actMain's 5043): the download layer keeps showing, with no message. */
	public static void showTaskNoSpace(Context context) {
		if (context instanceof android.app.Activity) {
			showFileTask((android.app.Activity) context);
		}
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

	// Settings screen options of the main screen and the screens: "screen_rotate"
	// (arrScreenRotate), "bright_use"/"brightness" (own brightness 0..100), "gesture_bright",
	// "mute_touch_sound", the S Pen ("spen_use", "spen_button", "spen_air_vert", "spen_air_horz":
	// PageAction values, arrSPenType); back_key, file_vol_key, swipe_menu_tab, open_start,
	// open_next, file_icon_size, keep_screen and file_folder_same as above.
	private static final String KEY_SCREEN_ROTATE = "screen_rotate";
	private static final String KEY_BRIGHT_USE = "bright_use";
	private static final String KEY_BRIGHTNESS = "brightness";
	private static final int[] ORIENTATIONS = {android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR};

	public static int getBackKey() {
		return getInt(KEY_BACK_KEY, 2);
	}

	public static void setBackKey(int value) {
		put(KEY_BACK_KEY, value);
	}

	public static boolean isFileVolKey() {
		return getBoolean(KEY_FILE_VOL_KEY, false);
	}

	public static void setFileVolKey(boolean value) {
		put(KEY_FILE_VOL_KEY, value);
	}

	public static boolean isSwipeMenuTab() {
		return getBoolean(KEY_SWIPE_MENU_TAB, true);
	}

	public static void setSwipeMenuTab(boolean value) {
		put(KEY_SWIPE_MENU_TAB, value);
	}

	public static int getOpenStart() {
		return getInt(KEY_OPEN_START, 1);
	}

	public static void setOpenStart(int value) {
		put(KEY_OPEN_START, value);
	}

	public static OpenAction getOpenNext() {
		return OpenAction.fromCode(getInt(KEY_OPEN_NEXT, OpenAction.CONFIRM.getCode()));
	}

	public static void setOpenNext(OpenAction value) {
		put(KEY_OPEN_NEXT, value.getCode());
	}

	public static TextSize getFileIconSize() {
		return TextSize.fromValue(getInt(KEY_FILE_ICON_SIZE, TextSize.NORMAL.getValue()));
	}

	public static void setFileIconSize(TextSize value) {
		put(KEY_FILE_ICON_SIZE, value.getValue());
	}

	public static int getKeepScreen() {
		return getInt(KEY_KEEP_SCREEN, 0);
	}

	public static boolean isFileFolderSame() {
		return getBoolean(KEY_FILE_FOLDER_SAME, true);
	}

	public static void setFileFolderSame(boolean value) {
		put(KEY_FILE_FOLDER_SAME, value);
	}

	public static int getScreenRotate() {
		return getInt(KEY_SCREEN_ROTATE, 0);
	}

	public static void setScreenRotate(int value) {
		put(KEY_SCREEN_ROTATE, value);
	}

	public static boolean isBrightUse() {
		return getBoolean(KEY_BRIGHT_USE, false);
	}

	public static boolean isGestureBright() {
		return getBoolean("gesture_bright", false);
	}

	public static void setGestureBright(boolean value) {
		put("gesture_bright", value);
	}

	public static boolean isMuteTouchSound() {
		return getBoolean("mute_touch_sound", false);
	}

	public static void setMuteTouchSound(boolean value) {
		put("mute_touch_sound", value);
	}

	public static boolean isSPenUse() {
		return getBoolean("spen_use", false);
	}

	public static void setSPenUse(boolean value) {
		put("spen_use", value);
	}

	public static PageAction getSPenButton() {
		return PageAction.fromValue(getInt("spen_button", PageAction.NONE.getValue()));
	}

	public static void setSPenButton(PageAction value) {
		put("spen_button", value.getValue());
	}

	public static PageAction getSPenAirVert() {
		return PageAction.fromValue(getInt("spen_air_vert", PageAction.NONE.getValue()));
	}

	public static void setSPenAirVert(PageAction value) {
		put("spen_air_vert", value.getValue());
	}

	public static PageAction getSPenAirHorz() {
		return PageAction.fromValue(getInt("spen_air_horz", PageAction.NONE.getValue()));
	}

	public static void setSPenAirHorz(PageAction value) {
		put("spen_air_horz", value.getValue());
	}

	public static void setKeepScreen(Context context, int position) {
		put(KEY_KEEP_SCREEN, position);
	}

	public static void applyKeepScreen(android.app.Activity screen, android.os.PowerManager.WakeLock lock, android.view.View layout) {
		applyScreenState(screen, lock, layout, null, false);
	}

	public static void setBrightUse(Context context, boolean use) {
		put(KEY_BRIGHT_USE, use);
	}

	public static int getBrightness(Context context) {
		return getInt(KEY_BRIGHTNESS, 50);
	}

	public static void setBrightness(Context context, int value) {
		put(KEY_BRIGHTNESS, value);
	}

	/** The window's brightness: the own one (0..100) when it is on, else the system's. */
	public static void applyBrightness(android.app.Activity screen) {
		if (screen == null || screen.getWindow() == null) {
			return;
		}
		android.view.WindowManager.LayoutParams params = screen.getWindow().getAttributes();
		params.screenBrightness = isBrightUse() ? Math.max(1, Math.min(100, getBrightness(screen))) / 100f
				: android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		screen.getWindow().setAttributes(params);
	}

	public static void applyTouchSound(android.app.Activity screen) {
		if (screen != null && screen.getWindow() != null) {
			screen.getWindow().getDecorView().setSoundEffectsEnabled(!isMuteTouchSound());
		}
	}

	public static String[] getScreenRotateNames(Context context) {
		return context.getResources().getStringArray(com.alvario.easyview.image.R.array.arrScreenRotate);
	}

	/** The orientation of the screen: the viewer's own for a text or an image, else the app's. */
	public static void applyScreenRotate(android.app.Activity screen, app.util.FileType fileType) {
		if (screen == null) {
			return;
		}
		int position = fileType == app.util.FileType.TEXT ? getTextScreenRotate()
				: fileType == app.util.FileType.IMAGE ? getImageScreenRotate() : getScreenRotate();
		screen.setRequestedOrientation(ORIENTATIONS[position >= 0 && position < ORIENTATIONS.length ? position : 0]);
	}

	public static void applyScreenSettings(android.app.Activity screen) {
		applyScreenRotate(screen, app.util.FileType.NONE);
		applyBrightness(screen);
	}

	public static void applySystemUi(android.app.Activity screen, android.os.PowerManager.WakeLock lock, android.view.View layout, app.util.FileType fileType) {
		applyDisplayMode(screen, lock, layout, fileType);
	}

	/** The settings screen stays laid out while it is in the background. */
	public static boolean isHideOnLeave() {
		return false;
	}

	public static void openMyBanner(Context context) {
		openBannerLink(context);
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

	/** Full screen as the setting says, its arrFullScreen choice: 0 off, 1 status bar, 2 plus the navigation bar, 3 the cutout, 4 the cutout plus the navigation bar. */
	public static void initWindow(android.app.Activity activity) {
		int mode = getFullScreen();
		app.util.FileUtils.setFullscreen(activity, mode != 0, mode == 2 || mode == 4, mode >= 3);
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

	// Image viewer options (settings screen). Keys: "image_bt_keep_connect", the buttons
	// "image_bt_play_pause", "image_bt_prev", "image_bt_next", "image_vol_key_up",
	// "image_vol_key_down" (ReadAction values), "image_back_key" (FindCloseAction code),
	// "image_back_color" (arrBackColor), "image_screen_rotate", "image_touch_reverse",
	// "image_drag_page", "image_zoom_keep", "image_page_move_zoom_ignore", "image_page_horz"
	// (arrImageView_Swipe_Horz), "image_page_ani" (TransitionType) and "image_page_move"
	// (PageAnimation code, arrImageView_PageMove).
	public static void setTextBtUse(boolean value) {
		put(KEY_TEXT_BT_USE, value);
	}

	public static void setImageBtUse(boolean value) {
		put(KEY_IMAGE_BT_USE, value);
	}

	public static boolean isImageBtKeepConnect() {
		return getBoolean("image_bt_keep_connect", false);
	}

	public static void setImageBtKeepConnect(boolean value) {
		put("image_bt_keep_connect", value);
	}

	public static ReadAction getImageBtPlayPause() {
		return ReadAction.fromValue(getInt("image_bt_play_pause", ReadAction.NONE.getValue()));
	}

	public static void setImageBtPlayPause(ReadAction value) {
		put("image_bt_play_pause", value.getValue());
	}

	public static ReadAction getImageBtPrev() {
		return ReadAction.fromValue(getInt("image_bt_prev", ReadAction.PAGE_PREV.getValue()));
	}

	public static void setImageBtPrev(ReadAction value) {
		put("image_bt_prev", value.getValue());
	}

	public static ReadAction getImageBtNext() {
		return ReadAction.fromValue(getInt("image_bt_next", ReadAction.PAGE_NEXT.getValue()));
	}

	public static void setImageBtNext(ReadAction value) {
		put("image_bt_next", value.getValue());
	}

	public static ReadAction getImageVolKeyUp() {
		return ReadAction.fromValue(getInt("image_vol_key_up", ReadAction.PAGE_PREV.getValue()));
	}

	public static void setImageVolKeyUp(ReadAction value) {
		put("image_vol_key_up", value.getValue());
	}

	public static ReadAction getImageVolKeyDown() {
		return ReadAction.fromValue(getInt("image_vol_key_down", ReadAction.PAGE_NEXT.getValue()));
	}

	public static void setImageVolKeyDown(ReadAction value) {
		put("image_vol_key_down", value.getValue());
	}

	public static com.alvario.easyview.ezview.FindCloseAction getImageBackKey() {
		return com.alvario.easyview.ezview.FindCloseAction.fromCode(getInt("image_back_key", com.alvario.easyview.ezview.FindCloseAction.CLOSE.getCode()));
	}

	public static void setImageBackKey(com.alvario.easyview.ezview.FindCloseAction value) {
		put("image_back_key", value.getCode());
	}

	public static int getImageBackColor() {
		return getInt("image_back_color", 0);
	}

	public static void setImageBackColor(int value) {
		put("image_back_color", value);
	}

	public static int getImageScreenRotate() {
		return getInt("image_screen_rotate", 0);
	}

	public static void setImageScreenRotate(int value) {
		put("image_screen_rotate", value);
	}

	public static boolean isImageTouchReverse() {
		return getBoolean("image_touch_reverse", false);
	}

	public static void setImageTouchReverse(boolean value) {
		put("image_touch_reverse", value);
	}

	public static boolean isImageDragPage() {
		return getBoolean("image_drag_page", false);
	}

	public static void setImageDragPage(boolean value) {
		put("image_drag_page", value);
	}

	public static boolean isImageZoomKeep() {
		return getBoolean("image_zoom_keep", false);
	}

	public static void setImageZoomKeep(boolean value) {
		put("image_zoom_keep", value);
	}

	public static boolean isImagePageMoveZoomIgnore() {
		return getBoolean("image_page_move_zoom_ignore", false);
	}

	public static void setImagePageMoveZoomIgnore(boolean value) {
		put("image_page_move_zoom_ignore", value);
	}

	public static int getImagePageHorz() {
		return getInt("image_page_horz", 1);
	}

	public static void setImagePageHorz(int value) {
		put("image_page_horz", value);
	}

	public static TransitionType getImagePageAni() {
		return TransitionType.fromValue(getInt("image_page_ani", TransitionType.NONE.getValue()));
	}

	public static void setImagePageAni(TransitionType value) {
		put("image_page_ani", value.getValue());
	}

	public static int getImagePageMove() {
		return getInt("image_page_move", 7);
	}

	public static void setImagePageMove(int value) {
		put("image_page_move", value);
	}

	public static boolean isBluetoothEnabled() {
		return BLUETOOTH;
	}

	/** The settings screen: its window as the settings say. */
	public static void initLayout(android.app.Activity screen) {
		initWindow(screen);
	}

	public static void prepareLayout(android.app.Activity screen) {
		applySoftKeyColor(screen);
	}

	public static void pauseActivity(android.app.Activity screen) {
		onActivityPause(screen);
	}

	/** A settings change for the file list: it reads the settings again on 1999 (onSettingsResult). */
	public static void notifyListChange(int what) {
	}

	/** A settings change (e.g. 2401 the title bar) for the viewer that opened the settings. */
	public static void notifyViewerChange(int what) {
		sendMessage(what);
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
	//------------------------------------------------------------------
	// Image viewer (actViewImage, TEzViewImage, their controllers)
	//------------------------------------------------------------------
	// Keys: "image_split_mode" (ViewMode code; getSplitMode/setSplitMode), "image_view_direct"
	// (right to left; isViewDirect/getViewDirect/isRightToLeft and setViewDirect share it),
	// "image_two_page_mode" (pages centred in their halves), "image_single_first" (the cover alone
	// in two-page view), "image_rotate" (degrees; getRotateAngle/getViewRotateAngle),
	// "image_margin_width"/"image_margin_top"/"image_margin_bottom" (px), "image_cut_left"/
	// "image_cut_right" (% of the width), "image_cut_center" (%, 50 = half),
	// "image_cut_space" (isCutSpace/getCutSpace), "image_page_skip", "image_stretch",
	// "image_shuffle" (isShuffle; setShuffle/setShuffleEnabled), "image_zoom_keep"
	// (isZoomKeep/isKeepZoom), "image_page_move_zoom_ignore" (isZoomLocked), "image_ani_gif" (isAniGif/isEffectEnabled),
	// "image_effect_<name>" (isEffectX/getViewEffectX), "image_back_color" (ColorMode code),
	// "image_quality" (QualityLevel value; getImageQuality/getCacheLevel), "image_auto_time" (ms)
	// and "image_auto_type" (MoveUnit code) of the slideshow, the touch mode (PageAnimation code) is the settings
	// screen's "image_page_move" (getPageAnimation = getTouchMode), "image_touch_reverse" (isDirectTouch/
	// isTouchPageEnabled), the settings screen's "image_page_horz" (0 off, 1 follows right to left, 3
	// reversed, else normal), "image_drag_page" (isVerticalSwipeEnabled), "image_back_key" (FindCloseAction code), "image_view_menu",
	// "button_position" (Corner value of the option button) and "image_start_last". The
	// brightness (isBrightUse/getBright are isBrightnessCustom/getBrightness) is the viewers' one.
	private static final String KEY_IMAGE_SPLIT_MODE = "image_split_mode";
	private static final String KEY_IMAGE_VIEW_DIRECT = "image_view_direct";
	private static final String KEY_IMAGE_TWO_PAGE_MODE = "image_two_page_mode";
	private static final String KEY_IMAGE_SINGLE_FIRST = "image_single_first";
	private static final String KEY_IMAGE_ROTATE = "image_rotate";
	private static final String KEY_IMAGE_MARGIN_WIDTH = "image_margin_width";
	private static final String KEY_IMAGE_MARGIN_TOP = "image_margin_top";
	private static final String KEY_IMAGE_MARGIN_BOTTOM = "image_margin_bottom";
	private static final String KEY_IMAGE_CUT_LEFT = "image_cut_left";
	private static final String KEY_IMAGE_CUT_RIGHT = "image_cut_right";
	private static final String KEY_IMAGE_CUT_CENTER = "image_cut_center";
	private static final String KEY_IMAGE_CUT_SPACE = "image_cut_space";
	private static final String KEY_IMAGE_PAGE_SKIP = "image_page_skip";
	private static final String KEY_IMAGE_STRETCH = "image_stretch";
	private static final String KEY_IMAGE_SHUFFLE = "image_shuffle";
	private static final String KEY_IMAGE_ZOOM_KEEP = "image_zoom_keep";
	private static final String KEY_IMAGE_ANI_GIF = "image_ani_gif";
	private static final String KEY_IMAGE_BACK_COLOR = "image_back_color";
	private static final String KEY_IMAGE_QUALITY = "image_quality";
	private static final String KEY_IMAGE_AUTO_TIME = "image_auto_time";
	private static final String KEY_IMAGE_AUTO_TYPE = "image_auto_type";
	private static final String KEY_IMAGE_BACK_ACTION = "image_back_key";
	private static final String KEY_IMAGE_VIEW_MENU = "image_view_menu";
	private static final String KEY_IMAGE_START_LAST = "image_start_last";

	// The viewer's shared state: the file asked for, the one shown and the split part in view.
	public static String openedFile = "";
	public static String listFile = "";
	public static String lastFileUri = "";
	public static String lastOpenedFile = "";
	public static String pendingStatus = "";
	public static String workingMessage = "";
	public static int capturePage = 0;
	private static int viewPart = 1;
	private static int loadState = 0;
	private static boolean optionVisible = false;

	public static com.alvario.easyview.ezview.ViewMode getImageSplitMode() {
		return com.alvario.easyview.ezview.ViewMode.fromCode(getInt(KEY_IMAGE_SPLIT_MODE, com.alvario.easyview.ezview.ViewMode.AUTO.getCode()));
	}

	public static void setSplitMode(com.alvario.easyview.ezview.ViewMode mode) {
		put(KEY_IMAGE_SPLIT_MODE, mode.getCode());
	}

	public static boolean isViewDirect() {
		return getBoolean(KEY_IMAGE_VIEW_DIRECT, false);
	}

	public static boolean getViewDirect() {
		return isViewDirect();
	}

	public static boolean isRightToLeft() {
		return isViewDirect();
	}

	public static void setViewDirect(boolean rightToLeft) {
		put(KEY_IMAGE_VIEW_DIRECT, rightToLeft);
	}

	public static boolean isTwoPageMode() {
		return getBoolean(KEY_IMAGE_TWO_PAGE_MODE, false);
	}

	public static void setTwoPageMode(boolean centred) {
		put(KEY_IMAGE_TWO_PAGE_MODE, centred);
	}

	public static boolean isSinglePageFirst() {
		return getBoolean(KEY_IMAGE_SINGLE_FIRST, true);
	}

	public static int getRotateAngle() {
		return getInt(KEY_IMAGE_ROTATE, 0);
	}

	public static int getViewRotateAngle() {
		return getRotateAngle();
	}

	public static void setRotateAngle(int degrees) {
		put(KEY_IMAGE_ROTATE, degrees);
	}

	public static int getImageMarginWidth() {
		return getInt(KEY_IMAGE_MARGIN_WIDTH, 0);
	}

	public static void setMarginWidth(int px) {
		put(KEY_IMAGE_MARGIN_WIDTH, px);
	}

	public static int getImageMarginTop() {
		return getInt(KEY_IMAGE_MARGIN_TOP, 0);
	}

	public static void setMarginTop(int px) {
		put(KEY_IMAGE_MARGIN_TOP, px);
	}

	public static int getImageMarginBottom() {
		return getInt(KEY_IMAGE_MARGIN_BOTTOM, 0);
	}

	public static void setMarginBottom(int px) {
		put(KEY_IMAGE_MARGIN_BOTTOM, px);
	}

	public static int getCutLeft() {
		return getInt(KEY_IMAGE_CUT_LEFT, 0);
	}

	public static void setCutLeft(int percent) {
		put(KEY_IMAGE_CUT_LEFT, percent);
	}

	public static int getCutRight() {
		return getInt(KEY_IMAGE_CUT_RIGHT, 0);
	}

	public static void setCutRight(int percent) {
		put(KEY_IMAGE_CUT_RIGHT, percent);
	}

	public static int getCutCenter() {
		return getInt(KEY_IMAGE_CUT_CENTER, 50);
	}

	public static void setCutCenter(int percent) {
		put(KEY_IMAGE_CUT_CENTER, percent);
	}

	public static boolean isCutSpace() {
		return getBoolean(KEY_IMAGE_CUT_SPACE, false);
	}

	public static boolean getCutSpace() {
		return isCutSpace();
	}

	public static void setCutSpace(boolean value) {
		put(KEY_IMAGE_CUT_SPACE, value);
	}

	public static boolean isPageSkip() {
		return getBoolean(KEY_IMAGE_PAGE_SKIP, false);
	}

	public static void setPageSkip(boolean value) {
		put(KEY_IMAGE_PAGE_SKIP, value);
	}

	public static boolean isStretch() {
		return getBoolean(KEY_IMAGE_STRETCH, false);
	}

	public static void setStretch(boolean value) {
		put(KEY_IMAGE_STRETCH, value);
	}

	public static boolean isShuffle() {
		return getBoolean(KEY_IMAGE_SHUFFLE, false);
	}

	public static void setShuffle(boolean value) {
		put(KEY_IMAGE_SHUFFLE, value);
	}

	public static void setShuffleEnabled(boolean value) {
		setShuffle(value);
	}

	public static boolean isZoomKeep() {
		return getBoolean(KEY_IMAGE_ZOOM_KEEP, false);
	}

	public static boolean isKeepZoom() {
		return isZoomKeep();
	}

	public static void setZoomKeep(boolean value) {
		put(KEY_IMAGE_ZOOM_KEEP, value);
	}

	public static boolean isZoomLocked() {
		return isImagePageMoveZoomIgnore();
	}

	public static boolean isAniGif() {
		return getBoolean(KEY_IMAGE_ANI_GIF, false);
	}

	public static boolean isEffectEnabled() {
		return isAniGif();
	}

	public static void setAniGif(boolean value) {
		put(KEY_IMAGE_ANI_GIF, value);
	}

	private static boolean isEffect(String name) {
		return getBoolean("image_effect_" + name, false);
	}

	private static void setEffect(String name, boolean value) {
		put("image_effect_" + name, value);
	}

	public static boolean isEffectInvert() { return isEffect("invert"); }
	public static boolean isEffectGray() { return isEffect("gray"); }
	public static boolean isEffectSepia() { return isEffect("sepia"); }
	public static boolean isEffectSharp() { return isEffect("sharp"); }
	public static boolean isEffectBold() { return isEffect("bold"); }
	public static boolean isEffectBoldMore() { return isEffect("bold_more"); }
	public static boolean isEffectDark() { return isEffect("dark"); }
	public static boolean isEffectDarkMore() { return isEffect("dark_more"); }
	public static boolean isEffectGamma() { return isEffect("gamma"); }
	public static boolean getViewEffectInvert() { return isEffectInvert(); }
	public static boolean getViewEffectGray() { return isEffectGray(); }
	public static boolean getViewEffectSepia() { return isEffectSepia(); }
	public static boolean getViewEffectSharp() { return isEffectSharp(); }
	public static boolean getViewEffectBold() { return isEffectBold(); }
	public static boolean getViewEffectBoldMore() { return isEffectBoldMore(); }
	public static boolean getViewEffectDark() { return isEffectDark(); }
	public static boolean getViewEffectDarkMore() { return isEffectDarkMore(); }
	public static boolean getViewEffectGamma() { return isEffectGamma(); }

	/** "None" in the effect list: every effect off. */
	public static void resetEffects() {
		for (String name : new String[] {"invert", "gray", "sepia", "sharp", "bold", "bold_more", "dark", "dark_more", "gamma"}) {
			setEffect(name, false);
		}
	}

	public static void setEffectInvert(boolean value) { setEffect("invert", value); }
	public static void setEffectGray(boolean value) { setEffect("gray", value); }
	public static void setEffectSepia(boolean value) { setEffect("sepia", value); }
	public static void setEffectSharp(boolean value) { setEffect("sharp", value); }
	public static void setEffectBold(boolean value) { setEffect("bold", value); }
	public static void setEffectBoldMore(boolean value) { setEffect("bold_more", value); }
	public static void setEffectDark(boolean value) { setEffect("dark", value); }
	public static void setEffectDarkMore(boolean value) { setEffect("dark_more", value); }
	public static void setEffectGamma(boolean value) { setEffect("gamma", value); }

	public static void resetDisplayDefaults() {
		resetEffects();
	}

	public static int getBackColorMode() {
		return getInt(KEY_IMAGE_BACK_COLOR, 0);
	}

	public static void setBackColorMode(int mode) {
		put(KEY_IMAGE_BACK_COLOR, mode);
	}

	public static imagetransform.QualityLevel getImageQuality() {
		return imagetransform.QualityLevel.fromValue(getInt(KEY_IMAGE_QUALITY, imagetransform.QualityLevel.AUTO.getValue()));
	}

	public static imagetransform.QualityLevel getCacheLevel() {
		return getImageQuality();
	}

	public static void setImageQuality(imagetransform.QualityLevel level) {
		put(KEY_IMAGE_QUALITY, level.getValue());
	}

	public static int getImageAutoTime() {
		return getInt(KEY_IMAGE_AUTO_TIME, 5000);
	}

	public static void setAutoScrollTime(int ms) {
		put(KEY_IMAGE_AUTO_TIME, ms);
	}

	public static com.alvario.easyview.ezview.MoveUnit getImageAutoType() {
		return com.alvario.easyview.ezview.MoveUnit.fromCode(getInt(KEY_IMAGE_AUTO_TYPE, com.alvario.easyview.ezview.MoveUnit.PAGE.getCode()));
	}

	public static void setAutoScrollType(com.alvario.easyview.ezview.MoveUnit type) {
		put(KEY_IMAGE_AUTO_TYPE, type.getCode());
	}

	public static int getPageAnimation() {
		return getTouchMode();
	}

	public static boolean isDirectTouch() {
		return isImageTouchReverse();
	}

	public static boolean isTouchPageEnabled() {
		return isDirectTouch();
	}

	public static int getHorzSwipeMode() {
		return getImagePageHorz();
	}

	public static boolean isVerticalSwipeEnabled() {
		return isImageDragPage();
	}

	public static com.alvario.easyview.ezview.FindCloseAction getBackAction() {
		return com.alvario.easyview.ezview.FindCloseAction.fromCode(getInt(KEY_IMAGE_BACK_ACTION, com.alvario.easyview.ezview.FindCloseAction.CLOSE.getCode()));
	}

	public static boolean useViewMenu() {
		return getBoolean(KEY_IMAGE_VIEW_MENU, true);
	}

	public static Corner getOptionButtonCorner() {
		return getButtonPosition();
	}

	public static boolean isStartAtLastPage() {
		return getBoolean(KEY_IMAGE_START_LAST, false);
	}

	/** The parts a page was split into last (EzImageCrop), 1 when it was not split. */
	public static void setViewPart(int parts) {
		viewPart = parts;
	}

	public static int getSplitPartCount() {
		return viewPart;
	}

	public static int getPageSplitCount() {
		return viewPart;
	}

	/** The action of a corner zone: the touch table's corner cell of a single tap. */
	public static int getCornerAction(app.util.FileType fileType, com.alvario.easyview.ezview.ScreenCorner corner) {
		switch (corner) {
			case TOP_LEFT: return getTouchAction(fileType, com.alvario.easyview.ezview.TapGesture.SINGLE_TAP, 0, 0);
			case TOP_RIGHT: return getTouchAction(fileType, com.alvario.easyview.ezview.TapGesture.SINGLE_TAP, 2, 0);
			case BOTTOM_LEFT: return getTouchAction(fileType, com.alvario.easyview.ezview.TapGesture.SINGLE_TAP, 0, 2);
			case BOTTOM_RIGHT: return getTouchAction(fileType, com.alvario.easyview.ezview.TapGesture.SINGLE_TAP, 2, 2);
			default: return com.alvario.easyview.ezview.ViewAction.NONE.getCode();
		}
	}

	/** The option layer is open: keys are left to it. */
	public static void setOptionVisible(boolean visible) {
		optionVisible = visible;
	}

	/** 1 while an archive's entry list loads, 0 when done. */
	public static void setLoadState(int state) {
		loadState = state;
	}

	/**
	 * Records a file as opened last: its history record goes first (older records of the same
	 * file are dropped); with persist the settings are written out.
	 */
	public static void saveHistory(Context context, String record, boolean keepOld, boolean persist) {
		if (record != null) {
			addHistoryFile(context, record, persist, keepOld);
		}
	}

	/** A file the image viewer opened goes first in the history. */
	public static void recordFileOpen(Context context, String record, boolean persist, boolean refresh) {
		saveHistory(context, record, false, persist);
	}

	/**
	 * The file after (forward) or before path in its folder, among the files the viewers open,
	 * by name ignoring case; with shuffle a random other one. "" at an end.
	 */
	public static String getNextFilePath(Context context, String path, boolean shuffle) {
		return neighbourFile(path, true, shuffle);
	}

	public static String getPrevFilePath(Context context, String path, boolean shuffle) {
		return neighbourFile(path, false, shuffle);
	}

	public static String getNextFile(Context context, String path, boolean shuffle) {
		return neighbourFile(path, true, shuffle);
	}

	public static String getPrevFile(Context context, String path, boolean shuffle) {
		return neighbourFile(path, false, shuffle);
	}

	private static String neighbourFile(String path, boolean forward, boolean shuffle) {
		java.io.File current = new java.io.File(recordName(path == null ? "" : path));
		java.io.File[] files = current.getParentFile() == null ? null : current.getParentFile().listFiles();
		if (files == null) {
			return "";
		}
		String extensions = app.util.FileExtensions.getExtensions(true, true, true);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (java.io.File file : files) {
			if (file.isFile() && !file.isHidden() && hasListedExtension(file.getName(), extensions)) {
				names.add(file.getAbsolutePath());
			}
		}
		java.util.Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		int index = names.indexOf(current.getAbsolutePath());
		if (index < 0) {
			return "";
		}
		if (shuffle && names.size() > 1) {
			int next = new java.util.Random().nextInt(names.size() - 1);
			return names.get(next >= index ? next + 1 : next);
		}
		int next = index + (forward ? 1 : -1);
		return next < 0 || next >= names.size() ? "" : names.get(next);
	}

	public static void saveCatalogEntry(Context context, app.util.CatalogEntry entry) {
		if (entry != null) {
			saveHistory(context, entry.toString(), false, false);
		}
	}

	/** Pins a launcher shortcut that opens path in the main screen (API 26+). */
	public static void addShortcut(Context context, String name, String path) {
		if (android.os.Build.VERSION.SDK_INT < 26 || context == null) {
			return;
		}
		android.content.pm.ShortcutManager manager = context.getSystemService(android.content.pm.ShortcutManager.class);
		if (manager == null || !manager.isRequestPinShortcutSupported()) {
			return;
		}
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
		intent.setClassName(context, "com.alvario.easyview.actMain");
		intent.setData(android.net.Uri.fromFile(new java.io.File(path)));
		manager.requestPinShortcut(new android.content.pm.ShortcutInfo.Builder(context, path)
				.setShortLabel(name).setIntent(intent).build(), null);
	}

	/** The save progress (message 2112) shows in the waiting layer's label. */
	public static void showLoadingPage(android.app.Activity screen, int page) {
		showFileTask(screen);
		android.view.View label = screen == null ? null : screen.findViewById(com.alvario.easyview.image.R.id.txtDialogAppName);
		if (label instanceof android.widget.TextView) {
			((android.widget.TextView) label).setText(workingMessage);
		}
	}

	public static void removeEntrySettings(Context context, String path) {
		removeHistory(context, path, false);
	}

	// Screen rotation ("image_screen_rotate": position in the rotate menu: 0 system, 1 portrait,
	// 2 landscape, 3 reverse portrait, 4 reverse landscape), the slideshow's media keys and the
	// volume keys of the image viewer ("image_vol_key_up"/"image_vol_key_down", ReadAction values).
	private static final String KEY_SCREEN_ROTATION = "image_screen_rotate";
	private static final String KEY_IMAGE_VOLUME_UP = "image_vol_key_up";
	private static final String KEY_IMAGE_VOLUME_DOWN = "image_vol_key_down";
	private static final int[] ROTATIONS = {android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, android.content.pm.ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
			android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR};

	/** Called with the new size when the screen's size or orientation changed. */
	public interface DisplayListener {
		void onDisplayChanged(int width, int height, int type);
	}

	public static DisplayListener displayListener = null;

	public static java.util.List<String> getRotateMenu(Context context) {
		return java.util.Arrays.asList("System", "Portrait", "Landscape", "Portrait, upside down", "Landscape, reversed");
	}

	public static void setScreenRotation(int position) {
		put(KEY_SCREEN_ROTATION, Math.max(0, Math.min(ROTATIONS.length - 1, position)));
	}

	public static void applyScreenRotation(android.app.Activity screen, app.util.FileType fileType) {
		if (screen != null) {
			screen.setRequestedOrientation(ROTATIONS[getInt(KEY_SCREEN_ROTATION, 0)]);
		}
	}

	/** True when the screen's orientation no longer matches the size last measured. */
	public static boolean checkOrientation(android.app.Activity screen, boolean update) {
		android.graphics.Point before = new android.graphics.Point(screenSize);
		updateScreenSize(screen);
		boolean changed = (before.x > before.y) != (screenSize.x > screenSize.y);
		if (!update) {
			screenSize.set(before.x, before.y);
		}
		return changed;
	}

	public static void updateScreenSize(android.app.Activity screen) {
		if (screen == null) {
			return;
		}
		android.util.DisplayMetrics metrics = screen.getResources().getDisplayMetrics();
		screenSize.set(metrics.widthPixels, metrics.heightPixels);
	}

	public static int getScreenWidth(Context context) {
		return screenSize.x;
	}

	public static void setScreenWidth(int width) {
		screenSize.x = width;
	}

	public static void setScreenHeight(int height) {
		screenSize.y = height;
	}

	/** The viewers have no bottom navigation bar of their own. */
	public static boolean hasBottomNavigation() {
		return false;
	}

	public static android.widget.LinearLayout getBottomNavigation(android.app.Activity screen) {
		return null;
	}

	public static void setNavigationBarSpace(Context context, android.widget.Space space) {
		applyNavigationSpacer(context, space, false);
	}

	public static void updateNavigationBarSpace(Context context, android.view.View space, boolean always) {
		if (space instanceof android.widget.Space) {
			applyNavigationSpacer(context, (android.widget.Space) space, always);
		}
	}

	/** Gives the spacer the status bar's height in full screen (or always), else none. */
	public static void setStatusBarSpace(Context context, android.widget.Space space, boolean always) {
		if (context == null || space == null || space.getLayoutParams() == null) {
			return;
		}
		int height = 0;
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (id != 0 && (always || getFullscreen())) {
			height = context.getResources().getDimensionPixelSize(id);
		}
		space.getLayoutParams().height = height;
		space.requestLayout();
	}

	public static void setStatusBarColors(android.app.Activity screen, String textColor, String backColor) {
		if (screen == null || screen.getWindow() == null) {
			return;
		}
		try {
			screen.getWindow().setStatusBarColor(android.graphics.Color.parseColor(backColor));
		} catch (Exception ignored) {
			// not a colour
		}
	}

	public static void setWindowBackColor(android.app.Activity screen, int color) {
		if (screen != null && screen.getWindow() != null) {
			screen.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(color));
		}
	}

	/** "page/pages" in the menu bar's page label. */
	public static void setPageText(android.app.Activity screen, int page, int pages) {
		android.view.View label = screen == null ? null : screen.findViewById(com.alvario.easyview.image.R.id.txtPageMax);
		if (label instanceof android.widget.TextView) {
			((android.widget.TextView) label).setText(page + "/" + pages);
		}
		setTitleBarPart(screen, com.alvario.easyview.image.R.id.txtPageMax, page + "/" + pages);
	}

	public static void setCurrentActivity(android.app.Activity screen) {
		currentActivity = screen;
	}

	public static void applyWindowTheme(android.app.Activity screen) {
		initWindow(screen);
	}

	public static void resumeScreen(android.app.Activity screen) {
		onActivityResume(screen);
		applyBrightness(screen);
	}

	public static void pauseScreen(android.app.Activity screen) {
		onActivityPause(screen);
	}

	/** The viewer's state starts again: no split parts, no list loading, option layer closed. */
	public static void resetState() {
		viewPart = 1;
		loadState = 0;
		optionVisible = false;
	}

	public static void resetOpenState() {
		pendingStatus = "";
	}

	public static void initOpenState() {
		loadState = 0;
	}

	public static void clearOpenState() {
		pendingFile = "";
	}

	/** The settings are loaded: a viewer can open its file. */
	public static boolean isReady() {
		return isLoaded();
	}

	/** The file about to open is the one the viewer shows from now on. */
	public static void startOpenFile(android.app.Activity screen) {
		openedFile = pendingFile;
	}

	public static void prepareOpen(android.app.Activity screen) {
		updateScreenSize(screen);
	}

	/** The file that next and previous step from. */
	public static void setCurrentFile(Context context, String record) {
		openFileName = record == null ? "" : record;
	}

	public static void closeViewer(android.app.Activity screen) {
		if (screen != null) {
			screen.finish();
		}
	}

	public static void showLoading(android.app.Activity screen) {
		showFileTask(screen);
	}

	public static void hideLoading(android.app.Activity screen) {
		hideWaiting(screen);
	}

	public static void clearLoading() {
		if (currentActivity != null) {
			hideWaiting(currentActivity);
		}
	}

	public static void finishDownload(android.app.Activity screen) {
		finishFileTask(screen);
	}

	public static void closeDownload(android.app.Activity screen, boolean cancel) {
		closeDownloadLayer(screen);
	}

	/** Closes the open list dialogs; true when one was open. */
	public static boolean closeDialogs(android.app.Activity screen) {
		boolean open = com.alvario.easyview.dialog.BaseDialog.hasDialogs();
		com.alvario.easyview.dialog.BaseDialog.dismissAll();
		return open;
	}

	public static String getLocalizedString(Context context, int resId) {
		return context.getString(resId);
	}

	public static DisplayType getDisplayType(Context context, String path, DisplayType hint) {
		return resolveDisplayType(context, path, hint);
	}

	/**
	 * An image opens in the viewer that asks: the request (file, page, split part) is stored as
	 * the viewers store it, and the viewer's message 2028 loads it.
	 */
	public static void openImage(android.app.Activity screen, Handler viewerHandler, String path) {
		app.util.CatalogEntry entry = app.util.CatalogEntry.parse(path);
		if (entry == null || viewerHandler == null) {
			return;
		}
		com.alvario.easyview.ezview.ViewState.searchText = path;
		com.alvario.easyview.ezview.ViewState.selectedIndex = entry.getPage();
		com.alvario.easyview.ezview.ViewState.matchCount = entry.getRank();
		viewerHandler.sendEmptyMessage(2028);
	}

	public static void openImageWith(android.app.Activity screen, app.util.ActivityLauncher launcher, Handler viewerHandler, String path) {
		openImage(screen, viewerHandler, path);
	}

	/** A text opens in the text viewer, and the image viewer closes. */
	public static void openText(android.app.Activity screen, app.util.ActivityLauncher launcher, String path) {
		if (openTextViewer(screen, launcher, path)) {
			screen.finish();
		}
	}

	/** Opens the file in another app. */
	public static void openExternal(android.app.Activity screen, String path) {
		try {
			android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
			// A file:// URI may not leave the app (API 24+); the app's FileProvider hands out a content:// one.
			intent.setDataAndType(androidx.core.content.FileProvider.getUriForFile(screen, screen.getPackageName() + ".fileprovider", new java.io.File(recordName(path))), "*/*");
			intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
			screen.startActivity(intent);
		} catch (Exception ignored) {
			// no app takes it
		}
	}

	public static void shareFile(android.app.Activity screen, String record) {
		try {
			android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(screen, screen.getPackageName() + ".fileprovider", new java.io.File(recordName(record))));
			intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
			screen.startActivity(android.content.Intent.createChooser(intent, null));
		} catch (Exception ignored) {
			// no app takes it
		}
	}

	public static void showNoFileError(Context context) {
		// The viewer opens files on a worker thread, which has no Looper to toast from.
		runAfterLoad(() -> android.widget.Toast.makeText(context, com.alvario.easyview.image.R.string.msg_file_not_found, android.widget.Toast.LENGTH_SHORT).show());
	}

	public static void handleMissingFile(Context context) {
		showNoFileError(context);
	}

	public static void updateRecentFile(Context context, String record) {
		saveHistory(context, record, false, false);
	}

	public static void removeRecord(Context context, String path, encoding.TextEncoding kind, boolean persist) {
		removeHistory(context, path, persist);
	}

	public static void sendDelayedMessage(int what, int delayMillis) {
		postMessage(what, delayMillis);
	}

	public static void removeMessages(int what) {
		removeMessage(what);
	}

	private static final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();

	/** Runs work off the main thread. */
	public static void runTask(Runnable work) {
		worker.execute(work);
	}

	/** Runs work on the main thread once the current message is done. */
	public static void runAfterLoad(Runnable work) {
		new Handler(android.os.Looper.getMainLooper()).post(work);
	}

	public static boolean isMediaButton() {
		return isImageBtUse();
	}

	// Cloud sync ("cloud_sync"), the pen remote ("spen_use"; its actions "spen_button",
	// "spen_air_horz", "spen_air_vert" are PageAction values, as the settings screen writes them), the screen lock of the viewers
	// ("screen_lock"), the media session kept after the viewer closes ("media_keep"), and the
	// step on to the text viewer for a file the image viewer does not show ("auto_advance"; no screen sets it, so it is on).
	private static final String KEY_CLOUD_SYNC = "cloud_sync";
	private static final String KEY_PEN_REMOTE = "spen_use";
	private static final String KEY_PEN_CLICK = "spen_button";
	private static final String KEY_PEN_SWIPE_HORZ = "spen_air_horz";
	private static final String KEY_PEN_SWIPE_VERT = "spen_air_vert";
	private static final String KEY_SCREEN_LOCK = "screen_lock";
	private static final String KEY_MEDIA_KEEP = "media_keep";
	private static final String KEY_AUTO_ADVANCE = "auto_advance";
	/** The folder handle the storage manager chose last (message 5005). */
	public static int selectedFolder = 0;
	private static boolean pendingAdvance = false;

	public static boolean isCloudSync() {
		return getBoolean(KEY_CLOUD_SYNC, false);
	}

	/** Sync runs only when it is on; this build has no sync service, so nothing more starts. */
	public static void startSync(Context context) {
	}

	public static void stopSync(Context context) {
	}

	public static void selectFolder(Context context, int folder) {
		selectedFolder = folder;
	}

	/** A download started (5041) or went on (5043): the waiting layer shows. */
	public static void playNext(android.app.Activity screen) {
		showFileTask(screen);
	}

	public static void playRepeat(android.app.Activity screen) {
		showFileTask(screen);
	}

	public static boolean isPenRemote() {
		return getBoolean(KEY_PEN_REMOTE, false);
	}

	public static PageAction getSwipeHorzAction() {
		return PageAction.fromValue(getInt(KEY_PEN_SWIPE_HORZ, PageAction.NONE.getValue()));
	}

	public static PageAction getSwipeVertAction() {
		return PageAction.fromValue(getInt(KEY_PEN_SWIPE_VERT, PageAction.NONE.getValue()));
	}

	public static boolean isScreenLocked() {
		return getBoolean(KEY_SCREEN_LOCK, false);
	}

	public static boolean keepMediaSession() {
		return getBoolean(KEY_MEDIA_KEEP, false);
	}

	public static boolean isAutoAdvanceEnabled() {
		return getBoolean(KEY_AUTO_ADVANCE, true) && !pendingAdvance;
	}

	public static void clearAutoAdvanceState() {
		pendingAdvance = true;
	}

	public static void resetPendingAdvance() {
		pendingAdvance = false;
	}

	/** The folder the neighbour files are looked up from when a file has none of its own. */
	public static String getDefaultOpenPath() {
		return defaultPath;
	}

	public static boolean getTwoPageSetting() {
		return isTwoPage();
	}

	public static boolean getMarkDirtySetting() {
		return isMarkDirty();
	}

	public static boolean getClosedSetting() {
		return isClosed();
	}

	/** The zoom of a fitted page as % of the view (0 = fit). */
	public static int getZoomWidthPct(Context context) {
		return 0;
	}

	public static int getZoomHeightPct(Context context) {
		return 0;
	}

	public static int getThemeMode() {
		return 0;
	}

	/** The background theme as the reader's arrBackColor position: 3 is white, the rest black. */
	public static int getBackgroundTheme() {
		return getBackColorMode();
	}

	public static boolean isProgressVisible() {
		return true;
	}

	/** Pages jump instead of scrolling smoothly when the list animation is off. */
	public static boolean isInstantScroll() {
		return isSingleRow();
	}

	public static TransitionType getPageAnimationSetting() {
		return getImagePageAni();
	}

	public static void setResized(android.app.Activity screen, boolean resized) {
	}

	public static void initResources(android.app.Activity screen) {
		updateScreenSize(screen);
	}

	public static void initServices(android.app.Activity screen) {
		initAdSdk(screen);
	}

	public static void resetPosition() {
		screenSize.set(0, 0);
	}

	/** The clock of the viewer's title bar, each minute and when its settings change (2401). */
	public static void updateClock(android.app.Activity screen) {
		updateTitleBar(screen);
	}

	/** The reader's minute tick: its screen's wake state, then the title bar's clock. */
	public static void onTimeTick(android.app.Activity screen, android.os.PowerManager.WakeLock lock, android.view.View layout, boolean userAction) {
		updateWakeState(screen, lock, layout, userAction);
		updateClock(screen);
	}

	/** The viewer's file name (txtFileName) or page (txtPageMax) for its title bar, kept as the bar's tag. */
	private static void setTitleBarPart(android.app.Activity screen, int part, String value) {
		android.view.View bar = screen == null ? null : screen.findViewById(com.alvario.easyview.image.R.id.txtTitleBar);
		if (bar == null) return;
		bar.setTag(part, value);
		updateTitleBar(screen);
	}

	/**
	 * The viewer's title bar (txtTitleBar), as the "Title bar" settings choose: the battery, the clock
	 * or the time since the bar first showed, the file name and the page, at the top or the bottom,
	 * over the page or beside it.
	 */
	private static void updateTitleBar(android.app.Activity screen) {
		int id = com.alvario.easyview.image.R.id.txtTitleBar;
		android.widget.TextView bar = screen == null ? null : screen.findViewById(id);
		if (bar == null) return;
		if (bar.getTag(id) == null) bar.setTag(id, android.os.SystemClock.elapsedRealtime());
		StringBuilder text = new StringBuilder();
		if (isBatteryShown() && batteryLevel >= 0) text.append(batteryLevel).append("%  ");
		if (isTimeShown() && isTimeUsedShown()) {
			long minutes = (android.os.SystemClock.elapsedRealtime() - (Long) bar.getTag(id)) / 60000;
			text.append(String.format(java.util.Locale.US, "%d:%02d  ", minutes / 60, minutes % 60));
		} else if (isTimeShown()) {
			text.append(android.text.format.DateFormat.getTimeFormat(screen).format(new java.util.Date())).append("  ");
		}
		Object name = bar.getTag(com.alvario.easyview.image.R.id.txtFileName);
		if (isFileNameShown() && name != null) text.append(name).append("  ");
		Object page = bar.getTag(com.alvario.easyview.image.R.id.txtPageMax);
		bar.setText((page == null ? text.toString() : text.append(page).toString()).trim());
		bar.setVisibility(isTitleBarShown() ? android.view.View.VISIBLE : android.view.View.GONE);

		// The bar sits in the reader's page frame or in the image viewer's root; the page it
		// shows over is the text view or the image viewer's page frame.
		int gravity = isBottomShown() ? android.view.Gravity.BOTTOM : android.view.Gravity.TOP;
		android.view.ViewGroup.LayoutParams params = bar.getLayoutParams();
		if (params instanceof android.widget.FrameLayout.LayoutParams) ((android.widget.FrameLayout.LayoutParams) params).gravity = gravity;
		if (params instanceof androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) ((androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams) params).gravity = gravity;
		bar.setLayoutParams(params);
		android.view.View shown = screen.findViewById(com.alvario.easyview.image.R.id.EzViewText);
		if (shown == null) shown = (android.view.View) screen.findViewById(com.alvario.easyview.image.R.id.EzViewImg).getParent();
		bar.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
		int height = isTitleBarShown() && !isOverlayShown() ? bar.getMeasuredHeight() : 0;
		android.view.ViewGroup.MarginLayoutParams margins = (android.view.ViewGroup.MarginLayoutParams) shown.getLayoutParams();
		margins.topMargin = isBottomShown() ? 0 : height;
		margins.bottomMargin = isBottomShown() ? height : 0;
		shown.setLayoutParams(margins);
	}
}

/*
 * Keeps a lowercase list of supported language codes, stores the chosen code under "app.lang" in a
 * PreferenceStore, and applies a language by replacing the default Locale and the activity's
 * resource configuration. The constructor must run first, because it creates the preference store
 * that getSavedLanguage and saveLanguage use. setLanguage saves its argument, then falls back to
 * the device language through normalizeLanguage when that argument is empty.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager {
	private final List<String> supportedLanguages = new ArrayList<>();
	private PreferenceStore preferences;

	public LanguageManager(Context applicationContext, int arrayId) {
		loadSupportedLanguages(applicationContext, FileUtils.getStringArray2(applicationContext, arrayId));
	}

	/**
	 * Lowercases the code, then swaps any code missing from a non-empty list for the list's first
	 * entry; with ["en","ko"], "FR" becomes "en", while an empty list returns "fr" as is.
	 */
	private String normalizeLanguage(String language) {
		String code = language.toLowerCase();

		try {
			if (supportedLanguages.size() > 0 && ! supportedLanguages.contains(code)) {
				code = supportedLanguages.get(0);
			}
		} catch (Exception ignored) {
		}

		return code;
	}

	private void loadSupportedLanguages(Context context, List<String> values) {
		preferences = new PreferenceStore();
		preferences.init(context);

		// A null or empty array leaves the list empty, so normalizeLanguage passes every code
		// through; null or blank entries are skipped.
		if (values != null && values.size() > 0) {
			supportedLanguages.clear();

			for (String code : values) {
				if (code == null || code.trim().isEmpty()) continue;
				supportedLanguages.add(code.trim().toLowerCase());
			}
		}
	}

	public String getCurrentLanguage(Context context) {
		try {
			String language = Locale.getDefault().getLanguage();
			return normalizeLanguage(language);
		} catch (Exception ignored) {}

		// Empty only when the locale lookup or normalization throws.
		return "";
	}

	public String getSavedLanguage() {
		return preferences.getString("app.lang", "");
	}

	public void saveLanguage(String code) {
		preferences.putString("app.lang", code);
	}

	public Locale setLanguage(Context context, String language) {
		Locale locale = null;

		try {
			// The raw argument, empty included, is stored before substitution, so an empty saved
			// value means "follow the device language".
			saveLanguage(language);
			if (language.isEmpty()) language = getCurrentLanguage(context);
			locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			((Activity) context).getBaseContext().getResources().updateConfiguration(config, ((Activity) context).getBaseContext().getResources().getDisplayMetrics());
		} catch (Exception ignored) {
			// A failure, such as a context that is not an Activity, returns null even though the
			// default Locale may already have been changed.
			locale = null;
		}

		return locale;
	}
}

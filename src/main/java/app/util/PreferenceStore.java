package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A small key/value store on the app's default SharedPreferences file. init must run before use.
 */
public class PreferenceStore {
	private SharedPreferences preferences = null;

	public void init(Context context) {
		preferences = context.getApplicationContext()
				.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	public String getString(String key, String def) {
		if (preferences == null) return def;
		return preferences.getString(key, def);
	}

	public void putString(String key, String value) {
		if (preferences == null) return;
		preferences.edit().putString(key, value).apply();
	}
}

package theme;

import android.content.Context;

import app.settings.AppSettings;

/**
 * Holds the app's theme. It starts with the theme saved in the settings (DARK when none is saved)
 * and follows every ThemeResources.setThemeColor after that.
 */
public class ThemeManager {
	private final ThemeResources themeResources = new ThemeResources();

	public ThemeManager(Context context) {
		String name = AppSettings.getSavedThemeName();

		for (ThemeColor color : ThemeColor.values()) {
			if (color.name().equalsIgnoreCase(name)) {
				themeResources.setThemeColor(color);
			}
		}
	}

	public ThemeColor getThemeColor() {
		return themeResources.getThemeColor();
	}

	public ThemeResources getThemeResources() {
		return themeResources;
	}
}

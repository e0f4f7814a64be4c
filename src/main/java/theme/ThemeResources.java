package theme;

/**
 * The theme currently set for the app's resources.
 */
public class ThemeResources {
	private ThemeColor themeColor = ThemeColor.DARK;

	public void setThemeColor(ThemeColor color) {
		if (color != null) {
			themeColor = color;
		}
	}

	public ThemeColor getThemeColor() {
		return themeColor;
	}
}

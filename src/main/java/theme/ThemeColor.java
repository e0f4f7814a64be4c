package theme;

/**
 * The six app themes, in the order of the theme list (arrAppTheme).
 */
public enum ThemeColor {
	BLACK,
	DARK,
	LIGHT,
	PINK,
	BROWN,
	BLUE
}

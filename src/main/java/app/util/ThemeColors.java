package app.util;

/**
 * The colours of one theme, filled by ThemeHelper.applyThemeColors. The String fields hold colour
 * values such as "#FF101010"; the int fields hold colour resource ids. Some ids are read by the
 * screens under a second name (windowBackground, backgroundRes, dialogColor...); applyThemeColors
 * sets each of them to the same id as its ...ResId field.
 */
public class ThemeColors {
	public String textColor = "";
	public String backColor = "";
	public String tabColor = "";
	public String readColor = "";
	public String readOldColor = "";
	public String readDoneColor = "";
	public String readLastColor = "";
	public String readPathColor = "";
	public String readPathLastColor = "";
	public String readPathPrevColor = "";

	public int backColorResId = 0;
	public int dialogBackgroundResId = 0;
	public int dialogTitleResId = 0;
	public int windowBackgroundResId = 0;

	/** The window background: windowBackgroundResId, or the theme's "background_" colour. */
	public int windowBackground = 0;
	public int backgroundRes = 0;
	/** The dialog background: dialogBackgroundResId. */
	public int dialogBackgroundRes = 0;
	public int dialogColorId = 0;
	public int dialogColor = 0;
	/** The dialog title (app name) background: dialogTitleResId. */
	public int appNameBackgroundRes = 0;
	public int titleColorId = 0;
	public int dialogTextColor = 0;

	public void copyFrom(ThemeColors other) {
		if (other == null) {
			return;
		}

		textColor = other.textColor;
		backColor = other.backColor;
		tabColor = other.tabColor;
		readColor = other.readColor;
		readOldColor = other.readOldColor;
		readDoneColor = other.readDoneColor;
		readLastColor = other.readLastColor;
		readPathColor = other.readPathColor;
		readPathLastColor = other.readPathLastColor;
		readPathPrevColor = other.readPathPrevColor;

		backColorResId = other.backColorResId;
		dialogBackgroundResId = other.dialogBackgroundResId;
		dialogTitleResId = other.dialogTitleResId;
		windowBackgroundResId = other.windowBackgroundResId;

		windowBackground = other.windowBackground;
		backgroundRes = other.backgroundRes;
		dialogBackgroundRes = other.dialogBackgroundRes;
		dialogColorId = other.dialogColorId;
		dialogColor = other.dialogColor;
		appNameBackgroundRes = other.appNameBackgroundRes;
		titleColorId = other.titleColorId;
		dialogTextColor = other.dialogTextColor;
	}

	public void copyTo(ThemeColors other) {
		if (other != null) {
			other.copyFrom(this);
		}
	}
}

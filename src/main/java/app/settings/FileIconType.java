package app.settings;

/**
 * The icon of a file row in the lists (the position in R.array.arrFileIconType).
 */
public enum FileIconType {
	ICON(0),
	THUMBNAIL(1),
	;

	private int value = 0;

	FileIconType(int value) {
		this.value = value;
	}

	/** Unknown values give the first constant. */
	public static FileIconType fromValue(int value) {
		for (FileIconType item : values()) {
			if (item.value == value) {
				return item;
			}
		}
		return ICON;
	}

	public int getValue() {
		return value;
	}
}

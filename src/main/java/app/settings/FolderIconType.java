package app.settings;

/**
 * The icon of a folder row in the lists (the position in R.array.arrFolderIconType).
 */
public enum FolderIconType {
	FOLDER(0),
	FIRST_IMAGE(1),
	;

	private int value = 0;

	FolderIconType(int value) {
		this.value = value;
	}

	/** Unknown values give the first constant. */
	public static FolderIconType fromValue(int value) {
		for (FolderIconType item : values()) {
			if (item.value == value) {
				return item;
			}
		}
		return FOLDER;
	}

	public int getValue() {
		return value;
	}
}

package app.browse;

/**
 * The data of one tree-list row: the entry string it stands for (a path, or a catalog entry with
 * tab-separated values), its row layout id, and its checked and expanded flags.
 */
public class FileData {
	public String path;
	public boolean checked = false;
	public boolean expanded = false;
	private final int layoutId;

	public FileData(String path, int layoutId) {
		this.path = path == null ? "" : path;
		this.layoutId = layoutId;
	}

	public int getLayoutId() {
		return layoutId;
	}

	/**
	 * The name shown for an entry: the last value of its first record, without a trailing slash
	 * and without the folders before it. "/sd/a.zip\tdir/sub/" gives "sub", "/sd/b.txt" gives
	 * "b.txt".
	 */
	public static CharSequence formatName(String path) {
		if (path == null) {
			return "";
		}
		String record = path;
		int end = record.indexOf('\u0001');
		if (end >= 0) {
			record = record.substring(0, end);
		}
		String name = "";
		for (String value : record.split("\t")) {
			if (!value.isEmpty()) {
				name = value;
			}
		}
		while (name.length() > 1 && (name.endsWith("/") || name.endsWith("\\"))) {
			name = name.substring(0, name.length() - 1);
		}
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash >= 0 && slash < name.length() - 1) {
			name = name.substring(slash + 1);
		}
		return name;
	}
}

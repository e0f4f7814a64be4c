package app.util;

/**
 * The kind of a file, judged from its extension with the lists in FileExtensions.
 * DOC (a paged document shown through PdfRenderer) has no extension list of its own, so the
 * classifiers never return it.
 */
public enum FileType {
	NONE,
	TEXT,
	HTML,
	EPUB,
	PDF,
	IMAGE,
	TIFF,
	ZIP,
	DOC,
	ISS;

	/**
	 * PDF and TIFF are checked first; HTML files report HTML.
	 */
	public static FileType fromFileName(String fileName) {
		return FileExtensions.getFileTypeByPriority(fileName);
	}

	/**
	 * The looser reading: HTML files count as TEXT.
	 */
	public static FileType fromFileNameLoose(String fileName) {
		return FileExtensions.getFileType(fileName);
	}

	/**
	 * As fromFileName, but an ".iss" file reports ISS.
	 */
	public static FileType fromFileNameWithIss(String fileName) {
		if (FileUtils.hasExtension(fileName, FileExtensions.getIssExtension())) {
			return ISS;
		}
		return fromFileName(fileName);
	}

	public static FileType fromName(String name) {
		return fromFileName(name);
	}

	/**
	 * Classifies the last element of a path; a trailing slash is ignored.
	 */
	public static FileType fromPath(String path) {
		if (path == null) return NONE;
		return fromFileName(FileUtils.stripTrailingSlash(path));
	}
}

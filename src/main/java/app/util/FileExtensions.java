/*
 * Keeps semicolon-separated extension lists, each entry starting with a dot, in static strings.
 * Getters build filter strings by joining these lists at call time, so any change made by
 * setTextExtensions, setEpubExtensions or restrictFormats shows in every later getter result.
 * getFileType and getFileTypeByPriority classify a file name by testing it against these lists
 * through FileUtils.hasExtension in a fixed order, returning the first FileType that matches.
 * Getters called before restrictFormats still return the longer lists.
 */
package app.util;

public abstract class FileExtensions {
	/**
	 * Also carries .pdf and the two TIFF entries. Several methods below remove them by replacing
	 * the exact substrings ";.pdf", ";.tiff" and ";.tif", so their separators must stay as they
	 * are.
	 */
	private static String IMAGE_EXTENSIONS = ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.tiff;.tif;.pic;.pdf;.webp;.wbp";
	private static String TEXT_EXTENSIONS = ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat";
	private static String HTML_EXTENSIONS = ".htm;.html;.xhtm;.xhtml";
	private static String EPUB_EXTENSIONS = ".epub";
	private static String PDF_EXTENSIONS = ".pdf";
	private static String ARCHIVE_EXTENSIONS = ".zip;.7z;.rar;.bz2;.lha;.lzh;.arj;.cbz;.cbr;.gz;.tgz;.tar.gz;.tar;.jar";			
	/**
	 * Set by the first restrictFormats call and never cleared, so the trimming happens at most
	 * once while the class is loaded.
	 */
	private static boolean initialized;
	
	/**
	 * Passing null or an empty string also blanks the HTML and EPUB lists, so getters that join
	 * them then contribute only empty segments for those lists.
	 */
	public static void setTextExtensions(String extensions) {
		TEXT_EXTENSIONS = extensions;
		if(extensions == null || extensions.isEmpty()) {
			HTML_EXTENSIONS  = ""; 
			EPUB_EXTENSIONS = "";
		}		
	}
		
	public static String getAllExtensions() {
		// Joins every list, adds .iss and ends with a separator. Entries can repeat: .tif and
		// .tiff come from both IMAGE_EXTENSIONS and the literal. An emptied list leaves a doubled
		// ";;".
		return IMAGE_EXTENSIONS + ";" + TEXT_EXTENSIONS + ";.iss;" + HTML_EXTENSIONS + ";" + EPUB_EXTENSIONS + ";" + PDF_EXTENSIONS + ";.tif;.tiff;" + ARCHIVE_EXTENSIONS + ";";
	}
	
	public static String getEpubExtensions() {
		return EPUB_EXTENSIONS;
	} 
	
	public static String getHtmlExtensions(boolean includeArchives) {
		String returnString = HTML_EXTENSIONS;
		if(includeArchives) {
			returnString = returnString + ";" + ARCHIVE_EXTENSIONS;
		}
		return returnString;
	}

	public static String getPdfAndImageExtensions(boolean includeArchives) {
		// PDF and TIFF entries appear twice here, since IMAGE_EXTENSIONS already holds them.
		String str = IMAGE_EXTENSIONS + ";" + PDF_EXTENSIONS + ";.tif;.tiff";
		if(includeArchives) {
			str = str + ";" + ARCHIVE_EXTENSIONS;
		}
		return str + ";";
	}
	
	/**
	 * Starts from the full image list, which already contains .pdf, .tiff and .tif, so the flags
	 * act by removal. False strips those entries; true leaves them and appends extra copies.
	 * Example: (false, false, false) gives .jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp;
	 */
	public static String getExtensions(boolean includeZip, boolean includePdf, boolean includeTif) {
		String str = IMAGE_EXTENSIONS;
		if(includeZip) {
			str = str + ";" + ARCHIVE_EXTENSIONS;
		}
		if(includePdf) {
			str = str + ";" + PDF_EXTENSIONS;
		}
		if(includeTif) {
			str = str + ";.tif;.tiff";
		}		
		if(!includePdf) {			
			str = str.replace(";.pdf", "");
		}
		if(!includeTif) {
			// ";.tiff" must go before ";.tif". In the other order, the ";.tif" part of ";.tiff"
			// would be removed and leave a stray "f" glued to the previous entry, so ".gif;.tiff"
			// would become ".giff".
			str = str.replace(";.tiff","").replace(";.tif","");
		}
		return str + ";";
	}
	
	public static String getImageExtensions() {
		return IMAGE_EXTENSIONS;
	}
	
	public static String getImageOnlyExtensions() {
		// Uses the same removal order as getExtensions, but the result has no trailing separator.
		return IMAGE_EXTENSIONS.replace(";.pdf", "").replace(";.tiff","").replace(";.tif","");
	}
	
	public static String getPlainImageExtensions() {
		// Holds none of .pdf, .tiff or .tif, so the replace calls below leave this literal
		// unchanged.
		String str = ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp";
		str = str.replace(";.pdf", "").replace(";.tiff","").replace(";.tif","");
		return str;
	}
	
	/**
	 * Built from literals rather than IMAGE_EXTENSIONS and PDF_EXTENSIONS, so .pdf stays in the
	 * result even after restrictFormats has removed it from those fields. Only the archive part
	 * follows the current ARCHIVE_EXTENSIONS.
	 */
	public static String getImageAndTiffExtensions(boolean includeZip) { 
		String str;
		if(includeZip) {
			str =  ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp;.pdf;.tif;.tiff;" + ARCHIVE_EXTENSIONS;
		}
		else {
			str = ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp;.pdf;.tif;.tiff";
		}
		return str + ";";		
	} 
	
	public static String getPdfExtensionValue() { 
			return PDF_EXTENSIONS;
	}
	
	public static String getTextExtensions(boolean includeZip) {
		String returnString = TEXT_EXTENSIONS + ";.iss;" + HTML_EXTENSIONS + ";" + EPUB_EXTENSIONS;
		if(includeZip) {
			returnString = returnString + ";" + ARCHIVE_EXTENSIONS;
		}
		return returnString;
	}
	
	public static String getTextAndHtmlExtensions() {
		return  TEXT_EXTENSIONS + ";" + HTML_EXTENSIONS + ";.iss";
	}
	
	public static String getArchiveExtensions() {
		return ARCHIVE_EXTENSIONS;
	}  
		
	/**
	 * Checks run in a fixed order and the first match wins. HTML names map to FileType.TEXT here,
	 * whereas getFileTypeByPriority returns FileType.HTML for them. The text and image tests use
	 * literals, so setTextExtensions does not change them, and the text literal also accepts .ini,
	 * which TEXT_EXTENSIONS lacks.
	 */
	public static FileType getFileType(String fileName) {
		if(FileUtils.hasExtension(fileName, ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat;"))  {			
			return FileType.TEXT; 
		}
		else if(FileUtils.hasExtension(fileName, HTML_EXTENSIONS))  {
			return FileType.TEXT; 
		}
		else if(FileUtils.hasExtension(fileName, ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp"))  {
			return FileType.IMAGE; 
		}
		else if(FileUtils.hasExtension(fileName, EPUB_EXTENSIONS))  {
			return FileType.EPUB; 
		}
		else if(!PDF_EXTENSIONS.isEmpty() && FileUtils.hasExtension(fileName, PDF_EXTENSIONS))  { 
			return FileType.PDF; 
		}	
		else if(FileUtils.hasExtension(fileName, ".tif;.tiff"))  { 
			return FileType.TIFF; 
}  
		else if(FileUtils.hasExtension(fileName,ARCHIVE_EXTENSIONS))  {
			return FileType.ZIP; 
		}
		else {
			return FileType.NONE; 
		}
	}
	
	/**
	 * Tests PDF and TIFF before every other list. Otherwise the order matches getFileType, except
	 * that HTML names yield FileType.HTML.
	 */
	public static FileType getFileTypeByPriority(String fileName) {
		if(!PDF_EXTENSIONS.isEmpty() && FileUtils.hasExtension(fileName, PDF_EXTENSIONS))  { 
			return FileType.PDF; 
		}   
		if(FileUtils.hasExtension(fileName, ".tif;.tiff"))  { 
			return FileType.TIFF; 
		}  
		if(FileUtils.hasExtension(fileName, ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat;"))  {			
			return FileType.TEXT; 
		}
		if(FileUtils.hasExtension(fileName, HTML_EXTENSIONS))  {
			return FileType.HTML; 
		}
		if(FileUtils.hasExtension(fileName, ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp"))  {
			return FileType.IMAGE; 
		}
		if(FileUtils.hasExtension(fileName, EPUB_EXTENSIONS))  {
			return FileType.EPUB; 
		}
		if(FileUtils.hasExtension(fileName, ARCHIVE_EXTENSIONS))  {
			return FileType.ZIP; 
		}
		else {
			return FileType.NONE; 
		}
	}
	
	/**
	 * Runs its body only on the first call. When FileUtils.isBeforeLollipop() is true, it drops
	 * .7z and the tar formats from the archive list and removes PDF from both the image list and
	 * PDF_EXTENSIONS; otherwise the lists stay as declared.
	 */
	public static void restrictFormats() {		
		if(initialized) {
			return;
		}
		initialized = true;
		if(FileUtils.isBeforeLollipop()) {  
			ARCHIVE_EXTENSIONS = ARCHIVE_EXTENSIONS.replace(";.7z",""); 
			ARCHIVE_EXTENSIONS = ARCHIVE_EXTENSIONS.replace(";.tgz","");  
			// ";.tar.gz" is removed before ";.tar". Removing ";.tar" first would cut ";.tar.gz"
			// down to ".gz" glued to the entry before it, leaving ";.gz.gz;.jar" at the end of the
			// list.
			ARCHIVE_EXTENSIONS = ARCHIVE_EXTENSIONS.replace(";.tar.gz","");  
			ARCHIVE_EXTENSIONS = ARCHIVE_EXTENSIONS.replace(";.tar","");
			IMAGE_EXTENSIONS = IMAGE_EXTENSIONS.replace(";.pdf","");  
			PDF_EXTENSIONS = "";		
		}
	}
	
	/**
	 * Unlike setTextExtensions, this changes only the EPUB list; both getFileType methods read it
	 * on each call.
	 */
	public static void setEpubExtensions(String extensions) {  
		EPUB_EXTENSIONS = extensions;	
	}

	public static String getNoExtensions() {
		return "";
	}

	public static String getEzimgExtensions() {
		return ".ezimg";
	}

	public static String getFontExtensions() {
		return ".ttf;.otf";
	}

	public static String getSystemExtensions() {
		return ".db;.ion;.dat;.url;.lnk;.ini;.nfo;.sh";
	}

	public static String getImageExtensionsBasic() {
		return ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp";
	}

	public static String getIssExtension() {
		return ".iss";
	}

	public static String getPdfExtension() {
		return ".pdf";
	}

	public static String getTextExtensionsFull() {
		return ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat;";
	}

	public static String getTiffExtensions() {
		return ".tif;.tiff";
	}
}

/*
 * Base class for archive readers, one subclass per format. Subclasses supply the size, encryption,
 * password and extraction operations, and fill fileNames. This class keeps the name lists and the
 * helpers that all formats share. detectFormat maps a file extension to the ArchiveFormat that
 * ArchiveReader uses to pick a subclass. getFilteredFileNames builds a deduplicated view of
 * fileNames and caches it until clearEntries. cacheFile refreshes modification times and keeps a
 * process-wide list of recent temp files, deleting the oldest once there are more than 100.
 */
package app.archive;

import app.util.BookNavigator;
import app.util.ByteBuf;
import app.util.FileExtensions;
import app.util.FileNameNormalizer;
import app.util.FileType;
import app.util.FileUtils;
import app.util.StringStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class ArchiveHandler {

    /**
     * This list is static, so every handler instance shares one most-recently-used list of temp
     * file keys. Index 0 holds the oldest key and the end holds the newest.
     */
    protected static final List<String> tempFiles = new ArrayList<>();

    protected final List<ArchiveEntry> entries = new ArrayList<>();
    protected final List<String> fileNames = new ArrayList<>();
    protected final List<String> filteredNames = new ArrayList<>();

    /**
     * Set once filteredNames has been built. clearEntries resets it, so the next
     * getFilteredFileNames call rebuilds the list.
     */
    protected boolean namesFiltered = false;

    protected String cacheDir = "";
    protected String outputDir = "";
    protected String tempDir = "";
    protected boolean passwordChecked = false;
    protected boolean extracting = false;
    protected boolean supported = true;

    // ---------------------------------------------------------------------
    // Static utilities
    // ---------------------------------------------------------------------

    public static ArchiveFormat detectFormat(String filePath) {
        // The cases include the leading dot. Any extension that matches no case, including none at
        // all, falls back to ZIP, and AUTO is never returned. For example, "Comic.CBR" lowercases
        // to ".cbr" and gives RAR.
        String lowerExt = FileUtils.getExtension(filePath).toLowerCase();
        switch (lowerExt) {
            case ".7z":
                return ArchiveFormat.SEVEN_ZIP;
            case ".cbr":
            case ".rar":
                return ArchiveFormat.RAR;
            case ".arj":
                return ArchiveFormat.ARJ;
            case ".tar":
                return ArchiveFormat.TAR;
            case ".gz":
                return ArchiveFormat.GZ;
            case ".tgz":
                return ArchiveFormat.TGZ;
            case ".bz2":
                return ArchiveFormat.BZIP2;
            default:
                return ArchiveFormat.ZIP;
        }
    }

    /**
     * A non-empty password is returned unchanged. For null or empty input, an empty string is
     * returned while BookNavigator reports fullscreen; otherwise the result comes from
     * FileExtensions.
     */
    public static String resolvePassword(String password) {
        if (password != null && !password.isEmpty())
            return password;
        if (BookNavigator.isFullscreen()) {
            return "";
        }
        return FileExtensions.getExtensions(true, true, true);
    }

    public void cacheFile(String cacheKey) {
        long currentTimestamp = System.currentTimeMillis();
        FileUtils.setLastModified(cacheKey, currentTimestamp);

        String fileExt = FileUtils.getExtension(cacheKey).toLowerCase();
        // Only keys whose extension is outside the archive, EPUB, ezimg and PDF sets are tracked
        // as temp files. Keys with no extension, or with one of those extensions, take the
        // directory-touching path below instead.
        if (!fileExt.isEmpty() &&
                !FileExtensions.getArchiveExtensions().contains(fileExt) &&
                !FileExtensions.getEpubExtensions().contains(fileExt) &&
                !FileExtensions.getEzimgExtensions().contains(fileExt) &&
                !FileExtensions.getPdfExtensionValue().contains(fileExt)) {

            // Potenciální temp file - přidat na konec (poslední použité)
            int index = tempFiles.indexOf(cacheKey);
            // Removing an existing key before appending it moves it to the newest position without
            // growing the list, so using the same file again evicts nothing.
            if (index >= 0) {
                tempFiles.remove(index);
            }
            tempFiles.add(cacheKey);  // ← na KONEC

            // Odstranit nejstarší (z pozice 0) pokud je moc
            while (tempFiles.size() > 100) {
                // Adding a 101st distinct key deletes the file at index 0 and leaves 100 keys. A
                // failed delete is swallowed, and the key is removed from the list anyway.
                try {
                    File oldFile = new File(tempFiles.get(0));  // ← z pozice 0 (nejstarší)
                    oldFile.setWritable(true);
                    oldFile.delete();
                } catch (Exception ignored) {
                }
                tempFiles.remove(0);  // ← z pozice 0
            }
            return;
        }

        // outputDir may be empty here, because resetState sets it to "".
        FileUtils.setLastModified(this.outputDir, currentTimestamp);
        FileUtils.setLastModified(this.tempDir, currentTimestamp);
        FileUtils.setLastModified(this.cacheDir, currentTimestamp);
    }

    // ---------------------------------------------------------------------
    // Core interface
    // ---------------------------------------------------------------------

    public abstract long getFileSize(String filePath);

    public abstract boolean isEncrypted();

    public abstract boolean testPassword(String password, int timeoutMs);

    /**
     * Does nothing in this class. ArchiveReader calls it with its enabled flag before every
     * extraction or read.
     */
    public void setEnabled(boolean enabled) {
    }

    public void setFormat(ArchiveFormat format) {

    }

    /**
     * Clears the two name lists and the filter flag. The entries list is left as it is.
     */
    public void clearEntries() {
        fileNames.clear();
        filteredNames.clear();
        namesFiltered = false;
    }

    /**
     * Resets temporary state.
     */
    public void resetState() {
        passwordChecked = false;
        outputDir = "";
        extracting = false;
    }

    // ---------------------------------------------------------------------
    // Extraction
    // ---------------------------------------------------------------------

    public abstract boolean extractFile(String outputPath, String entryPath);

    public abstract boolean extractToStream(ByteBuf targetStream, String entryPath);

    public abstract byte[] readEntry(String entryPath);

    public List<String> getFileNames() {
        // Returns the backing list itself rather than a copy, so changes made by callers alter
        // this handler's names.
        return fileNames;
    }

    public List<String> getFilteredFileNames() {
        if (!namesFiltered) {
            namesFiltered = true;
            filteredNames.clear();

            // Works as a seen-set: a key stored with "1" reads back above zero, so later
            // duplicates are skipped. Directory keys and file-name keys share this one store.
            StringStore names = new StringStore();

            for (int i = 0; i < this.fileNames.size(); i++) {
                // Images are grouped by parent directory, and only the first image of each
                // directory is kept; images with no parent directory are dropped. Other names are
                // kept once each. For example, a/1.jpg, a/2.jpg, b/3.jpg, notes.txt gives a/1.jpg,
                // b/3.jpg, notes.txt when the .jpg names classify as IMAGE.
                if (FileType.fromFileName(fileNames.get(i)) == FileType.IMAGE) {
                    String dirName = FileUtils.stripTrailingSlash(FileUtils.getParentDir(fileNames.get(i)));
                    if (dirName == null || dirName.isEmpty()) {
                        continue;
                    }
                    if (names.getInt(dirName) > 0) {
                        continue;
                    }
                    names.put(dirName, "1");
                } else {
                    if (names.getInt(fileNames.get(i)) > 0) {
                        continue;
                    }
                    names.put(fileNames.get(i), "1");
                }
                filteredNames.add(fileNames.get(i));
            }

            // Fewer than two surviving names are replaced by an empty list, so one group or one
            // file yields nothing.
            if (filteredNames.size() < 2) {
                filteredNames.clear();
            }
        }
        return filteredNames;
    }

    // ---------------------------------------------------------------------
    // Nested types
    // ---------------------------------------------------------------------

    public enum ArchiveFormat {
        AUTO,
        ZIP,
        SEVEN_ZIP,
        RAR,
        ARJ,
        BZIP2,
        TAR, GZ, TGZ
    }

    public static abstract class ArchiveEntry {
        public String name;
        public String path;
    }

    /**
     * Searches keys, sorted ascending by case-sensitive name, for key.name. It returns the match
     * index if there is one. Otherwise, once the range narrows to two or fewer, it returns the
     * index where the key would be inserted. It returns -1 when the key sorts after every name or
     * keys is empty. For example, with b, d, f: c gives 1, a gives 0, g gives -1.
     */
    protected int binarySearchEntry(List<ArchiveEntry> keys, ArchiveEntry key) {
        int last = keys.size() - 1;
        int max = last;
        int mid, min = 0, rc;

        while (max >= min) {
            mid = (min + max) / 2;
            rc = keys.get(mid).name.compareTo(key.name);
            if (rc == 0) {
                return mid;
            } else {
                // Once the range is narrowed down, return the position where the key fits
                if ((max-min)<=1) {
                    if (rc < 0) {
                        if (mid == last) {
                            return -1;
                        }
                        if (key.name.compareTo(keys.get(mid + 1).name) < 0) {
                            return mid + 1;
                        }
                    } else {
                        if (mid == 0) {
                            return mid;
                        }
                        if (keys.get(mid - 1).name.compareTo(key.name) < 0) {
                            return mid;
                        }
                    }
                }
                if (rc < 0)
                    min = mid + 1;
                else
                    max = mid - 1;
            }
        }
        return -1;
    }

    /**
     * Exact-match search on the normalized name. It returns -1 for a null list, a null or empty
     * name, or no match. The list must be ordered consistently with the chosen case mode, or names
     * that are present can be missed.
     */
    protected int binarySearchName(List<ArchiveEntry> keys, String name, boolean ignoreCase) {
        int max, mid, min, rc;
        if (keys == null) {
            return -1;
        }

        if ((name == null) || (name.isEmpty())) {
            return -1;
        }
        name = FileNameNormalizer.normalize(name);
        max = keys.size() - 1;
        min = 0;
        while (max >= min) {
            mid = (min + max) / 2;
            if (ignoreCase) {
                rc = name.compareToIgnoreCase(keys.get(mid).name);
            } else {
                rc = name.compareTo(keys.get(mid).name);
            }
            if (rc == 0) {
                return mid;
            } else {
                if (rc < 0)
                    max = mid - 1;
                else
                    min = mid + 1;
            }
        }
        return -1;
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isPasswordChecked() {
        return passwordChecked;
    }
}

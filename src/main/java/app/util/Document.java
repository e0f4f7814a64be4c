/*
 * Models an opened file as a tree of Document nodes. ZIP, EPUB, PDF, TIFF and DOC containers list
 * their entries, chapters or pages as child nodes, and an ISS file is converted to a text file.
 * Loading a child extracts, parses or renders that one item into a cache file, whose path
 * buildPath derives from the chain of parent paths. load is the entry point: it makes the parent
 * list its children, resolves which child is meant, selects it on the root and writes its cache
 * file, then runs the node's own loader if it is a container. PDF and TIFF access goes through
 * static state shared by every instance: one renderer, descriptor, TIFF decoder, page count and
 * opened path, set by the open methods and cleared by release. Every cache file written is
 * recorded in a static list, which trimCache cuts below 200 entries before new files are added,
 * deleting the oldest first.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import app.archive.ArchiveReader;
import app.settings.StorageHelper;

import charset.CharsetDetector;

import com.alvario.ezlib.text.ReadingDirection;

import filecopy.FileCopier;

import imagetransform.ImageQualityManager;
import imagetransform.TiffDecoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import markup.CharClass;

public class Document {
    /**
     * Key used by indexOfPath's binary search. Empty means it has not been computed yet, and
     * clearTree sets it to null so that the next getSortKey call rebuilds it from the current
     * path.
     */
    private String sortKey = "";

    public void setSelected(Document selected) {
        this.selected = selected;
    }

    public void setParent(Document parent) {
        this.parent = parent;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Static, so the value applies to every Document and to every freshness check made with
     * cacheAge in cacheEntry, trimCache, the render methods and extractEpub.
     */
    public static void setCacheAge(long cacheAge) {
        Document.cacheAge = cacheAge;
    }

    /**
     * Computed lazily from FileNameNormalizer.normalize(path) and then cached. A later setPath
     * alone keeps the old key; openPath calls clearTree before setPath when the path changes, so
     * the key follows the new path.
     */
    public String getSortKey() {
        if (sortKey == null || sortKey.isEmpty()) {
            sortKey = FileNameNormalizer.normalize(path);
        }
        return sortKey;
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    /**
     * EPUB content folder shared by all instances. parseEpub sets it to the OPF folder, and
     * extractEpub passes it to CharClass.buildTemplate and joins stored image references against
     * it.
     */
    public static String rootDir = "";
    /**
     * Age passed to FileUtils.isFileFresh when deciding whether an existing cache file can be
     * reused. On reuse the file's modified time is set to now, so files that are still being read
     * keep passing the check.
     */
    private static long cacheAge = 86400000;
    /**
     * Cache file paths in order of their last addCachedFile call, oldest first; trimCache deletes
     * from the front. It is read and changed only under LockHelper's write lock.
     */
    private static List<String> cachedFiles = new ArrayList<>();

    /**
     * Cache path of the item most recently prepared by load or extractEpub; clearTree(null)
     * empties it.
     */
    private static String currentPath = "";

    /**
     * Path the shared PDF or TIFF handle was opened for. The open methods reuse the handle when a
     * new target matches it case-insensitively and the file still passes FileUtils.isFileFresh
     * with age 0; release empties it.
     */
    private static String openedPath = "";
    /**
     * Static renderer state shared by every Document, so only one PDF (or one TIFF, through
     * tiffReader) is open at a time. Opening a different file releases the previous one first.
     */
    private static PdfRenderer pdfRenderer = null;
    private static ParcelFileDescriptor pdfDescriptor = null;
    /**
     * Page count of the PDF or TIFF that is currently open, or 0 after release. extractEpub also
     * stores a child count here.
     */
    private static int pageCount = 0;
    /**
     * Created once on first use by openTiff and kept afterwards; release only calls its release
     * method and does not drop the object.
     */
    private static TiffDecoder tiffReader = null;
    /**
     * Reading direction. The loaders reset it to HORZ, and the EPUB parsers switch it to VERT_RTL
     * when the spine declares a right-to-left page progression. Chapter children copy their
     * container's value.
     */
    public ReadingDirection direction = ReadingDirection.HORZ;
    /**
     * Created lazily by getArchive. Its password field holds the path it was last loaded for, set
     * by loadZip and loadEpub. Those methods and the extract methods compare it with the node's
     * path to decide whether the open archive can be reused.
     */
    private ArchiveReader archive;//处理压缩
    /**
     * Container this node belongs to, or null for the root; buildPath and getRoot walk this chain
     * upward.
     */
    private Document parent;
    /**
     * On the root, this holds the node most recently loaded or created; openPath sets it on the
     * node itself. getSelectedIndex and getPageCount2 read it to find the current page.
     */
    private Document selected = null;//结点

    /**
     * Entries, pages or chapters of a container, created lazily by getChildren. A non-empty list
     * makes the load methods return early without reading the file again.
     */
    private List<Document> children;
    private String path = "";
    private String title = "";
    private long timestamp = 0;
    /**
     * When true, buildPath prefixes the cache file name of a nested leaf with ez_thumb_ before
     * mapping it into the cache folder.
     */
    private boolean useThumbnail = false;
    /**
     * Image references found in the last EPUB entry that extractEpub prepared on this node.
     */
    private List<String> imagePaths;
    private String entryBase = ""; // archive entry path of OPF dir (for resolveHref)


    /**
     * Only the parent is set here. Path, children and archive come later through openPath,
     * getChildren and getArchive.
     */
    public Document(Document parent) {
        this.parent = parent;
    }

    /**
     * Depth tag for table-of-contents titles, capped at index 2. For example, clampedIndexTag(5,
     * 2) gives _$_02.
     */
    private String indexTag(int index) {
        return clampedIndexTag(index, 2);
    }

    /**
     * Builds _$_ followed by the index as two digits. Negative values are clamped to 0, and when
     * maxIndex is positive, values above it are clamped to maxIndex: -1 gives _$_00, and 7 with
     * maxIndex 2 gives _$_02. Every caller passes a maximum of at most 99, so the tag is five
     * characters long, which is what getDisplayTitle strips off.
     */
    private String clampedIndexTag(int index, int maxIndex) {
        if (maxIndex > 0 && index > maxIndex) {
            index = maxIndex;
        }
        if (index < 0) {
            index = 0;
        }
        return "_$_" + String.format(Locale.getDefault(), "%02d", index);
    }

    /**
     * Lists the pages of a DOC file by opening a temporary copy with PdfRenderer. doc is this node
     * when its path is a DOC file and its parent otherwise, so a page node can load its container.
     * Returns true without any work when children already exist, and returns false when copying or
     * opening fails.
     */
    private synchronized boolean loadDocument(Context context) {
        direction = ReadingDirection.HORZ;

        // Refused on devices that FileUtils.isBeforeLollipop flags, since PdfRenderer is only
        // available from API 21.
        if (FileUtils.isBeforeLollipop()) {
            return false;
        }

        try {
            Document doc;
            if (FileType.fromFileName(getPath()) == FileType.DOC) {
                doc = this;
            } else {
                doc = getParentDocument();
            }

            if (doc == null) {
                return false;
            }

            // A non-empty list means the pages were listed on an earlier call, so the file is
            // neither copied nor opened again.
            if (getChildren().size() > 0) {
                return true;
            }

            String srcPath = doc.getPath();
            // The copy is made once per temporary path. An existing copy only has its modified
            // time set to now, which keeps it from failing later age checks.
            String tmpPath = FileCopier.resolveTempPath(context, srcPath);

            File tmpFile = new File(tmpPath);
            if (!tmpFile.exists()) {
                FileCopier copier = new FileCopier();
                if (!copier.copyTo(context, tmpPath, srcPath)) {
                    return false;
                }
            } else {
                tmpFile.setLastModified(System.currentTimeMillis());
            }

            // openPdf may reuse the shared renderer if this path is already open; either way,
            // pageCount afterwards holds the page count.
            if (!openPdf(tmpPath)) {
                return false;
            }

            if (getChildren().size() > 0) {
                return true;
            }

            if (pageCount <= 0) {
                return true;
            }

            // Pages are named by their zero-based index, so a three-page file yields children with
            // paths 0, 1 and 2. load later maps these names back to page numbers through
            // indexOfPath or Integer.parseInt.
            List<String> pageNames = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
                pageNames.add(String.valueOf(i));
            }

            List<Document> target = getChildren();

            for (String pageName : pageNames) {
                try {
                    Document child = new Document(doc);
                    // openPath with shouldLoad false only records the name, so nothing is rendered
                    // here. It also clears the node's tree on a new path, which nulls the parent
                    // set by the constructor; that is why setParent must follow it. A failure
                    // stops the listing and keeps the pages added so far.
                    child.openPath(context, pageName, false);
                    child.setParent(doc);
                    target.add(child);
                } catch (Exception e) {
                    break;
                }
            }

            // The children go into this node's list but belong to doc, which is the parent when
            // this node is itself a page. This pass makes every listed child point at doc.
            for (Document child : target) {
                if (child != null && child.getParent() != doc) {
                    child.setParent(doc);
                }
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists the chapters of an EPUB by parsing its spine into children of this node. Returns false
     * when the path is not an EPUB or when parseEpub reports failure.
     */
    private boolean loadEpub(Context context) {
        try {
            if (FileType.fromFileName(getPath()) != FileType.EPUB) {
                return false;
            }

            try {
                // The archive's password field records which path the archive was parsed for. When
                // it is empty or names another path, the archive and the children are dropped so
                // parseEpub starts fresh; when it matches and children exist, the method returns
                // at once.
                if (getArchive().password == null || getArchive().password.isEmpty() ||
                        !getArchive().password.equalsIgnoreCase(getPath())) {
                    getArchive().release();
                    getChildren().clear();
                }
            } catch (Exception ignored) {
            }

            if (getChildren().size() > 0) {
                return true;
            }

            try {
                Document doc = this;
                // parseEpub parses this path string with CatalogEntry and requires its first value
                // to end in .epub.
                String path = getFilePath(context, doc);
                if (!parseEpub(context, doc, path)) {
                    return false;
                }
            } catch (Exception ignored) {
            }

            // Marks the archive as parsed for this path, so the check above keeps the children on
            // later calls.
            getArchive().password = getPath();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Converts an ISS file into a text file in the cache, at the location buildPath returns for an
     * ISS leaf (the cache path of the source path plus .txt). No children are created.
     */
    private boolean loadIssue(Context context) {
        direction = ReadingDirection.HORZ;

        try {
            if (FileType.fromFileNameWithIss(getPath()) != FileType.ISS) {
                return false;
            }

            String srcPath = getPath();
            String iniPath = FileUtils.getCachePath(context, srcPath + ".txt");
            return parseIssue(context, this, iniPath, srcPath);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same flow as loadDocument, except there is no temporary copy: the PDF is opened through
     * openPdfFile at the path getFilePath builds for doc. Any exception releases the shared
     * renderer.
     */
    private synchronized boolean loadPdf(Context context) {
        direction = ReadingDirection.HORZ;

        if (FileUtils.isBeforeLollipop()) {
            return false;
        }

        try {
            Document doc;
            if (FileType.fromFileName(getPath()) == FileType.PDF) {
                doc = this;
            } else {
                doc = getParentDocument();
            }

            if (doc == null) {
                return false;
            }

            // A non-empty child list means the pages were listed before, so the file is not opened
            // again.
            if (getChildren().size() > 0) {
                return true;
            }

            // For a PDF with no parent, getFilePath returns its own path; for a PDF inside an
            // archive, it returns the cache file the PDF was extracted to.
            String docPath = getFilePath(context, doc);
            if (!openPdfFile(docPath)) {
                return false;
            }

            if (getChildren().size() > 0) {
                return true;
            }

            if (pageCount <= 0) {
                return true;
            }

            List<String> pageNames = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
                pageNames.add(String.valueOf(i));
            }

            List<Document> target = getChildren();

            // Page names 0 to pageCount-1 become unloaded children. A page is rendered only when
            // load is later called for it.
            for (String pageName : pageNames) {
                try {
                    Document child = new Document(doc);
                    child.openPath(context, pageName, false);
                    child.setParent(doc);
                    target.add(child);
                } catch (Exception e) {
                    break;
                }
            }

            for (Document child : target) {
                if (child != null && child.getParent() != doc) {
                    child.setParent(doc);
                }
            }

            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    /**
     * Lists TIFF pages the same way, opening the file through openTiff and the shared TiffDecoder.
     * Each child is created with doc as its parent, and the parent is set again right after
     * openPath.
     */
    private boolean loadTiff(Context context) {
        direction = ReadingDirection.HORZ;

        try {
            Document doc;
            if (FileType.fromFileName(getPath()) == FileType.TIFF) {
                doc = this;
            } else {
                doc = getParentDocument();
            }

            if (doc == null) {
                return false;
            }

            if (getChildren().size() > 0) {
                return true;
            }

            String docPath = getFilePath(context, doc);
            if (!openTiff(docPath)) {
                return false;
            }

            if (getChildren().size() > 0) {
                return true;
            }

            if (pageCount <= 0) {
                return true;
            }

            List<String> pageNames = new ArrayList<>();
            for (int i = 0; i < pageCount; i++) {
                pageNames.add(String.valueOf(i));
            }

            List<Document> target = getChildren();

            for (String pageName : pageNames) {
                try {
                    Document child = new Document(doc);
                    child.openPath(context, pageName, false);
                    child.setParent(doc);
                    target.add(child);
                } catch (Exception e) {
                    break;
                }
            }

            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    /**
     * Lists every file name in the ZIP archive as an unloaded child, in the order getFileNames
     * returns them. The archive stays open on this node so that extractZip can later copy single
     * entries out of it.
     */
    private boolean loadZip(Context context) {
        try {
            if (FileType.fromFileName(getPath()) != FileType.ZIP) {
                return false;
            }

            try {
                // An empty or different marker means the archive was opened for another path, so
                // it is released and the children are cleared before reopening.
                if (getArchive().password == null || getArchive().password.isEmpty() ||
                        !getArchive().password.equalsIgnoreCase(getPath())) {
                    getArchive().release();
                    getChildren().clear();
                }
            } catch (Exception ignored) {
            }

            if (getChildren().size() > 0) {
                return true;
            }

            try {
                String zipPath = getFilePath(context, this);
                // A false return from openArchive sets Settings.lastError to invalid file and
                // fails. An exception here is swallowed, and the listing below still runs.
                if (!getArchive().openArchive(zipPath, true)) {
                    Settings.lastError = "invalid file";
                    return false;
                }
            } catch (Exception ignored) {
            }

            getArchive().password = getPath();

            // Each file name becomes an unloaded child. indexOfPath later finds a child by name,
            // using binary search when the order matches the sort keys and its linear scan
            // otherwise.
            List<String> fileNames = getArchive().getFileNames();
            for (String fileName : fileNames) {
                try {
                    Document child = new Document(this);
                    child.openPath(context, fileName, false);
                    child.setParent(this);
                    getChildren().add(child);
                } catch (Exception ignored) {
                    break;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Opens targetPath on the shared renderer and sets pageCount. An empty path releases
     * everything and fails. A path equal to openedPath that still passes the freshness check is
     * reused as is; otherwise the old handle is released before the new one is opened. A file with
     * no pages counts as a failure.
     */
    private synchronized boolean openPdf(String targetPath) {
        if (FileUtils.isBeforeLollipop()) {
            return false;
        }

        try {
            if (targetPath == null || targetPath.isEmpty()) {
                release();
                return false;
            }

            if (openedPath != null && !openedPath.isEmpty() &&
                    openedPath.equalsIgnoreCase(targetPath) &&
                    FileUtils.isFileFresh(targetPath, 0)) {
                return true;
            }

            release();

            // The descriptor stays open for as long as the renderer uses it, and release closes
            // it.
            pdfDescriptor = ParcelFileDescriptor.open(new File(targetPath), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(pdfDescriptor);

            pageCount = pdfRenderer.getPageCount();
            if (pageCount <= 0) {
                release();
                return false;
            }

            return true;
        } catch (Exception e) {
            // An exception message containing ncorrect is passed on through Settings.lastError.
            // Every other failure only releases the handle.
            String msg = e.getMessage();
            if (msg.contains("ncorrect")) {
                Settings.lastError = msg;
            }
            release();
            return false;
        }
    }

    /**
     * Copies one archive entry (href) out of doc's archive into the cache file at path. When
     * Settings names an extra entry for selected, that entry is also copied, to the sub-path
     * getSubFilePath builds. The cache is trimmed first, with path protected. A fresh existing
     * file is not extracted again; its modified time is set to now instead. Only the main entry
     * decides the result: false when doc or its archive is missing or extraction fails, true when
     * the file was fresh or extracted.
     */
    private boolean cacheEntry(Context context, Document doc, String path, String href, Document selected) {
        trimCache(path);

        if (doc == null) {
            return false;
        }

        if (doc.getArchive() == null) {
            return false;
        }

        // The extra entry is dropped when it names the same entry as href, so one entry is not
        // extracted twice in one call.
        String entryName = Settings.getEntryName(context, selected);
        if (!entryName.isEmpty() && entryName.equals(href)) {
            entryName = "";
        }

        if (!entryName.isEmpty()) {
            String thumbPath = getSubFilePath(context, selected, entryName);
            if (!FileUtils.isFileFresh(thumbPath, cacheAge)) {
                try {
                    // Failures of this extra extraction are ignored and do not change the result.
                    boolean ok = doc.getArchive().extractFile(thumbPath, entryName);
                    if (ok) {
                        addCachedFile(thumbPath);
                    }
                } catch (Exception e) {
                }
            } else {
                FileUtils.setLastModified(thumbPath, System.currentTimeMillis());
            }
        }

        if (!FileUtils.isFileFresh(path, cacheAge)) {
            try {
                boolean ok = doc.getArchive().extractFile(path, href);
                if (!ok) {
                    return false;
                }
                // Only newly extracted files are added here; a fresh file keeps its existing
                // position in the cached list.
                addCachedFile(path);
            } catch (Exception e) {
                return false;
            }
        } else {
            FileUtils.setLastModified(path, System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Same as openPdf, but it also fails when the file does not exist. It records targetPath in
     * openedPath before opening, which lets a later call for the same path reuse the renderer.
     */
    private synchronized boolean openPdfFile(String targetPath) {
        if (FileUtils.isBeforeLollipop()) {
            return false;
        }

        try {
            if (targetPath == null || targetPath.isEmpty()) {
                release();
                return false;
            }

            if (openedPath != null && !openedPath.isEmpty() &&
                    openedPath.equalsIgnoreCase(targetPath) &&
                    FileUtils.isFileFresh(targetPath, 0)) {
                return true;
            }

            release();

            File file = new File(targetPath);
            if (!file.exists()) {
                return false;
            }

            openedPath = targetPath;
            pdfDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(pdfDescriptor);

            pageCount = pdfRenderer.getPageCount();
            if (pageCount <= 0) {
                release();
                return false;
            }

            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            if (msg.contains("ncorrect")) {
                Settings.lastError = msg;
            }
            release();
            return false;
        }
    }

    /**
     * Opens targetPath on the shared TiffDecoder, reusing the current handle when openedPath
     * matches and the file passes the age-0 freshness check. A decoder open failure or a page
     * count of zero sets Settings.lastError to invalid file and releases the shared state.
     */
    private boolean openTiff(String targetPath) {
        try {
            if (targetPath == null || targetPath.isEmpty()) {
                release();
                return false;
            }

            if (openedPath != null && !openedPath.isEmpty() &&
                    openedPath.equalsIgnoreCase(targetPath) &&
                    FileUtils.isFileFresh(targetPath, 0)) {
                return true;
            }

            release();

            if (tiffReader == null) {
                tiffReader = new TiffDecoder();
            }

            if (!tiffReader.open(targetPath)) {
                Settings.lastError = "invalid file";
                release();
                return false;
            }

            // openedPath is recorded before pageCount is checked; the release on a zero count
            // empties it again.
            openedPath = targetPath;
            pageCount = tiffReader.getPageCount();
            if (pageCount <= 0) {
                Settings.lastError = "invalid file";
                release();
                return false;
            }

            return true;
        } catch (Exception e) {
            release();
            return false;
        }
    }

    /**
     * Moves path to the end of the cached list and removes any earlier copy, so each path appears
     * once. The list therefore runs from least to most recently added, which trimCache uses to
     * choose what to delete. When LockHelper returns no lock, nothing is recorded.
     */
    public static void addCachedFile(String path) {
        Lock writeLock = null;
        try {
            writeLock = LockHelper.writeLock();
            if (writeLock == null) {
                return;
            }
            if (cachedFiles == null) {
                cachedFiles = new ArrayList<>();
            }
            try {
                cachedFiles.remove(path);
            } catch (Exception ignored) {
            }
            cachedFiles.add(path);
        } catch (Exception e) {
        } finally {
            if (writeLock != null) {
                LockHelper.unlockSafely(writeLock);
            }
        }
    }

    /**
     * Resets the shared PDF and TIFF state so that the next open call cannot reuse it. Close
     * errors are swallowed. pdfRenderer.close is guarded by the API level because PdfRenderer does
     * not exist below 21. The TiffDecoder object itself is kept for reuse.
     */
    private synchronized void release() {
        openedPath = "";
        pageCount = 0;

        try {
            if (pdfDescriptor != null) {
                pdfDescriptor.close();
            }
        } catch (Exception ignored) {
        }
        pdfDescriptor = null;

        if (Build.VERSION.SDK_INT >= 21) {
            try {
                if (pdfRenderer != null) {
                    pdfRenderer.close();
                }
            } catch (Exception ignored) {
            }
        }

        if (tiffReader != null) {
            tiffReader.release();
        }
    }

    /**
     * Deletes cache files, oldest first and under the write lock, to keep the recorded list below
     * 200 entries. The first pass removes entries while there are more than 200, skipping the
     * entry equal to path if that file is still fresh. The second pass removes from the front
     * while there are 200 or more, without that exception. Example: with 205 entries, the first
     * pass deletes five and the second deletes one more, leaving 199 before the caller adds its
     * file. Both passes stop after a fixed number of removals.
     */
    private static void trimCache(String path) {
        Lock writeLock = null;
        try {
            writeLock = LockHelper.writeLock();
            if (writeLock == null) {
                return;
            }
            if (cachedFiles == null) {
                cachedFiles = new ArrayList<>();
            }

            int index = 0;
            int removed = 0;

            while (cachedFiles.size() > 200) {
                String filePath = cachedFiles.get(index);

                // The protected entry is stepped over by moving index forward, so the entries
                // after it are removed in its place.
                if (filePath.equalsIgnoreCase(path) && FileUtils.isFileFresh(path, cacheAge)) {
                    index++;
                    continue;
                }

                cachedFiles.remove(index);
                try {
                    File f = new File(filePath);
                    if (f.exists()) {
                        // The file is made writable before deletion. Its entry leaves the list
                        // even if the delete fails.
                        f.setWritable(true);
                        f.delete();
                    }
                } catch (Exception ignored) {
                }

                removed++;
                if (removed > 0xBD0) {
                    break;
                }
            }

            // Second pass: the protected entry gets no exemption here, so a list that is still at
            // 200 loses its front entry whatever it is.
            int count = 0;
            while (cachedFiles.size() >= 200) {
                String filePath = cachedFiles.get(0);
                try {
                    File f = new File(filePath);
                    f.setWritable(true);
                    f.delete();
                } catch (Exception ignored) {
                }
                cachedFiles.remove(0);

                count++;
                if (count > 3024) {
                    return;
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (writeLock != null) {
                LockHelper.unlockSafely(writeLock);
            }
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Cache file path for selected (this node when null), using / separators and the leaf rules of
     * buildPath.
     */
    public String getFilePath(Context context, Document selected) {
        return buildPath(context, selected, null, "/", true);
    }

    /**
     * Same as getFilePath, but entryPath replaces the node's own path as the last segment.
     */
    public String getSubFilePath(Context context, Document selected, String entryPath) {
        return buildPath(context, selected, entryPath, "/", true);
    }

    /**
     * Created on first use, so callers get a reader from here even after releaseArchive has set
     * the field back to null.
     */
    public ArchiveReader getArchive() {
        if (archive == null) {
            archive = new ArchiveReader();
        }
        return archive;
    }

    /**
     * Finds the position of targetPath among entries. A binary search on normalized sort keys runs
     * first; it is reliable only when the list is ordered by getSortKey. If it finds nothing, a
     * linear scan compares raw paths case-insensitively. Returns -1 for a null list, an empty
     * target, no match or any exception. Example: for the children 0, 1 and 2 of a PDF, target 1
     * gives 1 through one path or the other.
     */
    public int indexOfPath(List<Document> entries, String targetPath) {
        if (entries == null) {
            return -1;
        }

        try {
            if (targetPath == null || targetPath.isEmpty()) {
                return -1;
            }

            String target = FileNameNormalizer.normalize(targetPath);

            int left = 0;
            int right = entries.size() - 1;
            while (left <= right) {
                int mid = (left + right) / 2;
                String midEntry = entries.get(mid).getSortKey();
                int cmp = target.compareTo(midEntry);
                if (cmp == 0) {
                    return mid;
                }
                if (cmp < 0) {
                    right = mid - 1;
                } else {
                    left = mid + 1;
                }
            }

            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getPath().equalsIgnoreCase(targetPath)) {
                    return i;
                }
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Prepares this node for display. For a node inside a container, the container is loaded first
     * so that its child list exists. The child is then resolved, selected on the root, and its
     * cache file written by extraction, parsing or rendering. After that, whatever the parent, the
     * node is selected again and, if its own path is a container type, its own loader runs. Any
     * other type returns true with no further work.
     */
    public boolean load(Context context) {
        final String fileName = getPath();

        if (getParentDocument() != null) {
            Document parentDoc = getParentDocument();
            FileType parentType = FileType.fromFileNameWithIss(parentDoc.getPath());

            // Only children of these container types are extracted. A child of anything else goes
            // straight to the selection and type check below.
            if (parentType == FileType.ZIP || parentType == FileType.PDF || parentType == FileType.TIFF ||
                    parentType == FileType.DOC || parentType == FileType.EPUB || parentType == FileType.ISS) {

                if (parentType == FileType.ZIP) {
                    if (!parentDoc.loadZip(context)) {
                        return false;
                    }
                } else if (parentType == FileType.PDF) {
                    if (!parentDoc.loadPdf(context)) {
                        return false;
                    }
                } else if (parentType == FileType.DOC) {
                    if (!parentDoc.loadDocument(context)) {
                        return false;
                    }
                } else if (parentType == FileType.TIFF) {
                    if (!parentDoc.loadTiff(context)) {
                        return false;
                    }
                } else if (parentType == FileType.EPUB) {
                    if (!parentDoc.loadEpub(context)) {
                        return false;
                    }
                } else if (parentType == FileType.ISS) {
                    if (!parentDoc.loadIssue(context)) {
                        return false;
                    }
                }

                // An empty child list after loading means the container has nothing to show, so
                // the child cannot be resolved.
                if (!(parentDoc.getChildren().size() > 0)) {
                    return false;
                }

                // Child paths are entry names, page numbers or chapter hrefs, so fileName is first
                // looked up among them by path.
                int index = indexOfPath(parentDoc.getChildren(), fileName);

                // When the name is not found and FileUtils.isAllDigits accepts it, the name is
                // read as a child index. An empty name counts as 0, and 12 in a container of 10
                // children gives -1.
                if (index < 0) {
                    String numStr = fileName;
                    if (fileName.isEmpty()) {
                        numStr = "0";
                    }
                    if (FileUtils.isAllDigits(numStr)) {
                        try {
                            index = Integer.parseInt(numStr);
                            if (index >= 0) {
                                try {
                                    if (index >= parentDoc.getChildren().size()) {
                                        index = -1;
                                    }
                                } catch (Exception ignored) {
                                }
                            } else {
                                index = -1;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // An unresolvable name falls back to the container's first child, which is
                // selected and loaded in this node's place. The result is that child's load
                // result.
                if (index < 0) {
                    Document child = parentDoc.getChildren().get(0);
                    child.selectFromRoot(child);
                    Document root = getRoot();
                    root.setSelected(child);
                    return child.load(context);
                }

                selectFromRoot(this);
                Document root = getRoot();
                root.setSelected(this);

                // zipPath is the path getFilePath gives for the container, which the extract and
                // render methods open as their source. selPath is the cache file this child is
                // written to, and currentPath records it.
                String zipPath = getFilePath(context, parentDoc);
                String selPath = getFilePath(context, this);
                currentPath = selPath;

                if (parentType == FileType.ZIP) {
                    if (!extractZip(context, this, selPath, zipPath, getPath())) {
                        return false;
                    }
                } else {
                    if (parentType == FileType.EPUB) {
                        if (!extractEpub(context, this, selPath, zipPath, getPath())) {
                            return false;
                        }
                    } else if (parentType == FileType.ISS) {
                        if (!parseIssue(context, this, selPath, zipPath)) {
                            return false;
                        }
                    } else if (parentType == FileType.PDF) {
                        // The page index comes from the child's position in the container's list,
                        // defaulting to the first page. The render methods clamp it again into 0
                        // to pageCount-1.
                        int pageIdx = indexOfPath(parentDoc.getChildren(), getPath());
                        if (pageIdx < 0) {
                            pageIdx = 0;
                        }
                        if (!renderPdfToFile(context, selPath, zipPath, pageIdx)) {
                            return false;
                        }
                    } else {
                        if (parentType == FileType.DOC) {
                            int pageIdx = indexOfPath(parentDoc.getChildren(), getPath());
                            if (pageIdx < 0) {
                                pageIdx = 0;
                            }
                            // DOC pages are rendered by renderPdfPage, which opens the source
                            // through openPdf.
                            if (!renderPdfPage(context, selPath, zipPath, pageIdx)) {
                                return false;
                            }
                        } else if (parentType == FileType.TIFF) {
                            int pageIdx = indexOfPath(parentDoc.getChildren(), getPath());
                            if (pageIdx < 0) {
                                pageIdx = 0;
                            }
                            if (!renderTiffToFile(context, selPath, zipPath, pageIdx)) {
                                return false;
                            }
                        }
                    }
                }

                // Selection is set again after extraction, because extractEpub can call parseEpub,
                // and parseEpub selects each chapter it creates on the root.
                selectFromRoot(this);
                Document root2 = getRoot();
                root2.setSelected(this);
            }
        }

        selectFromRoot(this);
        Document root = getRoot();
        root.setSelected(this);

        // Container types build their own listing here; PDF and DOC are refused on devices too old
        // for PdfRenderer.
        FileType fileType = FileType.fromFileNameWithIss(getPath());
        if (fileType == FileType.ZIP) {
            return loadZip(context);
        } else if (fileType == FileType.EPUB) {
            return loadEpub(context);
        } else if (fileType == FileType.ISS) {
            return loadIssue(context);
        } else if (fileType == FileType.PDF) {
            direction = ReadingDirection.HORZ;
            if (FileUtils.isBeforeLollipop()) {
                return false;
            }
            return loadPdf(context);
        } else if (fileType == FileType.DOC) {
            direction = ReadingDirection.HORZ;
            if (FileUtils.isBeforeLollipop()) {
                return false;
            }
            return loadDocument(context);
        } else if (fileType == FileType.TIFF) {
            direction = ReadingDirection.HORZ;
            return loadTiff(context);
        } else {
            return true;
        }
    }

    /**
     * Renders one page of the PDF opened through openPdf into a JPEG at outputPath and records the
     * JPEG in the cache list. The freshness of outputPath is checked only after the source has
     * been opened, so even a cached page reopens the source when a different file is open.
     */
    public synchronized boolean renderPdfPage(Context context, String outputPath, String tmpPath, int pageIndex) {
        if (FileUtils.isBeforeLollipop()) {
            return false;
        }

        trimCache(outputPath);

        PdfRenderer.Page page = null;
        try {
            try {
                // The image quality level is raised for the render and restored in the finally
                // block, which also closes the page. PdfRenderer allows only one open page at a
                // time, so a page left open would make the next openPage call fail.
                ImageQualityManager.saveLevel();
                ImageQualityManager.increaseQuality();

                if (!openPdf(tmpPath)) {
                    return false;
                }

                if (pageCount <= 0) {
                    return false;
                }

                if (FileUtils.isFileFresh(outputPath, cacheAge)) {
                    return true;
                }

                // The index is clamped into range: 15 with 10 pages renders page 9, and -1 renders
                // page 0.
                int idx = pageIndex;
                if (idx >= pageCount) {
                    idx = pageCount - 1;
                }
                if (idx < 0) {
                    idx = 0;
                }

                page = pdfRenderer.openPage(idx);

                // The bitmap starts at four times the page size in points. It is halved until its
                // width fits getSmallCacheSize and its height fits getLargeCacheSize, then doubled
                // until both sides reach 1024. Example: a 600 by 800 page gives 2400 by 3200; with
                // limits of 2048 and 4096, one halving gives 1200 by 1600, which already meets the
                // minimum.
                int bmpWidth = page.getWidth();
                int bmpHeight = page.getHeight();

                int pageSize = ImageQualityManager.getSmallCacheSize();
                int cacheSize = ImageQualityManager.getLargeCacheSize();

                int scale = 4;
                bmpWidth *= scale;
                bmpHeight *= scale;

                while (bmpWidth > pageSize || bmpHeight > cacheSize) {
                    bmpWidth /= 2;
                    bmpHeight /= 2;
                }

                int minDim = 1024;
                while (bmpWidth < minDim || bmpHeight < minDim) {
                    bmpWidth *= 2;
                    bmpHeight *= 2;
                }

                boolean forceLowMem = false;
                Bitmap bitmap = null;

                // If allocation fails, one retry is made at half width and height; if that also
                // fails, the method returns false.
                try {
                    bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError outOfMemoryError) {
                    forceLowMem = true;
                } catch (Exception e) {
                    forceLowMem = true;
                }

                if (forceLowMem) {
                    try {
                        bitmap = Bitmap.createBitmap(bmpWidth / 2, bmpHeight / 2, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError oomErr) {
                    } catch (Exception ignored) {
                    }
                }

                if (bitmap == null) {
                    return false;
                }

                // The bitmap is filled white first, so areas the page does not paint come out
                // white in the JPEG, which has no alpha channel.
                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.parseColor("#FFFFFFFF"));

                // Print mode is tried first; if it throws, the page is rendered in display mode
                // instead.
                try {
                    page.render(
                        bitmap,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                    );
                } catch (Exception e) {
                    page.render(
                        bitmap,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    );
                }

                try {
                    FileOutputStream fileOutput = new FileOutputStream(outputPath, false);
                    BufferedOutputStream bufOut = new BufferedOutputStream(fileOutput);
                    // JPEG at quality 80. Closing the buffered stream first flushes its contents
                    // before the file stream is closed.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufOut);
                    try {
                        bufOut.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        fileOutput.close();
                    } catch (Exception ignored) {
                    }
                } catch (OutOfMemoryError oomErr) {
                    return false;
                } catch (Exception e) {
                    return false;
                }

                try {
                    // Recording the file lets trimCache delete it later, once newer files have
                    // pushed it to the front of the list.
                    addCachedFile(outputPath);
                } catch (OutOfMemoryError oomErr) {
                    return false;
                } catch (Exception e) {
                    return false;
                }

                return true;
            } finally {
                ImageQualityManager.restoreLevel();
                if (page != null) {
                    page.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the cache file at path for entry entryName of the parent EPUB. Image entries are
     * copied as they are. Text entries become either a list of image paths or the output of
     * CharClass.buildTemplate, and the images they reference are extracted alongside. name is the
     * container path from load, used when the parent's archive has to be parsed again.
     */
    public boolean extractEpub(Context context, Document doc, String path, String name, String entryName) {
        if (doc == null) {
            return false;
        }

        Document parent;
        byte[] data;
        try {
            parent = doc.getParentDocument();
            if (parent == null) {
                return false;
            }

            if (FileType.fromFileName(parent.getPath()) != FileType.EPUB) {
                return false;
            }

            try {
                // When the parent's archive marker does not match the parent's path, the archive
                // is released, and parseEpub rebuilds it together with the parent's chapter list.
                if (parent.getArchive().password == null ||
                        parent.getArchive().password.isEmpty() ||
                        !parent.getArchive().password.equalsIgnoreCase(parent.getPath())) {
                    parent.getArchive().release();
                    if (cacheEntry(context, parent, name, entryName, doc)) {
                        return false;
                    }
                    if (!parent.parseEpub(context, parent, name)) {
                        return false;
                    }
                }
            } catch (Exception ignored) {
            }

            // Trimming runs before anything is added, and path itself is protected from deletion
            // while it is still fresh.
            trimCache(path);

            // When the write cache is on and caching is not disabled, an image entry is copied
            // straight to path and nothing else is done.
            if (!Settings.isCacheDisabled() && Settings.isWriteCacheEnabled() &&
                    FileUtils.hasExtension(entryName, FileExtensions.getImageExtensionsBasic())) {
                if (!parent.getArchive().extractFile(path, entryName)) {
                    return false;
                }
                addCachedFile(path);
                return true;
            }

            // Otherwise, an image entry is joined to entryBase and copied through cacheEntry,
            // unless path is still fresh.
            if (FileUtils.hasExtension(entryName, FileExtensions.getImageExtensionsBasic())) {
                String imgHref = CharClass.joinPath(entryBase, entryName);
                currentPath = path;

                // A fresh file is reused and moved to the end of the cache list, which keeps it
                // out of the next trim.
                if (FileUtils.isFileFresh(path, cacheAge)) {
                    addCachedFile(path);
                    return true;
                }

                if (cacheEntry(context, parent, path, imgHref, parent)) {
                    addCachedFile(path);
                    return true;
                }
            }

            // Text entries: the raw bytes are read into memory and converted below. A missing
            // entry fails the call.
            data = parent.getArchive().readEntry(entryName);
        } catch (Exception e) {
            return false;
        }

        if (data == null) {
            return false;
        }

        try {
            // extractImageRefs returns a list only for image pages or image-only archives; null
            // means the entry is treated as text.
            List<String> imgList = extractImageRefs(parent, data, entryName);
            if (imgList != null) {
                imagePaths = imgList;
            }

            StringBuilder sb = new StringBuilder();
            if (imgList != null) {
                for (int i = 0; i < imgList.size(); i++) {
                    String rawSrc = imgList.get(i).trim();
                    String img = CharClass.joinPath(entryBase, rawSrc);
                    // References with a .. path segment, in either the reference or the entry
                    // name, are skipped. hasParentSegment checks each segment after turning
                    // backslashes into slashes.
                    if (hasParentSegment(img) || hasParentSegment(entryName)) {
                        continue;
                    }
                    sb.append(img).append('\n');

                    // Each image's cache path joins the container's path, the entry name and the
                    // image path with slashes. The two replace passes collapse repeated slashes:
                    // a///b becomes a//b and then a/b.
                    String virtual = parent.getPathWith(context, parent, "/", false);
                    String pathStr = virtual + "/" + entryName + "/" + img;
                    String imgPath = FileUtils.getCachePath(context, pathStr.replace("//", "/").replace("//", "/"));
                    currentPath = imgPath;

                    if (!FileUtils.isFileFresh(imgPath, cacheAge)) {
                        cacheEntry(context, parent, imgPath, img, parent);
                    }
                }

                pageCount = getChildren().size();

                // The image list, one path per line, goes to path plus the ezimg extension; the
                // same text is also written to path below.
                OutputStream ezimgStream = StorageHelper.openOutputStream2(context, path + FileExtensions.getEzimgExtensions());
                if (ezimgStream != null) {
                    byte[] imgData = sb.toString().getBytes();
                    FileUtils.writeBytes(context, ezimgStream, imgData);
                }
                addCachedFile(path + FileExtensions.getEzimgExtensions());
            } else {
                // The placeholder text for hidden images is the string resource named in Settings
                // when one is set, and the built-in text otherwise.
                String hideText = "(Hide image)";
                if (Settings.getHideImageRes() > 0) {
                    hideText = FileUtils.getStringRes(context, Settings.getHideImageRes());
                }

                sb.append(CharClass.buildTemplate(0, new String(data), rootDir, hideText, Settings.getLayoutMode(), Settings.isCacheDisabled(), Settings.getMargin()));
                sb = new StringBuilder(sb.toString().trim());

                // When templates are enabled, each reference collected in CharClass's string store
                // is extracted to the cache, and its stored value is replaced by the cache path.
                // If extraction fails, the original value stays.
                if (CharClass.isTemplateEnabled()) {
                    StringStore refStore = CharClass.getStringStore();

                    for (int i = 0; i < refStore.count(); i++) {
                        String refVal = refStore.getValueAt(i);
                        String imgName = CharClass.joinPath(rootDir, refVal);
                        if (hasParentSegment(imgName) || hasParentSegment(entryName)) {
                            continue;
                        }
                        String virtual = parent.getPathWith(context, parent, "/", false);
                        String pathStr = virtual + "/" + entryName + "/" + imgName;
                        String imgPath = FileUtils.getCachePath(context, pathStr.replace("//", "/").replace("//", "/"));

                        if (!FileUtils.isFileFresh(imgPath, cacheAge)) {
                            if (cacheEntry(context, parent, imgPath, imgName, parent)) {
                                refStore.put(refStore.getKeyAt(i), imgPath);
                            }
                        } else {
                            refStore.put(refStore.getKeyAt(i), imgPath);
                        }
                    }
                }
            }

            // The template text or the image list is written to path and recorded in the cache
            // list, whichever branch produced it.
            OutputStream outStream = StorageHelper.openOutputStream2(context, path);
            if (outStream != null) {
                byte[] htmlData = sb.toString().getBytes();
                FileUtils.writeBytes(context, outStream, htmlData);
            }
            addCachedFile(path);
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * True when any segment, split on slashes or backslashes, is exactly two dots. For example,
     * a/../b is true and a..b is false.
     */
    private static boolean hasParentSegment(String entry) {
        if (entry == null) {
            return false;
        }
        for (String segment : entry.replace('\\', '/').split("/")) {
            if (segment.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts an ISS file at inputPath into a text file at outputPath, one line per fixed 64-byte
     * record. The header holds two little-endian 16-bit values, at offsets 150 and 152. The first
     * value sets where the records start; the second sets how many records are read. Returns false
     * on any I/O failure.
     */
    public boolean parseIssue(Context context, Document doc, String outputPath, String inputPath) {
        trimCache(outputPath);

        FileInputStream fileInput = null;
        FileOutputStream fileOutput = null;

        try {
            fileInput = new FileInputStream(inputPath);
            TextBuffer result = new TextBuffer();
            TextBuffer utf8String = new TextBuffer();

            byte[] countBytes = new byte[2];
            byte[] offsetBytes = new byte[2];
            byte[] recordBytes = new byte[64];

            ByteBuffer countBuf = ByteBuffer.wrap(countBytes);
            ByteBuffer offsetBuf = ByteBuffer.wrap(offsetBytes);

            int recordCount = 0;
            int charOffset = 0;

            fileInput.getChannel().position(150L);
            fileInput.getChannel().read(countBuf);

            byte[] countArray = countBuf.array();
            // Little-endian: the bytes 0x10 and 0x02 give 16 + 2 * 256 = 528.
            recordCount = (countArray[0] & 255) + (countArray[1] & 255) * 256;

            fileInput.getChannel().position(152L);
            fileInput.getChannel().read(offsetBuf);

            byte[] offsetArray = offsetBuf.array();
            charOffset = (offsetArray[0] & 255) + (offsetArray[1] & 255) * 256;

            // Records start at 154 plus 5 bytes for each counted entry, so a count of 10 places
            // the first record at 204.
            fileInput.getChannel().position((recordCount * 5) + 6 + 148);

            for (int j = 0; j < charOffset; j++) {
                // The array is zeroed before each read, so that after a short read at the end of
                // the file, bytes left from the previous record are not taken for text.
                Arrays.fill(recordBytes, (byte) 0);

                ByteBuffer buffer = ByteBuffer.wrap(recordBytes);
                int readCount = fileInput.getChannel().read(buffer);
                byte[] bufferArray = buffer.array();

                // A byte of 0x80 or above starts a two-byte character.
                int bytesRead = 0;
                int validCount = 0;
                // Casting a byte to char sign-extends it, so a byte of 0x80 or more becomes a char
                // of at least 0xFF80, which is above 127. Since char is unsigned, ch <= 0 is true
                // only for a zero byte, which ends the record's text.
                while (bytesRead < readCount) {
                    char ch = (char) bufferArray[bytesRead];
                    if (ch <= 0) {
                        break;
                    }
                    if (ch >= 128) {
                        bytesRead += 2;
                        validCount += 2;
                        continue;
                    }
                    bytesRead++;
                    validCount++;
                }

                // Only the counted bytes are handed to CharsetDetector.decode; each record then
                // becomes one line of result.
                utf8String.setBytes(bufferArray, validCount);
                CharsetDetector.decode(context, utf8String, bufferArray, validCount);

                utf8String.reset();
                result.appendChars(utf8String.chars, utf8String.length());
                result.appendChar('\n');
            }

            try {
                fileInput.close();
            } catch (Exception ignored) {
            }

            // The output file is overwritten, not appended to, so each call rebuilds the whole
            // text.
            fileOutput = new FileOutputStream(outputPath);
            fileOutput.write(result.toBytes());

            try {
                fileOutput.close();
            } catch (Exception ignored) {
            }

            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (fileInput != null) {
                    fileInput.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (fileOutput != null) {
                    fileOutput.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Renders one page of the PDF at tmpPath into a JPEG at outputPath. Page sizing, the fallback
     * allocation, the white fill and the render-mode fallback match renderPdfPage.
     */
    public synchronized boolean renderPdfToFile(Context context, String outputPath, String tmpPath, int pageIndex) {
        if (FileUtils.isBeforeLollipop()) {
            return false;
        }

        trimCache(outputPath);

        // A fresh output returns before the PDF is touched, so a cached page never opens the
        // source.
        if (FileUtils.isFileFresh(outputPath, cacheAge)) {
            return true;
        }

        PdfRenderer.Page page = null;
        try {
            try {
                ImageQualityManager.saveLevel();
                ImageQualityManager.increaseQuality();

                // openPdfFile records openedPath, so consecutive pages of the same file reuse the
                // open renderer.
                if (!openPdfFile(tmpPath)) {
                    return false;
                }

                if (pageCount <= 0) {
                    return false;
                }

                int idx = pageIndex;
                if (idx >= pageCount) {
                    idx = pageCount - 1;
                }
                if (idx < 0) {
                    idx = 0;
                }

                page = pdfRenderer.openPage(idx);

                int bmpWidth = page.getWidth();
                int bmpHeight = page.getHeight();

                int pageSize = ImageQualityManager.getSmallCacheSize();
                int cacheSize = ImageQualityManager.getLargeCacheSize();

                int scale = 4;
                bmpWidth *= scale;
                bmpHeight *= scale;

                while (bmpWidth > pageSize || bmpHeight > cacheSize) {
                    bmpWidth /= 2;
                    bmpHeight /= 2;
                }

                int minDim = 1024;
                while (bmpWidth < minDim || bmpHeight < minDim) {
                    bmpWidth *= 2;
                    bmpHeight *= 2;
                }

                boolean forceLowMem = false;
                Bitmap bitmap = null;

                try {
                    bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError outOfMemoryError) {
                    forceLowMem = true;
                } catch (Exception e) {
                    forceLowMem = true;
                }

                if (forceLowMem) {
                    try {
                        bitmap = Bitmap.createBitmap(bmpWidth / 2, bmpHeight / 2, Bitmap.Config.ARGB_8888);
                    } catch (OutOfMemoryError oomErr) {
                    } catch (Exception ignored) {
                    }
                }

                if (bitmap == null) {
                    return false;
                }

                Canvas canvas = new Canvas(bitmap);
                canvas.drawColor(Color.parseColor("#FFFFFFFF"));

                try {
                    page.render(
                        bitmap,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                    );
                } catch (Exception e) {
                    page.render(
                        bitmap,
                        null,
                        null,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    );
                }

                try {
                    FileOutputStream fileOutput = new FileOutputStream(outputPath, false);
                    BufferedOutputStream bufOut = new BufferedOutputStream(fileOutput);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufOut);
                    try {
                        bufOut.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        fileOutput.close();
                    } catch (Exception ignored) {
                    }
                } catch (OutOfMemoryError oomErr) {
                    return false;
                } catch (Exception e) {
                    return false;
                }

                try {
                    addCachedFile(outputPath);
                } catch (OutOfMemoryError oomErr) {
                    return false;
                } catch (Exception e) {
                    return false;
                }

                return true;
            } finally {
                ImageQualityManager.restoreLevel();
                if (page != null) {
                    page.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Renders one TIFF page through the shared TiffDecoder into a JPEG at outputPath. The page
     * index is clamped into range as for PDF pages, and a null bitmap from the decoder fails the
     * call.
     */
    public boolean renderTiffToFile(Context context, String outputPath, String tmpPath, int pageIndex) {
        trimCache(outputPath);

        try {
            if (!openTiff(tmpPath)) {
                return false;
            }

            if (tiffReader == null) {
                return false;
            }

            if (pageCount <= 0) {
                return false;
            }

            // The freshness check comes after opening, so even a cached page opens the TIFF when a
            // different file was open.
            if (FileUtils.isFileFresh(outputPath, cacheAge)) {
                return true;
            }

            int idx = pageIndex;
            if (idx >= pageCount) {
                idx = pageCount - 1;
            }
            if (idx < 0) {
                idx = 0;
            }

            // renderPage gets the clamped index. The decoder is open on tmpPath, which openTiff
            // ensured just above.
            Bitmap bitmap = tiffReader.renderPage(context, idx);
            if (bitmap == null) {
                return false;
            }

            try {
                FileOutputStream fileOutput = new FileOutputStream(outputPath, false);
                BufferedOutputStream bufOut = new BufferedOutputStream(fileOutput);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bufOut);
                try {
                    bufOut.close();
                } catch (Exception ignored) {
                }
                try {
                    fileOutput.close();
                } catch (Exception ignored) {
                }
            } catch (OutOfMemoryError oomErr) {
                return false;
            } catch (FileNotFoundException e) {
                return false;
            } catch (Exception e) {
                return false;
            }

            try {
                addCachedFile(outputPath);
            } catch (OutOfMemoryError oomErr) {
                return false;
            } catch (Exception e) {
                return false;
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies the entry entryName of the parent container's archive to path. The parent's file name
     * must be a ZIP, PDF or TIFF. When the parent's archive marker does not match its path, the
     * archive is released and reopened from name before extracting. The result is cacheEntry's
     * result.
     */
    public boolean extractZip(Context context, Document doc, String path, String name, String entryName) {
        if (doc == null) {
            return false;
        }

        Document parent = doc.getParentDocument();
        if (parent == null) {
            return false;
        }

        FileType fileType = FileType.fromFileName(parent.getPath());
        if (fileType != FileType.ZIP && fileType != FileType.PDF && fileType != FileType.TIFF) {
            return false;
        }

        try {
            if (parent.getArchive().password == null ||
                    parent.getArchive().password.isEmpty() ||
                    !parent.getArchive().password.equalsIgnoreCase(parent.getPath())) {
                parent.getArchive().release();
                if (cacheEntry(context, parent, name, entryName, doc)) {
                    return false;
                }
                if (!parent.getArchive().openArchive(name, true)) {
                    Settings.lastError = "invalid file";
                    return false;
                }
            }
        } catch (Exception ignored) {
        }

        return cacheEntry(context, parent, path, entryName, doc);
    }

    /**
     * Points this node at targetPath. A different path, compared case-insensitively, first clears
     * this node's subtree, parent and archive; the same path keeps them. The node becomes its own
     * selection and is loaded at once when shouldLoad is set. A null or empty path returns false
     * and changes nothing.
     */
    public boolean openPath(Context context, String targetPath, boolean shouldLoad) {
        if (targetPath != null && !targetPath.isEmpty()) {
            if (path == null || path.isEmpty() || !path.equalsIgnoreCase(targetPath)) {
                clearTree(this);
            }

            setPath(targetPath);
            selected = this;

            if (shouldLoad) {
                return load(context);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The selection is kept only on the root, so any node can set it by walking up first.
     */
    public void selectFromRoot(Document node) {
        Document root = getRoot();
        root.setSelected(node);
    }

    /**
     * Null becomes empty. When CatalogEntry.parse returns an entry, only that entry's name is
     * stored.
     */
    public void setPath(String targetPath) {
        if (targetPath == null) {
            targetPath = "";
        }

        try {
            CatalogEntry entry = CatalogEntry.parse(targetPath);
            if (entry != null) {
                targetPath = entry.getName();
            }
        } catch (Exception ignored) {
        }

        path = targetPath;
    }

    /**
     * Rebuilds doc's chapter list from an EPUB. It resets doc's archive and children, opens the
     * file named by the first value of the CatalogEntry in path, and finds the OPF through
     * META-INF/container.xml. An OPF using the opf: prefix is handed to parseOpf. For any other
     * OPF, it maps manifest ids to hrefs, walks the spine in order, reads titles from the EPUB 3
     * nav document or the NCX, and adds one child per spine item. Returns true only when at least
     * one child was added; any exception or OutOfMemoryError gives false.
     */
    public boolean parseEpub(Context context, Document doc, String path) {
        try {
            doc.getArchive().release();
            doc.getArchive().reset();
            doc.getChildren().clear();

            CatalogEntry raw = CatalogEntry.parse(path);
            if (raw == null) {
                return false;
            }

            String archivePath = raw.getValue(0);
            // Only a path with the .epub extension is opened; anything else is refused before the
            // archive is touched.
            if (!FileUtils.hasExtension(archivePath, ".epub")) {
                return false;
            }

            // An archive that fails to open is released, and Settings.lastError is set to invalid
            // file.
            if (!doc.getArchive().open(archivePath)) {
                Settings.lastError = "invalid file";
                doc.getArchive().release();
                return false;
            }

            Settings.setCoverPath("");

            // A font shipped in the book is extracted to the cache: the first .ttf wins, otherwise
            // the last .otf seen. Settings.fontPath gets the entry name, and the extracted file
            // path goes through Settings.setCoverPath, which was emptied just before. An already
            // present file counts if it passes the age-0 check.
            List<String> allEntries = doc.getArchive().getFileNames();
            if (allEntries != null) {
                String fontEntry = "";
                String otfEntry = "";

                for (String entryName : allEntries) {
                    String entryExt = FileUtils.getExtension(entryName).toLowerCase();
                    if (entryExt.equalsIgnoreCase(".ttf")) {
                        fontEntry = entryName;
                        break;
                    }
                    if (entryExt.equalsIgnoreCase(".otf")) {
                        otfEntry = entryName;
                    }
                }

                if (!fontEntry.isEmpty()) {
                    otfEntry = fontEntry;
                }

                if (!otfEntry.isEmpty()) {
                    Settings.fontPath = otfEntry;
                    String fontFileName = FileUtils.getFileName(otfEntry);
                    String basePath = FileUtils.getParentDir(FileUtils.getCachePath(context, FileUtils.getExtension(otfEntry)));
                    String fontTmpPath = basePath + fontFileName;

                    if (FileUtils.isFileFresh(fontTmpPath, 0)) {
                        Settings.setCoverPath(fontTmpPath);
                    } else if (doc.getArchive().extractFile(fontTmpPath, otfEntry)) {
                        addCachedFile(fontTmpPath);
                        Settings.setCoverPath(fontTmpPath);
                    }
                }
            }

            ByteBuf byteBuf = new ByteBuf();
            if (!doc.getArchive().extractToStream(byteBuf, "META-INF/container.xml")) {
                return false;
            }

            TextBuffer xmlBuf = new TextBuffer(byteBuf.bytes, byteBuf.length());
            TextBuffer tagBuf = new TextBuffer();
            // The full-path attribute of the first rootfile tag, URL-decoded, names the OPF. Its
            // folder becomes entryBase and the static rootDir, and manifest hrefs are joined to
            // that folder.
            if (!xmlBuf.extractBetween(tagBuf, 0, "<rootfile ", ">", true)) {
                return false;
            }

            StringStore attrStore = new StringStore();
            CharClass.parseAttributes(tagBuf, attrStore, false);

            String opfPath = FileUtils.urlDecode(attrStore.lookup("full-path"));
            if (opfPath.isEmpty()) {
                return false;
            }

            String opfDir = FileUtils.getParentDir(opfPath);

            entryBase = FileUtils.stripTrailingSlash(opfDir);
            rootDir = entryBase;

            if (!doc.getArchive().extractToStream(byteBuf, opfPath)) {
                return false;
            }

            xmlBuf.setBytes(byteBuf.bytes, byteBuf.length());
            // Backslashes become slashes so that hrefs can be joined and compared as slash paths.
            xmlBuf.replaceAll(0, "\\", "/", false);

            // A prefixed namespace tag within the first 200 characters sends the file to parseOpf,
            // which searches for opf:manifest and opf:spine instead.
            if (xmlBuf.indexOfRange(0, 200, "<opf:", true) >= 0) {
                return parseOpf(context, doc, archivePath, opfPath, xmlBuf);
            }

            doc.direction = ReadingDirection.HORZ;

            Map<String, String> idToHref = new HashMap<>();
            List<Pair<String, String>> spineRefs = new ArrayList<>();

            StringStore hrefIdStore = new StringStore();
            StringStore manifestAttrs = new StringStore();

            TextBuffer manifestBuf = new TextBuffer();
            if (!xmlBuf.extractBetween(manifestBuf, 0, "<manifest", "</manifest>", true)) {
                return false;
            }

            StringStore navStore = new StringStore();
            TextBuffer itemBuf = new TextBuffer();

            int manifestOffset = 0;
            // Each manifest item is parsed for id, media-type, href and properties. The href is
            // URL-decoded, cut at #, and joined to the OPF folder. NCX and nav items go to
            // navStore; HTML and image items go to idToHref, which holds the only items the spine
            // can reference. Items missing an id, type or href are skipped.
            while (manifestBuf.extractBetween(itemBuf, manifestOffset, "<item", ">", true)) {
                if (itemBuf.length() <= 0) {
                    break;
                }

                manifestOffset += itemBuf.length();

                if (!CharClass.parseAttributes(itemBuf, manifestAttrs, false)) {
                    continue;
                }

                String itemId = manifestAttrs.lookup("id");
                String itemType = manifestAttrs.lookup("media-type");

                if (itemId == null || itemType == null) {
                    continue;
                }

                String itemHref = manifestAttrs.lookup("href");
                itemHref = FileUtils.urlDecode(itemHref);

                int fragIdx = itemHref.indexOf("#");
                if (fragIdx >= 0) {
                    itemHref = itemHref.substring(0, fragIdx);
                }

                if (itemHref.isEmpty() || itemId.isEmpty() || itemType.isEmpty()) {
                    continue;
                }

                String resolvedHref = CharClass.joinPath(opfDir, itemHref);
                String props = manifestAttrs.lookup("properties");

                if (itemType.contains("dtbncx") || props.equalsIgnoreCase("nav")) {
                    navStore.put(itemId, resolvedHref);
                } else if (itemType.toLowerCase().contains("htm") || itemType.toLowerCase().contains("image")) {
                    idToHref.put(itemId, resolvedHref);
                }
            }

            if (manifestAttrs.count() == 0) {
                return false;
            }

            // When no nav or NCX item is declared, toc.ncx is tried as the entry name.
            if (navStore.count() == 0) {
                navStore.put("toc", "toc.ncx");
            }

            TextBuffer spineBuf = new TextBuffer();
            if (!xmlBuf.extractBetween(spineBuf, 0, "<spine", "</spine>", true)) {
                return false;
            }

            if (spineBuf.length() <= 0) {
                return false;
            }

            xmlBuf.insertSpan(0, spineBuf.toText(), null, false);

            // A right-to-left progression on the spine tag switches the book, and later every
            // chapter, to VERT_RTL.
            if (!spineBuf.extractBetween(tagBuf, 0, "<spine", ">", true)) {
                // ignore
            } else if (tagBuf.indexOf(0, "page-progression-direction", true) >= 0 &&
                    tagBuf.indexOf(0, "rtl", true) >= 0) {
                doc.direction = ReadingDirection.VERT_RTL;
            }

            String prevHref = "";
            int spineOffset = 0;

            // Spine itemrefs are resolved through idToHref in reading order, and unknown ids are
            // dropped. A reference to the same href as the one just added is skipped, so two
            // idrefs in a row that point to x add one entry.
            while (true) {
                if (spineBuf.length() <= 0 ||
                        !spineBuf.extractBetween(itemBuf, spineOffset, "<itemref", ">", true)) {
                    break;
                }

                if (itemBuf.length() <= 0) {
                    break;
                }

                spineOffset += itemBuf.length();

                if (!CharClass.parseAttributes(itemBuf, manifestAttrs, false)) {
                    continue;
                }

                String idref = manifestAttrs.lookup("idref");
                if (idref == null || idref.isEmpty()) {
                    continue;
                }

                String targetHref = idToHref.get(idref);
                if (targetHref == null || targetHref.isEmpty()) {
                    continue;
                }

                targetHref = FileUtils.urlDecode(targetHref);
                targetHref = targetHref.trim();

                if (prevHref.isEmpty() || !prevHref.equals(targetHref)) {
                    spineRefs.add(new Pair<>(idref, targetHref));
                    prevHref = targetHref;
                }
            }

            // Cleared first, so the length check below reflects only the nav file read next.
            byteBuf.clear();

            // Only the first nav or NCX item in navStore is read for titles.
            String navEntry = "";
            if (navStore.count() > 0) {
                navEntry = navStore.getValueAt(0);
            }

            if (!navEntry.isEmpty()) {
                doc.getArchive().extractToStream(byteBuf, navEntry);
            }

            if (byteBuf.length() > 0) {
                TextBuffer navXml = new TextBuffer(byteBuf.bytes, byteBuf.length());
                navXml.replaceAll(0, "\\", "/", false);

                TextBuffer navTmp = new TextBuffer();
                TextBuffer navSection = new TextBuffer();

                boolean hasNav = false;
                int navSearchOffset = 0;

                // Looks for nav elements whose epub:type is followed by toc; the last such element
                // is kept. A nav without epub:type ends the search. If none qualified, the file is
                // read as NCX below.
                while (true) {
                    int navStart = navXml.indexOf(navSearchOffset, "<nav", true);
                    if (navStart < 0) {
                        break;
                    }

                    int navEnd = navXml.indexOf(navStart + 4, "</nav>", true);
                    if (navEnd < 0) {
                        break;
                    }

                    navEnd += 5;

                    tagBuf.clear();
                    tagBuf.copyRange(navXml.chars, navStart, navEnd - navStart);

                    navSearchOffset = navEnd;

                    int typeAttr = tagBuf.indexOf(0, "epub:type", false);
                    if (typeAttr < 0) {
                        break;
                    }

                    // typePos is just past the nine characters of epub:type, and toc must occur
                    // within the 10 characters that follow, as in epub:type="toc".
                    int typePos = typeAttr + 9;
                    if (tagBuf.indexOfRange(typePos, 10, "toc", true) >= 0) {
                        navSection.assign(tagBuf);
                        hasNav = true;
                    }
                }

                if (hasNav) {
                    navXml.assign(navSection);

                    String navDir = FileUtils.getParentDir(navEntry);
                    List<Integer> liStack = new ArrayList<>();

                    int depth = 0;
                    int liCount = 0;

                    // Scans tags with a stack of open li start positions and a depth counter for
                    // ol. An li is turned into a title only when it closes with no enclosing li
                    // still open. Its first link's href (URL-decoded, fragment removed, resolved
                    // against the nav file's folder, lower-cased) is mapped to the link text.
                    // Nested li entries inside that outer li produce no titles of their own.
                    for (int i = 0; i < navXml.length(); i++) {
                        if (navXml.chars[i] != '<') {
                            continue;
                        }

                        // The i + n < length guards keep each comparison inside the buffer.
                        if (i + 3 < navXml.length() && navXml.compareRegion(i, "<ol", 3, true) == 0) {
                            depth++;
                        }

                        if (i + 4 < navXml.length() && navXml.compareRegion(i, "</ol>", 4, true) == 0) {
                            depth--;
                        }

                        if (i + 3 < navXml.length() && navXml.compareRegion(i, "<li", 3, true) == 0) {
                            liCount++;
                            liStack.add(0, i);
                        }

                        if (i + 5 < navXml.length() && navXml.compareRegion(i, "</li>", 5, true) == 0) {
                            if (liStack.size() <= 0) {
                                break;
                            }

                            int liStart = liStack.get(0).intValue();
                            liStack.remove(0);

                            liCount--;

                            int liEnd = i + 5;
                            String liHtml = navXml.substring(liStart, liEnd - liStart);

                            if (liStack.size() <= 0 && liCount <= 0) {
                                navTmp.setText(liHtml);

                                if (!navTmp.extractBetween(navTmp, 0, "<a", "</a>", true)) {
                                    continue;
                                }

                                int hrefAttr = navTmp.indexOf(0, "href", true);
                                if (hrefAttr < 0) {
                                    continue;
                                }

                                if (!navTmp.extractBetween(tagBuf, hrefAttr, "\"", "\"", false)) {
                                    return false;
                                }

                                int afterHref = hrefAttr + tagBuf.length();

                                tagBuf.trimChar(0, '\"', false);

                                String navHref = FileUtils.urlDecode(tagBuf.asString()).trim();
                                navHref = CharClass.resolvePath(navDir, navHref).toLowerCase();

                                int hashIdx = tagBuf.indexOf(0, "#", false);
                                if (hashIdx >= 0) {
                                    tagBuf.truncate(hashIdx);
                                }

                                navHref = FileUtils.urlDecode(tagBuf.asString()).trim();
                                navHref = CharClass.resolvePath(navDir, navHref).toLowerCase();

                                if (!navTmp.extractBetween(tagBuf, afterHref, ">", "<", false)) {
                                    return false;
                                }

                                TextBuffer navLabel = new TextBuffer(tagBuf.substring(1, tagBuf.length() - 2));

                                if (navLabel.length() == 0) {
                                    continue;
                                }

                                // A label spread over several lines is joined into one line with
                                // single spaces and gets an extra depth tag in front.
                                if (navLabel.indexOfChar(1, '\n', false) >= 0) {
                                    String[] lines = navLabel.asString().split("\\n");
                                    navLabel.clear();

                                    for (String line : lines) {
                                        line = line.trim();
                                        if (!line.isEmpty()) {
                                            if (navLabel.length() == 0) {
                                                navLabel.append(line);
                                            } else {
                                                navLabel.appendChar(' ').append(line);
                                            }
                                        }
                                    }

                                    navLabel.insert(0, indexTag(depth - 1));
                                }

                                String titleText = navLabel.asString();
                                if (titleText.isEmpty()) {
                                    continue;
                                }

                                if (navHref.isEmpty()) {
                                    continue;
                                }

                                // Every title is prefixed with a depth tag; depth 1, the top ol,
                                // gives _$_00, which getDisplayTitle strips again.
                                titleText = clampedIndexTag(depth - 1, 99) + titleText;

                                hrefIdStore.put(navHref.toLowerCase(), titleText);
                            }
                        }
                    }
                } else {
                    String currentLabel = "";
                    int depth = 0;

                    // NCX form: navPoint tags count the depth. Each navLabel's text, with tags
                    // stripped, becomes the current label with a depth tag in front. The next
                    // content src, resolved against the OPF folder with its fragment removed and
                    // lower-cased, is mapped to that label. A navLabel with no text element clears
                    // the label, so its content is skipped.
                    for (int i = 0; i < navXml.length(); i++) {
                        if (i + 9 < navXml.length() && navXml.compareRegion(i, "<navPoint", 9, true) == 0) {
                            depth++;
                            continue;
                        }

                        if (i + 11 < navXml.length() && navXml.compareRegion(i, "</navPoint>", 11, true) == 0) {
                            depth--;
                            continue;
                        }

                        if (i + 9 < navXml.length() && navXml.compareRegion(i, "<navLabel", 9, true) == 0) {
                            if (!navXml.extractBetween(navTmp, i, "<navLabel", "</navLabel>", true)) {
                                break;
                            }

                            if (!navTmp.extractBetween(tagBuf, 0, "<text>", "</text>", true)) {
                                currentLabel = "";
                            } else {
                                tagBuf.stripTags(0, "<", ">", "", true);
                                currentLabel = tagBuf.asString();
                                if (!currentLabel.isEmpty()) {
                                    currentLabel = indexTag(depth - 1) + currentLabel;
                                }
                            }

                            continue;
                        }

                        if (i + 8 < navXml.length() && navXml.compareRegion(i, "<content", 8, true) == 0) {
                            if (!navXml.extractBetween(tagBuf, i, "<content", ">", true)) {
                                break;
                            }

                            if (!tagBuf.extractBetween(tagBuf, 0, "\"", "\"", false)) {
                                return false;
                            }

                            tagBuf.replaceAll(0, "\"", "", false);

                            String contentSrc = FileUtils.urlDecode(tagBuf.asString()).trim();
                            contentSrc = CharClass.resolvePath(opfDir, contentSrc).toLowerCase();

                            int hashIdx = tagBuf.indexOf(0, "#", false);
                            if (hashIdx >= 0) {
                                tagBuf.truncate(hashIdx);
                            }

                            String navHref = FileUtils.urlDecode(tagBuf.asString()).trim();
                            navHref = CharClass.resolvePath(opfDir, navHref).toLowerCase();

                            if (currentLabel.isEmpty() || navHref.isEmpty()) {
                                continue;
                            }

                            hrefIdStore.put(navHref.toLowerCase(), currentLabel);
                        }
                    }
                }
            }

            // labeledCount decides the fallback below: when no spine item got a title, every empty
            // title is replaced by the item's idref.
            int labeledCount = 0;
            for (int i = 0; i < spineRefs.size(); i++) {
                Pair<String, String> ref = spineRefs.get(i);
                String mappedLabel = hrefIdStore.lookup(ref.second.toLowerCase()).replace("&nbsp;", " ")
                        .replace("\n", " ").replace("  ", " ");
                if (!mappedLabel.isEmpty()) {
                    labeledCount++;
                }
            }

            for (int i = 0; i < spineRefs.size(); i++) {
                Pair<String, String> ref = spineRefs.get(i);
                String labelVal = hrefIdStore.lookup(ref.second.toLowerCase());

                labelVal = labelVal.replace("&nbsp;", " ");
                labelVal = labelVal.replace("\n", " ");
                labelVal = labelVal.replace("  ", " ");

                // The first chapter, when it has no title, can take a string resource named in
                // Settings instead.
                if (i == 0 && labelVal.isEmpty() && Settings.getEmptyLabelRes() > 0) {
                    labelVal = FileUtils.getStringRes(context, Settings.getEmptyLabelRes());
                }

                if (labeledCount == 0) {
                    if (labelVal == null || labelVal.isEmpty()) {
                        labelVal = ref.first;
                    }
                }

                // Each spine entry becomes an unloaded child with its href as path, its title and
                // the book's reading direction. Each child is selected on the root as it is added,
                // so the last chapter ends up selected.
                Document child = new Document(doc);
                child.setParent(doc);

                child.openPath(context, ref.second, false);

                doc.selectFromRoot(child);

                child.title = labelVal;
                child.direction = doc.direction;

                doc.getChildren().add(child);
            }

            // Titles containing _$$$_ are blanked when more than one other child has a plain
            // title; otherwise they are kept with the marker removed. Example: with titles A, B
            // and X_$$$_, the third becomes empty; with A and X_$$$_, it becomes X.
            int titledCount = 0;

            for (int i = 0; i < doc.getChildren().size(); i++) {
                Document child = doc.getChildren().get(i);
                String title = child.title;

                if (title.isEmpty() || title.contains("_$$$_")) {
                    continue;
                }

                titledCount++;
            }

            for (int i = 0; i < doc.getChildren().size(); i++) {
                Document child = doc.getChildren().get(i);
                String title = child.title;

                if (!title.contains("_$$$_")) {
                    continue;
                }

                if (titledCount > 1) {
                    title = "";
                } else {
                    title = title.replace("_$$$_", "");
                }

                child.title = title;
            }

            return doc.getChildren().size() > 0;
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    /**
     * Counterpart of parseEpub's manifest, spine and title steps for an OPF whose tags carry the
     * opf: prefix, passed in xmlBuf; doc's archive must already be open. Hrefs are resolved
     * against entryBase rather than a local OPF folder. Any nav element with epub:type qualifies,
     * and titles do not get the extra depth tag that parseEpub adds to every title.
     */
    public boolean parseOpf(Context context, Document doc, String path, String name, TextBuffer xmlBuf) {
        try {
            doc.direction = ReadingDirection.HORZ;

            Map<String, String> htmlRefs = new HashMap<>();
            List<Pair<String, String>> spineList = new ArrayList<>();

            StringStore hrefIdStore = new StringStore();
            StringStore attrStore = new StringStore();
            TextBuffer tagBuf = new TextBuffer();

            TextBuffer manifestBuf = new TextBuffer();
            if (!xmlBuf.extractBetween(manifestBuf, 0, "<opf:manifest", "</opf:manifest>", true)) {
                return false;
            }

            StringStore navStore = new StringStore();
            TextBuffer itemBuf = new TextBuffer();

            int manifestOffset = 0;
            // Manifest items are read as in parseEpub, but with opf: tag names and hrefs joined to
            // entryBase.
            while (manifestBuf.extractBetween(itemBuf, manifestOffset, "<opf:item", ">", true) &&
                    itemBuf.length() > 0) {

                manifestOffset += itemBuf.length();

                if (!CharClass.parseAttributes(itemBuf, attrStore, false)) {
                    continue;
                }

                String itemId = attrStore.lookup("id");
                String itemType = attrStore.lookup("media-type");

                if (itemId == null || itemType == null) {
                    continue;
                }

                String itemHref = attrStore.lookup("href");
                itemHref = FileUtils.urlDecode(itemHref);

                int fragIdx = itemHref.indexOf("#");
                if (fragIdx >= 0) {
                    itemHref = itemHref.substring(0, fragIdx);
                }

                if (itemHref.isEmpty() || itemId.isEmpty() || itemType.isEmpty()) {
                    continue;
                }

                String resolvedHref = CharClass.joinPath(entryBase, itemHref);
                String props = attrStore.lookup("properties");

                if (itemType.contains("dtbncx") || props.equalsIgnoreCase("nav")) {
                    navStore.put(itemId, resolvedHref);
                } else if (itemType.toLowerCase().contains("htm") || itemType.toLowerCase().contains("image")) {
                    htmlRefs.put(itemId, resolvedHref);
                }
            }

            if (attrStore.count() == 0) {
                return false;
            }

            // As in parseEpub, toc.ncx is tried when no nav or NCX item is declared.
            if (navStore.count() == 0) {
                navStore.put("toc", "toc.ncx");
            }

            TextBuffer spineBuf = new TextBuffer();
            if (!xmlBuf.extractBetween(spineBuf, 0, "<opf:spine", "</opf:spine>", true)) {
                return false;
            }

            if (spineBuf.length() <= 0) {
                return false;
            }

            xmlBuf.insertSpan(0, spineBuf.toText(), null, false);

            // A right-to-left spine switches the book to VERT_RTL, and the chapters copy it below.
            if (!spineBuf.extractBetween(tagBuf, 0, "<opf:spine", ">", true)) {
                // ignore
            } else if (tagBuf.indexOf(0, "page-progression-direction", true) >= 0 &&
                    tagBuf.indexOf(0, "rtl", true) >= 0) {
                doc.direction = ReadingDirection.VERT_RTL;
            }

            String prevHref = "";
            int spineOffset = 0;

            // Spine references become href pairs in reading order, collapsing a repeat of the href
            // just added.
            while (true) {
                if (spineBuf.length() <= 0 ||
                        !spineBuf.extractBetween(itemBuf, spineOffset, "<opf:itemref", ">", true)) {
                    break;
                }

                if (itemBuf.length() <= 0) {
                    break;
                }

                spineOffset += itemBuf.length();

                if (!CharClass.parseAttributes(itemBuf, attrStore, false)) {
                    continue;
                }

                String idref = attrStore.lookup("idref");
                if (idref == null || idref.isEmpty()) {
                    continue;
                }

                String targetHref = htmlRefs.get(idref);
                if (targetHref == null || targetHref.isEmpty()) {
                    continue;
                }

                targetHref = FileUtils.urlDecode(targetHref);
                targetHref = targetHref.trim();

                if (prevHref.isEmpty() || !prevHref.equals(targetHref)) {
                    spineList.add(new Pair<>(idref, targetHref));
                    prevHref = targetHref;
                }
            }

            String navEntry = "";
            if (navStore.count() > 0) {
                navEntry = navStore.getValueAt(0);
            }

            // The nav file is read whole through readEntry; a null result leaves every spine item
            // untitled here.
            byte[] navBytes = null;
            if (!navEntry.isEmpty()) {
                navBytes = doc.getArchive().readEntry(navEntry);
            }

            if (navBytes != null) {
                TextBuffer navXml = new TextBuffer(navBytes);
                navXml.replaceAll(0, "\\", "/", false);

                TextBuffer navTmp = new TextBuffer();
                TextBuffer navSection = new TextBuffer();

                boolean hasNav = false;
                int navSearchOffset = 0;

                // Any nav carrying epub:type is accepted, so the last such nav in the file is the
                // one parsed.
                while (true) {
                    int navStart = navXml.indexOf(navSearchOffset, "<nav", true);
                    if (navStart < 0) {
                        break;
                    }

                    int navEnd = navXml.indexOf(navStart + 4, "</nav>", true);
                    if (navEnd < 0) {
                        break;
                    }

                    navEnd += 5;

                    tagBuf.clear();
                    tagBuf.copyRange(navXml.chars, navStart, navEnd - navStart);
                    navSearchOffset = navEnd;

                    if (tagBuf.indexOf(0, "epub:type", false) < 0) {
                        break;
                    }

                    navSection.assign(tagBuf);
                    hasNav = true;
                }

                if (hasNav) {
                    navXml.assign(navSection);

                    String navDir = FileUtils.getParentDir(navEntry);
                    List<Integer> liStack = new ArrayList<>();

                    int depth = 0;
                    int liCount = 0;

                    // Same li and ol walk as in parseEpub, resolving hrefs against the nav file's
                    // folder.
                    for (int i = 0; i < navXml.length(); i++) {
                        if (navXml.chars[i] != '<') {
                            continue;
                        }

                        if (i + 3 < navXml.length() && navXml.compareRegion(i, "<ol", 3, true) == 0) {
                            depth++;
                        }

                        if (i + 4 < navXml.length() && navXml.compareRegion(i, "</ol>", 4, true) == 0) {
                            depth--;
                        }

                        if (i + 3 < navXml.length() && navXml.compareRegion(i, "<li", 3, true) == 0) {
                            liCount++;
                            liStack.add(0, i);
                        }

                        if (i + 5 < navXml.length() && navXml.compareRegion(i, "</li>", 5, true) == 0) {
                            if (liStack.size() <= 0) {
                                break;
                            }

                            int liStart = liStack.get(0).intValue();
                            liStack.remove(0);
                            liCount--;

                            int liEnd = i + 5;
                            String liHtml = navXml.substring(liStart, liEnd - liStart);

                            if (liStack.size() <= 0 && liCount <= 0) {
                                navTmp.setText(liHtml);

                                if (!navTmp.extractBetween(navTmp, 0, "<a", "</a>", true)) {
                                    continue;
                                }

                                int hrefAttr = navTmp.indexOf(0, "href", true);
                                if (hrefAttr < 0) {
                                    continue;
                                }

                                if (!navTmp.extractBetween(tagBuf, hrefAttr, "\"", "\"", false)) {
                                    return false;
                                }

                                int afterHref = hrefAttr + tagBuf.length();

                                tagBuf.trimChar(0, '\"', false);

                                String navHref = FileUtils.urlDecode(tagBuf.asString()).trim();
                                navHref = CharClass.resolvePath(navDir, navHref).toLowerCase();

                                int hashIdx = tagBuf.indexOf(0, "#", false);
                                if (hashIdx >= 0) {
                                    tagBuf.truncate(hashIdx);
                                }

                                navHref = FileUtils.urlDecode(tagBuf.asString()).trim();
                                navHref = CharClass.resolvePath(navDir, navHref).toLowerCase();

                                if (!navTmp.extractBetween(tagBuf, afterHref, ">", "<", false)) {
                                    return false;
                                }

                                TextBuffer navLabel = new TextBuffer(tagBuf.substring(1, tagBuf.length() - 2));

                                if (navLabel.length() == 0) {
                                    continue;
                                }

                                if (navLabel.indexOfChar(1, '\n', false) >= 0) {
                                    String[] lines = navLabel.asString().split("\\n");
                                    navLabel.clear();

                                    for (String line : lines) {
                                        line = line.trim();
                                        if (!line.isEmpty()) {
                                            if (navLabel.length() == 0) {
                                                navLabel.append(line);
                                            } else {
                                                navLabel.appendChar(' ').append(line);
                                            }
                                        }
                                    }

                                    navLabel.insert(0, indexTag(depth - 1));
                                }

                                String titleText = navLabel.asString();
                                if (titleText.isEmpty()) {
                                    continue;
                                }

                                if (navHref.isEmpty()) {
                                    continue;
                                }

                                // add: the first title for an href is kept
                                if (hrefIdStore.indexOfKey(navHref.toLowerCase()) < 0) hrefIdStore.put(navHref.toLowerCase(), titleText);
                            }
                        }
                    }
                } else {
                    String currentLabel = "";
                    int depth = 0;

                    // Same NCX walk as in parseEpub, except that content paths are resolved
                    // against entryBase.
                    for (int i = 0; i < navXml.length(); i++) {
                        if (i + 9 < navXml.length() && navXml.compareRegion(i, "<navPoint", 9, true) == 0) {
                            depth++;
                            continue;
                        }

                        if (i + 11 < navXml.length() && navXml.compareRegion(i, "</navPoint>", 11, true) == 0) {
                            depth--;
                            continue;
                        }

                        if (i + 9 < navXml.length() && navXml.compareRegion(i, "<navLabel", 9, true) == 0) {
                            if (!navXml.extractBetween(navTmp, i, "<navLabel", "</navLabel>", true)) {
                                break;
                            }

                            if (!navTmp.extractBetween(tagBuf, 0, "<text>", "</text>", true)) {
                                currentLabel = "";
                            } else {
                                tagBuf.stripTags(0, "<", ">", "", true);
                                currentLabel = tagBuf.asString();
                                if (!currentLabel.isEmpty()) {
                                    currentLabel = indexTag(depth - 1) + currentLabel;
                                }
                            }

                            continue;
                        }

                        if (i + 8 < navXml.length() && navXml.compareRegion(i, "<content", 8, true) == 0) {
                            if (!navXml.extractBetween(tagBuf, i, "<content", ">", true)) {
                                break;
                            }

                            if (!tagBuf.extractBetween(tagBuf, 0, "\"", "\"", false)) {
                                return false;
                            }

                            tagBuf.replaceAll(0, "\"", "", false);

                            String contentSrc = FileUtils.urlDecode(tagBuf.asString()).trim();
                            contentSrc = CharClass.resolvePath(entryBase, contentSrc).toLowerCase();

                            int hashIdx = tagBuf.indexOf(0, "#", false);
                            if (hashIdx >= 0) {
                                tagBuf.truncate(hashIdx);
                            }

                            String navHref = FileUtils.urlDecode(tagBuf.asString()).trim();
                            navHref = CharClass.resolvePath(entryBase, navHref).toLowerCase();

                            if (currentLabel.isEmpty() || navHref.isEmpty()) {
                                continue;
                            }

                            // add: the first title for an href is kept
                            if (hrefIdStore.indexOfKey(navHref.toLowerCase()) < 0) hrefIdStore.put(navHref.toLowerCase(), currentLabel);
                        }
                    }
                }
            }

            // From here on, the title fallbacks, the children and the _$$$_ handling are built
            // exactly as in parseEpub.
            int labeledCount = 0;
            for (int i = 0; i < spineList.size(); i++) {
                Pair<String, String> ref = spineList.get(i);
                String mappedLabel = hrefIdStore.lookup(ref.second.toLowerCase()).replace("&nbsp;", " ")
                        .replace("\n", " ").replace("  ", " ");
                if (mappedLabel.isEmpty()) {
                    continue;
                }
                labeledCount++;
            }

            for (int i = 0; i < spineList.size(); i++) {
                Pair<String, String> ref = spineList.get(i);
                String labelVal = hrefIdStore.lookup(ref.second.toLowerCase());

                labelVal = labelVal.replace("&nbsp;", " ");
                labelVal = labelVal.replace("\n", " ");
                labelVal = labelVal.replace("  ", " ");

                if (i == 0 && labelVal.isEmpty() && Settings.getEmptyLabelRes() > 0) {
                    labelVal = FileUtils.getStringRes(context, Settings.getEmptyLabelRes());
                }

                if (labeledCount == 0) {
                    if (labelVal == null || labelVal.isEmpty()) {
                        labelVal = ref.first;
                    }
                }

                Document child = new Document(doc);
                child.setParent(doc);

                child.openPath(context, ref.second, false);

                doc.selectFromRoot(child);

                child.title = labelVal;
                child.direction = doc.direction;

                doc.getChildren().add(child);
            }

            int titledCount = 0;

            for (int i = 0; i < doc.getChildren().size(); i++) {
                Document child = doc.getChildren().get(i);
                String title = child.title;
                if (title.isEmpty() || title.contains("_$$$_")) {
                    continue;
                }
                titledCount++;
            }

            for (int i = 0; i < doc.getChildren().size(); i++) {
                Document child = doc.getChildren().get(i);
                String title = child.title;

                if (!title.contains("_$$$_")) {
                    continue;
                }

                if (titledCount > 1) {
                    title = "";
                } else {
                    title = title.replace("_$$$_", "");
                }

                child.title = title;
            }

            return doc.getChildren().size() > 0;
        } catch (OutOfMemoryError | Exception e) {
            return false;
        }
    }

    /**
     * Depth-first: children are cleared before the node itself loses its path, parent, children
     * and archive. sortKey becomes null, so getSortKey recomputes it from the next path. A null
     * argument clears this node, and the path of the entry last extracted from the old tree.
     */
    public void clearTree(Document doc) {
        Document node = doc;
        if (node == null) {
            node = this;
            currentPath = "";
        }

        try {
            for (Document child : node.getChildren()) {
                clearTree(child);
            }

            node.path = "";
            node.sortKey = null;
            node.parent = null;
            if (node.children != null) {
                node.children.clear();
            }
            // Each node's archive is released under LockHelper's write lock. If that lock cannot
            // be obtained, the archive stays referenced.
            releaseArchive(node);
        } catch (Exception ignored) {
        }
    }

    /**
     * Releases doc's archive and drops the reference, so getArchive creates a new reader next
     * time. Runs under LockHelper's write lock; when the lock is null, the release is skipped
     * entirely. Release errors are ignored, but the field is still cleared.
     */
    public void releaseArchive(Document doc) {
        Lock writeLock = null;
        try {
            writeLock = LockHelper.writeLock();
            if (writeLock == null) {
                return;
            }
            if (doc != null && doc.archive != null) {
                try {
                    doc.getArchive().release();
                } catch (Exception ignored) {
                }
                doc.archive = null;
            }
        } finally {
            if (writeLock != null) {
                LockHelper.unlockSafely(writeLock);
            }
        }
    }

    /**
     * Number of pages in the selected item's container. A selected node that is not a ZIP, EPUB,
     * PDF or TIFF but sits inside one counts its parent's children; a container counts its own. A
     * plain file with no children counts as 1, an empty container as 0, and no selection or an
     * error gives 0.
     */
    protected int getPageCount2() {
        try {
            Document doc = getSelected();
            if (doc != null) {
                FileType fileType = FileType.fromFileName(doc.getPath());

                if (fileType != FileType.ZIP && fileType != FileType.EPUB && fileType != FileType.PDF && fileType != FileType.TIFF) {
                    Document parent = doc.getParentDocument();
                    if (parent != null) {
                        FileType parentType = FileType.fromFileName(parent.getPath());
                        if (parentType == FileType.ZIP || parentType == FileType.EPUB || parentType == FileType.PDF || parentType == FileType.TIFF) {
                            doc = parent;
                        }
                    }
                }

                FileType docType = FileType.fromFileName(doc.getPath());
                int count = doc.getChildren().size();

                if (count <= 0 && docType != FileType.ZIP && docType != FileType.EPUB &&
                        docType != FileType.PDF && docType != FileType.TIFF) {
                    count = 1;
                }

                return count;
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    /**
     * Created on first use, so loaders can add to the list directly.
     */
    public List<Document> getChildren() {
        try {
            if (children == null) {
                children = new ArrayList<>();
            }
        } catch (Exception ignored) {
        }
        return children;
    }

    /**
     * Builds a catalog string from the display path, with the selected index and the page count
     * filled in through setPage and setStartOffset. An unparseable path or any error gives an
     * empty string.
     */
    public String getInfo(Context context, Document doc) {
        try {
            CatalogEntry entry = CatalogEntry.parse(getDisplayPath(context, doc));
            if (entry == null) {
                return "";
            }

            entry.setPage(getSelectedIndex());
            entry.setStartOffset(getPageCount2());
            return entry.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Display form of the path chain: tab-separated and without the leaf rules, so no cache path
     * is built and no .jpg or .txt is appended. Example: p01.png inside /sdcard/a.zip gives
     * /sdcard/a.zip, a tab, then p01.png.
     */
    public String getDisplayPath(Context context, Document doc) {
        return buildPath(context, doc, null, "\t", false);
    }

    public String getPathWith(Context context, Document doc, String separator, boolean isLeaf) {
        return buildPath(context, doc, null, separator, isLeaf);
    }

    /**
     * Joins the paths from the outermost container down to doc (this node when null), with
     * entryName (doc's path by default) as the last segment. isLeaf forces / as the separator and
     * turns the result into a cache file path. PDF and TIFF pages get .jpg, EPUB chapters get
     * .txt, and nested files go through FileUtils.buildCachePath with the entry's size from the
     * parent archive.
     */
    public String buildPath(Context context, Document doc, String entryName, String separator, boolean isLeaf) {
        if (isLeaf) {
            separator = "/";
        }

        Document target = doc;
        if (target == null) {
            target = this;
        }

        if (entryName == null || entryName.isEmpty()) {
            entryName = target.getPath();
        }

        StringBuilder sb = new StringBuilder(entryName);

        try {
            // For an ISS file, the leaf is the text file loadIssue writes: the cache path of its
            // path plus .txt, built without walking the parents.
            if (isLeaf && FileType.fromFileNameWithIss(target.getPath()) == FileType.ISS) {
                String iniName = sb.toString() + ".txt";
                return FileUtils.getCachePath(context, iniName);
            }

            Document current = target;
            int depth = 0;

            while (current.getParentDocument() != null) {
                depth++;

                Document parent = current.getParentDocument();
                String parentPath = parent.getPath();

                // An absolute parent path that already starts the text means the chain is
                // complete; stopping here keeps the prefix from being added twice.
                if (parentPath.startsWith("/")) {
                    if (sb.indexOf(parent.getPath()) == 0) {
                        break;
                    }
                }

                sb.insert(0, parent.getPath() + separator);
                current = parent;
            }

            // The last .pdf/, .tif/ or .tiff/ segment marks a page, and .epub/ marks a chapter. A
            // match is ignored when FileUtils.getParentDir of the text up to that segment is an
            // existing directory. .tif/ is checked only when no .pdf/ match remains, and .tiff/
            // only when .tif/ is absent. The later match wins: x.pdf/3 becomes x.pdf/3.jpg, and
            // b.epub/c1.xhtml becomes b.epub/c1.xhtml.txt.
            if (isLeaf) {
                int pdfIndex = sb.toString().toLowerCase().lastIndexOf(".pdf/");
                if (pdfIndex >= 0) {
                    String parentDir = FileUtils.getParentDir(sb.substring(0, pdfIndex + 5));
                    if (new File(parentDir).isDirectory()) {
                        pdfIndex = -1;
                    }
                }

                if (pdfIndex < 0) {
                    pdfIndex = sb.toString().toLowerCase().lastIndexOf(".tif/");
                    if (pdfIndex >= 0) {
                        String parentDir = FileUtils.getParentDir(sb.substring(0, pdfIndex + 5));
                        if (new File(parentDir).isDirectory()) {
                            pdfIndex = -1;
                        }
                    } else {
                        pdfIndex = sb.toString().toLowerCase().lastIndexOf(".tiff/");
                        if (pdfIndex >= 0) {
                            String parentDir = FileUtils.getParentDir(sb.substring(0, pdfIndex + 6));
                            if (new File(parentDir).isDirectory()) {
                                pdfIndex = -1;
                            }
                        }
                    }
                }

                int epubIndex = sb.toString().toLowerCase().lastIndexOf(".epub/");
                if (epubIndex >= 0) {
                    String parentDir = FileUtils.getParentDir(sb.substring(0, epubIndex + 6));
                    if (new File(parentDir).isDirectory()) {
                        epubIndex = -1;
                    }
                }

                if (pdfIndex >= epubIndex) {
                    if (pdfIndex >= 0) {
                        String ext = FileUtils.getExtension(sb.toString());
                        if (!ext.equalsIgnoreCase(".jpg")) {
                            sb.append(".jpg");
                        }
                    }
                } else if (epubIndex >= 0) {
                    String ext = FileUtils.getExtension(sb.toString());
                    if (!ext.equalsIgnoreCase(".txt")) {
                        sb.append(".txt");
                    }
                }
            }

            // When entryName has an image extension and the built path does not end in one, for
            // example after .txt was appended, the entry's extension is appended again.
            if (FileUtils.hasExtension(entryName, FileExtensions.getImageOnlyExtensions()) &&
                    !FileUtils.hasExtension(sb.toString(), FileExtensions.getImageOnlyExtensions())) {
                String ext = FileUtils.getExtension(entryName);
                sb.append(ext);
            }

            // Only nested leaves, where depth is above 0, are mapped into the cache folder; a
            // top-level file keeps its own path. The entry size is passed to
            // FileUtils.buildCachePath, and a failed size lookup leaves 0.
            if (depth != 0 && isLeaf) {
                long fileSize = 0;

                try {
                    if (target.getParentDocument() != null &&
                            target.getParentDocument().getArchive() != null) {
                        fileSize = target.getParentDocument().getArchive().getFileSize(entryName);
                    }
                } catch (Exception ignored) {
                }

                String originalPath = sb.toString();
                String result = originalPath;

                // useThumbnail only changes the file name: /x/p01.png becomes /x/ez_thumb_p01.png
                // before buildCachePath.
                if (useThumbnail) {
                    String parentDir = FileUtils.addTrailingSlash(FileUtils.getParentDir(originalPath));
                    String thumbName = "ez_thumb_" + FileUtils.getFileName(originalPath);
                    result = parentDir + thumbName;
                }

                sb = new StringBuilder(FileUtils.buildCachePath(context, result, fileSize));
            }
        } catch (Exception ignored) {
        }

        return sb.toString();
    }

    /**
     * Resolves relPath against entryBase when parseEpub has set it on this node, and against the
     * folder of baseHref otherwise.
     */
    public String resolveHref(String baseHref, String relPath) {
        String dir = entryBase;
        if (dir.isEmpty()) {
            dir = FileUtils.getParentDir(baseHref);
        }
        return CharClass.resolvePath(dir, relPath);
    }

    /**
     * Image paths for a page. If every child of doc has an image-only extension, those child paths
     * are returned as they are. Otherwise, the img and image tags that TextBuffer.findAll finds in
     * content are reduced to their src (or xlink:href) value, resolved through resolveHref.
     * Returns null when caching is disabled, there is no content, or no usable reference remains.
     */
    public List<String> extractImageRefs(Document doc, byte[] content, String name) {
        try {
            if (Settings.isCacheDisabled()) {
                return null;
            }

            List<Document> children = doc.getChildren();
            if (children != null && children.size() > 0) {
                boolean allImages = true;
                List<String> nameList = new ArrayList<>();

                for (Document imgDoc : children) {
                    if (!FileUtils.hasExtension(imgDoc.getPath(), FileExtensions.getImageOnlyExtensions())) {
                        allImages = false;
                        break;
                    }
                    nameList.add(imgDoc.getPath());
                }

                if (allImages) {
                    return nameList;
                }
            }

            if (content == null) {
                return null;
            }

            TextBuffer buf = new TextBuffer(content);
            List<String> imgTags = buf.findAll(0, "<", ">", "img", "image", true);
            if (imgTags == null) {
                return null;
            }

            if (imgTags.size() <= 0) {
                return null;
            }

            StringStore attrStore = new StringStore();

            // Walking backwards lets entries without a source be removed without shifting the
            // entries still to be visited.
            for (int i = imgTags.size() - 1; i >= 0; i--) {
                attrStore.clear();

                TextBuffer elem = new TextBuffer(imgTags.get(i));
                elem.replaceFirst(0, "<img ", "< ", true);
                elem.replaceFirst(0, "<image ", "< ", true);

                CharClass.parseAttributes(elem, attrStore, false);
                String src = attrStore.lookup("src");
                if (src == null || src.isEmpty()) {
                    src = attrStore.lookup("xlink:href");
                }

                if (src == null || src.isEmpty()) {
                    imgTags.remove(i);
                    continue;
                }

                imgTags.set(i, resolveHref(name, src));
            }

            if (imgTags.size() <= 0) {
                return null;
            }

            return imgTags;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null is turned into an empty string and stored, so callers can compare paths without null
     * checks.
     */
    public String getPath() {
        if (path == null) {
            path = "";
        }
        return path;
    }

    public String getTitle() {
        if (title == null) {
            title = "";
        }
        return title;
    }

    /**
     * The title of doc (this node when null) as shown to the user: its chapter title without the
     * leading "_$_NN" depth tags, or else the file name of its path.
     */
    public String getDisplayTitle(Context context, Document doc) {
        Document target = (doc == null) ? this : doc;
        String text = target.getTitle();
        // Each pass drops one five-character tag, so a title carrying both the line-join tag and
        // the depth tag loses both: _$_00_$_01Intro becomes Intro.
        while (text.startsWith("_$_") && text.length() >= 5) {
            text = text.substring(5);
        }
        text = text.trim();
        if (text.isEmpty()) {
            text = FileUtils.getFileName(target.getPath());
        }
        return text;
    }

    public Document getSelected() {
        return selected;
    }

    public Document getParent() {
        return parent;
    }

    public Document getParentDocument() {
        return parent;
    }

    /**
     * Position of the selected node among its container's children, found through indexOfPath on
     * the selected node's path. A page inside a ZIP, EPUB, PDF or TIFF is looked up in the
     * parent's list. A container looks for its own path among its own children. A path that is not
     * found gives 0; no selection or an error gives -1.
     */
    protected int getSelectedIndex() {
        try {
            Document doc = getSelected();

            if (doc != null) {
                String keepPath = doc.getPath();
                FileType fileType = FileType.fromFileName(doc.getPath());

                if (fileType != FileType.ZIP && fileType != FileType.EPUB
                        && fileType != FileType.PDF && fileType != FileType.TIFF) {
                    Document parent = doc.getParentDocument();
                    if (parent != null) {
                        FileType parentType = FileType.fromFileName(parent.getPath());
                        if (parentType == FileType.ZIP || parentType == FileType.EPUB
                                || parentType == FileType.PDF || parentType == FileType.TIFF) {
                            doc = parent;
                        }
                    }
                }

                int index = doc.indexOfPath(doc.getChildren(), keepPath);
                if (index < 0) {
                    index = 0;
                }
                return index;
            }
        } catch (Exception ignored) {
        }
        return -1;
    }

    /**
     * Follows parent links up to the node that has none; on any exception, this node is returned.
     */
    public Document getRoot() {
        Document current = this;
        try {
            while (true) {
                if (current.getParentDocument() == null) {
                    return current;
                }

                if (current.getParentDocument() == null) {
                    return current;
                }

                current = current.getParentDocument();
            }
        } catch (Exception e) {
            return this;
        }
    }
}

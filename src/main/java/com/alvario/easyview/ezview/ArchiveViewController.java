/*
 * Opens a page of a book or image set, works out where that page sits among its neighbours, and
 * keeps the result in shared fields. openPage compares the target with the archive opened last and
 * resets state when they differ. It loads the book through the inherited openFile, then takes the
 * page list from a text file beside the previous file, one entry per line, or else from the
 * storage settings. It fills the caller's list with page names and saves a progress entry holding
 * the position and the list size. prepareArchive builds a sorted cache of sibling images so
 * getArchiveIndex and getArchiveCount can report the file's place among them, and these fall back
 * to the list index and entry count when it fails.
 */
package com.alvario.easyview.ezview;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import app.util.CatalogEntry;
import app.util.FileExtensions;
import app.util.FileSearch;
import app.util.FileType;
import app.util.FileUtils;

import com.alvario.easyview.other.ListHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads and rewrites the inherited currentPage, currentFile and previousFile during openPage.
 */
public class ArchiveViewController extends ViewController {

    private final TEzViewImage.ImageState primaryImage = new TEzViewImage.ImageState();
    private final TEzViewImage.ImageState secondaryImage = new TEzViewImage.ImageState();
    /**
     * Sorted sibling names for the folder or path held in imageNamesKey; emptied together with the
     * key whenever the folder changes or a reset runs.
     */
    private final List<String> imageNamesCache = new ArrayList<>();
    private String currentArchive = "";
    /**
     * Empty means the cache is not usable; for local files it holds the folder with a trailing
     * slash, for URI paths the full path of the current file.
     */
    private String imageNamesKey = "";
    /**
     * Null when no list file was read or it gave no lines, in which case counts and positions come
     * from the storage settings.
     */
    private List<String> entryList = null;
    /**
     * Reset to 0 when a different archive is opened and set from a non-negative bookmark
     * otherwise; it ends up as the saved entry's rank.
     */
    private int pageOffset = 0;
    /**
     * Position and size of the page list filled by openPage; listIndex is also the fallback for
     * archiveIndex.
     */
    private volatile int listSize = 0;
    private volatile int listIndex = 0;
    /**
     * Place of the current file among its folder's images and the size of that list; they only
     * hold such values while prepareArchive succeeds, and a reset fills them with the list
     * fallbacks.
     */
    private volatile int archiveIndex = 0;
    private volatile int archiveCount = 0;

    /**
     * Removes stored settings keyed by the entry; null entries are skipped and any exception is
     * dropped, so a failed removal never stops a page from opening.
     */
    private static void clearFromCache(CatalogEntry qInfo, BaseActivity activity) {

        try {

            if (qInfo != null)
                AppSettings.removeEntrySettings(activity, qInfo.toKey());

        } catch (Exception ignoring) {
        }
    }

    @Override
    protected void finalize() {

        release();
    }

    public void onPageChanged() {
    }

    public void release() {
    }

    /**
     * Returns false when either output argument is null, the path gives no entry, its name is
     * empty, or openFile fails. Both outputs are cleared after the null checks, so a later false
     * return leaves them empty.
     */
    public boolean openPage(BaseActivity activity, List<String> compressedFiles,
                            CatalogEntry archiveInfo, String path, int position, int bookmark) {

        AppSettings.setLoadState(1);

        if (compressedFiles == null)
            return false;

        if (archiveInfo == null)
            return false;

        // Keeps the offset as it was on entry; it is replaced by the offset chosen below unless
        // bookmark is -999 or lower, and becomes the saved rank.
        int _page_r = pageOffset;

        compressedFiles.clear();
        archiveInfo.clear();

        FileType fType;

        CatalogEntry qInfo;

        qInfo = CatalogEntry.parse(StoragePaths.resolvePath(activity, path));
        if ((qInfo == null) || (qInfo.getValueCount() <= 0))
            return false;

        // The last value is kept only if it names an image; later it picks the matching index in
        // the page list when the current node is not an image.
        String lastImageName = qInfo.getLastValueText(false);
        fType = FileType.fromFileNameLoose(lastImageName);
        if (fType != FileType.IMAGE)
            lastImageName = "";

        // With position -1 and container paths on, the entry is reparsed from its own formatted
        // values and the page starts at 0.
        if ((position == -1) && AppSettings.useContainerPath()) {

            qInfo = CatalogEntry.parse(qInfo.getFormattedValues());
            if ((qInfo == null) || (qInfo.getValueCount() <= 0))
                return false;

            position = 0;
        }

        if (FileUtils.getFileName(qInfo.getName()).isEmpty()) {

            StorageHelper.getManager().setStatus(-3);
            AppSettings.handleMissingFile(activity);

            return false;
        }

        currentPage = position;

        if (bookmark >= 0) {

            pageOffset = bookmark;
        }

        // Compared with the archive opened last: different formatted values reset the page offset,
        // and different value lists also clear both image paths. Both checks also fire when
        // parsing the stored archive gives null.
        CatalogEntry currentArchiveInfo = CatalogEntry.parse(getCurrentArchive());
        if ((currentArchiveInfo == null) || (!qInfo.getFormattedValues().equalsIgnoreCase(currentArchiveInfo.getFormattedValues()))) {

            pageOffset = 0;
            onPageChanged();
        }

        if ((currentArchiveInfo == null) || (!qInfo.getValues().toString().equalsIgnoreCase(currentArchiveInfo.getValues().toString()))) {

            primaryImage.clearPath();
            secondaryImage.clearPath();
            AppSettings.setLoadState(1);

            onPageChanged();
        }

        String name = qInfo.getName();

        if ((name == null) || (name.isEmpty()))
            return false;

        // Written back to pageOffset after loading, and used as the rank when bookmark is above
        // -999.
        int lastRequestedIndex = pageOffset;

        StorageHelper.getManager().setStatus(-5);

        // Zeroed first so that a failure below leaves no stale size or index.
        listSize = 0;
        listIndex = 0;

        setCurrentFile("");
        secondaryImage.clearPath();

        final CatalogEntry cacheEntry = qInfo;
        // The entry is copied into a final local because qInfo is reassigned later, and a lambda
        // can only capture effectively final locals.
        AppSettings.runTask(() -> clearFromCache(cacheEntry, activity));

        // When the archive matches the one opened before, ZIP and PDF files reopen at the page
        // stored in the parsed entry instead of the requested position.
        if ((currentArchiveInfo != null) && (currentArchiveInfo.formatValues(true).equalsIgnoreCase(qInfo.formatValues(true)))) {

            fType = FileType.fromFileNameLoose(qInfo.formatValues(true));

            if ((fType == FileType.ZIP) || (fType == FileType.PDF))
                position = qInfo.getPage();
        }

        if (!openFile(activity, path, position, false, false))
            return false;

        // Refreshed from the entry string openFile stored, so position becomes the page actually
        // opened.
        qInfo.loadFrom(getCurrentFile());
        setCurrentFile(qInfo.toString());

        position = qInfo.getPage();
        currentPage = position;

        // The list file is the previous file's path plus the extension from getEzimgExtensions; it
        // is read only when fresh, with a limit of 128 * 1024 * 1024.
        path = getPreviousFile();

        boolean found = false;
        if (FileUtils.isFileFresh(path + FileExtensions.getEzimgExtensions(), 0L)) {

            char[] content = null;

            try {

                content = FileUtils.readTextDefault(activity, StorageHelper.openInputStream(activity, path + FileExtensions.getEzimgExtensions()), 128 * 1024 * 1024);

            } catch (Exception ignore) {
            }

            if (content != null) {

                // String.split drops trailing empty strings, so a file holding only newlines gives
                // no items and entryList becomes null.
                String[] items = new String(content).split("\\n");

                if (entryList == null)
                    entryList = new ArrayList<>();
                else
                    entryList.clear();

                entryList.addAll(Arrays.asList(items));

                if (entryList.size() <= 0)
                    entryList = null;
                else
                    found = true;
            }
        }

        // Also clears a list left from an earlier call when no usable file was read this time.
        if (!found)
            entryList = null;

        if (entryList != null) {

            // Clamps position into the list: with 5 lines, 7 becomes 4 and -1 becomes 0.
            if (position >= entryList.size())
                position = entryList.size() - 1;

            if (position < 0) position = 0;

            if ((position >= 0) && (position < entryList.size())) {

                // The root node path plus the chosen line, with slashes collapsed twice so runs of
                // up to four slashes become one, mapped to its cache path.
                path = StorageHelper.getSettings().getPathStringWith(activity, StorageHelper.getSettings().getRootNode(), "/", false) + "/" + entryList.get(position);
                path = FileUtils.getCachePath(activity, path.replace("//", "/").replace("//", "/"));
            }
        }

        if (entryList != null) {

            listIndex = position;
            listSize = entryList.size();

        } else {

            // Without a list file, index and size come from the storage settings' current page and
            // page count.
            position = StorageHelper.getSettings().getCurrentPageIndex();
            listIndex = position;
            listSize = StorageHelper.getSettings().getPageCount();
        }

        currentPage = listIndex;

        pageOffset = lastRequestedIndex;

        if (bookmark > -999)
            _page_r = lastRequestedIndex;

        // Points at the cached file of the chosen line, or at the previous file when no list file
        // was read.
        primaryImage.setPath(path);
        compressedFiles.clear();

        // EPUB books get no page names; other types list pages matching the extensions from
        // getExtensions(false, false, true).
        if (StorageHelper.getSettings().getFileTypeFor(true) != FileType.EPUB) {

            compressedFiles.addAll(StorageHelper.getSettings().listPages(activity, FileExtensions.getExtensions(false, false, true)));

            try {

                // An image node moves the position to the listed entry whose name matches the
                // opened file, ignoring case; otherwise the exact last image name from the path is
                // looked up. Exceptions here keep the earlier position.
                if (FileType.fromFileNameLoose(StorageHelper.getSettings().getCurrentNode().getPath()) == FileType.IMAGE) {

                    CatalogEntry sInfo = new CatalogEntry();
                    path = qInfo.getName();


                    for (int i = 0; i < compressedFiles.size(); i++) {

                        sInfo.loadFrom(compressedFiles.get(i));

                        if (path.equalsIgnoreCase(sInfo.getName())) {

                            position = currentPage = i;
                            break;
                        }
                    }

                } else {

                    if (!lastImageName.isEmpty()) {

                        int idx = compressedFiles.indexOf(lastImageName);

                        if (idx >= 0)
                            position = currentPage = idx;
                    }
                }

            } catch (Exception ignore) {
            }
        }

        StorageHelper.getManager().setStatus(0);

        // The entry is saved with the list position, list size as start offset, rank and current
        // time. If prepareArchive then succeeds, only the in-memory entry switches to the folder
        // index and count, and the saved copy keeps the list values.
        qInfo = StorageHelper.getSettings().getProgress(activity);

        if ((qInfo != null) && (!qInfo.isBlank())) {

            archiveInfo.copyFrom(qInfo);
            archiveInfo.setPage(position).setStartOffset(listSize).setRank(_page_r).setCreatedTime(System.currentTimeMillis());

            AppSettings.saveEntry(activity, archiveInfo);

            if (prepareArchive(activity))
                archiveInfo.setPage(getArchiveIndex(activity)).setStartOffset(getArchiveCount(activity));

            // The final entry string becomes both the current file and the current archive, which
            // the next openPage compares against.
            setCurrentFile(archiveInfo.toString());
            setCurrentArchive(getCurrentFile());
        }

        AppSettings.lastOpenedEntry = getCurrentFile();
        AppSettings.lastViewedEntry = getCurrentFile();

        return true;
    }

    public String getCurrentArchive() {
        return currentArchive;
    }

    /**
     * Runs prepareArchive on every call, so it may list the folder again; falls back to the list
     * index.
     */
    public int getArchiveIndex(BaseActivity activity) {

        if (prepareArchive(activity))
            return archiveIndex;
        else
            return getListIndex();
    }

    /**
     * Returns true and sets archiveIndex and archiveCount when the current file is found in its
     * sorted sibling list. Local paths list the images in the parent folder and need more than
     * one. URI paths list the directory through the storage manager and keep entries that are not
     * directories. When reset is set, the finally block switches to the list fallbacks and drops
     * the cache.
     */
    protected boolean prepareArchive(BaseActivity activity) {

        // Errors drop the cached list only while it is not yet known to be valid
        boolean resetOnError = true;
        boolean reset = false;

        try {

            CatalogEntry clickEntry = CatalogEntry.parse(getCurrentFile());
            if (clickEntry == null) {

                reset = true;
                return false;
            }

            String path = StoragePaths.normalizeRelative(activity, clickEntry.getName());
            String directory = FileUtils.getParentDir(path);

            if (!StoragePaths.isUri(activity, path)) {

                int idx = -1;

                try {

                    final String currentName = clickEntry.getName();
                    final String key = FileUtils.addTrailingSlash(FileUtils.getParentDir(currentName));
                    // Same folder as the cached one: the cache is reused and errors no longer
                    // reset it, and a name that is not an image returns false while keeping the
                    // cache.
                    if ((!imageNamesKey.isEmpty()) && imageNamesKey.equals(key)) {

                        resetOnError = false;

                        if (!FileUtils.hasExtension(currentName, FileExtensions.getImageExtensions()))
                            return false;

                    } else {

                        // A new folder empties the cache first, so a failed listing never leaves
                        // the old folder's names under a new key.
                        imageNamesKey = "";
                        imageNamesCache.clear();

                        if (!FileUtils.hasExtension(currentName, FileExtensions.getImageExtensions())) {

                            reset = true;
                            return false;
                        }

                        FileSearch search = new FileSearch();
                        search.setShowHidden(AppSettings.getShowHidden());

                        if (search.listDirectoryWithFilter(activity, key, FileExtensions.getImageExtensions())) {

                            List<String> imageNames = search.getValidResults();
                            search.clearResults();

                            // A single image gives no sequence to page through, so the method
                            // fails with a reset.
                            if (imageNames.size() > 1) {

                                imageNamesCache.clear();
                                imageNamesCache.addAll(imageNames);
                                ListHelper.prepareList(imageNamesCache, false);

                                imageNamesKey = key;

                            } else {

                                reset = true;
                                return false;
                            }
                        } else {

                            reset = true;
                            return false;
                        }
                    }

                    // Names are matched against the normalized path ignoring case; a name missing
                    // from the cache gives false without a reset.
                    for (int i = 0; i < imageNamesCache.size(); i++) {

                        CatalogEntry parsed = CatalogEntry.parse(imageNamesCache.get(i));
                        if (parsed == null)
                            continue;

                        if (parsed.getName().equalsIgnoreCase(path)) {

                            idx = i;
                            break;
                        }
                    }

                    if (idx < 0)
                        return false;

                } catch (Exception ignored) {
                    return false;
                }

                resetOnError = false;

                archiveIndex = idx;
                archiveCount = imageNamesCache.size();

                return true;
            }

            // From here on, for URI paths, no error leads to a reset.
            resetOnError = false;

            try {

                if (!FileUtils.hasExtension(path, FileExtensions.getImageExtensions()))
                    return false;

                // The key is the full path, so a repeat call for the same file keeps the
                // archiveIndex found earlier and only refreshes the count.
                if ((!imageNamesKey.isEmpty()) && (imageNamesKey.equals(path))) {

                    archiveCount = imageNamesCache.size();

                    return true;
                }

                imageNamesCache.clear();

                List<String> siblings = StorageHelper.getManager().listDir(activity, directory);
                if ((siblings != null) && (siblings.size() != 0)) {

                    // The index and the count both come from the sorted non-directory entries.
                    for (String candidate : siblings) {

                        CatalogEntry parsed = CatalogEntry.parse(candidate);
                        if ((parsed != null) && (!parsed.isDirectory())) {
                            imageNamesCache.add(candidate);
                        }
                    }

                    ListHelper.prepareList(imageNamesCache, false);

                    // When the path is not found, the method returns false without a reset.
                    int idx = StorageHelper.getManager().findEntry(activity, imageNamesCache, path);
                    if (idx >= 0) {

                        archiveIndex = idx;
                        imageNamesKey = path;

                        archiveCount = imageNamesCache.size();

                        return true;
                    }
                }

            } catch (Exception ignored) {
            }

            return false;

        } catch (Exception ignored) {

            // Only failures before the cache is known to be valid reset it; an Error takes the
            // same decision and is rethrown, with the finally block still running.
            reset = resetOnError;
            return false;

        } catch (Error error) {

            reset = resetOnError;
            throw error;

        } finally {

            if (reset) {

                try {

                    archiveIndex = getListIndex();
                    archiveCount = computeEntryCount();
                    imageNamesKey = "";
                    imageNamesCache.clear();

                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Runs prepareArchive on every call, like getArchiveIndex; falls back to computeEntryCount.
     */
    public int getArchiveCount(BaseActivity activity) {

        if (prepareArchive(activity))
            return archiveCount;
        else
            return computeEntryCount();
    }

    /**
     * The number of list-file lines when one was read, otherwise the settings' page count.
     */
    public int computeEntryCount() {

        if (entryList != null)
            return entryList.size();
        else
            return StorageHelper.getSettings().getPageCount();
    }

    public int getListIndex() {

        return listIndex;
    }

    public void setCurrentArchive(String currentArchive) {
        this.currentArchive = currentArchive;
    }

}

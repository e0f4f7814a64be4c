/*
 * Opens a document through the storage settings and records which file is open as entry strings in
 * currentFile and previousFile. openFile works out the saved or requested page, loads the book,
 * checks that the file to show exists, and reports progress through manager status codes. The
 * static lastPath and dirty fields track the last non-image value opened and whether a new open
 * differs from it. recordHistory adds an entry to history when resetAtEnd finds it read to the end
 * and rewinds it, only in RESET mode. loadTextLines reads a one-entry-per-line list file beside a
 * given path.
 */
package com.alvario.easyview.ezview;

import android.util.Log;

import com.alvario.easyview.image.R;

import activity.BaseActivity;

import app.settings.AppSettings;
import app.settings.ResetMode;
import app.settings.StorageHelper;
import app.settings.StoragePaths;

import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.Document;
import app.util.FileExtensions;
import app.util.FileType;
import app.util.FileUtils;

import encoding.TextEncoding;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ViewController {
    /**
     * Static, so it is shared by every instance: the formatted value of the last non-image file
     * opened.
     */
    private static String lastPath = "";
    private static boolean dirty = false;

    public int currentPage = 0;
    /**
     * Holds openFile's page argument, and becomes -1 when a -2 or -3 request finds no saved entry.
     * A request of -6 first falls back to the current page, is then forced back to -6 and clamped,
     * so it opens page 0.
     */
    public int requestedPage = 0;

    private String currentFile = "";
    private String previousFile = "";

    public static void clearLastPath() {
        lastPath = "";
    }

    public static String getLastPath() {
        return lastPath;
    }

    public static boolean isDirty() {
        return dirty;
    }

    public static void setDirty(boolean value) {
        dirty = value;
    }

    /**
     * Empty, null and image paths clear the remembered path instead of storing it.
     */
    public static void rememberPath(String path) {

        if ((path != null) && (!path.isEmpty()) &&
                ((FileType.fromFileNameLoose(path) != FileType.IMAGE))) {

            lastPath = path;
        } else
            clearLastPath();
    }

    /**
     * Works only in RESET mode and drops all exceptions. When the last values of the two paths
     * differ, the previous entry goes to history if resetAtEnd accepts it. With no previous value,
     * the current entry goes instead when setInitialPosition is true. Equal last values add
     * nothing.
     */
    public void recordHistory(BaseActivity activity, String lastPath, String currentPath, boolean setInitialPosition) {

        try {

            if (AppSettings.getResetMode() != ResetMode.RESET)
                return;

            if ((currentPath == null) || currentPath.isEmpty())
                return;

            CatalogEntry prevInfo = null, infoC = null;
            String infoOld = "", infoNew;

            if ((lastPath != null) && (!lastPath.isEmpty())) {

                lastPath = StoragePaths.normalizeRelative(activity, lastPath);
                prevInfo = CatalogEntry.parse(lastPath);
            }

            if (!currentPath.isEmpty()) {

                currentPath = StoragePaths.normalizeRelative(activity, currentPath);
                infoC = CatalogEntry.parse(currentPath);
            }

            if (infoC == null)
                return;

            if (prevInfo != null)
                infoOld = prevInfo.getLastValueText(false);

            infoNew = infoC.getLastValueText(false);

            if (infoNew.isEmpty())
                return;

            if ((infoOld.isEmpty()) || (!infoNew.equalsIgnoreCase(infoOld))) {

                if ((prevInfo != null) && (!infoOld.isEmpty())) {

                    // resetAtEnd rewrites prevInfo's page, so history receives the rewound entry.
                    if (resetAtEnd(prevInfo)) {

                        Log.d("EzQQQ", "appView.hisFile_Add #1 => " + prevInfo.toString());
                        AppSettings.addHistoryFile(activity, prevInfo.toString(), true, false);
                    }

                } else if (setInitialPosition && resetAtEnd(infoC)) {

                    Log.d("EzQQQ", "appView.hisFile_Add #2 => " + infoC.toString());
                    AppSettings.addHistoryFile(activity, infoC.toString(), true, false);
                }
            }
        } catch (Exception ignore) {
        }
    }

    public String getCurrentFile() {
        return currentFile;
    }

    public String getPreviousFile() {
        return previousFile;
    }

    /**
     * Clears lines first, even when the call fails, then returns true only when a fresh file gave
     * at least one line; a read exception leaves content null and gives false.
     */
    public boolean loadTextLines(BaseActivity activity, String path, List<String> lines) {

        boolean ok = false;

        try {

            if (lines != null)
                lines.clear();

            path += FileExtensions.getEzimgExtensions();

            if (!FileUtils.isFileFresh(path, 0L))
                return ok;

            char[] content = null;

            try {

                content = FileUtils.readTextDefault(activity, StorageHelper.openInputStream(activity, path), 128 * 1024 * 1024);

            } catch (Exception ignore) {
            }

            if ((content != null) && (lines != null)) {

                String[] items = new String(content).split("\\n");

                // Only a file made of newlines gets here, because split drops trailing empty
                // strings.
                if (items.length <= 0)
                    return false;

                lines.addAll(Arrays.asList(items));

                ok = true;
            }

        } catch (Exception ignore) {
        }

        return ok;
    }

    /**
     * Returns false on any failure, with exceptions dropped and OutOfMemoryError setting status
     * -2. Pages -1, -2 and -3 use the saved entry when there is one. With none, -1 opens page 0,
     * -2 opens page 0 and -3 opens a fixed large page, both setting requestedPage to -1. Other
     * negative pages use the current page.
     */
    public boolean openFile(BaseActivity activity,
                            String path, int page,
                            boolean isTwoPage, boolean filterEnabled) {
        String fullPath, tempPath, currentValue;

        // The page from before this call, used for negative requests other than -1, -2 and -3.
        int dpPage = currentPage;

        TextEncoding fileKind = TextEncoding.ttAuto;
        CatalogEntry schedInfo;

        try {

            requestedPage = page;
            // Shared navigation flags are refreshed from settings before any check, so they change
            // even when the open fails.
            ViewState.reset();
            setDirty(false);
            BookNavigator.setTwoPage(AppSettings.isTwoPage());
            BookNavigator.markDirty(AppSettings.isMarkDirty());
            BookNavigator.setClosed(AppSettings.isClosed());

            Document.setCacheAge(AppSettings.getCacheAgeSetting());

            if (activity == null) {

                StorageHelper.getManager().setStatus(-5);
                return false;
            }

            if ((path == null) || path.isEmpty()) {

                StorageHelper.getManager().setStatus(-5);
                return false;
            }

            fullPath = StoragePaths.normalizeRelative(activity, path);
            StorageHelper.getManager().setStatus(-4);

            // No entry or an empty name throws, and the catch below turns that into a false
            // return.
            CatalogEntry fmtEntry = CatalogEntry.parse(fullPath);
            if (fmtEntry != null) {

                tempPath = fmtEntry.getName();

                if ((tempPath == null) || tempPath.isEmpty())
                    throw new Exception(FileUtils.getStringRes(activity, R.string.msg_file_not_found));
            } else
                throw new Exception(FileUtils.getStringRes(activity, R.string.msg_file_not_found));

            StorageHelper.getManager().setStatus(-5);
            setCurrentFile("");

            if ((page == -1) || (page == -2) || (page == -3)) {

                CatalogEntry inf = AppSettings.findSavedEntry(activity, fmtEntry);

                if (inf != null) {

                    page = inf.getPage();
                    fmtEntry.clear();
                    fmtEntry.copyFrom(inf);
                    fileKind = fmtEntry.getKind();

                    // With container paths on, the saved entry is reloaded from its own formatted
                    // values.
                    if (AppSettings.useContainerPath())
                        fmtEntry.loadFrom(fmtEntry.getFormattedValues());

                } else {

                    if (page == -2) {

                        requestedPage = -1;
                        page = 0;
                    } else if(page == -3) {

                        requestedPage = -1;
                        page = 1999999999;
                    }
                }
            } else if (page < 0) {

                page = dpPage;
            }

            if (requestedPage == -6) {

                page = requestedPage;
            }

            if (page < 0)
                page = 0;

            // Two-page mode snaps to a spread: without the filter 5 becomes 4; with it 4 and 5
            // both become 5, and 0 stays 0.
            if (isTwoPage) {

                if (!filterEnabled)
                    page = ((page) / 2) * 2;
                else if (page > 0)
                    page = (((page) / 2) * 2) + 1;
            }

            fmtEntry.setPage(page);
            fullPath = fmtEntry.getValue(0);
            // Value 0 is resolved to a storage path before loadBook sees it.
            fmtEntry.setValue(0, StoragePaths.resolvePath(activity, fullPath));

            if (!StorageHelper.getSettings().loadBook(activity, fmtEntry.toString(), page)) {

                // A navigator status message, when set, becomes the exception text, and one
                // containing "invalid file" changes status -20 to -15.
                if (!BookNavigator.statusMessage.isEmpty()) {

                    path = BookNavigator.statusMessage;
                    StorageHelper.getManager().setStatus(-20);

                    if (BookNavigator.statusMessage.contains("invalid file"))
                        StorageHelper.getManager().setStatus(-15);

                } else {

                    path = FileUtils.getStringRes(activity, R.string.msg_file_open_error);
                }

                throw new Exception(path);
            }

            fmtEntry.loadFrom(StorageHelper.getSettings().getStateString(activity));
            fmtEntry.pageCount = 0;
            fmtEntry.setPage(StorageHelper.getSettings().savedPage);
            fmtEntry.setStartOffset(StorageHelper.getSettings().savedOffset);
            // The final setPage leaves the requested page in the entry, not the loaded state's
            // saved page.
            fmtEntry.setPage(page).setCreatedTime(System.currentTimeMillis()).setKindValue(fileKind);

            setCurrentFile(fmtEntry.toString());

            // The file to show: an entry inside a container is its extracted copy in the cache.
            path = StorageHelper.getSettings().getPathStringWith(activity, StorageHelper.getSettings().getCurrentNode(), "/", true);

            FileType.fromFileNameLoose(path);
            StorageHelper.getManager().setStatus(-3);

            CatalogEntry containerInfo = CatalogEntry.parse(path);

            // If the container's formatted file is not fresh, the settings' path name is used
            // instead.
            if (containerInfo != null) {

                tempPath = StoragePaths.resolvePath(activity, containerInfo.getFormattedValues());

                if (!FileUtils.isFileFresh(tempPath, 0L))
                    path = StorageHelper.getSettings().getPathName(activity);
            }

            schedInfo = CatalogEntry.parse(path);

            if (schedInfo == null)
                return false;

            path = schedInfo.getFormattedValues();
            // The file to show must exist and be fresh, otherwise the open fails as not found.
            if (!FileUtils.isFileFresh(path, 0L))
                throw new Exception(FileUtils.getStringRes(activity, R.string.msg_file_not_found));

            currentPage = page;

            currentValue = fmtEntry.formatValues(true);

            // Marks dirty only when a previous value exists and differs, ignoring case.
            if (!getLastPath().isEmpty()) {

                if (!currentValue.equalsIgnoreCase(getLastPath()))
                    setDirty(true);
            }

            rememberPath(currentValue);

            CatalogEntry qInfo = StorageHelper.getSettings().getProgress(activity);

            // With progress, its entry, stamped with the file's modification time when that name
            // exists on disk, becomes the current file and the checked path the previous file.
            // Without progress, previousFile keeps its old value.
            if ((qInfo != null) && (!qInfo.isBlank())) {

                File propFile = new File(qInfo.getName());

                if (propFile.exists())
                    qInfo.setModifiedTime(propFile.lastModified());

                qInfo.setPage(page).setCreatedTime(System.currentTimeMillis()).setKindValue(fileKind);

                setCurrentFile(qInfo.toString());
                setPreviousFile(path);
            }

            AppSettings.lastOpenedEntry = getCurrentFile();
            AppSettings.lastViewedEntry = getCurrentFile();
            AppSettings.lastLoadedEntry = getCurrentFile();

            StorageHelper.getManager().setStatus(0);

            return true;

        } catch (OutOfMemoryError ignore) {
            StorageHelper.getManager().setStatus(-2);
        } catch (Exception ignore) {
        }
        return false;
    }

    //##################################################################
    // Reset Last Position At the End
    //##################################################################

    public boolean resetAtEnd(CatalogEntry qInfo) {

        // Returns true after rewinding an entry to page 0 when it reached its last page, only in
        // RESET mode.
        try {

            if (AppSettings.getResetMode() != ResetMode.RESET)
                return false;

            if ((qInfo == null) || (qInfo.isBlank()))
                return false;

            // Needs more than one page and the last page reached: with start offset 10, page 9 or
            // higher passes, page 8 does not.
            if (qInfo.getStartOffset() <= 1)
                return false;

            if (qInfo.getPage() < (qInfo.getStartOffset() - 1))
                return false;

            qInfo.normalize();

            CatalogEntry nInfo;
            FileType fType = FileType.fromFileName(qInfo.getFormattedValues());

            // TIFF, PDF and ZIP entries take the values parsed from their formatted string and go
            // back to page 0. Other non-image types only reset the page, and images give false.
            if ((fType == FileType.TIFF) || (fType == FileType.PDF) || (fType == FileType.ZIP)) {

                nInfo = CatalogEntry.parse(qInfo.getFormattedValues());

                if (nInfo != null)
                    qInfo.setValues(nInfo.getValues());

                qInfo.setPage(0);
                qInfo.ensurePageCount(0);

                return true;
            }

            if (fType != FileType.IMAGE) {

                qInfo.setPage(0);
                qInfo.ensurePageCount(0);

                return true;
            }
        } catch (Exception ignore) {
        }

        return false;
    }

    public void setCurrentFile(String currentFile) {
        this.currentFile = currentFile;
    }

    public void setPreviousFile(String previousFile) {
        this.previousFile = previousFile;
    }
}

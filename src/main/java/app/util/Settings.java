package app.util;

import android.content.Context;

import app.settings.AppSettings;

import com.alvario.easyview.image.R;

/**
 * Options and state of the book loader (Document): the last load error, the embedded font of the
 * open e-book, and how e-book pages are turned into text.
 */
public class Settings {
    /** Why the last archive, PDF or TIFF could not be opened ("" when none failed). */
    public static String lastError = "";
    /** The archive entry of the e-book's embedded font ("" when it has none). */
    public static String fontPath = "";

    /**
     * Records where the e-book's font (entry fontPath) was extracted, "" for none. The reader
     * loads it from BookNavigator.getCurrentPath(), and BookNavigator.openPath extracts the entry
     * again when the cached file has gone.
     */
    public static void setCoverPath(String path) {
        BookNavigator.currentPath = (path == null) ? "" : path;
        BookNavigator.searchKey = BookNavigator.currentPath.isEmpty() ? "" : fontPath;
    }

    /** A further entry to extract along with each page of document; there is none. */
    public static String getEntryName(Context context, Document document) {
        return "";
    }

    /** Images of e-book pages are left out (as hidden-image text) unless shown in text. */
    public static boolean isCacheDisabled() {
        return !AppSettings.isTextImageUse();
    }

    /** An image page of an e-book is extracted by its full entry name. */
    public static boolean isWriteCacheEnabled() {
        return true;
    }

    /** The text that stands for a hidden image. */
    public static int getHideImageRes() {
        return R.string.text_image_hidden;
    }

    /** The title of an untitled first chapter. */
    public static int getEmptyLabelRes() {
        return R.string.text_first_chapter;
    }

    /** Paragraph layout of e-book pages: 1 puts an empty line after each paragraph. */
    public static int getLayoutMode() {
        return 1;
    }

    /** Empty lines around each image of an e-book page. */
    public static int getMargin() {
        return 0;
    }
}

package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Reads the file that a launch intent names, and maps a path to a URI.
 */
public class UriPathResolver {
    /** The extra that the app's own screens put the file name in. */
    public static final String EXTRA_FILE = "file";

    /**
     * The "file" extra of the activity's intent, or "" when there is none.
     */
    public static String getIntentPath(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return "";
        }
        String path = activity.getIntent().getStringExtra(EXTRA_FILE);
        return (path == null) ? "" : path;
    }

    /**
     * The data URI of the activity's intent (a VIEW intent): a file URI gives its path, a content
     * URI is returned whole ("content://..."), and no data or any other scheme gives defValue.
     */
    public static String getIntentDataPath(Activity activity, String defValue) {
        if (activity == null) {
            return defValue;
        }
        Intent intent = activity.getIntent();
        Uri uri = (intent == null) ? null : intent.getData();
        if (uri == null) {
            return defValue;
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            return (path == null || path.isEmpty()) ? defValue : path;
        }
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            return uri.toString();
        }
        return defValue;
    }

    /**
     * A content URI is parsed as it is; a local path gives its file URI. Null for an empty path.
     */
    public static Uri getUriForPath(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + "://")) {
            return Uri.parse(path);
        }
        return Uri.fromFile(new File(path));
    }
}

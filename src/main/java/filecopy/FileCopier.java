package filecopy;

import android.content.Context;
import android.net.Uri;

import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file (a local path or a content:// URI) to a working copy in the app cache.
 */
public class FileCopier {
    /**
     * The cache path for a working copy of srcPath. It changes when the source file changes, so a
     * stale copy is never reused.
     */
    public static String resolveTempPath(Context context, String srcPath) {
        long modified = 0;
        try {
            File src = new File(srcPath);
            if (src.exists()) {
                modified = src.lastModified();
            }
        } catch (Exception ignored) {
        }
        return FileUtils.buildCachePath(context, srcPath, modified);
    }

    /**
     * Copies srcPath to destPath, creating its folder. The copy is written to a temporary file
     * first, so destPath never holds a partial copy. False when anything fails.
     */
    public boolean copyTo(Context context, String destPath, String srcPath) {
        if (destPath == null || destPath.isEmpty() || srcPath == null || srcPath.isEmpty()) {
            return false;
        }
        File dest = new File(destPath);
        File part = new File(destPath + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            File dir = dest.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                return false;
            }
            if (srcPath.startsWith("content:") && context != null) {
                in = context.getContentResolver().openInputStream(Uri.parse(srcPath));
            } else {
                in = new FileInputStream(srcPath);
            }
            if (in == null) {
                return false;
            }
            out = new FileOutputStream(part, false);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (dest.exists() && !dest.delete()) {
                return false;
            }
            return part.renameTo(dest);
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
            if (part.exists()) {
                part.delete();
            }
        }
    }
}

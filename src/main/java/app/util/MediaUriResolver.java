/*
 * Maps a filesystem path to a MediaStore Files content URI on the "external" volume. It queries
 * rows whose DATA column equals the path and returns that row's URI on an exact match. When no row
 * matches, it inserts one and falls back to a file URI if the insert yields null. Any throwable
 * gives null.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;

public class MediaUriResolver {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Uri findMediaUri(Context context, String path) {
		if (context == null) return null;
		Uri base = null;

		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) return null;

			base = MediaStore.Files.getContentUri("external");

			// Sorted by _ID, so the first row has the lowest id.
			Cursor csr = resolver.query(
					base, new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA},
					MediaStore.Files.FileColumns.DATA + " = ? ",
					new String[] {path}, MediaStore.Files.FileColumns._ID);

			if (csr != null) {
				try {
					if (csr.getCount() > 0) {
						csr.moveToFirst();
						String filePath = csr.getString(csr.getColumnIndex(MediaStore.Files.FileColumns.DATA));

						// Only the first row is checked, and a mismatch returns null instead of
						// looking at later rows.
						if (filePath.equals(path)) {
							long id = csr.getLong(csr.getColumnIndex(MediaStore.MediaColumns._ID));
							return MediaStore.Files.getContentUri("external", id);
						} else {
							return null;
						}
					} else {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Files.FileColumns.DATA, path);
						Uri uploadUri = resolver.insert(MediaStore.Files.getContentUri("external"), values);

						if (uploadUri != null) {
							return uploadUri;
						} else {
							return Uri.fromFile(new File(path));
						}
					}
				} catch (Throwable e) {
					return null;
				} finally {
					// Runs on every return inside the try, so the cursor is closed on each path.
					csr.close();
				}
			}
		} catch (Throwable e) {
			return null;
		}

		// Reached only when the query returns no cursor; the result is then the whole collection
		// URI, not a per-file one.
		return base;
	}
}

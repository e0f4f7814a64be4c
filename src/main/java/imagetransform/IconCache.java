package imagetransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.FileUtils;
import app.util.ServerInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Small on-disk cache of icons and thumbnails, kept in the app's icon cache folder. A cached file
 * is named after its key and a type number, so one key can have several cached variants.
 */
public class IconCache {
	/** Longest side of a thumbnail made from an image file. */
	private static final int MAX_THUMB_SIDE = 512;

	/**
	 * The cache file for a key and type. With replace set, an existing cached file is deleted so
	 * the caller writes a fresh one.
	 */
	public static String getCachePath(Context context, String key, int type, boolean replace) {
		String dir = FileUtils.addTrailingSlash(FileUtils.getTypedDir(context, ServerInfo.Protocol.ICON, ""));
		String name = key == null ? "" : key.replaceAll("[^A-Za-z0-9._-]", "_");
		// Long keys (whole paths) keep their tail and a hash of the whole key, so names stay short
		// and distinct.
		if (name.length() > 80) {
			name = Integer.toHexString(key.hashCode()) + "_" + name.substring(name.length() - 60);
		}
		String path = dir + type + "_" + name;
		if (replace) {
			new File(path).delete();
		}
		return path;
	}

	/**
	 * Writes the bitmap as PNG to the given path. Without overwrite an existing file is kept.
	 */
	public static boolean saveBitmap(Context context, String path, Bitmap bitmap, boolean overwrite) {
		if (bitmap == null || path == null || path.isEmpty()) {
			return false;
		}
		File file = new File(path);
		if (file.exists() && !overwrite) {
			return true;
		}
		File parent = file.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			file.delete();
			return false;
		}
	}

	/**
	 * Caches the bitmap under the key and type.
	 */
	public static boolean saveBitmap(Context context, String key, Bitmap bitmap, int type) {
		return saveBitmap(context, getCachePath(context, key, type, false), bitmap, true);
	}

	/**
	 * Caches a thumbnail of an image file under the key and type.
	 */
	public static boolean saveImage(Context context, String key, String imageFile, int type) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageFile, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return false;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_THUMB_SIDE) {
				options.inSampleSize *= 2;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile, options);
			return saveBitmap(context, key, bitmap, type);
		} catch (Exception e) {
			return false;
		}
	}
}

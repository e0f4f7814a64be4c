/*
 * Glide transformation that, when enabled, returns a grayscale copy of the bitmap and otherwise
 * returns it unchanged; equals, hashCode and the disk cache key all depend only on the enabled
 * flag.
 */
package imagetransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

import jp.wasabeef.glide.transformations.BitmapTransformation;

public class EzImageGray extends BitmapTransformation {
    private final boolean enabled;

    public EzImageGray(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    protected Bitmap transform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Disabled instances skip drawing and return the input bitmap itself.
        if (!this.enabled) return toTransform;

        try {
            // Draws the bitmap onto a pooled bitmap through a zero-saturation filter, so an
            // immutable input is handled as well.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            // The copy matches the input size and keeps its config, or ARGB_8888 when none is
            // reported.
            Bitmap bitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            ColorMatrix matrix = new ColorMatrix();

            // Saturation 0 gives red, green and blue the same weighted brightness per pixel and
            // leaves alpha as it was.
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);

            paint.setColorFilter(filter);
            canvas.drawBitmap(toTransform, 0, 0, paint);
            return bitmap;
        } catch (Exception e) {
        }

        // Any Exception while drawing falls back to the unchanged input.
        return toTransform;
    }

    @Override
    public boolean equals(Object o) {
		// Instances are equal when enabled matches, which matches the hash and key.
		if (o instanceof EzImageGray) {
			return ((EzImageGray) o).enabled == this.enabled;
		}
		return false;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(("com.alvario.ezlib.image.glide.transformations.EzImageGray.1").getBytes(Key.CHARSET));
        // The flag byte after the class string keeps enabled and disabled keys apart.
        messageDigest.update((byte) (this.enabled ? 1 : 0));
	}

    @Override
    public int hashCode() {
        return ((825697103 + 10) + (this.enabled ? 1 : 0));
	}

    @Override
    public String toString() {
        // The text omits the enabled flag.
        return "EzImageGray()";
	}
}

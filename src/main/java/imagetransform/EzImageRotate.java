/*
 * Glide transformation that rotates a bitmap by a fixed angle in degrees: it copies the input into
 * a pooled bitmap, then builds a rotated bitmap from that copy through a rotation matrix. A zero
 * angle or any Exception returns the input unchanged.
 */
package imagetransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.security.MessageDigest;

import jp.wasabeef.glide.transformations.BitmapTransformation;

public class EzImageRotate extends BitmapTransformation {
    private final float angle;

    public EzImageRotate(float rotationAngle) {
        this.angle = rotationAngle;
    }

    @Override
    protected Bitmap transform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        if (this.angle == 0) return toTransform;

        try {
            Matrix matrix = new Matrix();
            matrix.postRotate(this.angle);

            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap bitmap = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(toTransform, 0, 0, null);

            // createBitmap sizes the result to the rotated bounds, so 90 degrees swaps width and
            // height and other angles enlarge the bitmap; filter true smooths the resampling.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);

            return bitmap;
        } catch (Exception e) {
        }
        return toTransform;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof EzImageRotate) {
            // Float equality means 90 and 90.0001 are different transformations.
            if (((EzImageRotate) o).angle == this.angle) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The angle is truncated before hashing, so 45.0 and 45.5 share a hash while equals still
        // tells them apart.
        return -1221564527 + (int) this.angle * 10;
    }

    @Override
    public String toString() {
        return "EzImageRotate(RotationAngle=" + this.angle + ")";
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The angle in the key gives each rotation its own disk cache key.
        messageDigest.update(("com.alvario.ezlib.image.glide.transformations.EzImageRotate.1#" + this.angle).getBytes(Key.CHARSET));
    }
}

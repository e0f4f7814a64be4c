/*
 * Glide transformation that trims side margins from a bitmap, halves it while it exceeds the size
 * limits set by ImageQualityManager, resolves the requested crop mode against the target and
 * source aspect ratios, rotates it for the rotate modes, and finally cuts out one page or strip.
 * Margins are percentages of width, and HALF splits the image at marginCenter percent into two
 * pages chosen by page and imgRight. The resolved mode and the piece count go into static fields
 * shared by every instance, so getCurrentCropType and getPart report the most recent transform on
 * any instance. Instance width and height also change with each transform and take part in equals.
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

public class EzImageCrop extends BitmapTransformation {
    /**
     * Last resolved crop mode across all instances; the constructor sets it to the requested mode
     * and each transform overwrites it with what AUTO or a rotate mode resolved to.
     */
    private static CropType currentCropType = CropType.NONE;
    /**
     * Number of pieces the last transform divided the image into: 1 by default, 2 for HALF, or the
     * strip count from slicing.
     */
    private static int part = 1;

    private final CropType cropType;
    /**
     * When true, HALF swaps page 0 and page 1, so page 0 returns the right half.
     */
    private final boolean imgRight;
    private final boolean imgCut;
    /**
     * Percent of width added to marginCenter for page 0 and taken from it for page 1, so the two
     * halves overlap in the middle.
     */
    private final int cutSpace;
    /**
     * A HALF transform clamps and may flip a local copy of it, so this value stays as built.
     */
    private int page;
    /**
     * Only AUTO and AUTO_2 read it: above 2 pages, a portrait target splits sources with a ratio
     * up to 95 rather than only below 85.
     */
    private final int pageCount;
    /**
     * Left and right margins are percentages of the source width trimmed before anything else;
     * marginCenter is the percentage at which HALF splits.
     */
    private final int marginLeft;
    private final int marginRight;
    private final int marginCenter;
    /**
     * Target size feeds the aspect ratio that chooses AUTO modes and the strip overlap; it is set
     * through setTargetSize and clamped to at least 1 during a transform.
     */
    private int targetWidth = 0;
    private int targetHeight = 0;
    /**
     * Size of the last transformed bitmap. equals() reads these, so it changes after each
     * transform.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Shared across instances: returns the mode most recently resolved by any transform or set by
     * any constructor.
     */
    public static CropType getCurrentCropType() {
        return currentCropType;
    }

    /**
     * Piece count of the most recent transform on any instance.
     */
    public static int getPart() {
        return part;
    }

    /**
     * Margins and marginCenter are percentages of width; page picks the half for HALF and the
     * strip when slicing.
     */
    public EzImageCrop(int targetWidth, int targetHeight, CropType cropType, boolean imgRight, int page, int pageCount, int marginLeft, int marginRight, int marginCenter, int cutSpace) {
        // Writes the static field despite the this. prefix, so getCurrentCropType reports the
        // requested mode until a transform resolves it.
        this.currentCropType = cropType;

        this.cropType = cropType;
        this.imgRight = imgRight;
        this.imgCut = false;
        this.cutSpace = cutSpace;
        this.page = page;
        this.pageCount = pageCount;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginCenter = marginCenter;

        setTargetSize(targetWidth, targetHeight);
    }

    /**
     * Each stage replaces bmp with a new bitmap and updates width and height to match, so later
     * stages measure the current image rather than the input; any Exception returns the input
     * untouched.
     */
    @Override
    protected Bitmap transform(Context context, BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        try {
            this.width = toTransform.getWidth();
            this.height = toTransform.getHeight();

            int originalBitmapWidth = toTransform.getWidth();
            int originalBitmapHeight = toTransform.getHeight();

            int originalTargetWidth = this.targetWidth;
            int originalTargetHeight = this.targetHeight;

            Bitmap bmp = null;
            Bitmap gus = null;
            // Clamps keep the ratio divisions and crop sizes away from zero on an empty bitmap.
            if (this.width <= 0) this.width = 1;
            if (this.height <= 0) this.height = 1;

            if (originalBitmapWidth <= 0) originalBitmapWidth = 1;
            if (originalBitmapHeight <= 0) originalBitmapHeight = 1;
            if (originalTargetWidth <= 0) originalTargetWidth = 1;
            if (originalTargetHeight <= 0) originalTargetHeight = 1;


            // Bitmaps with no reported config are copied as ARGB_8888.
            Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;

            if (this.marginLeft > 0 || this.marginRight > 0) {
                int leftMarginInPixel = 0;
                int rightMarginInPixel = 0;

                int newWidth = this.width;

                // Example: width 1000, marginLeft 10, marginRight 5 gives 100 and 50 px and a new
                // width of 850; drawing at x -100 drops the left 100 px, and the right 50 px fall
                // outside the new bitmap.
                leftMarginInPixel = this.marginLeft>0 ? this.width * this.marginLeft / 100 : 0;
                rightMarginInPixel = this.marginRight>0 ? this.width * this.marginRight / 100 : 0;
                newWidth -= leftMarginInPixel + rightMarginInPixel;
                // If the margins cover the whole width, a 1 px wide bitmap is still made.
                if (newWidth <= 0) newWidth = 1;

                bmp = pool.get(newWidth, this.height, config);
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(toTransform, -leftMarginInPixel, 0, null);
                this.width = bmp.getWidth();
                this.height = bmp.getHeight();
            } else {
                bmp = null;
                boolean memHata = false;
                try {
                    // Without margins the input is copied into a pooled bitmap of the same size,
                    // leaving width and height as read.
                    bmp = pool.get(toTransform.getWidth(), toTransform.getHeight(), config);
                    Canvas canvas = new Canvas(bmp);
                    canvas.drawBitmap(toTransform, 0, 0, null);
                } catch (Exception | OutOfMemoryError e) {
                    memHata = true;
                }
                if (memHata) {
                    // If even allocating the copy failed, this retries at half size by drawing
                    // through a 0.5 scale, and width and height follow the smaller bitmap.
                    if (bmp == null) {
                        bmp = pool.get(toTransform.getWidth() / 2, toTransform.getHeight() / 2, config);
                        Canvas canvas = new Canvas(bmp);
                        canvas.scale(0.5f, 0.5f);
                        canvas.drawBitmap(toTransform, 0, 0, null);
                        this.width = bmp.getWidth();
                        this.height = bmp.getHeight();
                    } else {
                        gus = pool.get(bmp.getWidth(), bmp.getHeight(), config);
                        Canvas canvas = new Canvas(gus);
                        canvas.drawBitmap(bmp, 0, 0, null);
                    }
                }
            }
            int smallCacheSize = 0;
            int largeCacheSize = 0;
            // The limits come from the current quality level in ImageQualityManager; they stay at
            // 6144 and 9216 until it applies a level.
            smallCacheSize = ImageQualityManager.getSmallCacheSize();
            largeCacheSize = ImageQualityManager.getLargeCacheSize();
            boolean memHata = false;
            // Only an image at or above both limits shrinks. Example at MID (3072, 4096):
            // 8000x12000 halves to 4000x6000, then to 2000x3000, where the width drops below 3072
            // and the loop stops.
            if (this.width >= smallCacheSize && this.height >= largeCacheSize) {
                // halve the size until it falls below the quality limits, then rescale
                while (this.width >= smallCacheSize && this.height >= largeCacheSize) {
                    this.width = this.width / 2;
                    this.height = this.height / 2;
                }

                try {
                    // Scaling uses no filtering, so pixels are sampled, not blended.
                    bmp = Bitmap.createScaledBitmap(bmp, this.width, this.height, false);
                } catch (OutOfMemoryError | Exception e) {
                    memHata = true;
                }
                // If scaling fails, one more halving is tried; if that fails too, width and height
                // are reset to the bitmap left from before.
                if (memHata) {
                    try {
                        this.width = this.width / 2;
                        this.height = this.height / 2;
                        bmp = Bitmap.createScaledBitmap(bmp, this.width, this.height, false);
                    } catch (Exception | OutOfMemoryError e) {
                        this.width = bmp.getWidth();
                        this.height = bmp.getHeight();
                    }
                }
            }

            // Ratios are height per width times 100, truncated; rate1 uses the target, rate2 the
            // source before margins or scaling. Example: a 1080x1920 target gives 177 and a
            // 2000x1400 source gives 70, which AUTO turns into HALF.
            int widthHeightRate1 = (int) (100f * originalTargetHeight / originalTargetWidth);
            int widthHeightRate2 = (int) (100f * originalBitmapHeight / originalBitmapWidth);

            CropType currentCropType = this.cropType;
            // AUTO: with a portrait target (rate1 above 105), a landscape source becomes HALF when
            // below 85, or at most 95 when pageCount is over 2. A source at 250 or more becomes
            // FIT_WIDTH for portrait or landscape targets. A near-square target (95 to 105) stays
            // NONE.
            if (currentCropType == CropType.AUTO) {
                currentCropType = CropType.NONE;

                if (widthHeightRate1 > 105) {
                    if (this.pageCount > 2) {
                        if (widthHeightRate2 <= 95) currentCropType = CropType.HALF;
                    } else {
                        if (widthHeightRate2 < 85) currentCropType = CropType.HALF;
                    }
                    if (widthHeightRate2 >= 250) currentCropType = CropType.FIT_WIDTH;
                } else if (widthHeightRate1 < 95) {
                    if (widthHeightRate2 >= 250) currentCropType = CropType.FIT_WIDTH;
                }
            } else if (currentCropType == CropType.AUTO_2) {
                currentCropType = CropType.NONE;

                if (widthHeightRate1 > 105) {
                    if (this.pageCount > 2) {
                        if (widthHeightRate2 <= 95) currentCropType = CropType.FIT_HEIGHT;
                    } else {
                        if (widthHeightRate2 < 85) currentCropType = CropType.FIT_HEIGHT;
                    }
                    if (widthHeightRate2 >= 250) currentCropType = CropType.FIT_WIDTH;
                } else if (widthHeightRate1 < 95) {
                    if (widthHeightRate2 >= 250) currentCropType = CropType.FIT_WIDTH;
                }
            } else if (currentCropType == CropType.AUTO_ROTATE_LEFT) {
                currentCropType = CropType.NONE;

                if (widthHeightRate1 > 105) {
                    if (widthHeightRate2 < 85) {
                        currentCropType = CropType.AUTO_ROTATE_LEFT;
                    }
                } else if (widthHeightRate1 < 95) {
                    if (widthHeightRate2 > 105) {
                        currentCropType = CropType.AUTO_ROTATE_LEFT;
                    }
                }
            } else if (currentCropType == CropType.AUTO_ROTATE_RIGHT) {
                // Same test as AUTO_ROTATE_LEFT, keeping the right rotation.
                currentCropType = CropType.NONE;

                if (widthHeightRate1 > 105) {
                    if (widthHeightRate2 < 85) {
                        currentCropType = CropType.AUTO_ROTATE_RIGHT;
                    }
                } else if (widthHeightRate1 < 95) {
                    if (widthHeightRate2 > 105) {
                        currentCropType = CropType.AUTO_ROTATE_RIGHT;
                    }
                }
            }

            // Publishes the resolved mode to the static field, which getCurrentCropType, toString
            // and the cache key read.
            EzImageCrop.currentCropType = currentCropType;

            int angle = 0;
            // Left rotates -90 degrees and right +90, so the output width and height swap.
            if (currentCropType == CropType.AUTO_ROTATE_LEFT) angle = -90;
            else if (currentCropType == CropType.AUTO_ROTATE_RIGHT) angle = 90;

            if (angle != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);

                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(bmp, 0, 0, null);

                // createBitmap applies the rotation with filtering; width and height are then
                // re-read from the rotated bitmap.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                this.width = bmp.getWidth();
                this.height = bmp.getHeight();
            }

            float cropY = 0.0f;
            float cropH = this.height;
            float cropX = 0.0f;
            float cropW = this.width;
            // Resets the shared piece count so modes that don't split report 1.
            setPart(1);
            if (currentCropType == CropType.HALF) {
                setPart(2);
                int page = this.page;
                // page is clamped down to 1; with imgRight, 0 and 1 swap, so page 0 then returns
                // the right half.
                if ((page) > 1) page = 1;
                if (imgRight) page = page == 0 ? 1 : 0;
                int cutPercentage = this.marginCenter;
                // Example: width 1000, marginCenter 50, cutSpace 2: page 0 cuts at 52 percent,
                // giving x 0 and width 520; page 1 cuts at 48, giving x 480 and width 1000 - 480 =
                // 520. The halves share 40 px in the middle.
                if (cutSpace > 0) {
                    if (page == 0) cutPercentage += cutSpace;
                    else cutPercentage -= cutSpace;
                }
                cropW = cutPercentage * this.width / 100.0f;
                cropX = page * cropW;
                // The second half runs from the cut to the right edge instead of using the cut
                // width.
                if (page >= 1) cropW = this.width - cropX;
                if (cropW <= 0) cropW = 1;
                cropH = this.height;
            } else if (currentCropType == CropType.FIT_WIDTH) {
                // The crop starts as the whole bitmap; only the imgCut slicing below narrows it to
                // one horizontal strip.
                cropW = this.width;
                cropH = this.height;
                cropX = 0.0f;
                cropY = 0.0f;

                if (this.imgCut) {
                    final int maxSize = 16000;
                    int normalHeight = maxSize >= this.height ? this.height : maxSize;
                    // Strips are normalHeight tall but step by partHeight, so neighbouring strips
                    // overlap by a fifth of the target height; a leftover taller than that overlap
                    // counts as one more part.
                    int margin = originalTargetHeight / 5;
                    int partHeight = normalHeight - margin;
                    if (partHeight < margin) partHeight = margin;

                    int partCount = this.height / partHeight;
                    int remainder = this.height - partCount * partHeight;
                    setPart(remainder > margin ? partCount + 1 : partCount);

                    cropH = normalHeight;
                    cropY = page * partHeight;

                    if (cropY < 0) cropY = 0;
                    // A strip that would run past the bottom is moved up to end at the bottom
                    // edge.
                    if ((partHeight + cropY) > this.height) cropY = this.height - normalHeight;
                    if (cropY < 0) cropY = 0;
                }

                cropX = 0.0f;
            } else if (currentCropType == CropType.FIT_HEIGHT) {
                // Same as FIT_WIDTH turned sideways: the whole bitmap unless imgCut slices it into
                // overlapping vertical strips.
                cropW = this.width;
                cropH = this.height;

                cropX = 0.0f;
                cropY = 0.0f;

                if (this.imgCut){
                    final int maxSize = 16000;
                    int normalWidth = maxSize >= this.width ? this.width : maxSize;
                    int margin = originalTargetWidth / 5;
                    int partWidth = normalWidth - margin;
                    if (partWidth < margin) partWidth = margin;

                    int partCount = this.width / partWidth;
                    int remainder = this.width - partCount * partWidth;
                    setPart(remainder > margin ? partCount + 1 : partCount);

                    cropW = normalWidth;
                    cropX = page * partWidth;

                    if (cropX < 0) cropX = 0;
                    if ((partWidth + cropX) > this.width) cropX = this.width - partWidth;
                    if (cropX < 0) cropX = 0;
                }

                cropY = 0.0f;
            }

            // Crop values are truncated to whole pixels.
            int intCropX = (int)cropX;
			int intCropY = (int)cropY;
			int intOutWidth = (int)cropW;
			int intOutHeight = (int)cropH;

            // A new bitmap is made only when the crop differs from the full image; drawing at
            // negative offsets moves the crop origin to the new bitmap's corner.
            if (intCropX != 0 || intCropY != 0 || intOutWidth != this.width || intOutHeight != this.height) {
                Bitmap bitmap2 = pool.get(intOutWidth, intOutHeight, config);

                Canvas canvas2 = new Canvas(bitmap2);
                canvas2.drawBitmap(bmp, -intCropX, -intCropY, null);

                bmp = bitmap2;
            }
            return bmp;
        } catch (Exception e) {
        }
        // Only Exception lands here; an Error such as OutOfMemoryError outside the inner handlers
        // propagates to the caller.
        return toTransform;
    }

    /**
     * Static and shared, like currentCropType.
     */
    public static void setPart(int part) {
        EzImageCrop.part = part;
    }

    /**
     * Target size drives the AUTO aspect ratios and the strip overlap; it is not part of equals,
     * hashCode or the cache key.
     */
    public void setTargetSize(int w, int h) {
        this.targetWidth = w;
        this.targetHeight = h;
    }

    /**
     * Compares the size from each object's last transform along with the settings, but not
     * pageCount or target size, so two instances built alike can become unequal after transforming
     * different images.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof EzImageCrop) {
            EzImageCrop objEzImageCrop = (EzImageCrop) o;
            if (objEzImageCrop.width == width && objEzImageCrop.height == height && objEzImageCrop.cropType == cropType &&
					objEzImageCrop.imgRight == imgRight && objEzImageCrop.imgCut == imgCut && objEzImageCrop.page == page &&
                    objEzImageCrop.marginLeft == marginLeft && objEzImageCrop.marginRight == marginRight && objEzImageCrop.marginCenter == marginCenter &&
                    objEzImageCrop.cutSpace == cutSpace) {
                return true;
            }
        }
        return false;
    }

    /**
     * Objects that equals accepts share cropType and cutSpace, so they share this hash.
     */
    @Override
    public int hashCode() {
        // Built from the constructor crop type and only some fields.
        return 711588934 + cropType.ordinal() * 10 + cutSpace;
    }

    /**
     * Prints the static resolved mode, not this instance's requested cropType.
     */
    @Override
    public String toString() {
        return "EzImageCrop(width=" + this.width + ", height=" + this.height + ", cropType=" + currentCropType + ", imgRight=" + this.imgRight + ", imgCut=" + this.imgCut + ", cutSpace=" + this.cutSpace + ", page=" + this.page + ", marginLeft=" + this.marginLeft + ", marginRight=" + this.marginRight + ", marginCenter=" + this.marginCenter + ")";
    }

    /**
     * The key mixes the shared resolved mode, cutSpace and the current time in milliseconds, so
     * calls in different milliseconds produce different keys.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(("com.alvario.ezlib.image.glide.transformations.EzImageCrop.1" + currentCropType.ordinal() * 10 + cutSpace + System.currentTimeMillis()).getBytes(Key.CHARSET));
    }
}

/*
 * Holds the global quality level and the two size limits EzImageCrop reads to decide when a bitmap
 * gets halved. baseLevel is the chosen level, currentLevel the applied one with AUTO applied as
 * MID, and savedLevel a snapshot for saveLevel and restoreLevel. setQualityLevel, increaseQuality,
 * decreaseQuality and restoreLevel end in applyLevel, which maps the current level to its pair of
 * limits; only setQualityLevel also sets an ImageView's drawing cache quality.
 */
package imagetransform;

import android.view.View;

import android.widget.ImageView;

public class ImageQualityManager {
    private static QualityLevel baseLevel = QualityLevel.AUTO;
    private static QualityLevel currentLevel = QualityLevel.AUTO;
    private static QualityLevel savedLevel = QualityLevel.AUTO;
    /**
     * These start at HIGH's limits even though the level is AUTO, until applyLevel first runs.
     */
    private static int smallCacheSize = 6144;
    private static int largeCacheSize = 9216;

    public static void applyLevel() {
        // AUTO is replaced by MID in currentLevel only; baseLevel stays AUTO.
        if (currentLevel == QualityLevel.AUTO) currentLevel = QualityLevel.MID;

        // Larger limits let bigger images through before EzImageCrop halves them; HIGH, for
        // example, keeps a bitmap whole unless it is at least 6144 wide and 9216 tall.
        if (currentLevel == QualityLevel.VERY_LOW) {
            smallCacheSize = 512;
            largeCacheSize = 1024;
        } else if (currentLevel == QualityLevel.LOW) {
            smallCacheSize = 1024;
            largeCacheSize = 2048;
        } else if (currentLevel == QualityLevel.MID) {
            smallCacheSize = 3072;
            largeCacheSize = 4096;
        } else if (currentLevel == QualityLevel.HIGH) {
            smallCacheSize = 6144;
            largeCacheSize = 9216;
        } else if (currentLevel == QualityLevel.ULTRA) {
            smallCacheSize = 8192;
            largeCacheSize = 12280;
        } else {
            smallCacheSize = 1024;
            largeCacheSize = 2048;
        }
    }

    public static int getLargeCacheSize() {
        return largeCacheSize;
    }

    public static int getSmallCacheSize() {
        return smallCacheSize;
	}

    /**
     * Restores the snapshot taken by saveLevel, AUTO if none was taken; the view's drawing cache
     * quality is not touched.
     */
    public static void restoreLevel() {
        baseLevel = savedLevel;
        currentLevel = savedLevel;
        applyLevel();
    }

    public static void saveLevel() {
        // Copies baseLevel, so a level that was AUTO is saved as AUTO rather than MID.
        savedLevel = baseLevel;
    }

    public static void setDrawingQuality(ImageView scrollView, int quality) {
        if (scrollView == null) return;

		try {
            // Skips the setter when the view already has that quality.
            if (scrollView.getDrawingCacheQuality() == quality) {
                return;
            }
            scrollView.setDrawingCacheQuality(quality);
        } catch (Exception e) {
        }
	}

    public static void setQualityLevel(ImageView scrollView, QualityLevel level) {
        baseLevel = level;
        currentLevel = level;

        applyLevel();

        if (scrollView == null) return;

        try {
            // Runs after applyLevel, so AUTO has become MID and gets automatic quality; HIGH and
            // the top level get high quality.
            if (currentLevel == QualityLevel.HIGH || currentLevel == QualityLevel.fromMaxValue()) {
                setDrawingQuality(scrollView, View.DRAWING_CACHE_QUALITY_HIGH);
            } else if (currentLevel == QualityLevel.VERY_LOW) {
                setDrawingQuality(scrollView, View.DRAWING_CACHE_QUALITY_LOW);
            } else {
                setDrawingQuality(scrollView, View.DRAWING_CACHE_QUALITY_AUTO);
            }
        } catch (Exception e) {
        }
    }

    public static void increaseQuality() {
        try {
            // AUTO counts as MID, so the first step up from AUTO gives HIGH; the result is clamped
            // between VERY_LOW and the top level, so ULTRA stays ULTRA.
            int nextLevel = baseLevel == QualityLevel.AUTO ? QualityLevel.MID.getValue() : baseLevel.getValue();

            nextLevel += 1;

            if (nextLevel < QualityLevel.VERY_LOW.getValue()) nextLevel = QualityLevel.VERY_LOW.getValue();
            if (nextLevel > QualityLevel.getMaxValue()) nextLevel = QualityLevel.getMaxValue();

            baseLevel = QualityLevel.fromValue(nextLevel);
            currentLevel = baseLevel;

            applyLevel();
        } catch (Exception e) {
        }
    }

    public static void decreaseQuality() {
		try {
            int nextLevel = baseLevel == QualityLevel.AUTO ? QualityLevel.MID.getValue() : baseLevel.getValue();

            // Example: from LOW, 2 - 1 = 1 gives VERY_LOW; stepping again gives 0, which is
            // clamped back to VERY_LOW.
            nextLevel -= 1;

            if (nextLevel < QualityLevel.VERY_LOW.getValue()) nextLevel = QualityLevel.VERY_LOW.getValue();
            if (nextLevel > QualityLevel.getMaxValue()) nextLevel = QualityLevel.getMaxValue();

            baseLevel = QualityLevel.fromValue(nextLevel);
            currentLevel = baseLevel;

            applyLevel();
        } catch (Exception e) {
        }
    }
}

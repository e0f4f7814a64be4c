/*
 * Checks EzImageRotate through a Glide BitmapPoolAdapter, with Robolectric drawing real pixels. A
 * 90-degree turn of a 40 x 20 bitmap gives a 20 x 40 one with the marked corner moved. A zero
 * angle returns the same instance.
 */
package imagetransform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EzImageRotateTest {
    @Test
    public void quarterTurnSwapsTheSidesAndMovesTheCorner() {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        // The single red pixel marks the top-left corner so its new place can be found.
        source.setPixel(0, 0, Color.RED);

        // The requested size, 40 x 20, matches the source's size.
        Bitmap rotated = new EzImageRotate(90).transform(RuntimeEnvironment.getApplication(), new BitmapPoolAdapter(), source, 40, 20);

        assertEquals(20, rotated.getWidth());
        assertEquals(40, rotated.getHeight());
        // Clockwise: the top-left corner goes to the top-right.
        assertEquals(Color.RED, rotated.getPixel(19, 0));
        // The old corner is checked as well, so the red pixel has moved rather than been copied.
        assertEquals(Color.WHITE, rotated.getPixel(0, 0));
    }

    @Test
    public void zeroAnglePassesTheBitmapThrough() {
        Bitmap source = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        assertSame(source, new EzImageRotate(0).transform(RuntimeEnvironment.getApplication(), new BitmapPoolAdapter(), source, 4, 2));
    }
}

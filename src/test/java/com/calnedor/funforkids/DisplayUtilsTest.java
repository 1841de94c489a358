/*
 * Checks DisplayUtils' static scaling of the 640x1136 design canvas to the screen in both
 * orientations, its helpers that keep a bitmap's aspect, its FrameLayout sizing of backgrounds,
 * and its drawable cache with recycling. The scaling state is static and shared between tests, so
 * every test that scales first sets a size through portrait1080x1920 or setScreenSize. A later
 * setScreenSize keeps the orientation requested last. Each expected value is the design units
 * multiplied by the screen-to-design ratio of their axis.
 */
package com.calnedor.funforkids;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {

    /**
     * The Robolectric application, so R.drawable ids decode through the app's real resources.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /** ParentActivity.setPortrait, then the first layout of a 1080x1920 container. */
    private void portrait1080x1920() {
        // The orientation is requested first, because setScreenSize maps the given sides by the
        // orientation requested last.
        DisplayUtils.applyPortraitScale();
        DisplayUtils.setScreenSize(context, 1080, 1920);
    }

    @Test
    public void designUnitsScalePerAxisInPortraitAndLandscape() {
        portrait1080x1920();
        assertEquals(1080, DisplayUtils.screenWidth);
        assertEquals(1920, DisplayUtils.screenHeight);
        assertEquals(1080, DisplayUtils.baseSize);
        // The splash's centre x 320 and the mouse's top edge 1004 on the 640x1136 canvas.
        assertEquals(540, DisplayUtils.roundScaleX(320f));
        // Worked: 320 × 1080/640 = 540, and 1004 × 1920/1136 = 1696.9, which rounds to 1697.
        assertEquals(1697, DisplayUtils.roundScaleY(1004f));
        // The menu lever: 152 units tall, 180:152 wide; offsets truncate toward zero (-16.9).
        assertEquals(257, DisplayUtils.roundScaleY(152));
        // 152 × 1920/1136 = 256.9 rounds to 257, and 257 × 180/152 = 304.3 gives 304. But -10 ×
        // 1920/1136 = -16.9 gives -16, so scaleIntY truncates where roundScaleY rounds.
        assertEquals(304, DisplayUtils.proportionalSize(257, 152, 180));
        assertEquals(-16, DisplayUtils.scaleIntY(-10));

        // setLandscape, twice as on a recreate: the sides are mapped, not swapped.
        DisplayUtils.applyLandscapeScale();
        // In landscape the long design side 1136 maps to the 1920 width, so 568 × 1920/1136 = 960,
        // while baseSize stays 1080.
        DisplayUtils.applyLandscapeScale();
        assertEquals(1920, DisplayUtils.screenWidth);
        assertEquals(1080, DisplayUtils.screenHeight);
        assertEquals(1080, DisplayUtils.baseSize);
        assertEquals(960, DisplayUtils.roundScaleX(568f));

        // A new size keeps the orientation requested last: on 1280x720 a 64-unit star is 72 px
        // and a sprite speed of 3.4 units is 3.83 px per tick.
        DisplayUtils.setScreenSize(context, 720, 1280);
        assertEquals(1280, DisplayUtils.screenWidth);
        assertEquals(720, DisplayUtils.screenHeight);
        // 64 × 720/640 = 72 on the landscape height, and 3.4 × 1280/1136 = 3.83 on the width.
        assertEquals(72, DisplayUtils.scaleIntY(64));
        assertEquals(3.83f, DisplayUtils.toDisplayX(3.4f), 0.01f);
    }

    @Test
    public void widthFromHeightKeepsTheBitmapAspect() {
        // 222 × 89/111 = 178 from the lock's 89x111 bitmap. The flag gives a height of 144 for a
        // width of 216. Resource id 0 yields 0 rather than an exception.
        assertEquals(178, DisplayUtils.calcWidthFromGivenHeight(res, 222, R.drawable.lock_orange_89x111));
        assertEquals(144, DisplayUtils.calcHeightFromGivenWidth(res, 216, R.drawable.flag_1_eng));
        assertEquals(0, DisplayUtils.calcWidthFromGivenHeight(res, 100, 0));
    }

    @Test
    public void fittedBackgroundFillsFrameLayoutParams() {
        portrait1080x1920();
        // A new view: 276 units tall is 466 px, and the width follows the image's 568:276.
        ImageView button = new ImageView(context);
        // 276 × 1920/1136 = 466.48, which gives 466 px, and 466 × 568/276 = 959 px.
        DisplayUtils.setBackgroundImageFitted(res, button, R.drawable.menubutton_1_568x276);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
        assertEquals(959, params.width);
        assertEquals(466, params.height);
        assertEquals(Gravity.TOP | Gravity.START, params.gravity);
        assertTrue(button.getBackground() instanceof BitmapDrawable);

        // A view that already has FrameLayout params keeps its margins.
        View placed = new View(context);
        // The old CENTER gravity must be replaced with TOP|START while the 10 and 20 margins are
        // kept.
        FrameLayout.LayoutParams old = new FrameLayout.LayoutParams(1, 1, Gravity.CENTER);
        old.setMargins(10, 20, 0, 0);
        placed.setLayoutParams(old);
        DisplayUtils.setBackgroundImageFitted(res, placed, R.drawable.menubutton_1_568x276);
        params = (FrameLayout.LayoutParams) placed.getLayoutParams();
        assertEquals(959, params.width);
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(Gravity.TOP | Gravity.START, params.gravity);
    }

    @Test
    public void recyclingTwiceIsSafeAndACachedDrawableComesBack() {
        // setBackgroundCached and getCachedDrawable hand out the same Bitmap for one resource id,
        // so recycling the box's background recycles the cached bitmap itself.
        View box = new View(context);
        DisplayUtils.setBackgroundCached(res, box, R.drawable.box1);
        Bitmap shared = ((BitmapDrawable) box.getBackground()).getBitmap();
        assertSame(shared, DisplayUtils.getCachedDrawable(res, R.drawable.box1).getBitmap());

        // The second call finds a null background and must do nothing rather than recycle again.
        DisplayUtils.recycleBackground(box);
        DisplayUtils.recycleBackground(box);
        assertNull(box.getBackground());
        assertTrue(shared.isRecycled());

        // After recycling, the cache decodes a fresh 256-pixel-wide bitmap instead of returning
        // the recycled one.
        Bitmap reloaded = DisplayUtils.getCachedDrawable(res, R.drawable.box1).getBitmap();
        assertNotSame(shared, reloaded);
        assertFalse(reloaded.isRecycled());
        assertEquals(256, reloaded.getWidth());
    }
}

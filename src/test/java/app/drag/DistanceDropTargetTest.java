/*
 * Checks that DistanceDropTarget accepts a dragged piece only when the id matches the target's and
 * the piece's centre, including translation, lies within the radius of the hole's centre. A drop
 * at exactly the radius is accepted.
 */
package app.drag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistanceDropTargetTest {

    @Test
    public void acceptsOnlyItsOwnIdWithinTheSnapRadius() {
        // A 100x100 hole centred on (150, 150); the piece is a 100x100 view.
        DistanceDropTarget target = new DistanceDropTarget(null, 7, new Rect(100, 100, 200, 200), 50);
        View piece = new View(RuntimeEnvironment.getApplication());
        // Laid out at (0, 0) to (100, 100), the piece's centre is (50, 50) before translation.
        piece.layout(0, 0, 100, 100);

        // Centre (120, 110): 30 px left of and 40 px above the hole's centre, 50 px away.
        piece.setTranslationX(70);
        piece.setTranslationY(60);
        assertTrue(target.acceptsDrop(null, 0, 0, 0, 0, piece, 7));
        assertFalse("another piece's id", target.acceptsDrop(null, 0, 0, 0, 0, piece, 8));

        // One more pixel and it is outside the radius.
        piece.setTranslationX(69);
        // The centre is now (119, 110), 31 and 40 px off, which is about 50.6 px away, so 50 is
        // the last distance accepted.
        assertFalse(target.acceptsDrop(null, 0, 0, 0, 0, piece, 7));
    }
}

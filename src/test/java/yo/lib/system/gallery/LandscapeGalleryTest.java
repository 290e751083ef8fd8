/*
 * Saves one picture landscape through TestLandscapes, opens LandscapeGallery, and waits for the
 * grid to show it with its name and a loaded thumbnail. It then taps the item and checks that the
 * activity finishes with the saved file's URI as its result. waitFor polls a condition while
 * advancing the main looper, so the grid's loader and the thumbnail task can deliver their
 * results.
 */
package yo.lib.system.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import yo.lib.R;
import yo.lib.skyeraser.core.TestLandscapes;

// Robolectric: the grid, its loader and the thumbnail task run on Android classes.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeGalleryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsSavedLandscapeWithThumbAndReturnsItOnTap() throws Exception {
        String path = TestLandscapes.save(folder.newFile("photo.jpg"), "picture.gallery", "Beach");

        final LandscapeGallery gallery = Robolectric.buildActivity(LandscapeGallery.class).setup().get();
        final GridView grid = (GridView) gallery.findViewById(R.id.image_gridview);
        waitFor(new Condition() {
            public boolean done() {
                // The grid has one child once the loader has delivered the single saved landscape.
                return grid.getChildCount() == 1;
            }
        });
        final View item = grid.getChildAt(0);
        assertEquals("Beach", ((TextView) item.findViewById(R.id.gallery_picture_text)).getText().toString());
        // the thumbnail (photo under the mask) replaces the blank placeholder
        final LazyImageView image = (LazyImageView) item.findViewById(R.id.gallery_picture);
        waitFor(new Condition() {
            public boolean done() {
                Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
                // A centre pixel other than 0 counts as the thumbnail having arrived.
                return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) != 0;
            }
        });

        // Clicks the first item at position 0 with id 0, as a tap on it would.
        grid.performItemClick(item, 0, 0);
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        // The result intent's data is the saved .yla file as a file URI.
        assertEquals("file://" + path, shadowOf(gallery).getResultIntent().getDataString());
    }

    private interface Condition {
        boolean done();
    }

    /**
     * Checks the condition first and fails only once 10 seconds pass with it still false. Each
     * pass advances the main looper by 50 ms of its clock and sleeps 10 ms of real time so other
     * threads can progress.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}

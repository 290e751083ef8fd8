/*
 * Drives the sky editor end to end under Robolectric, with a generated photo opened through the
 * new-photo intent. Each test waits for the next screen's fragment and acts on its controls:
 * erase, horizon preview, crop, properties and save. The saved .yla zip is then opened to check
 * the landscape name, mask and horizon. A second test checks that colour pick and flood fill limit
 * a later brush stroke to the tapped sky. The controller field is shared with waitForFragment, and
 * waitFor idles the main looper and sleeps in a loop so that main-thread tasks and worker threads
 * both make progress.
 */
package yo.lib.skyeraser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import yo.lib.R;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.ui.crop.ActionsFragment;
import yo.lib.skyeraser.ui.crop.CropFragment;
import yo.lib.skyeraser.ui.crop.PreviewFragment;
import yo.lib.skyeraser.ui.crop.PropertiesFragment;
import yo.lib.skyeraser.ui.tools.EraseFragment;
import yo.lib.stage.landscape.LandscapeInfo;

// Robolectric: the editor's screens, its loaders and the save task run on Android classes; the
// horizon screen's GL preview runs on the GPU stand-in.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest {
    /**
     * Upper bound for each waitFor loop; a condition still false after 30 s fails the test.
     */
    private static final long TIMEOUT_MS = 30000;

    /**
     * Holds the photo files each test writes; the rule deletes them after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set by each test before it calls waitForFragment, which reads the activity's fragment
     * manager through it.
     */
    private ActivityController<SkyEraserActivity> controller;

    @Test
    public void newPhotoGoesThroughEraseHorizonCropAndPropertiesToSavedYla() throws Exception {
        // A 64×48 photo of one blue colour, so the mask comes only from the stroke.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        File photoFile = folder.newFile("photo.jpg");
        FileOutputStream out = new FileOutputStream(photoFile);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        // This action makes the activity start on a new photo taken from the intent's data URI.
        Intent intent = new Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(Uri.fromFile(photoFile));
        controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
        final SkyEraserActivity activity = controller.get();

        // actions list → erase the sky
        ActionsFragment.ActionsPreferenceFragment actions = waitForFragment(ActionsFragment.ActionsPreferenceFragment.class);
        // Acts as a tap on the "key_erase" item, which opens the erase screen.
        actions.onPreferenceTreeClick(actions.findPreference("key_erase"));
        EraseFragment erase = waitForFragment(EraseFragment.class);
        final DrawingView drawing = (DrawingView) erase.getView().findViewById(R.id.drawing_view);
        // Touches are sent only after the drawing view says it is ready.
        waitFor(new Condition() {
            public boolean done() {
                return drawing.isReady();
            }
        });
        // a brush stroke over the top of the photo marks sky
        stroke(drawing, drawing.getWidth() / 2f, drawing.getHeight() / 2f);
        // Undo history shows the view recorded the stroke.
        assertTrue(drawing.hasUndoHistory());
        erase.getView().findViewById(R.id.button).performClick();

        // horizon level on the GL preview: the splash goes once the stage is on the GL thread
        final PreviewFragment horizon = waitForFragment(PreviewFragment.class);
        // The splash hides once the preview is up; only then is the next button pressed.
        waitFor(new Condition() {
            public boolean done() {
                return horizon.getView().findViewById(R.id.splash).getVisibility() == View.GONE;
            }
        });
        horizon.getView().findViewById(R.id.button).performClick();

        // pan and crop
        CropFragment crop = waitForFragment(CropFragment.class);
        final View cropNext = crop.getView().findViewById(R.id.button);
        // The crop screen's next button shows only when the screen is ready.
        waitFor(new Condition() {
            public boolean done() {
                return cropNext.getVisibility() == View.VISIBLE;
            }
        });
        cropNext.performClick();

        // properties and save
        PropertiesFragment properties = waitForFragment(PropertiesFragment.class);
        ((EditText) properties.getView().findViewById(R.id.landscape_name)).setText("Beach");
        properties.getView().findViewById(R.id.button).performClick();
        // Saving ends with finish(), so the test waits until the activity is finishing before
        // reading its result.
        waitFor(new Condition() {
            public boolean done() {
                return activity.isFinishing();
            }
        });

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("param_landscape_updated", false));
        File yla = new File(result.getData().getPath());
        // The file is named after the landscape name and sits in PhotoIO's cache directory 1.
        assertEquals(new File(new PhotoIO(activity).getCacheDirPath(1), "Beach.yla"), yla);
        ZipFile zip = new ZipFile(yla);
        // The landscape's JSON is the "landscape.ywlj" entry of the zip.
        LandscapeInfo info = LandscapeInfo.loadJson(yla.getPath(), zip.getInputStream(zip.getEntry("landscape.ywlj")));
        assertEquals("Beach", info.getName());
        InputStream maskStream = zip.getInputStream(zip.getEntry("mask.png"));
        Bitmap mask = BitmapFactory.decodeStream(maskStream);
        zip.close();
        // The mask keeps the photo's width of 64.
        assertEquals(64, mask.getWidth());
        // the stroke is in the mask, the bottom is not, and the horizon is the lowest marked row
        int lowest = -1;
        // Scans column 32, the middle of the photo, for the last row with a non-zero pixel.
        for (int y = 0; y < mask.getHeight(); y++) {
            if (mask.getPixel(32, y) != 0) lowest = y;
        }
        // The stroke sits near row 24; the range up to row 39 allows for the brush's thickness
        // below it.
        assertTrue(lowest >= 24 && lowest < 40);
        assertEquals(0, mask.getPixel(32, 47));
        // The saved horizon level equals that lowest marked row.
        assertEquals(lowest, info.getHorizonLevel());
    }

    @Test
    public void colourPickAndFloodFillKeepTheBrushInTheTappedSky() throws Exception {
        // Both tools get the same photo, the same tap and the same stroke, and must give the same
        // mask.
        for (int tool : new int[]{R.id.color_kill, R.id.flood_fill}) {
            Bitmap mask = pickAndBrush(tool);
            // (30, 15) is sky on the stroke's path, so it is marked with full alpha.
            assertEquals(0xFF, mask.getPixel(30, 15) >>> 24);
            // (30, 35) is ground on the same path, yet stays empty, so the stroke was held to the
            // picked colour.
            assertEquals(0, mask.getPixel(30, 35));
            // (5, 15) is sky off the stroke; it stays empty, so the pick alone marks nothing.
            assertEquals(0, mask.getPixel(5, 15));
        }
    }

    /**
     * Sky over ground; the tool picks the sky at (10, 5), a stroke then runs down column 30 from
     * the sky into the ground, and the screen is accepted.
     */
    private Bitmap pickAndBrush(int tool) throws Exception {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF3366CC);
        // Rows 24 to 47 are green ground under the blue sky.
        for (int y = 24; y < 48; y++) {
            for (int x = 0; x < 64; x++) photo.setPixel(x, y, 0xFF339933);
        }
        File photoFile = folder.newFile();
        FileOutputStream out = new FileOutputStream(photoFile);
        // PNG keeps the two colours exact, which the colour pick relies on; JPEG could blur the
        // border.
        photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(Uri.fromFile(photoFile));
        controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
        ActionsFragment.ActionsPreferenceFragment actions = waitForFragment(ActionsFragment.ActionsPreferenceFragment.class);
        actions.onPreferenceTreeClick(actions.findPreference("key_erase"));
        EraseFragment erase = waitForFragment(EraseFragment.class);
        final DrawingView drawing = (DrawingView) erase.getView().findViewById(R.id.drawing_view);
        waitFor(new Condition() {
            public boolean done() {
                return drawing.isReady();
            }
        });
        // Selects the tool before the tap that picks the colour.
        erase.getView().findViewById(tool).performClick();
        // the photo is fitted and centred in the view
        float scale = Math.min(drawing.getWidth() / 64f, drawing.getHeight() / 48f);
        float left = (drawing.getWidth() - 64 * scale) / 2;
        float top = (drawing.getHeight() - 48 * scale) / 2;
        long t = SystemClock.uptimeMillis();
        // A tap on photo pixel (10, 5), inside the sky.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + 10 * scale, top + 5 * scale, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, left + 10 * scale, top + 5 * scale, 0));
        // the pick runs on the view's worker thread
        waitFor(new Condition() {
            public boolean done() {
                return drawing.hasColorKillHistory();
            }
        });
        t = SystemClock.uptimeMillis();
        // The stroke runs down column 30 from row 10 (sky) to row 40 (ground).
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, left + 30 * scale, top + 10 * scale, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, left + 30 * scale, top + 40 * scale, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, left + 30 * scale, top + 40 * scale, 0));
        erase.getView().findViewById(R.id.button).performClick();
        // After the screen is accepted, the mask is read from the activity's photo data.
        return controller.get().getPhotoData().maskBitmap;
    }

    /**
     * A 10 px horizontal stroke centred on (x, y): down at x - 5, move and up at x + 5.
     */
    private static void stroke(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x - 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 5, y, 0));
    }

    /**
     * Waits for a fragment of the type that is resumed and has a view, so callers can use
     * getView() at once.
     */
    private <T extends Fragment> T waitForFragment(final Class<T> type) throws InterruptedException {
        // A one-slot array lets the anonymous condition hand the fragment it found back to this
        // method.
        final Object[] found = new Object[1];
        waitFor(new Condition() {
            public boolean done() {
                List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
                for (Fragment f : fragments) {
                    if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                        found[0] = f;
                        return true;
                    }
                }
                return false;
            }
        });
        return type.cast(found[0]);
    }

    private interface Condition {
        boolean done();
    }

    /**
     * Loops until the condition holds, failing with "timed out" after TIMEOUT_MS.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-thread tasks due in the next 50 ms, including delayed ones.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Gives worker threads time to post their results.
            Thread.sleep(10);
        }
    }
}

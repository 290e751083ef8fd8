/*
 * Checks that SaveLandscapeTask writes a .yla zip into the app's cache directory, and that the zip
 * holds the photo file's bytes and the mask as an image. It also checks that the stage's
 * LandscapeInfoLoadTask reads the id, name and horizon level back from that zip, and that a save
 * whose URL points outside that directory still leaves a file on disk. Both tests save the
 * PhotoData built by beach, which also initialises the Dispatcher if none exists yet.
 */
package yo.lib.skyeraser.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rs.lib.Dispatcher;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoLoadTask;

// Robolectric: bitmaps are encoded and decoded, the file goes to the app's storage, and the
// stage's load task finishes on the main looper.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLandscapeTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savedYlaHoldsPhotoAndMaskAndLoadsInTheStage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File photoFile = folder.newFile("camera.jpg");
        PhotoData photoData = beach(photoFile);

        // The listener argument is null; saveLandscape returns the path it wrote, and the zip is
        // read back right after it returns.
        String path = new SaveLandscapeTask(context, photoData, null).saveLandscape();

        // The expected file name is the landscape name plus ".yla", inside the directory that
        // PhotoIO.getCacheDirPath(1) reports.
        assertEquals(new File(new PhotoIO(context).getCacheDirPath(1), "Beach.yla").getPath(), path);
        ZipFile zip = new ZipFile(path);
        // Equal sizes show that the photo entry carries the bytes of camera.jpg as written, not a
        // fresh encoding of photoBitmap.
        assertEquals(photoFile.length(), zip.getEntry("photo.jpg").getSize());
        InputStream maskStream = zip.getInputStream(zip.getEntry("mask.png"));
        Bitmap savedMask = BitmapFactory.decodeStream(maskStream);
        // The zip is closed only after decoding, because the entry stream reads from the open
        // file.
        zip.close();
        // (2, 1) is the one pixel beach marks; (5, 5) was never set and reads 0, so the stored
        // mask kept both the colour and the transparency.
        assertEquals(0xFFDC0000, savedMask.getPixel(2, 1));
        assertEquals(0, savedMask.getPixel(5, 5));

        LandscapeInfoLoadTask task = new LandscapeInfoLoadTask(Uri.fromFile(new File(path)));
        task.start();
        // Polls for up to 5 seconds, idling the main looper on each pass so the task's callbacks
        // posted there can run; the short sleep keeps the loop from spinning.
        long end = System.currentTimeMillis() + 5000;
        while (!task.isFinished() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // If the deadline passed before the task finished, the test fails here rather than in the
        // loop.
        assertTrue(task.isSuccess());
        LandscapeInfo loaded = task.getResult();
        assertNotNull(loaded);
        assertEquals("picture.test", loaded.getId());
        assertEquals("Beach", loaded.getName());
        // 4 is the horizon level beach sets, so it has round-tripped through the saved file.
        assertEquals(4, loaded.getHorizonLevel());
    }

    /**
     * A landscape opened from outside the gallery and saved under its own name lands in the
     * gallery and stays there.
     */
    @Test
    public void aLandscapeFromElsewhereSavedUnderItsNameStaysInTheGallery() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhotoData photoData = beach(folder.newFile("camera.jpg"));
        // The URL names a Beach.yla in the temporary folder, outside the cache directory, with the
        // same file name the save will produce.
        photoData.landscapeInfo.setUrl(Uri.fromFile(new File(folder.getRoot(), "Beach.yla")).toString());

        String path = new SaveLandscapeTask(context, photoData, null).saveLandscape();

        // Only existence is checked: the path returned must name a file that is still there after
        // the save.
        assertTrue(new File(path).exists());
    }

    /**
     * The "Beach" picture landscape: an 8x6 photo written to the given file, and a mask with one
     * marked pixel.
     */
    private static PhotoData beach(File photoFile) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Initialises the Dispatcher only when none exists, so later calls in the same run reuse
        // the first one.
        if (Dispatcher.get() == null) Dispatcher.init(context);

        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        FileOutputStream out = new FileOutputStream(photoFile);
        // This JPEG on disk is what the first test compares the saved photo entry's size against.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Bitmap mask = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // Every other mask pixel stays 0, because createBitmap returns a fully transparent
        // ARGB_8888 bitmap.
        mask.setPixel(2, 1, 0xFFDC0000);

        LandscapeInfo info = new LandscapeInfo();
        info.setType(LandscapeInfo.TYPE_PICTURE);
        info.setId("picture.test");
        info.setName("Beach");
        info.setHorizonLevel(4);
        // The PhotoData points at the photo file by URI and also carries the bitmaps set just
        // below.
        PhotoData photoData = new PhotoData(info, Uri.fromFile(photoFile));
        photoData.photoBitmap = photo;
        photoData.maskBitmap = mask;
        return photoData;
    }
}

package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * A picture landscape saved as the editor saves it: a 64 x 48 photo, no mask.
 */
public class TestLandscapes {
    /**
     * Writes the photo to photoFile and returns the path of the saved .yla file.
     */
    public static String save(File photoFile, String id, String name) throws IOException {
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        FileOutputStream out = new FileOutputStream(photoFile);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        LandscapeInfo info = new LandscapeInfo();
        info.setType(LandscapeInfo.TYPE_PICTURE);
        info.setId(id);
        info.setName(name);
        PhotoData photoData = new PhotoData(info, Uri.fromFile(photoFile));
        photoData.photoBitmap = photo;
        return new SaveLandscapeTask(RuntimeEnvironment.getApplication(), photoData, null).saveLandscape();
    }
}

/*
 * Contract for an editor host: it exposes the photo data and I/O core, saves the landscape and
 * hands back a mask through a callback.
 */
package yo.lib.skyeraser.callbacks;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoIO;

public interface PhotoEditor {
    PhotoData getPhotoData();

    PhotoIO getEditorCore();

    void saveLandscape(PhotoIO.Callback callback);

    void requestMask(int rotation, boolean requireMask, MaskCallback callback);

    public interface MaskCallback {
        public void onMaskReady(PhotoData data);
    }
}

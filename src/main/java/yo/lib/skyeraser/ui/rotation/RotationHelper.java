package yo.lib.skyeraser.ui.rotation;

import yo.lib.skyeraser.callbacks.PhotoEditor;
import yo.lib.skyeraser.core.PhotoData;

/**
 * Turns the edited photo by a quarter turn; the photo is reloaded with the new orientation.
 */
public class RotationHelper {

    public static void rotateLeft(PhotoEditor editor) {
        rotate(editor.getPhotoData(), 270);
    }

    public static void rotateRight(PhotoEditor editor) {
        rotate(editor.getPhotoData(), 90);
    }

    private static void rotate(PhotoData photoData, int degrees) {
        photoData.orientation = (photoData.orientation + degrees) % 360;
    }
}

/*
 * Gives the edit screens the photo data their host activity holds.
 */
package yo.lib.skyeraser.ui.crop;

import yo.lib.skyeraser.core.PhotoData;

public interface PhotoDataProvider {
    PhotoData getPhotoData();
}

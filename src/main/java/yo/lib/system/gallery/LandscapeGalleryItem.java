package yo.lib.system.gallery;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * A .yla file of the gallery. readOnly tells items from folders the user may not change; the
 * gallery treats all items alike.
 */
public class LandscapeGalleryItem {
    private final LandscapeInfo landscapeInfo;

    public LandscapeGalleryItem(LandscapeInfo landscapeInfo, boolean readOnly) {
        this.landscapeInfo = landscapeInfo;
    }

    public LandscapeInfo getLandscapeInfo() {
        return landscapeInfo;
    }
}

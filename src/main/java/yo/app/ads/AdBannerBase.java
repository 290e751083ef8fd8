package yo.app.ads;

/**
 * One banner implementation (AdMob or AdinCube) in the container of an AdBannerController, which
 * requests, refreshes and releases the banner.
 */
public abstract class AdBannerBase {
    protected AdBannerController controller;

    public AdBannerBase(AdBannerController controller) {
        this.controller = controller;
    }

    public void request() {
        load();
    }

    public void refresh() {
        reload();
    }

    /**
     * Only called while a banner is requested, so the view exists.
     */
    public void release() {
        destroyView();
    }

    public abstract void load();

    public abstract void reload();

    public abstract void destroyView();

    public abstract void dispose();
}

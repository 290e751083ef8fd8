/*
 * Shared base for interstitial ad controllers. Subclasses load and show the ad, keep ready up to
 * date, and fire readyEvent after load attempts and closedEvent after the ad is dismissed.
 */
package yo.app.ads;

import rs.lib.event.ChangeNotifier;

public abstract class AdInterstitialBase {
    public ChangeNotifier readyEvent = new ChangeNotifier();
    public ChangeNotifier closedEvent = new ChangeNotifier();
    protected final AdManager host;
    protected boolean disposed = false;
    protected boolean ready = false;

    public AdInterstitialBase(AdManager host) {
        this.host = host;
    }

    public boolean isReady() {
        return this.ready;
    }

    public abstract void load();

    public abstract void show();

    public abstract void dispose();
}

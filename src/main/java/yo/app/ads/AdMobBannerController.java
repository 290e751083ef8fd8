/*
 * Shows a Google Mobile Ads banner inside the host controller's container. load builds an AdView,
 * adds it full-width with wrapped height, and requests an ad tagged with the selected location's
 * coordinates. reload and dispose tear the view down through destroyView before replacing or
 * dropping it. The disposed flag makes the load callbacks that arrive afterwards return early.
 * Leaving the app through the ad is reported through the app's onLeaveApplication notifier.
 */
package yo.app.ads;

import android.location.Location;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.geo.GeoPoint;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class AdMobBannerController extends AdBannerBase {

    private AdView bannerView;
    private boolean disposed = false;

    public AdMobBannerController(AdBannerController host) {
        super(host);
    }

    @Override
    public void dispose() {
        disposed = true;
        if (bannerView != null) {
            destroyView();
        }
    }

    @Override
    public void load() {
        // Each call creates a new AdView and adds it to the container. An earlier view must be
        // destroyed first, as reload does, or it stays in the container.
        bannerView = new AdView(Dispatcher.getInstance().getContext());
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerView.setAdSize(AdSize.SMART_BANNER);
        bannerView.setId(1);
        bannerView.setAdListener(this.listener);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        controller.getContainer().addView(bannerView, layoutParams);
        AdRequest request = createAdRequest();
        bannerView.loadAd(request);
    }

    @Override
    public void reload() {
        if (bannerView != null) {
            destroyView();
        }
        load();
    }

    /**
     * Expects bannerView to be non-null, so callers check before calling. The listener is detached
     * before destroy so that the old view sends no more callbacks here. The field is nulled so
     * reload and dispose see that no view exists.
     */
    @Override
    public void destroyView() {
        bannerView.setAdListener(null);
        controller.getContainer().removeView(bannerView);
        bannerView.destroy();
        bannerView = null;
    }

    AdListener listener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int error) {
            if (disposed) return;
            String desc = "";
            // Error codes 0 to 3 are turned into text for the log. Any other code logs an empty
            // description.
            switch (error) {
                case 0:
                    desc = "Internal error";
                    break;
                case 1:
                    desc = "Invalid request";
                    break;
                case 2:
                    desc = "Network Error";
                    break;
                case 3:
                    desc = "No fill";
                    break;
            }
            Log2.log(String.format("onAdFailedToLoad(%s)", desc));
        }

        @Override
        public void onAdLeftApplication() {
            // Unlike the other callbacks, this one does not check disposed.
            controller.getApp().onLeaveApplication.dispatch((Event) null);
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLoaded() {
            if (disposed) return;
        }

        @Override
        public void onAdOpened() {
        }
    };

    /**
     * Adds the selected location's earth position with 1000 m accuracy. With no LocationInfo for
     * the resolved id, or no position, the request has no location.
     */
    private AdRequest createAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        String id = lm.resolveId(lm.getSelectedId());
        LocationInfoCollection lic = LocationInfoCollection.geti();
        LocationInfo info = lic.get(id);
        if (info != null) {
            GeoPoint point = info.getEarthPosition();
            if (point != null) {
                Location l = new Location("weatherapp");
                l.setLatitude(point.getLatitude());
                l.setLongitude(point.getLongitude());
                l.setAccuracy(1000);
                builder.setLocation(l);
            }
        }
        return builder.build();
    }
}

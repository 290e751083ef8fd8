/*
 * Banner controller built on com.adincube.sdk calls. load picks a banner format from the screen
 * height, passes the selected location's coordinates to the SDK, creates the banner view with
 * bannerListener and adds it to the host container. reload and dispose go through destroyView,
 * which removes the view, clears its listener and drops the reference. The listener callbacks only
 * log.
 */
package yo.app.ads;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.adincube.sdk.d_2;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.geo.GeoPoint;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class BannerAdController extends AdBannerBase {

    private d_2 bannerAd;

    public BannerAdController(AdBannerController host) {
        super(host);
    }

    @Override
    public void dispose() {
        if (this.bannerAd != null) {
            destroyView();
        }
    }

    @Override
    public void load() {

        // BANNER_AUTO is the default, and only the tablet-portrait case below changes it.
        com.adincube.sdk.a_2.a_3.a_4 format = com.adincube.sdk.a_2.a_3.a_4.BANNER_AUTO;
        Context context = Dispatcher.getInstance().getContext();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // On API 17 and later, the display's real height is used. That height includes system
        // decoration areas that getMetrics leaves out.
        int heightPixels = displayMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            display.getRealSize(realSize);
            heightPixels =  realSize.y;
        }
        // Converts pixels to dp. For example, 2048 px at density 2.0 gives 1024 dp, which passes
        // the 720 dp check below.
        int height = (int) (heightPixels / Config.density );
        // Tablets in portrait with at least 720 dp of height get the fixed
        // 320x50 format instead of the automatic one.
        if (Config.isTablet && controller.getOrientation() == Configuration.ORIENTATION_PORTRAIT && height >= 720) {
            format = com.adincube.sdk.a_2.a_3.a_4.BANNER_320x50;
        }
        LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
        String id = lm.resolveId(lm.getSelectedId());
        LocationInfoCollection lic = LocationInfoCollection.geti();
        LocationInfo info = lic.get(id);
        // Coordinates are passed only when the resolved location has info and an earth position.
        // Otherwise this step is skipped.
        if (info != null) {
            GeoPoint point = info.getEarthPosition();
            if (point != null) {
                com.adincube.sdk.a_2.c_2.a(point.getLatitude(), point.getLongitude());
            }
        }
        bannerAd = com.adincube.sdk.a_2.a_3.a(context, format);
        com.adincube.sdk.a_2.a_3.a(bannerAd);
        com.adincube.sdk.a_2.a_3.a(bannerAd, bannerListener);
        // The view joins the container only after the SDK calls. destroyView removes it and passes
        // null in place of the listener.
        controller.getContainer().addView(bannerAd);
    }

    @Override
    public void reload() {
        if (this.bannerAd != null) {
            destroyView();
        }
        load();
    }

    /**
     * Expects bannerAd to be non-null, so callers check first. Nulling it lets reload create a
     * fresh banner through load.
     */
    @Override
    public void destroyView() {
        controller.getContainer().removeView(bannerAd);
        com.adincube.sdk.a_2.a_3.a(bannerAd, null);
        bannerAd.b();
        bannerAd = null;
    }

    private com.adincube.sdk.b_2 bannerListener = new com.adincube.sdk.b_2() {
        @Override
        public void a(d_2 bannerAd) {
            Log2.log("aic.onAdLoaded");
        }

        @Override
        public void a(d_2 bannerAd, String reason) {
            Log2.log("aic.onLoadError: " + reason);
        }

        @Override
        public void b(d_2 bannerAd) {
            Log2.log("aic.onAdShown");
        }

        @Override
        public void b(d_2 bannerAd, String reason) {
            Log2.log("aic.onError: "+ reason);
        }

        @Override
        public void c(d_2 bannerAd) {
            Log2.log("aic.onAdClicked");
        }
    };



}

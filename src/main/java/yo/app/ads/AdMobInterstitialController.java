/*
 * Wraps a Google Mobile Ads interstitial that is created in the constructor. load builds a request
 * tagged with the selected location, and the listener turns results into the ready flag and
 * readyEvent dispatches. When the ad closes it clears ready, fires closedEvent and starts the next
 * load, so one instance serves repeated shows. dispose detaches the listener and drops the ad.
 */
package yo.app.ads;

import android.location.Location;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.geo.GeoPoint;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class AdMobInterstitialController extends AdInterstitialBase {
	private InterstitialAd interstitial;

	public AdMobInterstitialController(AdManager host) {
		super(host);
		this.interstitial = new InterstitialAd(Dispatcher.getInstance().getContext());
		this.interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		this.interstitial.setAdListener(this.listener);
	}

	public void dispose() {
		this.disposed = true;
		if(this.interstitial != null) {
			this.interstitial.setAdListener(null);
			this.interstitial = null;
		}
	}

	private AdListener listener = new AdListener() {
		public void onAdClosed() {
			// ready is cleared before closedEvent so that listeners see no ad available. The load
			// that follows makes readyEvent fire again once a new ad arrives.
			AdMobInterstitialController.this.ready = false;
			closedEvent.dispatch((Event) null);
			AdMobInterstitialController.this.load();
		}

		public void onAdLoaded() {
			super.onAdLoaded();
			Log2.log("Admob.interstitial.onAdLoaded()");
			if(!AdMobInterstitialController.this.disposed) {
				// A loaded ad is marked ready only while the host has an app. Otherwise the call
				// stack is logged and ready keeps its value.
				if(AdMobInterstitialController.this.host.getApp() == null) {
					Log2.trace();
				} else {
					AdMobInterstitialController.this.ready = true;
					AdMobInterstitialController.this.readyEvent.dispatch((Event) null);
				}
			}
		}

		public void onAdFailedToLoad(int error) {
			super.onAdFailedToLoad(error);
			Log2.error("Admob.interstitial.onAdFailedToLoad()");
			// Failures also go out on readyEvent, as an AdLoadEvent carrying the error code.
			// Success dispatches a null event, so listeners tell the two apart by the event and by
			// ready being false.
			AdLoadEvent e = new AdLoadEvent();
			e.errorCode = error;
			AdMobInterstitialController.this.ready = false;
			AdMobInterstitialController.this.readyEvent.dispatch(e);
		}
	};

	public void load() {
		AdRequest.Builder builder = new AdRequest.Builder();
		LocationManager lm = Host.getInstance().getAppSettings().getLocationManager();
		String id = lm.resolveId(lm.getSelectedId());
		LocationInfoCollection lic = LocationInfoCollection.geti();
		LocationInfo info = lic.get(id);
		// With no info or no position, the request is built without a location.
		GeoPoint point = info != null ? info.getEarthPosition() : null;
		if (point != null) {
			Location l = new Location("weatherapp");
			l.setLatitude(point.getLatitude());
			l.setLongitude(point.getLongitude());
			l.setAccuracy(1000);
			builder.setLocation(l);
		}
		AdRequest request = builder.build();
		this.interstitial.loadAd(request);
	}

	public void show() {
		if(this.interstitial == null) {
			Log2.error("myInterstitial is null");
		} else {
			if(!this.interstitial.isLoaded()) {
				Log2.error("Interstitial is not loaded yet");
			}

			this.interstitial.show();
		}
	}
}

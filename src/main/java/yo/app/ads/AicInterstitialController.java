/*
 * Interstitial controller built on com.adincube.sdk calls. The constructor hands the host
 * fragment's activity and the listener to the SDK and stores its initial ready value, so load has
 * nothing to do. The listener callbacks update ready and dispatch readyEvent or closedEvent, and
 * show passes the stored activity to the SDK.
 */
package yo.app.ads;

import android.app.Activity;

import rs.lib.Log2;
import rs.lib.event.Event;

public class AicInterstitialController extends AdInterstitialBase {
    private Activity activity;
    com.adincube.sdk.c_2 listener = new com.adincube.sdk.c_2() {
        @Override
        public void a() {
            // ready is set from the SDK's boolean result rather than to true. readyEvent then
            // fires with a null event.
            AicInterstitialController.this.ready = com.adincube.sdk.a_2.b_2.c(activity);
            Log2.log("aic.Interstitial.onAdCached, myIsReady="+AicInterstitialController.this.ready);
            AicInterstitialController.this.readyEvent.dispatch((Event) null);
        }

        @Override
        public void a(String error) {
            Log2.log("aic.Interstitial.onError: "+error);
            // Errors also fire readyEvent, with no error detail in the event.
            AicInterstitialController.this.readyEvent.dispatch((Event) null);
            AicInterstitialController.this.ready = false;
        }

        @Override
        public void b() {
            Log2.log("aic.Interstitial.onAdShown");
        }

        @Override
        public void c() {
            Log2.log("aic.Interstitial.onAdClicked");
        }

        @Override
        public void d() {
            Log2.log("aic.Interstitial.onAdHidden");
            // Only this callback fires closedEvent. Nothing is reloaded here, since load is empty.
            AicInterstitialController.this.closedEvent.dispatch((Event) null);
        }
    };

    public AicInterstitialController(AdManager host) {
        super(host);
        // host.getApp() must be non-null at construction, because the activity is taken from its
        // fragment.
        activity = host.getApp().getFragment().getActivity();
        com.adincube.sdk.a_2.b_2.a(activity);
        com.adincube.sdk.a_2.b_2.a(listener);
        ready = com.adincube.sdk.a_2.b_2.c(activity);
    }

    @Override
    public void dispose() {
        this.disposed = true;
        this.activity = null;
        com.adincube.sdk.a_2.b_2.a((com.adincube.sdk.c_2)null);
    }

    @Override
    public void load() {

    }

    @Override
    public void show() {
        com.adincube.sdk.a_2.b_2.b(activity);
    }
}

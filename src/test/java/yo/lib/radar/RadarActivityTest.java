/*
 * Opens the radar screen with an intent, as the main screen does, against a local server at a test
 * URL and waits for the load to end. It then checks that two places get different pictures and
 * that a failed load or missing coordinates show a message. The open helper polls until the status
 * text stops reading "Loading"; a null text means the text is hidden and the picture is shown.
 */
package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.ServerStandIn;

import yo.app.AppTestEnv;
import yo.lib.R;
import yo.lib.model.server.YoServer;

/**
 * Native graphics mode gives real bitmap pixels, which the picture comparison needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarActivityTest {

    /**
     * Opens the screen as the main screen does, with the coordinates unless lat is null, and waits
     * until the load has ended.
     */
    private static RadarActivity open(Double lat, double lon) throws Exception {
        // Leaving the extras out when lat is null gives the screen no place, the "Location
        // unknown" case.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadarActivity.class);
        if (lat != null) {
            intent.putExtra("extra_lat", lat);
            intent.putExtra("extra_long", lon);
        }
        // setup() takes the activity through create, start and resume, so the load starts before
        // the wait.
        final RadarActivity activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        assertEquals("Radar", activity.getTitle().toString());
        // The wait also ends when text returns null, because null is not "Loading".
        AppTestEnv.waitFor(new AppTestEnv.Condition() {
            public boolean done() {
                return !"Loading".equals(text(activity));
            }
        });
        return activity;
    }

    private static String text(RadarActivity activity) {
        TextView text = (TextView) activity.findViewById(R.id.radar_text);
        // Null means the text view is not visible, which the tests take as the picture being
        // shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private static Bitmap picture(RadarActivity activity) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.radar_image)).getDrawable()).getBitmap();
    }

    @Test
    public void showsTheServersRadarPictureOfThePlace() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        // YoServer is a singleton, so every later request in this test goes to the local server.
        YoServer.geti().setServerUrl(server.getUrl());
        try {
            RadarActivity newYork = open(40.71427, -74.00597);
            RadarActivity chicago = open(41.85003, -87.65005);
            assertNull(text(newYork));
            // Different pictures for New York and Chicago show that the coordinates reach the
            // server's request.
            assertFalse(picture(newYork).sameAs(picture(chicago)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void saysWhenTheRadarCannotBeLoadedOrThePlaceIsUnknown() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        YoServer.geti().setServerUrl(server.getUrl());
        // Stopping the server before the screen opens makes the load fail, so the error text
        // shows.
        server.stop();
        assertEquals("Radar could not be loaded", text(open(40.71427, -74.00597)));
        // Without coordinates no request is made and the screen says the place is unknown.
        assertEquals("Location unknown", text(open(null, 0)));
    }
}

package yo.lib.ui.copyrightBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.Config;
import rs.lib.Dispatcher;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.text.Label;
import rs.lib.geom.Point;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.RenderBackend;
import rs.lib.thread.GLThreadController;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * CopyrightBar on the stage of a GlRenderer whose GLSurfaceView runs on the stand-in surface of
 * stubs/host: frames lay it out, its labels are measured, and a tap on the promo label opens its
 * link.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyrightBarTest {

    /**
     * Counts down the latch set by an event of the GL thread at the end of the frame after it.
     */
    private static class FrameBackend implements RenderBackend {
        CountDownLatch next;

        @Override
        public void onContextCreated() {
        }

        @Override
        public void beginFrame(int width, int height, int backgroundColor) {
        }

        @Override
        public void drawImage(Image image, float[] matrix, float alpha) {
        }

        @Override
        public void drawQuad(Quad quad, float[] matrix, float alpha) {
        }

        @Override
        public void endFrame() {
            if (next != null) {
                next.countDown();
                next = null;
            }
        }
    }

    private GLSurfaceView myView;
    private FrameBackend myBackend = new FrameBackend();

    /**
     * Runs r on the GL thread, as the app's views do, and waits for the frame after it.
     */
    private void onGlThread(final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        myView.queueEvent(new Runnable() {
            @Override
            public void run() {
                r.run();
                myBackend.next = done;
            }
        });
        assertTrue("no frame", done.await(5, TimeUnit.SECONDS));
    }

    private void touch(final GlRenderer renderer, final int action, final Point p) throws InterruptedException {
        onGlThread(new Runnable() {
            @Override
            public void run() {
                long t = SystemClock.uptimeMillis();
                MotionEvent e = MotionEvent.obtain(t, t, action, p.x, p.y, 0);
                renderer.getStage().handleTouchEvent(e, t);
                e.recycle();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void labelsAreMeasuredAndLaidOutAndATapOnThePromoOpensItsLink() throws Exception {
        if (Dispatcher.get() == null) Dispatcher.init(RuntimeEnvironment.getApplication());
        Config.init(RuntimeEnvironment.getApplication());
        Location location = new Location(new LocationManager(RuntimeEnvironment.getApplication()), "test");
        shadowOf(Looper.getMainLooper()).idle();

        myView = new GLSurfaceView(RuntimeEnvironment.getApplication());
        final GlRenderer renderer = new GlRenderer(new GLThreadController(myView), "test");
        renderer.backend = myBackend;
        final CopyrightBar bar = new CopyrightBar(location);
        bar.setSize(600, 88);
        renderer.root.addChild(bar);
        myView.setRenderer(renderer);
        myView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        onGlThread(new Runnable() {
            @Override
            public void run() {
            }
        });

        // children: the promo label at the left, the provider label right-aligned
        Label promo = (Label) bar.children.get(0);
        final Label provider = (Label) bar.children.get(1);
        assertTrue(promo.getWidth() > 0);
        float shortWidth = provider.getWidth();
        float shortX = provider.getX();
        assertTrue(shortWidth > 0);

        // "Open Weather Map" is longer than the default "met.no": the label grows and moves left by as much
        WeatherManager.geti().setForecastProviderId(WeatherRequest.PROVIDER_OWM);
        try {
            onGlThread(new Runnable() {
                @Override
                public void run() {
                    bar.invalidate();
                }
            });
        } finally {
            WeatherManager.geti().setForecastProviderId(null);
        }
        assertTrue(provider.getWidth() > shortWidth);
        assertEquals(shortX - (provider.getWidth() - shortWidth), provider.getX(), 0.5f);

        // a press that leaves the label before release opens nothing
        Point at = promo.localToGlobal(new Point(promo.getWidth() / 2, promo.getHeight() / 2));
        touch(renderer, MotionEvent.ACTION_DOWN, at);
        touch(renderer, MotionEvent.ACTION_UP, new Point(promo.getX() + promo.getWidth() + 20, at.y));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        touch(renderer, MotionEvent.ACTION_DOWN, at);
        touch(renderer, MotionEvent.ACTION_UP, at);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString(), intent.getDataString().startsWith("http://"));
    }
}

/*
 * Runs one real GlRenderer frame on a GLSurfaceView's thread, with a RecordingBackend in place of
 * drawing. The backend records each image or quad with its matrix and counts down a latch in
 * endFrame, so the test thread waits on the latch instead of sleeping. The tree is root, a Control
 * panel at x 10, a visible image at x 5 and a hidden image. The frame must tick the ticker, lay
 * out the panel and draw only the visible image.
 */
package rs.lib.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.controls.Control;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.display.Texture;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.GLThreadController;
import rs.lib.thread.ThreadController;

/**
 * Drives a GlRenderer through a GLSurfaceView; the GL thread is the stand-in of stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
public class GlRendererTest {

    private static class RecordingBackend implements RenderBackend {
        final ArrayList<Object> drawn = new ArrayList<Object>();
        final ArrayList<float[]> matrices = new ArrayList<float[]>();
        /**
         * One count, so the first finished frame releases the await.
         */
        final CountDownLatch frame = new CountDownLatch(1);

        @Override
        public void onContextCreated() {
        }

        @Override
        public void beginFrame(int width, int height, int backgroundColor) {
        }

        @Override
        public void drawImage(Image image, float[] matrix, float alpha) {
            drawn.add(image);
            matrices.add(matrix);
        }

        @Override
        public void drawQuad(Quad quad, float[] matrix, float alpha) {
            drawn.add(quad);
            matrices.add(matrix);
        }

        @Override
        public void endFrame() {
            frame.countDown();
        }
    }

    @Test
    public void frameRunsTickerValidationAndDrawWalk() throws Exception {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        view.setEGLContextClientVersion(2);
        ThreadController controller = new GLThreadController(view);
        GlRenderer renderer = new GlRenderer(controller, "test");
        RecordingBackend backend = new RecordingBackend();
        // The backend is set before setRenderer, so the first frame on the GL thread already
        // records into it.
        renderer.backend = backend;

        // The counters are one-element arrays because anonymous classes can capture only final
        // locals. The listeners change them on the GL thread.
        final int[] ticks = {0};
        controller.getTicker().add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                ticks[0]++;
            }
        });
        final int[] layouts = {0};
        Control panel = new Control() {
            @Override
            protected void doLayout() {
                layouts[0]++;
            }
        };
        panel.setX(10);
        Image image = new Image(new Texture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        image.setX(5);
        Image hidden = new Image(new Texture(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        hidden.setVisible(false);
        panel.addChild(image);
        panel.addChild(hidden);
        renderer.root.addChild(panel);

        view.setRenderer(renderer);
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // The wait is bounded at five seconds and fails with "no frame" if endFrame never runs.
        assertTrue("no frame", backend.frame.await(5, TimeUnit.SECONDS));

        assertTrue(ticks[0] >= 1);
        assertTrue(layouts[0] >= 1);
        // The hidden image is skipped, so exactly one draw is recorded: the visible image, at
        // index 0.
        assertEquals(1, backend.drawn.size());
        assertEquals(image, backend.drawn.get(0));
        // world x = panel 10 + image 5
        assertEquals(15f, backend.matrices.get(0)[4], 0);
        assertTrue(renderer.root.getWidth() > 0);
    }
}

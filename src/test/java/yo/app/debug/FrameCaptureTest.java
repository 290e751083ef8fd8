/*
 * Checks that a FrameCapture attached to a GlRenderer writes a fixed number of frame files to a
 * directory and then gives the renderer back the backend it had before. A backend that counts each
 * endFrame is installed first, the capture is started, and only then does setRenderer start
 * drawing. The test waits for frames on that backend before it counts the files and checks which
 * backend the renderer holds.
 */
package yo.app.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.RenderBackend;
import rs.lib.thread.GLThreadController;

/**
 * The GL thread is the stand-in of stubs/host; it has no GL context, so the saved frames are blank.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameCaptureTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesTheGivenNumberOfFramesThenGivesTheBackendBack() throws Exception {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        GlRenderer renderer = new GlRenderer(new GLThreadController(view), "test");
        // The latch opens only after six frames have reached this backend's endFrame, three times
        // the two frames asked for, which gives the capture time to end before the checks.
        final CountDownLatch frames = new CountDownLatch(6);
        RenderBackend backend = new RenderBackend() {
            public void onContextCreated() {
            }

            public void beginFrame(int width, int height, int backgroundColor) {
            }

            public void drawImage(Image image, float[] matrix, float alpha) {
            }

            public void drawQuad(Quad quad, float[] matrix, float alpha) {
            }

            public void endFrame() {
                frames.countDown();
            }
        };
        // The backend is set before the capture starts, so the capture finds it on the renderer as
        // the one to restore; the assertSame at the end relies on this.
        renderer.backend = backend;
        File dir = new File(folder.getRoot(), "shots");
        // Starting the capture before setRenderer puts it in place before the first frame is
        // drawn.
        new FrameCapture(renderer, dir, 2).start();

        view.setRenderer(renderer);
        // The wait is bounded at five seconds; a false result from await fails with "no frames".
        assertTrue("no frames", frames.await(5, TimeUnit.SECONDS));

        // Two files, the count passed to FrameCapture, even though six frames were drawn.
        assertEquals(2, dir.list().length);
        assertSame(backend, renderer.backend);
    }
}

/*
 * Checks that an exception thrown by a listener on the finish signal is passed on to the caller of
 * start. The task's own error stays empty and its atlas is still set.
 */
package rs.lib.texture;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class TextureAtlasLoadTaskTest {

    @Test
    public void aFinishListenerFaultIsNotTakenForALoadError() {
        // Built with a null first argument and the name "ui"; start runs through to the finish
        // signal within the call.
        final TextureAtlasLoadTask task = new TextureAtlasLoadTask(null, "ui");
        final RuntimeException fault = new RuntimeException("listener");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // Throws the very instance that is later compared with assertSame.
                throw fault;
            }
        });
        try {
            task.start();
            fail("the listener's fault was hidden");
        } catch (RuntimeException e) {
            assertSame(fault, e);
        }
        // The load had already succeeded before the listener threw, so no load error is recorded
        // and the atlas is present.
        assertNull(task.getError());
        assertNotNull(task.getAtlas());
    }
}

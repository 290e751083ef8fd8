/*
 * Tests dispose: repeated and re-entrant calls must run doDispose once, and a container disposes
 * its children and leaves its parent.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DisposeTest {
    private int myDisposeCount = 0;

    @Test
    public void doDisposeCallingSuperDisposeRunsOnce() {
        DisplayObjectContainer dob = new DisplayObjectContainer() {
            @Override
            protected void doDispose() {
                myDisposeCount++;
                // Calling dispose from inside doDispose re-enters it. A count of 1 after this and
                // a second outer call shows both cases are guarded.
                super.dispose();
            }
        };
        dob.dispose();
        dob.dispose();
        assertEquals(1, myDisposeCount);
        assertTrue(dob.isDisposed());
    }

    @Test
    public void containerDisposesChildrenAndLeavesItsParent() {
        final DisplayObjectContainer parent = new DisplayObjectContainer();
        final boolean[] onParentBeforeChildrenDispose = {false};
        DisplayObjectContainer box = new DisplayObjectContainer() {
            @Override
            protected void doBeforeChildrenDispose() {
                // This hook runs while the box still has its parent. Afterwards the box's parent
                // is null and the parent has no children.
                onParentBeforeChildrenDispose[0] = this.parent == parent;
            }
        };
        DisplayObject child = new DisplayObject();
        box.addChild(child);
        parent.addChild(box);
        box.dispose();
        assertTrue(onParentBeforeChildrenDispose[0]);
        assertTrue(child.isDisposed());
        assertNull(box.parent);
        assertEquals(0, parent.children.size());
    }
}

package rs.lib.display;

import java.util.ArrayList;
import java.util.List;

public class DisplayObjectContainer extends DisplayObject {
    /**
     * Children in drawing order, the last one on top. Change it only through addChild/removeChild.
     */
    public List<DisplayObject> children = new ArrayList<>();

    public DisplayObjectContainer() {
    }

    /**
     * Adds the child on top; a child of this container already is moved to the top.
     */
    public void addChild(DisplayObject child) {
        if (child != null && child.parent == this) {
            removeChild(child);
        }
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        if (child == null) {
            throw new NullPointerException("child is null");
        }
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(index, child);
        child.added(this);
    }

    public void removeChild(DisplayObject child) {
        int i = children.indexOf(child);
        if (i == -1) {
            throw new IllegalArgumentException("not a child, child=" + child + ", parent=" + this);
        }
        children.remove(i);
        child.removed();
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public DisplayObject getChildByName(String name) {
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject dob = children.get(i);
            if (name.equals(dob.name)) {
                return dob;
            }
        }
        return null;
    }

    @Override
    void setStage(DisplayList value) {
        if (stage == value) {
            return;
        }
        // Parents learn about the stage first, children leave it first.
        if (value != null) {
            super.setStage(value);
        }
        int n = children.size();
        for (int i = 0; i < n; i++) {
            children.get(i).setStage(value);
        }
        if (value == null) {
            super.setStage(null);
        }
    }

    @Override
    public void dispose() {
        if (myIsDisposed) {
            return;
        }
        myIsDisposed = true;
        doBeforeChildrenDispose();
        if (parent != null) {
            parent.removeChild(this);
        }
        DisplayObject[] copy = children.toArray(new DisplayObject[children.size()]);
        for (DisplayObject child : copy) {
            child.dispose();
        }
        doDispose();
    }

    /**
     * Called by dispose() while the children are still there and the container is still on its parent.
     */
    protected void doBeforeChildrenDispose() {
    }

    /**
     * The width of the children's bounding box, from the local origin.
     */
    @Override
    public float getLocalWidth() {
        float[] b = getChildrenBounds();
        return b == null ? 0 : b[2];
    }

    @Override
    public float getLocalHeight() {
        float[] b = getChildrenBounds();
        return b == null ? 0 : b[3];
    }

    /**
     * Returns {0, 0, right, bottom} of the visible children in local coordinates, or null.
     */
    private float[] getChildrenBounds() {
        float right = 0;
        float bottom = 0;
        boolean found = false;
        float[] m = new float[6];
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject dob = children.get(i);
            if (!dob.isVisible()) {
                continue;
            }
            float w = dob.getLocalWidth();
            float h = dob.getLocalHeight();
            dob.getLocalMatrix(m);
            float[] xs = {0, w, 0, w};
            float[] ys = {0, 0, h, h};
            for (int k = 0; k < 4; k++) {
                float x = m[0] * xs[k] + m[2] * ys[k] + m[4];
                float y = m[1] * xs[k] + m[3] * ys[k] + m[5];
                right = Math.max(right, x);
                bottom = Math.max(bottom, y);
            }
            found = true;
        }
        if (!found) {
            return null;
        }
        return new float[]{0, 0, right, bottom};
    }

    /**
     * A container is hit where one of its visible children is hit, or inside its own box.
     */
    @Override
    public boolean hitTest(float x, float y) {
        if (super.hitTest(x, y)) {
            return true;
        }
        float[] m = new float[6];
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject dob = children.get(i);
            if (!dob.isVisible()) {
                continue;
            }
            dob.getLocalMatrix(m);
            float det = m[0] * m[3] - m[1] * m[2];
            if (det == 0) {
                continue;
            }
            float dx = x - m[4];
            float dy = y - m[5];
            float lx = (m[3] * dx - m[2] * dy) / det;
            float ly = (-m[1] * dx + m[0] * dy) / det;
            if (dob.hitTest(lx, ly)) {
                return true;
            }
        }
        return false;
    }
}

package rs.lib.display;

import rs.lib.event.ChangeNotifier;
import rs.lib.geom.Point;
import rs.lib.thread.ThreadController;

/**
 * A node of the display tree. The transform maps a local point p to the parent as
 * R(rotation) * S(scale) * (p - pivot) + (x, y).
 */
public class DisplayObject {
    public String name;
    public DisplayObjectContainer parent;
    /**
     * The root of the tree this object is in, or null while it is not on a rooted tree.
     */
    public DisplayList stage;
    /**
     * Distance from the viewer in meters (NaN = unknown), used to sort landscape parts.
     */
    public float distance = Float.NaN;
    public float pseudoZ = Float.NaN;
    public boolean buttonMode = false;
    /**
     * The touch area is at least this big, centred on the object (NaN = the object's own size).
     */
    public float minTouchWidth = Float.NaN;
    public float minTouchHeight = Float.NaN;

    public ChangeNotifier onMotion = new ChangeNotifier();
    public ChangeNotifier onResize = new ChangeNotifier();
    public ChangeNotifier onVisibleChange = new ChangeNotifier();
    /**
     * Dispatched after the object was added to a stage or removed from it.
     */
    public ChangeNotifier onStageChange = new ChangeNotifier();

    protected boolean myIsDisposed = false;
    protected float myX = 0;
    protected float myY = 0;
    protected float myScaleX = 1;
    protected float myScaleY = 1;
    protected float myRotation = 0;
    protected float myPivotX = 0;
    protected float myPivotY = 0;
    protected float myAlpha = 1;
    protected boolean myIsVisible = true;
    protected boolean myIsInteractive = false;
    protected int myColor = 0xffffff;
    protected int myColorLight = -1;
    protected float[] myColorTransform;

    public DisplayObject() {
    }

    // transform

    public float getX() {
        return myX;
    }

    public void setX(float value) {
        myX = value;
    }

    public float getY() {
        return myY;
    }

    public void setY(float value) {
        myY = value;
    }

    public float getScaleX() {
        return myScaleX;
    }

    public void setScaleX(float value) {
        myScaleX = value;
    }

    public float getScaleY() {
        return myScaleY;
    }

    public void setScaleY(float value) {
        myScaleY = value;
    }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    /**
     * Radians, clockwise on screen.
     */
    public float getRotation() {
        return myRotation;
    }

    public void setRotation(float value) {
        myRotation = value;
    }

    public float getPivotX() {
        return myPivotX;
    }

    public void setPivotX(float value) {
        myPivotX = value;
    }

    public float getPivotY() {
        return myPivotY;
    }

    public void setPivotY(float value) {
        myPivotY = value;
    }

    public float getAlpha() {
        return myAlpha;
    }

    public void setAlpha(float value) {
        myAlpha = value;
    }

    public boolean isVisible() {
        return myIsVisible;
    }

    public void setVisible(boolean value) {
        if (myIsVisible == value) {
            return;
        }
        myIsVisible = value;
        onVisibleChange.dispatch(null);
    }

    // size

    /**
     * Unscaled width of the content; drawables and containers override it.
     */
    public float getLocalWidth() {
        return 0;
    }

    public float getLocalHeight() {
        return 0;
    }

    public float getWidth() {
        return getLocalWidth() * Math.abs(myScaleX);
    }

    public float getHeight() {
        return getLocalHeight() * Math.abs(myScaleY);
    }

    /**
     * Scales the object to the given width, as its content has a size of its own.
     */
    public void setWidth(float value) {
        float w = getLocalWidth();
        if (w != 0) {
            setScaleX(value / w);
        }
    }

    public void setHeight(float value) {
        float h = getLocalHeight();
        if (h != 0) {
            setScaleY(value / h);
        }
    }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    // colour

    /**
     * Tint, 0xRRGGBB; white leaves the content as is.
     */
    public int getColor() {
        return myColor;
    }

    public void setColor(int value) {
        myColor = value & 0xffffff;
    }

    /**
     * The colour the object glows with, unaffected by the scene light; -1 when it has none.
     */
    public int getColorLight() {
        return myColorLight;
    }

    public void setColorLight(int value) {
        myColorLight = value;
    }

    /**
     * The 4x5 colour matrix (row major, like android.graphics.ColorMatrix) of this object, for
     * the caller to fill; see applyColorTransform().
     */
    public float[] requestColorTransform() {
        if (myColorTransform == null) {
            myColorTransform = ColorTransform.identity(new float[20]);
        }
        return myColorTransform;
    }

    /**
     * Marks the end of a change of the colour matrix. The renderer reads the matrix each frame,
     * so there is nothing to push.
     */
    public void applyColorTransform() {
    }

    /**
     * The colour matrix for the draw walk, or null.
     */
    public float[] getColorMatrix() {
        return myColorTransform;
    }

    // world transform (draw walk, hit test)

    /**
     * Writes the affine matrix from local to parent coordinates into out as
     * {a, b, c, d, tx, ty}: x' = a*x + c*y + tx, y' = b*x + d*y + ty.
     */
    public float[] getLocalMatrix(float[] out) {
        float cos = 1;
        float sin = 0;
        if (myRotation != 0) {
            cos = (float) Math.cos(myRotation);
            sin = (float) Math.sin(myRotation);
        }
        float a = cos * myScaleX;
        float b = sin * myScaleX;
        float c = -sin * myScaleY;
        float d = cos * myScaleY;
        out[0] = a;
        out[1] = b;
        out[2] = c;
        out[3] = d;
        out[4] = myX - (a * myPivotX + c * myPivotY);
        out[5] = myY - (b * myPivotX + d * myPivotY);
        return out;
    }

    /**
     * The matrix from local to stage coordinates, see getLocalMatrix().
     */
    public float[] getWorldMatrix(float[] out) {
        getLocalMatrix(out);
        DisplayObject p = parent;
        float[] m = new float[6];
        while (p != null) {
            p.getLocalMatrix(m);
            float a = m[0] * out[0] + m[2] * out[1];
            float b = m[1] * out[0] + m[3] * out[1];
            float c = m[0] * out[2] + m[2] * out[3];
            float d = m[1] * out[2] + m[3] * out[3];
            float tx = m[0] * out[4] + m[2] * out[5] + m[4];
            float ty = m[1] * out[4] + m[3] * out[5] + m[5];
            out[0] = a;
            out[1] = b;
            out[2] = c;
            out[3] = d;
            out[4] = tx;
            out[5] = ty;
            p = p.parent;
        }
        return out;
    }

    /**
     * Converts a point in place from local to stage coordinates.
     */
    public Point localToGlobal(Point p) {
        float[] m = getWorldMatrix(new float[6]);
        float x = m[0] * p.x + m[2] * p.y + m[4];
        float y = m[1] * p.x + m[3] * p.y + m[5];
        p.x = x;
        p.y = y;
        return p;
    }

    /**
     * Converts a point in place from stage to local coordinates.
     */
    public Point globalToLocal(Point p) {
        float[] m = getWorldMatrix(new float[6]);
        float det = m[0] * m[3] - m[1] * m[2];
        if (det == 0) {
            p.x = Float.NaN;
            p.y = Float.NaN;
            return p;
        }
        float dx = p.x - m[4];
        float dy = p.y - m[5];
        p.x = (m[3] * dx - m[2] * dy) / det;
        p.y = (-m[1] * dx + m[0] * dy) / det;
        return p;
    }

    // input

    public boolean isInteractive() {
        return myIsInteractive;
    }

    public void setInteractive(boolean value) {
        myIsInteractive = value;
    }

    /**
     * True if the local point is inside the object's box, grown to minTouchWidth/Height.
     */
    public boolean hitTest(float x, float y) {
        float w = getLocalWidth();
        float h = getLocalHeight();
        float left = 0;
        float top = 0;
        if (!Float.isNaN(minTouchWidth)) {
            float mw = minTouchWidth / Math.abs(myScaleX == 0 ? 1 : myScaleX);
            if (mw > w) {
                left = (w - mw) / 2;
                w = mw;
            }
        }
        if (!Float.isNaN(minTouchHeight)) {
            float mh = minTouchHeight / Math.abs(myScaleY == 0 ? 1 : myScaleY);
            if (mh > h) {
                top = (h - mh) / 2;
                h = mh;
            }
        }
        return x >= left && x < left + w && y >= top && y < top + h;
    }

    /**
     * True if the current (or last) touch point of the stage is over this object.
     */
    public boolean isHit() {
        if (stage == null) {
            return false;
        }
        TouchEvent e = stage.getLastTouchEvent();
        if (e == null) {
            return false;
        }
        Point p = globalToLocal(new Point(e.getX(), e.getY()));
        return hitTest(p.x, p.y);
    }

    // lifecycle

    public ThreadController getThreadController() {
        if (stage == null) {
            return null;
        }
        return stage.getThreadController();
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    public void dispose() {
        if (myIsDisposed) {
            return;
        }
        myIsDisposed = true;
        if (parent != null) {
            parent.removeChild(this);
        }
        doDispose();
    }

    protected void doDispose() {
    }

    /**
     * Called by the parent right after this object was added to it.
     */
    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    void added(DisplayObjectContainer parent) {
        this.parent = parent;
        doAdded();
        if (parent.stage != null) {
            setStage(parent.stage);
        }
    }

    void removed() {
        if (stage != null) {
            setStage(null);
        }
        parent = null;
        doRemoved();
    }

    /**
     * Sets the stage of this object (and of its children), calling doStageAdded/doStageRemoved.
     */
    void setStage(DisplayList value) {
        if (stage == value) {
            return;
        }
        if (stage != null) {
            handleStageRemoved();
        }
        stage = value;
        if (value != null) {
            handleStageAdded();
        }
        onStageChange.dispatch(null);
    }

    /**
     * Library hooks around doStageAdded/doStageRemoved, which subclasses of the app override.
     */
    protected void handleStageAdded() {
        doStageAdded();
    }

    protected void handleStageRemoved() {
        doStageRemoved();
    }

    @Override
    public String toString() {
        String s = getClass().getSimpleName();
        if (name != null) {
            s += " \"" + name + "\"";
        }
        return s;
    }
}

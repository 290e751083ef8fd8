package rs.lib.display;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Config;
import rs.lib.controls.Control;
import rs.lib.geom.Point;
import rs.lib.thread.ThreadController;
import rs.lib.ui.UiManager;

/**
 * The root of a display tree (the stage). It is created by the renderer of a GL surface, gets its
 * size from the renderer, validates the tree once per frame and routes touches to the objects.
 * Everything here runs on the GL thread of its ThreadController.
 */
public class DisplayList extends DisplayObjectContainer {
    private static final ArrayList<DisplayList> ourInstances = new ArrayList<>();
    private static final ColorTransform ourColorTransform = new ColorTransform();

    /**
     * Registries of the atlases and skins loaded for each GL context.
     */
    private static final Registry ourAtlasRegistry = new Registry();
    private static final Registry ourSkinRegistry = new Registry();

    private ThreadController myThreadController;
    private DisplayMetrics myDisplayMetrics;
    private StageThemeInfo myThemeInfo;
    private UiManager myUiManager;
    private int myWidth = 0;
    private int myHeight = 0;
    private int myBackgroundColor = 0;
    private boolean myIsAlphaEnabled = false;

    private TouchEvent myLastTouchEvent;
    private ArrayList<DisplayObject> myTouchTargets = new ArrayList<>();
    private float myDownX;
    private float myDownY;
    private long myDownTime;
    private Control myFocusedControl;

    public DisplayList(ThreadController threadController) {
        myThreadController = threadController;
        stage = this;
        myDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        float density = myDisplayMetrics.density;
        myThemeInfo = new StageThemeInfo();
        myThemeInfo.setDensity(density);
        myUiManager = new UiManager(density, myThemeInfo);
        synchronized (ourInstances) {
            ourInstances.add(this);
        }
    }

    /**
     * The display list of the current (GL) thread, or null.
     */
    public static DisplayList getInstance() {
        Thread thread = Thread.currentThread();
        synchronized (ourInstances) {
            for (DisplayList dl : ourInstances) {
                if (dl.myThreadController != null && dl.myThreadController.getThread() == thread) {
                    return dl;
                }
            }
        }
        return null;
    }

    /**
     * A shared scratch colour transform, to be filled and copied out at once.
     */
    public static ColorTransform getColorTransform() {
        return ourColorTransform;
    }

    public Registry getAtlasRegistry() {
        return ourAtlasRegistry;
    }

    public Registry getSkinRegistry() {
        return ourSkinRegistry;
    }

    @Override
    public ThreadController getThreadController() {
        return myThreadController;
    }

    public DisplayMetrics getDisplayMetrics() {
        return myDisplayMetrics;
    }

    /**
     * The screen set on the UI manager, else the device screen.
     */
    public Config.Screen getScreen() {
        Config.Screen screen = myUiManager.getScreen();
        return screen != null ? screen : Config.getScreen();
    }

    public UiManager getUiManager() {
        return myUiManager;
    }

    /**
     * The control last given the focus (TV), or null; it may have let it go since.
     */
    public Control getFocusedControl() {
        return myFocusedControl;
    }

    /**
     * One control has the focus: the one that had it before loses it.
     */
    public void setFocusedControl(Control control) {
        Control old = myFocusedControl;
        myFocusedControl = control;
        if (old != null && old != control) {
            old.setFocused(false);
        }
    }

    public StageThemeInfo getThemeInfo() {
        return myThemeInfo;
    }

    public StageThemeInfo getTheme() {
        return myThemeInfo;
    }

    public StageThemeInfo getInfo() {
        return myThemeInfo;
    }

    public StageThemeInfo getRenderer() {
        return myThemeInfo;
    }

    public int getBackgroundColor() {
        return myBackgroundColor;
    }

    /**
     * 0xRRGGBB the renderer clears the surface with.
     */
    public void setBackgroundColor(int value) {
        myBackgroundColor = value;
    }

    public boolean isAlphaEnabled() {
        return myIsAlphaEnabled;
    }

    public void setAlphaEnabled(boolean value) {
        myIsAlphaEnabled = value;
    }

    @Override
    public float getWidth() {
        return myWidth;
    }

    @Override
    public float getHeight() {
        return myHeight;
    }

    @Override
    public float getLocalWidth() {
        return myWidth;
    }

    @Override
    public float getLocalHeight() {
        return myHeight;
    }

    public boolean isPortrait() {
        return myHeight >= myWidth;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    /**
     * Called by the renderer when the surface size changes; dispatches onResize.
     */
    @Override
    public void setSize(float width, float height) {
        int w = (int) width;
        int h = (int) height;
        if (myWidth == w && myHeight == h) {
            return;
        }
        myWidth = w;
        myHeight = h;
        onResize.dispatch(null);
    }

    @Override
    public void setWidth(float value) {
        setSize(value, myHeight);
    }

    @Override
    public void setHeight(float value) {
        setSize(myWidth, value);
    }

    /**
     * Validates every invalid Control of the tree, parents before children. The renderer calls it
     * once per frame before drawing.
     */
    public void validate() {
        validateTree(this);
    }

    private static void validateTree(DisplayObject dob) {
        if (dob instanceof Control) {
            ((Control) dob).validate();
        }
        if (dob instanceof DisplayObjectContainer) {
            DisplayObjectContainer c = (DisplayObjectContainer) dob;
            for (int i = 0; i < c.children.size(); i++) {
                validateTree(c.children.get(i));
            }
        }
    }

    /**
     * The touch now in progress, or the last one.
     */
    public TouchEvent getLastTouchEvent() {
        return myLastTouchEvent;
    }

    /**
     * Routes a touch of the surface (surface pixels = stage pixels). A touch goes to the topmost
     * visible interactive object under the point where it began, then to that object's
     * interactive parents, and last, unless one of them consumed it, to the stage's own onMotion;
     * the following moves and the release go to the same objects.
     */
    public void handleTouchEvent(MotionEvent e, long time) {
        int action = e.getActionMasked();
        boolean tap = false;
        if (action == MotionEvent.ACTION_DOWN) {
            myDownX = e.getX();
            myDownY = e.getY();
            myDownTime = e.getEventTime();
            myTouchTargets.clear();
            DisplayObject target = findTouchTarget(this, e.getX(), e.getY());
            DisplayObject dob = target;
            while (dob != null && dob != this) {
                if (dob.isInteractive()) {
                    myTouchTargets.add(dob);
                }
                dob = dob.parent;
            }
        } else if (action == MotionEvent.ACTION_UP) {
            float slop = ViewConfiguration.getTouchSlop() * myDisplayMetrics.density;
            float dx = e.getX() - myDownX;
            float dy = e.getY() - myDownY;
            tap = dx * dx + dy * dy <= slop * slop
                    && e.getEventTime() - myDownTime <= ViewConfiguration.getLongPressTimeout();
        }
        TouchEvent te = new TouchEvent(e, tap);
        myLastTouchEvent = te;
        ArrayList<DisplayObject> targets = new ArrayList<>(myTouchTargets);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            myTouchTargets.clear();
        }
        for (DisplayObject dob : targets) {
            if (dob.isDisposed()) {
                continue;
            }
            dob.onMotion.dispatch(te);
        }
        // a touch consumed by a control (a button, the time bar) is not also a gesture of the stage
        if (!te.consumed) {
            onMotion.dispatch(te);
        }
    }

    /**
     * The topmost visible object under the stage point that is interactive or has an
     * interactive parent, or null.
     */
    private DisplayObject findTouchTarget(DisplayObjectContainer container, float x, float y) {
        for (int i = container.children.size() - 1; i >= 0; i--) {
            DisplayObject dob = container.children.get(i);
            if (!dob.isVisible()) {
                continue;
            }
            if (dob instanceof DisplayObjectContainer) {
                DisplayObject found = findTouchTarget((DisplayObjectContainer) dob, x, y);
                if (found != null) {
                    return found;
                }
            }
            if (dob.isInteractive()) {
                Point p = dob.globalToLocal(new Point(x, y));
                if (dob.hitTest(p.x, p.y)) {
                    return dob;
                }
            }
        }
        return null;
    }

    @Override
    protected void doDispose() {
        synchronized (ourInstances) {
            ourInstances.remove(this);
        }
    }

    /**
     * Values kept per GL context.
     */
    public static class Registry {
        private HashMap<Object, Object> myMap = new HashMap<>();

        public synchronized void register(Object context, Object value) {
            myMap.put(context, value);
        }

        public synchronized Object get(Object context) {
            return myMap.get(context);
        }
    }
}

package rs.lib.controls;

import rs.lib.display.DisplayList;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.StageThemeInfo;
import rs.lib.display.layout.Layout;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.UiManager;

/**
 * The base of all UI controls. A control has a size of its own (set from outside, or computed by
 * its layout), an optional skin drawn behind its children, and lays itself out lazily: setters
 * call invalidate(), and validate() (run for the whole tree once a frame, or by the caller to
 * read a size at once) calls doLayout().
 * <p>
 * init() runs doInit() once and applies the skinner the Theme has for the control's class and
 * style name (the control's name).
 */
public class Control extends DisplayObjectContainer {
    /**
     * The size set from outside, NaN when the control sizes itself.
     */
    protected float myWidth = Float.NaN;
    protected float myHeight = Float.NaN;
    /**
     * The size the control has now (the explicit size, or what its layout found).
     */
    public float actualWidth = 0;
    public float actualHeight = 0;

    protected boolean myIsInitialized = false;
    protected boolean myIsInvalid = true;
    protected boolean myIsAllInvalid = true;
    protected boolean myIsSizeInvalid = true;
    /**
     * Set when the size changed since the last layout.
     */
    protected boolean myWasResized = false;

    public DisplayObject mySkin;
    protected DisplayObject myDefaultSkin;
    protected DisplayObject myFocusedSkin;
    protected boolean myIsPressed = false;
    protected boolean myIsFocusable = false;
    protected boolean myIsFocused = false;
    protected float myTargetAlpha = Float.NaN;
    protected boolean myIsHudReadConflict = false;

    /**
     * Places the children in doLayout(), or null.
     */
    protected Layout myLayout;

    /**
     * Theme keys the control's colour and alpha follow, or null.
     */
    protected String myColorKey;
    protected String myAlphaKey;
    private StageThemeInfo myThemeInfo;

    public Control() {
    }

    // lifecycle

    public void init() {
        if (myIsInitialized) {
            return;
        }
        myIsInitialized = true;
        Theme theme = findTheme();
        if (theme != null) {
            Theme.Skinner skinner = theme.findSkinner(getClass(), name);
            if (skinner != null) {
                skinner.apply(this);
            }
        }
        doInit();
        invalidateAll();
    }

    protected void doInit() {
    }

    public boolean isInitialized() {
        return myIsInitialized;
    }

    private Theme findTheme() {
        DisplayList dl = stage != null ? stage : DisplayList.getInstance();
        if (dl == null) {
            return null;
        }
        UiManager uiManager = dl.getUiManager();
        return uiManager.skin;
    }

    /**
     * Asks for a layout at the next validation.
     */
    public void invalidate() {
        myIsInvalid = true;
    }

    /**
     * Asks for a full re-layout (everything, not only the parts that changed).
     */
    public void invalidateAll() {
        myIsAllInvalid = true;
        invalidate();
    }

    /**
     * Lays the control out now if it is invalid.
     */
    public void validate() {
        if (!myIsInitialized) {
            init();
        }
        if (!myIsInvalid) {
            return;
        }
        myIsInvalid = false;
        doLayout();
        layoutSkin();
        myIsAllInvalid = false;
        myIsSizeInvalid = false;
        myWasResized = false;
    }

    public void apply() {
        validate();
    }

    /**
     * Places the children. A control with a layout runs it and, where it has no size of its own,
     * takes the size the layout found.
     */
    protected void doLayout() {
        if (myLayout == null) {
            return;
        }
        float[] size = myLayout.apply(this, myWidth, myHeight);
        setSizeInternal(size[0], size[1], false);
    }

    public Layout getLayout() {
        return myLayout;
    }

    private void layoutSkin() {
        if (mySkin != null) {
            mySkin.setX(0);
            mySkin.setY(0);
            mySkin.setSize(actualWidth, actualHeight);
            if (mySkin instanceof Control) {
                ((Control) mySkin).validate();
            }
        }
    }

    // size

    @Override
    public float getLocalWidth() {
        return actualWidth;
    }

    @Override
    public float getLocalHeight() {
        return actualHeight;
    }

    @Override
    public void setWidth(float value) {
        setSize(value, myHeight);
    }

    @Override
    public void setHeight(float value) {
        setSize(myWidth, value);
    }

    @Override
    public void setSize(float width, float height) {
        if (same(myWidth, width) && same(myHeight, height)) {
            return;
        }
        myWidth = width;
        myHeight = height;
        setSizeInternal(Float.isNaN(width) ? actualWidth : width, Float.isNaN(height) ? actualHeight : height, true);
    }

    /**
     * Sets the actual size (e.g. what the layout found). With invalidate true the control is laid
     * out again; a layout setting its own size passes false.
     */
    public void setSizeInternal(float width, float height, boolean invalidate) {
        if (actualWidth == width && actualHeight == height) {
            return;
        }
        actualWidth = width;
        actualHeight = height;
        myWasResized = true;
        myIsSizeInvalid = true;
        if (invalidate) {
            invalidate();
        } else {
            layoutSkin();
        }
        onResize.dispatch(null);
    }

    private static boolean same(float a, float b) {
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    // skins and state

    /**
     * The skin drawn behind the children, sized to the control; null for none.
     */
    public void setSkin(DisplayObject skin) {
        if (mySkin == skin) {
            return;
        }
        if (mySkin != null && mySkin.parent == this) {
            removeChild(mySkin);
        }
        mySkin = skin;
        if (skin != null) {
            addChildAt(skin, 0);
            if (skin instanceof Control) {
                ((Control) skin).setPressed(myIsPressed);
            }
        }
        layoutSkin();
    }

    public void setDefaultSkin(DisplayObject skin) {
        myDefaultSkin = skin;
        updateSkin();
    }

    public void setFocusedSkin(DisplayObject skin) {
        myFocusedSkin = skin;
        updateSkin();
    }

    /**
     * Shows the focused skin while focused (if there is one), else the default skin.
     */
    protected void updateSkin() {
        // A control skinned through setSkin alone keeps that skin.
        if (myDefaultSkin == null && myFocusedSkin == null) {
            return;
        }
        DisplayObject skin = myDefaultSkin;
        if (myIsFocused && myFocusedSkin != null) {
            skin = myFocusedSkin;
        }
        setSkin(skin);
    }

    public boolean isPressed() {
        return myIsPressed;
    }

    public void setPressed(boolean value) {
        if (myIsPressed == value) {
            return;
        }
        myIsPressed = value;
        if (mySkin instanceof Control) {
            ((Control) mySkin).setPressed(value);
        }
    }

    public void setFocusable(boolean value) {
        myIsFocusable = value;
    }

    public boolean isFocusable() {
        return myIsFocusable;
    }

    public boolean isFocused() {
        return myIsFocused;
    }

    public void setFocused(boolean value) {
        if (myIsFocused == value) {
            return;
        }
        myIsFocused = value;
        if (value && stage != null) {
            stage.setFocusedControl(this);
        }
        updateSkin();
    }

    /**
     * The alpha the control fades to when shown (NaN = none); shown at once here.
     */
    public void setTargetAlpha(float value) {
        myTargetAlpha = value;
        setAlpha(value);
    }

    /**
     * Marks that the control overlaps the area where the HUD text must stay readable.
     */
    public void setHudReadConflict(boolean value) {
        myIsHudReadConflict = value;
    }

    // theme keys

    /**
     * The control's alpha follows this key of the stage theme.
     */
    public void setAlphaKey(String key) {
        myAlphaKey = key;
        updateThemeColors();
    }

    /**
     * The control's colour follows this key of the stage theme.
     */
    public void setColorKey(String key) {
        myColorKey = key;
        updateThemeColors();
    }

    public void bindAlpha(String key) {
        setAlphaKey(key);
    }

    public void bindColor(String key) {
        setColorKey(key);
    }

    public void setAlphaProperty(String key) {
        setAlphaKey(key);
    }

    public void setColorProperty(String key) {
        setColorKey(key);
    }

    /**
     * Reads the bound theme keys; subclasses tint their content with the values.
     */
    protected void updateThemeColors() {
        if (stage == null) {
            return;
        }
        StageThemeInfo info = stage.getThemeInfo();
        if (myColorKey != null) {
            applyThemeColor(info.getColor(myColorKey));
        }
        if (myAlphaKey != null) {
            applyThemeAlpha(info.getAlpha(myAlphaKey));
        }
    }

    protected void applyThemeColor(int color) {
        setColor(color);
    }

    protected void applyThemeAlpha(float alpha) {
        setAlpha(alpha);
    }

    private EventListener onThemeChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateThemeColors();
        }
    };

    @Override
    protected void handleStageAdded() {
        myThemeInfo = stage.getThemeInfo();
        myThemeInfo.onChange.add(onThemeChange);
        updateThemeColors();
        super.handleStageAdded();
    }

    @Override
    protected void handleStageRemoved() {
        super.handleStageRemoved();
        myThemeInfo.onChange.remove(onThemeChange);
        myThemeInfo = null;
    }
}

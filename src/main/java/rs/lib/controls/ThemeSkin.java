package rs.lib.controls;

import rs.lib.display.DisplayObject;
import rs.lib.display.Quad;
import rs.lib.display.StageThemeInfo;

/**
 * A control skin: one display object (a plain rectangle if none is given) sized to the control
 * and tinted from the stage theme. The primary colour and alpha show normally, the secondary ones
 * while the control is pressed. A value bound to a theme key follows that key; else the value set
 * directly is used.
 */
public class ThemeSkin extends Control implements PressableSkin {
    private DisplayObject myContent;

    private int myPrimaryColor = 0xffffff;
    private float myPrimaryAlpha = 1;
    private int mySecondaryColor = 0xffffff;
    private float mySecondaryAlpha = 1;
    private String mySecondaryColorKey;
    private String mySecondaryAlphaKey;

    public ThemeSkin() {
        this(new Quad());
    }

    public ThemeSkin(DisplayObject content) {
        myContent = content;
        addChild(content);
    }

    @Override
    protected void doLayout() {
        myContent.setSize(actualWidth, actualHeight);
    }

    @Override
    public void setColor(int value) {
        myPrimaryColor = value;
        updateThemeColors();
    }

    @Override
    public void setAlpha(float value) {
        myPrimaryAlpha = value;
        updateThemeColors();
    }

    public void setSecondaryColor(int value) {
        mySecondaryColor = value;
        updateThemeColors();
    }

    public void setSecondaryAlpha(float value) {
        mySecondaryAlpha = value;
        updateThemeColors();
    }

    public void setSecondaryColorKey(String key) {
        mySecondaryColorKey = key;
        updateThemeColors();
    }

    public void setSecondaryAlphaKey(String key) {
        mySecondaryAlphaKey = key;
        updateThemeColors();
    }

    @Override
    public void setPressed(boolean value) {
        super.setPressed(value);
        updateThemeColors();
    }

    @Override
    protected void updateThemeColors() {
        StageThemeInfo info = stage != null ? stage.getThemeInfo() : null;
        int color;
        float alpha;
        if (myIsPressed) {
            color = mySecondaryColorKey != null && info != null ? info.getColor(mySecondaryColorKey) : mySecondaryColor;
            alpha = mySecondaryAlphaKey != null && info != null ? info.getAlpha(mySecondaryAlphaKey) : mySecondaryAlpha;
        } else {
            color = myColorKey != null && info != null ? info.getColor(myColorKey) : myPrimaryColor;
            alpha = myAlphaKey != null && info != null ? info.getAlpha(myAlphaKey) : myPrimaryAlpha;
        }
        myContent.setColor(color);
        myContent.setAlpha(alpha);
    }
}

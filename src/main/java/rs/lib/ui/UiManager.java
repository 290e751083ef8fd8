package rs.lib.ui;

import rs.lib.Config;
import rs.lib.controls.Theme;
import rs.lib.font.FontManager;

/**
 * UI scale and skins of a stage.
 */
public class UiManager {
    /**
     * Pixels per dp of the UI.
     */
    public float dpiScale;
    public float scale;
    /**
     * The density variant of the UI assets (0..4).
     */
    public int dpiId = 0;
    public FontManager fontManager;
    /**
     * The skin registry the controls are skinned from, set once the UI atlas is loaded.
     */
    public Theme skin;
    private Config.Screen myScreen;

    public UiManager(float scale) {
        dpiScale = scale;
        this.scale = scale;
        fontManager = new FontManager(scale);
    }

    public void setDpiId(int value) {
        dpiId = value;
    }

    public Config.Screen getScreen() {
        return myScreen;
    }

    public void setScreen(Config.Screen value) {
        myScreen = value;
    }
}

package rs.lib.ui;

import rs.lib.Config;
import rs.lib.controls.Theme;
import rs.lib.display.StageThemeInfo;
import rs.lib.font.FontManager;

/**
 * UI scale and skins of a stage.
 */
public class UiManager {
    /**
     * UI pixels per design pixel: {@link Config#getDpiScale(int)} of the density id, the scale of
     * the asset set loaded for it (xhdpi = 1).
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
    private StageThemeInfo myTheme;

    /**
     * @param density pixels per dp
     * @param theme the stage's theme, whose scale follows this UI scale
     */
    public UiManager(float density, StageThemeInfo theme) {
        myTheme = theme;
        fontManager = new FontManager(density);
        setDpiId(Config.dpiId);
    }

    public void setDpiId(int value) {
        dpiId = value;
        dpiScale = Config.getDpiScale(value);
        scale = dpiScale;
        myTheme.scale = scale;
    }

    public Config.Screen getScreen() {
        return myScreen;
    }

    public void setScreen(Config.Screen value) {
        myScreen = value;
    }
}

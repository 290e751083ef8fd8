package rs.lib.ui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import rs.lib.Config;
import rs.lib.display.StageThemeInfo;

public class UiManagerTest {

    @After
    public void tearDown() {
        Config.dpiId = 1;
    }

    /**
     * The UI's pixel sizes are designed for xhdpi: the UI scale is that of the chosen asset set,
     * xhdpi 1 and mdpi half of it, whatever the density; the theme's scale follows it.
     */
    @Test
    public void scaleIsThatOfTheAssetSetRelativeToXhdpi() {
        Config.dpiId = 1;
        StageThemeInfo theme = new StageThemeInfo();
        theme.setDensity(1);
        UiManager ui = new UiManager(1, theme);
        assertEquals(0.5f, ui.scale, 0);
        assertEquals(0.5f, theme.scale, 0);

        ui.setDpiId(3);
        assertEquals(1f, ui.dpiScale, 0);
        assertEquals(1f, theme.scale, 0);
    }
}

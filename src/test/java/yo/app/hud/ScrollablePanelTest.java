package yo.app.hud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.host.Host;
import yo.host.storage.settings.HudStateOption;

@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class ScrollablePanelTest {

    /**
     * The HUD opens on the page saved when it was last released: page 0 when expanded, else 1.
     */
    @Test
    public void startsOnSavedPage() {
        HudStateOption.setExpanded(true);
        assertTrue(new ScrollablePanel(null).isAtTop());

        HudStateOption.setExpanded(false);
        assertFalse(new ScrollablePanel(null).isAtTop());
    }
}

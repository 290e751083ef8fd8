package rs.lib.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

// Native graphics: the legacy Paint shadow has no font metrics, so text would have no height.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class TextFieldTest {

    @Test
    public void widthGrowsWithTextAndTextureMatchesMeasure() {
        TextField field = new TextField(new FontStyle("sans-serif", 20));
        field.setText("12");
        float shortWidth = field.getTextWidth();
        field.setText("12 km/h north");
        float longWidth = field.getTextWidth();

        assertTrue("short=" + shortWidth, shortWidth > 0);
        assertTrue("short=" + shortWidth + ", long=" + longWidth, longWidth > shortWidth);
        assertTrue(field.getTextHeight() > 0);
        // the rasterised bitmap has the measured size
        assertNotNull(field.getTexture());
        assertEquals((int) field.getWidth(), field.getTexture().getWidth());
    }
}

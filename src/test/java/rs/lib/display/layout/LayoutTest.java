/*
 * Checks the child positions and container size that VerticalLayout and HorizontalLayout give a
 * LayoutContainer after validate.
 */
package rs.lib.display.layout;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import rs.lib.display.LayoutContainer;
import rs.lib.display.Quad;

public class LayoutTest {

    private static Quad quad(float w, float h) {
        Quad q = new Quad();
        q.setSize(w, h);
        return q;
    }

    @Test
    public void verticalStacksWithGapAndPaddingAndCentres() {
        VerticalLayout layout = new VerticalLayout();
        layout.setGap(10);
        layout.setPaddingTop(5);
        layout.setPaddingBottom(5);
        layout.setAlign(Layout.CENTER);
        LayoutContainer box = new LayoutContainer(layout);
        Quad a = quad(100, 20);
        Quad b = quad(40, 30);
        box.addChild(a);
        box.addChild(b);
        box.validate();

        // Vertically, top padding 5 plus a's 20 plus gap 10 puts b at 35, and 35 + 30 + bottom
        // padding 5 gives a height of 70. The width is the widest child, 100, and b is centred at
        // (100 - 40) / 2 = 30.
        assertEquals(5, a.getY(), 0);
        assertEquals(35, b.getY(), 0);
        assertEquals(30, b.getX(), 0);
        assertEquals(100, box.getWidth(), 0);
        assertEquals(70, box.getHeight(), 0);
    }

    @Test
    public void horizontalRowIsAlignedInExplicitWidthAndRelaidAfterAdd() {
        HorizontalLayout layout = new HorizontalLayout();
        layout.setGap(10);
        layout.setAlign(Layout.END);
        layout.setVerticalAlign(Layout.CENTER);
        LayoutContainer box = new LayoutContainer(layout);
        box.setSize(200, 50);
        Quad a = quad(30, 10);
        box.addChild(a);
        box.validate();
        // END puts a at 200 - 30 = 170, and vertical centring gives (50 - 10) / 2 = 20. Once b
        // joins, the row of 30 + 10 + 40 = 80 ends at 200, so a moves to 120 and b sits at 160.
        assertEquals(170, a.getX(), 0);
        assertEquals(20, a.getY(), 0);

        Quad b = quad(40, 50);
        box.addChild(b);
        box.validate();
        assertEquals(120, a.getX(), 0);
        assertEquals(160, b.getX(), 0);
        assertEquals(200, box.getWidth(), 0);
    }
}

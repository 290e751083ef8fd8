/*
 * Wraps a horizontal layout container and holds public slots for normal, pressed and frame images.
 * The reported content width is the layout gap cast to int, so a gap of 12.7 gives 12.
 */
package yo.app.hud;

import rs.lib.display.ContentWrapper;
import rs.lib.display.LayoutContainer;
import rs.lib.display.layout.HorizontalLayout;
import rs.lib.display.Image;
import rs.lib.display.Frame;

public class IconHolder extends ContentWrapper {
	public Image iconNormal;
	public Image iconPressed;
	public Frame frameBitmap;

	public IconHolder(LayoutContainer content) {
		super(content);
	}

	public int getContentWidth() {
		HorizontalLayout layout = (HorizontalLayout) ((LayoutContainer) getContent()).getLayout();
		return (int) layout.getGap();
	}

}

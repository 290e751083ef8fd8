/*
 * Lays out a wind display of three children: a speed text at the top right and, below it, an
 * optional arrow followed by a state text in the host's small font. doLayout places only the
 * visible pieces and sets the control's height to the bottom of the last row.
 */
package yo.lib.ui.inspector.phone;

import rs.lib.controls.Control;
import rs.lib.display.Image;
import rs.lib.text.TextField;

import yo.lib.ui.ArrowControl;

public class WindView extends Control {
	public ArrowControl arrow;
	public TextField speedTxt;
	public TextField stateTxt;
	private PhoneInspector myHost;

	public WindView(PhoneInspector host) {
		myHost = host;
		speedTxt = new TextField(host.fontStyle);
		addChild(speedTxt);
		stateTxt = new TextField(host.fontStyle);
		stateTxt.align = 0;
		addChild(stateTxt);
		
		Image image = yo.lib.AppContext.getInstance().uiAtlas.createBitmap("arrow1");
		image.filtering = 1;
		arrow = new ArrowControl(image);
		arrow.setDirection((float)(30 * Math.PI / 180));
		addChild(arrow);
	}

	@Override
	protected void doLayout() {
		float density = stage.getUiManager().dpiScale;
		float padding = 2 * density;
		float width = 0;
		float rightWidth = 0;
		float arrowWidth = 0;
		float x = 0;
		float y = 0;
		// Rows start 4 dp above the top. The second row sits below the speed text's height plus
		// padding, even when that text is hidden.
		y = -4 * density;

		if (speedTxt.isVisible()) {
			width = speedTxt.getTextWidth();
		}

		if (stateTxt.isVisible()) {
			// The right block is at least 48 dp wide and grows by the arrow width plus three
			// paddings. For example, at scale 2 with a 20 px arrow and a 50 px state text, the
			// width is max(50, 96) + 12 + 20 = 128.
			rightWidth = Math.max(stateTxt.getTextWidth(), density * 24 * 2);
			if (arrow.isVisible()) {
				arrowWidth = arrow.getWidth();
				rightWidth += 3 * padding + arrowWidth;
			}

		}

		float left = getWidth() - width - padding;
		if (speedTxt.isVisible()) {
			speedTxt.setX((float)Math.floor(left));
			speedTxt.setY((float)Math.floor(y));
			left += speedTxt.getTextWidth() + padding * 2;
			
		}
		// right layout
		x = getWidth() - rightWidth;
		y = speedTxt.getTextHeight() + padding + y;
		
		if (arrow.isVisible()) {
			x += padding;
			arrow.setX((float)Math.floor(x));
			x += arrow.getWidth() + padding + padding;
			arrow.setY((float)Math.floor(y));
		}
		
		TextField txt = stateTxt;
		// The font style is set again on every layout, before the text height is measured.
		txt.setFontStyle(myHost.smallFontStyle);

		if (txt.isVisible()) {
			txt.setX((float)Math.floor(x));
			txt.setY((float)Math.floor(y));
			y += txt.getTextHeight();
		}
		
		setHeight((int)y);
	}
}

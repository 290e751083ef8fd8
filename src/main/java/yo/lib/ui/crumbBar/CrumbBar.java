/*
 * Shows a row of indicator images, drawn with the selected texture in one slot and the regular
 * texture in the others, centred horizontally. Setters only store values and invalidate; doLayout
 * then grows or shrinks a pool of regular images to myCount - 1, positions every crumb and sets
 * the control's height. Nothing is laid out until both textures are set, and a count of 0 or 1
 * positions no crumbs.
 */
package yo.lib.ui.crumbBar;

import java.util.ArrayList;

import rs.lib.controls.Control;
import rs.lib.display.Image;
import rs.lib.display.Texture;

public class CrumbBar extends Control {
	private int myCount = 0;
	private int mySelectedIndex = 0;
	/**
	 * Pool of regular crumb images reused across layouts; the selected crumb is kept apart in
	 * mySelectedCrumb.
	 */
	private ArrayList<Image> myCrumbs = new ArrayList<Image>();
	private Texture myCrumbTexture;
	private Image mySelectedCrumb;

	@Override
	protected void doLayout() {
		float density = this.stage.getUiManager().dpiScale;
		if (myCrumbTexture == null || mySelectedCrumb == null) return;
		int crumbCount = myCrumbs.size();
		// The selected crumb is separate, so myCount - 1 regular crumbs are needed
		if (myCount != 0 && myCount - 1 < myCrumbs.size()) {
			for(int i = myCount - 1; i < crumbCount; i++) {
				Image crumb = myCrumbs.remove(myCrumbs.size() - 1);
				removeChild(crumb);
			}	
		}
		if (myCount > 1) {
			if (myCount - 1 > crumbCount) {
				for(int i = crumbCount; i < myCount - 1; i++) {
					Image crumb = new Image(myCrumbTexture);
					myCrumbs.add(crumb);
					addChild(crumb);
				}
			}	
			// An out-of-range selected index leaves the positions and size unchanged.
			if (mySelectedIndex < myCount) {
				if (mySelectedCrumb.parent == null) addChild(mySelectedCrumb);
				float pitch = 32 * density;
				float y = 8 * density;
				// j walks the pool separately from i because the selected slot uses no pool image.
				int j = 0;
				for(int i = 0; i < myCount; i++) {
					Image crumb;
					if (mySelectedIndex == i)
						crumb = mySelectedCrumb;
					else
						crumb = myCrumbs.get(j++);
					// Crumb centres are spaced pitch apart around the middle of the width; for
					// example 3 crumbs, width 300 and density 1 give centres at 118, 150 and 182.
					float x = (float)Math.floor(getWidth() / 2 + ((i - myCount / 2f) + 0.5) * pitch  - crumb.getWidth() / 2);
					crumb.setX(x);
					crumb.setY((float)Math.floor(y - crumb.getHeight() / 2));
				}
				float w = getWidth();
				float h = mySelectedCrumb.getHeight();
				// The height is the selected crumb's height plus the 8 dp row offset plus 2.
				h = h + y + 2;
				setSizeInternal(w, h, false);
			}
		}
	}

	public void setCount(int value)
	{
		if (myCount != value)
		{
			myCount = value;
			invalidate();
		}
	}
	
	public void setSelectedIndex(int value)
	{
		if (mySelectedIndex != value)
		{
			mySelectedIndex = value;
			invalidate();
		}
	}

	public void setSelectedCrumbTexture(Texture crumbTexture)
	{
		// Detaches the old selected image; the new one has no parent, so the next layout adds it.
		if (mySelectedCrumb != null) 
			removeChild(mySelectedCrumb);
		mySelectedCrumb = new Image(crumbTexture);
		invalidate();
	}

	public void setCrumbTexture(Texture crumbTexture)
	{
		myCrumbTexture = crumbTexture;
		invalidate();
	}	
}

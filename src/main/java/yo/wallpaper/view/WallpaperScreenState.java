package yo.wallpaper.view;

import rs.lib.gl.view.GlView;
import rs.lib.stage.DisplayList;
import rs.lib.stage.StageController;

import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The holder of the Wallpaper stage.
 * 
 */
public class WallpaperScreenState {

	public GlView glView;
	public StageController screenController;
	public WallpaperViewController viewController;
	public WaitScreen waitScreen;

	/**
	 * Disposes the view controller before the screen controller and clears the references; glView
	 * stays set.
	 */
	public void dispose() {
		if (viewController != null) {
			viewController.dispose();
			viewController = null;
		}
		screenController.dispose();
		screenController = null;
		waitScreen = null;
	}
	
	public DisplayList getScreenInfo() {
		return screenController.displayList;
	}

}

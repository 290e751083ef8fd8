/*
 * Holds the GL view, renderer, wallpaper view controller and wait screen for one wallpaper as
 * public fields assigned by other code. dispose disposes the view controller if present, then the
 * renderer, which must be non-null at that point. getScreenInfo reads the renderer's display list,
 * so it works only before dispose.
 */
package yo.wallpaper.view;

import rs.lib.gl.GlWallpaperBase;
import rs.lib.gl.view.GlView;
import rs.lib.display.DisplayList;
import rs.lib.gl.GlRenderer;

import yo.lib.ui.screen.wait.WaitScreen;

/**
 * The holder of the Wallpaper stage.
 * 
 */
public class WallpaperScreenState {

	public GlView glView;
	public GlRenderer screenController;
	public WallpaperViewController viewController;
	public WaitScreen waitScreen;

	public void dispose() {
		if (viewController != null) {
			viewController.dispose();
			viewController = null;
		}
		screenController.dispose();
		screenController = null;
		waitScreen = null;
	}
	
	public GlWallpaperBase.GlEngine getGlSurface() {
		// Casts the stored view, so it throws ClassCastException unless glView is a
		// GlWallpaperBase.GlEngine.
		return (GlWallpaperBase.GlEngine) glView;
	}

	public DisplayList getScreenInfo() {
		return screenController.displayList;
	}

}

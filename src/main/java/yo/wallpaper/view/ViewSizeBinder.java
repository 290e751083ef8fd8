/*
 * Keeps the wallpaper view controller sized to the screen's display list. bind initializes the
 * view, subscribes to onResize and applies the current size at once; each later resize repeats
 * that sizing. unbind drops the subscription and stops any wait-screen controller stored through
 * setBinding.
 */
package yo.wallpaper.view;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayList;

import yo.host.control.WaitScreenController;
import yo.wallpaper.WallpaperController;

/**
 * Binds to update stage size when new size event is detected
 */
public class ViewSizeBinder {

	private DisplayList info;
	private WaitScreenController binding;
	private EventListener sizeListener = new EventListener() {

		@Override
		public void onEvent(Event e) {
			ViewSizeBinder.this.updateSize();
		}
	};
	private WallpaperController wallpaperScreen;

	public ViewSizeBinder(WallpaperController wallpaperScreen) {
		this.wallpaperScreen = wallpaperScreen;
	}
	
	public void unbind() {
		// Does nothing before bind has set info, and that includes not stopping a stored binding.
		if (info != null) {
			info.onResize.remove(sizeListener);
			if(binding != null) {
				binding.stop();
				binding = null;
			}
		}
	}
	
	/**
	 * Initializes the view and binds to size changes.
	 * The current size is applied immediately.
	 */
	public void bind() {
		WallpaperScreenState stage = wallpaperScreen.getWallpaper().getStageHolder();
		// info must be set before updateSize, which reads its width and height.
		info = stage.getScreenInfo();
		// initView runs before the first setSize, so the container and location view exist when
		// the size is applied.
		stage.viewController.initView();
		info.onResize.add(sizeListener);
		updateSize();
	}
	
	private void updateSize() {
		WallpaperScreenState stage = wallpaperScreen.getWallpaper().getStageHolder();
		stage.viewController.setSize(info.getWidth(), info.getHeight());
	}

	public void setBinding(WaitScreenController binding) {
		this.binding = binding;
	}

	public WaitScreenController getBinding() {
		return binding;
	}

}

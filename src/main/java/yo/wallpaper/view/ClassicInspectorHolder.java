/*
 * Keeps the wallpaper model and, once created, one ClassicInspector showing its moment model.
 * getInspector returns null until createInspector runs. The classic controller calls
 * createInspector only while getInspector is null and the inspector setting is on.
 */
package yo.wallpaper.view;

import yo.host.model.AppSettings;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.wallpaper.model.WallpaperModel;

/**
 * Holds classic YoInspector 
 */
public class ClassicInspectorHolder {

	private ClassicInspector inspector;
	private WallpaperModel model;

	public ClassicInspectorHolder(WallpaperModel model) {
		this.model = model;
	}

	public ClassicInspector createInspector() {
		inspector = new ClassicInspector(this.model.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = AppSettings.allowClip;
		inspector.setInteractive(false);
		return inspector;
	}

	public ClassicInspector getInspector() {
		return inspector;
	}
}

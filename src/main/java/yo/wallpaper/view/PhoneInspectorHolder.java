/*
 * Keeps the wallpaper model and, once created, one PhoneInspector showing its moment model;
 * getInspector returns null until createInspector runs. It is set up like the classic holder,
 * except that the crumb bar is hidden.
 */
package yo.wallpaper.view;

import yo.host.model.AppSettings;
import yo.lib.ui.inspector.phone.PhoneInspector;
import yo.wallpaper.model.WallpaperModel;

/**
 * Holds phone YoInspector 
 */
public class PhoneInspectorHolder {

	private PhoneInspector inspector;
	private WallpaperModel model;

	public PhoneInspectorHolder(WallpaperModel model) {
		this.model = model;
	}

	/**
	 * Each call makes a new inspector and replaces the held one; the phone controller calls it
	 * only while getInspector is null.
	 */
	public PhoneInspector createInspector() {
		inspector = new PhoneInspector(this.model.getMomentModel());
		inspector.name = "background";
		inspector.allowClip = AppSettings.allowClip;
		inspector.setInteractive(false);
		inspector.setCrumbBarVisible(false);
		return inspector;
	}

	public PhoneInspector getInspector() {
		return inspector;
	}
}

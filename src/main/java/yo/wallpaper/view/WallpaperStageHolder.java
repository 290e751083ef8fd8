/*
 * Supplies the live wallpaper's YoStage, wiring it to the wallpaper engine's moment model, GL
 * renderer, sound player and shake sensor. It also re-reads the parallax setting whenever settings
 * change.
 */
package yo.wallpaper.view;

import rs.lib.Config;
import yo.host.control.YoStageController;
import yo.lib.stage.YoStage;
import yo.wallpaper.Wallpaper;
import yo.wallpaper.model.settings.WallpaperSettings;

public class WallpaperStageHolder extends YoStageController {
	private Wallpaper.WallpaperEngine context;

	public WallpaperStageHolder(Wallpaper.WallpaperEngine context) {
		this.context = context;
	}

	@Override
	protected YoStage createStage() {
		YoStage yoStage = new YoStage(context.getModel().getMomentModel(), context.getStageHolder().getGlSurface().renderer, context.getSoundPlayer());
		yoStage.name = "YoStage Wallpaper";
		yoStage.getModel().name = "YoStage Wallpaper";
		yoStage.getModel().clipDir = "clip";
		yoStage.getStageModel().appRole = 4;
		yoStage.setParallaxEnabled(!Config.isParallaxDisabled);
		setParallaxProvider(context.getHostController().getShakeSensor());
		// The stage plays until a sleep is requested (hidden, or animations off).
		yoStage.setPlay(true);
		// onSettingsChanged uses this inherited field, so it only works after createStage has
		// stored the stage here.
		stage = yoStage;
		return yoStage;
	}
	
	@Override
	protected void onSettingsChanged () {
		// After creation, parallax follows the user setting in WallpaperSettings instead of the
		// global Config flag used at start.
		stage.setParallaxEnabled(WallpaperSettings.isParallaxEnabled());

	}

}

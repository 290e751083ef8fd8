package yo.app.inspector;

import rs.lib.Config;

import yo.app.AppController;
import yo.host.control.YoStageController;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapeLoadTask;

/**
 * The app's YoStage on the root view's renderer, moved by the device tilt. Once loaded, the sky
 * colour scheme sets the stage theme's colour and alpha keys that the HUD skins follow.
 */
public class AppStageController extends YoStageController {
	private AppController app;
	private SkyColorScheme colorScheme;

	public AppStageController(AppController app) {
		this.app = app;
	}

	@Override
	protected YoStage createStage() {
		YoStage yoStage = new YoStage(app.getModel().getMomentModel(), app.getRootController().getRenderer(), app.getSoundManager());
		yoStage.name = "YoStage App";
		yoStage.activityContext = app.getContext();
		yoStage.setParallaxEnabled(!Config.isParallaxDisabled);
		setParallaxProvider(app.getParallaxSource());
		return yoStage;
	}

	@Override
	public void load(LandscapeLoadTask loadTask) {
		super.load(loadTask);
		colorScheme = new SkyColorScheme(app.getRootController().getStage(), stage.getStageModel());
		colorScheme.start();
	}

	@Override
	public void dispose() {
		if (colorScheme != null) {
			colorScheme.stop();
			colorScheme = null;
		}
		super.dispose();
	}

	@Override
	protected void onSettingsChanged() {
	}

	/**
	 * Loads the current location's landscape again. Runs on the GL thread.
	 */
	public void refresh() {
		String landscapeId = app.getModel().getLocation().getInfo().getLandscapeString();
		app.selectLandscapeInternal(landscapeId, false, true);
	}
}

package yo.lib.stage;

import android.content.Context;

import rs.lib.controls.Control;
import rs.lib.event.ChangeNotifier;
import rs.lib.gl.GlRenderer;
import rs.lib.pixi.TextureLoadTask;
import rs.lib.sound.SoundManager;
import rs.lib.task.CompositeTask;
import rs.lib.text.FontStyle;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.thread.ThreadController;
import rs.lib.ui.UiManager;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.ILandscapeHost;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.SkyLandscape;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;

/**
 * The weather scene: a landscape (with its sky) for the moment of a MomentModel. The stage owns
 * the shared textures (sky atlas, overcast texture, landscape share atlas) and the sky display,
 * which the sky part of the current landscape shows. Work on it on the renderer's thread.
 */
public class YoStage extends Control implements ILandscapeHost {
	/**
	 * HUD height over the stage in dp, in portrait and in landscape orientation.
	 */
	private static final int HUD_PORTRAIT_DP = 280;
	private static final int HUD_LANDSCAPE_DP = 100;

	/**
	 * The landscape shown is only previewed, not yet chosen by the user.
	 */
	public boolean landscapePreview = false;
	public FontStyle mediumFontStyle;
	public FontStyle smallFontStyle;
	public Context activityContext;
	/**
	 * Dispatches a LandscapeChangeEvent after a landscape was selected.
	 */
	public ChangeNotifier onLandscapeChange = new ChangeNotifier();

	private YoStageModel myModel;
	private GlRenderer myRenderer;
	private SoundManager mySoundManager;
	private Textures myTextures;
	private ClassicSky myClassicSky;
	private Landscape myLandscape;
	private Exception myLandscapeLoadError;
	private boolean myIsParallaxEnabled = true;
	private float myParallaxRotationX = 0;
	private float myParallaxRotationY = 0;

	public YoStage(MomentModel momentModel, GlRenderer renderer, SoundManager soundManager) {
		myRenderer = renderer;
		mySoundManager = soundManager;
		name = "YoStage";
		myModel = new YoStageModel(momentModel);
		myTextures = new Textures(renderer);
	}

	/**
	 * Builds the sky; the textures must be loaded (see getTextures().requestLoadTask()).
	 */
	@Override
	protected void doInit() {
		myClassicSky = new ClassicSky(this);
	}

	/**
	 * The landscape is a child, so it is detached here, before the children are disposed.
	 */
	@Override
	protected void doBeforeChildrenDispose() {
		if (myLandscape != null) {
			myLandscape.detach();
		}
	}

	@Override
	protected void doDispose() {
		if (myLandscape != null) {
			myLandscape.dispose();
			myLandscape = null;
		}
		if (myClassicSky != null) {
			myClassicSky.dispose();
			myClassicSky = null;
		}
		myModel.setPlay(false);
		myModel.dispose();
		myTextures.dispose();
		super.doDispose();
	}

	@Override
	protected void doLayout() {
		if (myLandscape != null) {
			myLandscape.setViewport((int) actualWidth, (int) actualHeight);
		}
	}

	public void setBounds(float x, float y, float width, float height) {
		setX(x);
		setY(y);
		setSize(width, height);
	}

	/**
	 * Shows the landscape; null shows the sky landscape. The error, if any, is kept for
	 * getLandscapeLoadError(). The landscape shown before is disposed.
	 */
	public void selectLandscape(Landscape landscape, Exception error) {
		myLandscapeLoadError = error;
		if (landscape == null) {
			landscape = new SkyLandscape(this);
		}
		Landscape old = myLandscape;
		if (old == landscape) {
			return;
		}
		if (old != null) {
			old.setPlay(false);
			old.detach();
			old.dispose();
		}
		myLandscape = landscape;
		addChildAt(landscape, 0);
		landscape.setViewport((int) actualWidth, (int) actualHeight);
		landscape.attach(this, landscape.info);
		landscape.setParallaxRotation(myParallaxRotationX, myParallaxRotationY);
		landscape.setPlay(isPlay());
		onLandscapeChange.dispatch(new LandscapeChangeEvent(old, landscape));
	}

	/**
	 * Shows the sky landscape, e.g. where no landscape is wanted behind an editor.
	 */
	public void selectStubLandscape() {
		selectLandscape(new SkyLandscape(this), null);
	}

	public Landscape getLandscape() {
		return myLandscape;
	}

	public Exception getLandscapeLoadError() {
		return myLandscapeLoadError;
	}

	public YoStageModel getModel() {
		return myModel;
	}

	@Override
	public YoStageModel getStageModel() {
		return myModel;
	}

	public Textures getTextures() {
		return myTextures;
	}

	public ClassicSky getClassicSky() {
		return myClassicSky;
	}

	public GlRenderer getRenderer() {
		return myRenderer;
	}

	@Override
	public ThreadController getThreadController() {
		return myRenderer.getThreadController();
	}

	public Thread getThread() {
		return myRenderer.getThreadController().getThread();
	}

	public SoundManager getSoundManager() {
		return mySoundManager;
	}

	public boolean isPlay() {
		return myModel.isPlay();
	}

	public void setPlay(boolean value) {
		myModel.setPlay(value);
		if (myLandscape != null) {
			myLandscape.setPlay(value);
		}
	}

	public boolean isParallaxEnabled() {
		return myIsParallaxEnabled;
	}

	public void setParallaxEnabled(boolean value) {
		if (myIsParallaxEnabled == value) return;
		myIsParallaxEnabled = value;
		if (myLandscape != null) {
			myLandscape.invalidate();
		}
	}

	/**
	 * Device rotation in radians, moving the landscape layers against each other.
	 */
	public void setParallaxRotation(float x, float y) {
		myParallaxRotationX = x;
		myParallaxRotationY = y;
		if (myLandscape != null) {
			myLandscape.setParallaxRotation(x, y);
		}
	}

	/**
	 * Height in pixels of the stage covered by the HUD.
	 */
	public int getHudDisclosureY() {
		float scale = 1;
		UiManager uiManager = myRenderer.getUiManager();
		if (uiManager != null && uiManager.dpiScale > 0) {
			scale = uiManager.dpiScale;
		}
		boolean portrait = actualWidth < actualHeight;
		return (int) ((portrait ? HUD_PORTRAIT_DP : HUD_LANDSCAPE_DP) * scale);
	}

	/**
	 * The textures the stage needs, loaded once by requestLoadTask().
	 */
	public static class Textures {
		public TextureAtlasLoadTask skyAtlasTask;
		public TextureLoadTask overcastTextureTask;
		public TextureAtlasLoadTask landscapeShareTask;

		public Textures(GlRenderer renderer) {
			skyAtlasTask = new TextureAtlasLoadTask(renderer, "sky");
			overcastTextureTask = new TextureLoadTask(renderer, "sky/overcast.png");
			landscapeShareTask = new TextureAtlasLoadTask(renderer, "landscape_share");
		}

		/**
		 * A task loading the textures not yet loaded or loading.
		 */
		public CompositeTask requestLoadTask() {
			CompositeTask task = new CompositeTask();
			task.setName("YoStage textures");
			if (!skyAtlasTask.isStarted()) task.add(skyAtlasTask);
			if (!overcastTextureTask.isStarted()) task.add(overcastTextureTask);
			if (!landscapeShareTask.isStarted()) task.add(landscapeShareTask);
			return task;
		}

		void dispose() {
			if (skyAtlasTask.getAtlas() != null) skyAtlasTask.getAtlas().dispose();
			if (overcastTextureTask.getTexture() != null) overcastTextureTask.getTexture().dispose();
			if (landscapeShareTask.getAtlas() != null) landscapeShareTask.getAtlas().dispose();
		}
	}
}

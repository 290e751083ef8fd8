/*
 * Keeps one display tree of the sky in step with the stage's sky model. It holds a gradient quad,
 * an optional sun image, the cloud layers and an optional overcast sheet, added in that order so
 * the sheet lies over the clouds. The sun and the sheet are skipped when their atlas or texture is
 * missing. Each sky model change runs update, which repositions and restyles all of them, and
 * dispose removes the listener.
 */
package yo.lib.stage.sky;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.Quad;
import rs.lib.display.Texture;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.geom.Point;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

/**
 * The sky drawn from the SkyModel: the sky gradient, the sun, the cumulus clouds and the overcast
 * sheet. It follows the sky model's size, location and scale (landscape coordinates).
 */
public class ClassicSky extends DisplayObjectContainer {
	public CloudsBox cloudsBox;

	private YoStageModel myStageModel;
	private SkyModel mySkyModel;
	private Quad myBackground;
	private Image mySun;
	private Image myOvercast;
	private Point myTempPoint = new Point();

	private EventListener onSkyModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public ClassicSky(YoStage stage) {
		name = "ClassicSky";
		myStageModel = stage.getModel();
		mySkyModel = myStageModel.getSkyModel();
		TextureAtlas atlas = stage.getTextures().skyAtlasTask.getAtlas();

		myBackground = new Quad();
		myBackground.name = "background";
		addChild(myBackground);

		if (atlas != null) {
			mySun = atlas.createBitmap("sun");
		}
		if (mySun != null) {
			addChild(mySun);
		}

		cloudsBox = new CloudsBox(myStageModel, atlas);
		addChild(cloudsBox);

		Texture overcast = stage.getTextures().overcastTextureTask.getTexture();
		if (overcast != null) {
			myOvercast = new Image(overcast);
			myOvercast.name = "overcast";
			addChild(myOvercast);
		}

		mySkyModel.onChange.add(onSkyModelChange);
		update();
	}

	@Override
	protected void doDispose() {
		mySkyModel.onChange.remove(onSkyModelChange);
		super.doDispose();
	}

	/**
	 * The sky background; its top vertices have the top sky colour, its bottom ones the horizon
	 * colour.
	 */
	public Quad getBackground() {
		return myBackground;
	}

	private void update() {
		SkyModel sky = mySkyModel;
		setX(sky.getX());
		setY(sky.getY());
		setScaleX(sky.getScale());
		setScaleY(sky.getScale());
		float w = sky.getWidth();
		float h = sky.getHeight();

		myBackground.setSize(w, h);
		// Ratio 0 is the top of the gradient and 0xFF the bottom; the OR makes each colour fully
		// opaque.
		int top = 0xFF000000 | sky.findGradientColorForRatio(0);
		int bottom = 0xFF000000 | sky.findGradientColorForRatio(0xFF);
		myBackground.setVertexColor24(0, top);
		myBackground.setVertexColor24(1, top);
		myBackground.setVertexColor24(2, bottom);
		myBackground.setVertexColor24(3, bottom);

		if (mySun != null) {
			// A sun that is not visible, or a point with NaN x, hides the image.
			Point p = sky.isSunVisible() ? sky.getSunPoint(myTempPoint) : null;
			mySun.setVisible(p != null && !Float.isNaN(p.x));
			if (mySun.isVisible()) {
				float d = sky.getSunDiameter();
				mySun.setSize(d, d);
				// Offsets by half the diameter so the image is centred on the sun point.
				mySun.setX(p.x - d / 2);
				mySun.setY(p.y - d / 2);
				mySun.setColor(sky.getSunColor());
			}
		}

		// Sizes are in sky units; this container's scale maps them to the landscape.
		cloudsBox.update(w, h);

		if (myOvercast != null) {
			float overcast = myStageModel.getWeather().sky.getOvercastTransitionPhase();
			// The sheet's alpha is the overcast transition phase: 0 hides it and 1 covers fully.
			myOvercast.setVisible(overcast > 0);
			myOvercast.setAlpha(overcast);
			myOvercast.setSize(w, h);
			myOvercast.setColor(myStageModel.light.getOvercastSheetLightColor());
		}
	}
}

/*
 * Loads the landscape photo as a texture during preload and then shows it as a single image sized
 * to that texture. doContributePreloadTask must run first: it builds the load task on the
 * renderer's texture and adds it to the stage's composite preload task. When that task finishes,
 * the callback sets this part's size, sky horizon and the landscape's vector scale. Attach, detach
 * and parallax only act once the image exists.
 */
package yo.lib.stage.landscape;

import rs.lib.Log2;
import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.geom.Point;
import rs.lib.geom.Rectangle;
import rs.lib.display.Texture;
import rs.lib.display.TextureRegion;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscapeTextureLoadTask;

public class PhotoLand extends LandPart {
	private DisplayObject myContent;
	private PhotoLandscapeTextureLoadTask myTextureLoadTask;
	private Texture myBaseTexture;

	public PhotoLand(String name) {
		super(name);
	}
	
	@Override
	protected void doContributePreloadTask(CompositeTask t, YoStage stage) {
		// The builder is kept on the texture as well as used here, so the same load can be created
		// again from the texture.
		myBaseTexture = stage.getRenderer().getTexture();
		LandscapeInfo li = getLandscape().info;
		myBaseTexture.loadTaskBuilder = new PhotoLandscapeTextureLoadTask.Builder(myBaseTexture, li);
		myTextureLoadTask = (PhotoLandscapeTextureLoadTask)myBaseTexture.loadTaskBuilder.create();
		myTextureLoadTask.activityContext = stage.activityContext;
		myTextureLoadTask.onFinishCallback = onTextureLoadFinish;
		t.add(myTextureLoadTask);
	}
	
	@Override
	protected void doAttach() {
		if (myContent != null) {
			getContentContainer().addChild(myContent);
		}
	}

	@Override
	protected void doDetach() {
		if (myContent != null) {
			getContentContainer().removeChild(myContent);
		}
	}

	@Override
	protected void doReflectParallax() {
		if (myContent != null) {
			Point pp = myLandscape.projectShiftAtDistance(Float.NaN);
			myContent.setX(pp.x);
			myContent.setY(pp.y);
		}
	}

	@Override
	protected void doLayout() {
	}

	private Task2.FinishCallback onTextureLoadFinish = new Task2.FinishCallback() {
		@Override
		public void onFinish (TaskEvent e) {
			// The landscape gets the task's error whether or not the load succeeded.
			myLandscape.setContentError(myTextureLoadTask.getError());
			if (!myTextureLoadTask.isSuccess()) {
				// On failure a 1024x768 area is used with the horizon at its bottom edge, so the
				// whole area is treated as sky and sky is forced on.
				setSize(1024, 768);
				setSkyHorizonLevel(getHeight());
				getLandscape().setWantSky(true);

				Log2.warning("PictureSeasonLoadTask was not successfull, cancelled="+myTextureLoadTask.isCancelled()
						+"\nerror="+myTextureLoadTask.getError()
						+"\nlandscapeInfo...\n"+getLandscape().info);
			}
			else {
				TextureRegion tr = new TextureRegion(myBaseTexture, new Rectangle(0, 0, myBaseTexture.getWidth(), myBaseTexture.getHeight()));
				myContent = new Image(tr);
				float scale = myTextureLoadTask.scale;
				LandscapeInfo li = getLandscape().info;
				setSize(myBaseTexture.getWidth(), myBaseTexture.getHeight());
				// The horizon level from the landscape info is in unscaled units, so it is
				// multiplied by the load scale; a level of 600 with scale 0.5 gives 300.
				setSkyHorizonLevel((int)(li.getHorizonLevel() * scale));
				getLandscape().setVectorScale(scale);
				getLandscape().setWantSky(li.wantSky());
			}
		}
	};
}

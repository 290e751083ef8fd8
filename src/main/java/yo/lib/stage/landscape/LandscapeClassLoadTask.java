/*
 * Loads a landscape by id. It looks up the id's info, creates the registered landscape class by
 * reflection, initializes the instance and adds its preload task as a subtask.
 */
package yo.lib.stage.landscape;

import yo.lib.stage.YoStage;

public class LandscapeClassLoadTask extends LandscapeLoadTask {
	private String myLandscapeId;

	public LandscapeClassLoadTask(YoStage stage, String landscapeId) {
		super(stage, landscapeId);
		myLandscapeId = landscapeId;
		myName = "LandscapeClassLoadTask, landscapeId=" + landscapeId;
	}
	
	@Override
	protected void doInit () {
		super.doInit();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
	
		// An unknown id ends the task with an error and creates nothing.
		if(info == null) {
			errorFinish(new Exception("LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=" + myLandscapeId));
			return;
		}
		
		Class<? extends Landscape> clazz = info.getLandscapeClass();
		// For the sky landscape class, no instance is created here and nothing is preloaded.
		if (clazz == SkyLandscape.class) return;
		
		try {
			// Class.newInstance requires an accessible no-argument constructor.
			landscape = clazz.newInstance();
		} catch (InstantiationException e) {
			// The failure is reported through errorFinish and also rethrown as a RuntimeException.
			errorFinish(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			errorFinish(e);
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		landscape.init(myYoStage, info);
		add(landscape.createPreloadTask(myYoStage), true);

	}

}

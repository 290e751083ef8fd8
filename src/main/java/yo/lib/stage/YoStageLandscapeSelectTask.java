package yo.lib.stage;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.landscape.LandscapeLoadTaskFactory;

/**
 * Loads a landscape (by id, path or url) and shows it on the stage. A failed load still selects,
 * so the stage falls back to its sky and keeps the error.
 */
public class YoStageLandscapeSelectTask extends CompositeTask {
	/**
	 * The landscape is only previewed (the stage's landscapePreview is set to this).
	 */
	public boolean preview = false;

	private YoStage myStage;
	private String myLandscapeString;
	private LandscapeLoadTask myLoadTask;

	public YoStageLandscapeSelectTask(YoStage stage, String landscapeString) {
		myStage = stage;
		myLandscapeString = landscapeString;
		setName("YoStageLandscapeSelectTask, landscape=" + landscapeString);
	}

	@Override
	protected void doInit() {
		myLoadTask = LandscapeLoadTaskFactory.build(myStage, myLandscapeString);
		add(myLoadTask, true);
	}

	@Override
	protected void doFinish(TaskEvent e) {
		super.doFinish(e);
		if (!isCancelled() && myLoadTask != null) {
			myStage.selectLandscape(myLoadTask.landscape, myLoadTask.getError());
			myStage.landscapePreview = preview;
		}
		myLoadTask = null;
	}
}

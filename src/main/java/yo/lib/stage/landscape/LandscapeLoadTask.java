/*
 * Composite task base holding the landscape string to load, the resulting Landscape and the stage;
 * the stage reference is dropped in doFinish after the superclass finishes.
 */
package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;

import yo.lib.stage.YoStage;

public class LandscapeLoadTask extends CompositeTask {
	public String landscapeString;
	public Landscape landscape;
	protected YoStage myYoStage;

	public LandscapeLoadTask(YoStage stage, String landscapeString) {
		myYoStage = stage;
		this.landscapeString = landscapeString;
	}

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        myYoStage = null;
    }

    @Override
    protected void doDispose() {
        super.doDispose();
    }

}

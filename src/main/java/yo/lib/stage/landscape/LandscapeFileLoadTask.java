/*
 * Loads a landscape from a uri. A content uri is first copied to a local file by an import task,
 * and info is then read from the resulting uri; other schemes go straight to info loading. When
 * the info arrives, a photo landscape is built and its preload task is added; with no info, a sky
 * landscape is used instead.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LandscapeFileLoadTask extends LandscapeLoadTask {
	private Uri myUri;
	private LandscapeImportTask myImportTask;
	private LandscapeInfoLoadTask myInfoLoadTask;

	public LandscapeFileLoadTask(YoStage stage, Uri uri) {
		super(stage, uri.toString());
		myUri = uri;
		myName = "LandscapeFileLoadTask, uri:" + uri;
	}
	
	@Override
	protected void doInit () {
		super.doInit();
		String scheme = myUri.getScheme();
		if ("content".equals(scheme)) {
			myImportTask = new LandscapeImportTask(myUri);
			myImportTask.onFinishSignal.add(new EventListener() {
				@Override
				public void onEvent(Event e) {
					// After a failed import no info task exists yet, so loadLandscape() finishes
					// this task with an error.
					if (myImportTask.getError() != null) {
						loadLandscape();
						return;
					}
					loadLandscapeInfo(myImportTask.getResultUri());
				}
			});
			add(myImportTask);
		} else {
			loadLandscapeInfo(myUri);
		}
	}
	
	private void loadLandscapeInfo(Uri uri) {
		myInfoLoadTask = new LandscapeInfoLoadTask(uri);
		myInfoLoadTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				loadLandscape();
			}
		});
		add(myInfoLoadTask);
	}
	
	private void loadLandscape () {
		// This branch is reached only after a failed import.
		if (myInfoLoadTask == null) {
			errorFinish(new Exception("info NOT loaded"));
			return;
		}
		LandscapeInfo info = myInfoLoadTask.getResult();
		// Null info falls back to a sky landscape, which has no preload task.
		if (info == null) {
			landscape = new SkyLandscape(myYoStage);
		} else {
			landscape = new PhotoLandscape();
			landscape.init(myYoStage, info);
			add(landscape.createPreloadTask(myYoStage));
		}
	}
	

}

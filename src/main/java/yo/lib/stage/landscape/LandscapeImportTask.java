/*
 * Copies a content uri into a new local file on a background thread and exposes the file uri.
 * doStart() starts a thread that runs performImport(), and every outcome is posted back through
 * the thread controller. There, onLoadFinish() decrements the running-thread counter and ends the
 * task with done() or errorFinish(), unless the task was cancelled.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.AppContext;
import rs.lib.Log2;
import rs.lib.task.Task2;
import rs.lib.util.StringUtils;

import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.skyeraser.util.FileSaver;

public class LandscapeImportTask extends Task2 {
	private final Uri mySourceUri;
	/**
	 * Set only after a successful save; it stays null on any error.
	 */
	private Uri myResultUri;
	
	public LandscapeImportTask(Uri sourceUri) {
		mySourceUri = sourceUri;
	}

	@Override
	protected void doStart() {
		ImportRunnable ir = new ImportRunnable();
	    // These are global counters; the running count is decremented again in onLoadFinish().
	    Log2.totalThreadCount += 1;
	    Log2.runningThreadCount += 1;
	    try {
	        new Thread(ir).start();
	    }
	    catch (OutOfMemoryError err) {
	        throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total="+ Log2.totalThreadCount + "\ncaused by " + StringUtils.stackTraceToString(err));
	    }
		
	}
	
	private class ImportRunnable implements Runnable {

		@Override
		public void run() {
			performImport();
		}
		
	}
	
	// Runs on the worker thread, copies the content uri into a local file
	private void performImport () {
		String scheme = mySourceUri.getScheme();
		// Only the content scheme is handled; any other scheme ends with an error.
		if ("content".equals(scheme)) {
			Context context = AppContext.getInstance().getContext();
			InputStream in;
			try {
				in = context.getContentResolver().openInputStream(mySourceUri);
				PhotoIO pio = new PhotoIO(context);
				File f = pio.createUniqueFile("landscape", 4);
				// Parent directories are created before saving so that FileSaver has a directory
				// to write into.
				f.getParentFile().mkdirs();
				boolean success = FileSaver.save(in, f.getParentFile(), f.getName());
				if (!success) {
					String msg = "Problem saving file path=" + mySourceUri.getPath();
					loadFinished(new Exception(msg));
					return;
				}
				myResultUri = Uri.parse("file://" + f.getAbsolutePath()); 
				
			} catch (SecurityException e) {
				String id = mySourceUri.toString();
			    String msg = "Permission denied\nurl=" + id;
				loadFinished(new Exception(msg));
				return;
			} catch (FileNotFoundException e) {
				loadFinished(e);
				return;
			}
			loadFinished(null);
			return;
		}
		
		loadFinished(new Exception("Unknown uri scheme " + scheme));
	}
	
	private void loadFinished(final Exception error) {
		if (error == null) {
			// The result is posted so that completion runs on the controller's thread rather than
			// on the worker thread.
			myThreadController.post(new Runnable() {	
				@Override
				public void run() {
					onLoadFinish(null);
				}
			});
		} else {
			myThreadController.post(new Runnable() {	
				@Override
				public void run() {
					onLoadFinish(error);
				}
			});
			
		}
	}
	
	private void onLoadFinish (Exception error) {
		// The counter is decremented before the cancel check, so cancelled imports are still
		// counted as finished threads.
		Log2.runningThreadCount -= 1;
		
		// A cancelled task calls neither done() nor errorFinish().
		if(myIsCancelled)
			return;
		
		if (error != null) {
			errorFinish(error);
			return;
		}
		
		done();
	}
	
	public Uri getResultUri() {
		return myResultUri;
	}

}

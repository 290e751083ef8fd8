/*
 * Reads a landscape's metadata from a zip archive named by a file Uri on a new thread, registers
 * it in the shared LandscapeInfoCollection and reports the outcome. doStart counts the thread in
 * Log2 and starts LoadRunnable; performLoad parses the first entry ending in the JSON extension,
 * using the Uri string as url. loadFinished posts onLoadFinish to myThreadController so completion
 * runs on that thread.
 */
package yo.lib.stage.landscape;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;

import rs.lib.Log2;
import rs.lib.task.Task2;
import rs.lib.util.StringUtils;

public class LandscapeInfoLoadTask extends Task2 {
	private final Uri myUri;
	private LandscapeInfo myResult;

	public LandscapeInfoLoadTask(Uri uri) {
		if(uri == null) {
			throw new RuntimeException("uri is null");
		}

		myUri = uri;
	}

	@Override
	protected void doStart() {
		Log2.runningThreadCount++;
		Log2.totalThreadCount++;
		try {
			Thread t = new Thread(new LoadRunnable());
			t.start();
		} catch(OutOfMemoryError e) {
			throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total=" + Log2.totalThreadCount + "\ncaused by " + StringUtils.stackTraceToString(e));
		}
	}

	private class LoadRunnable implements Runnable {

		@Override
		public void run() {
			performLoad();
		}
	}

	private void performLoad() {
		try {
			String scheme = myUri.getScheme();
			// Only "file" Uris can be opened; any other scheme finishes the task with an error.
			if(!ContentResolver.SCHEME_FILE.equals(scheme)) {
				loadFinished(new RuntimeException("Unexpected scheme \"" + scheme + "\"" + "\nurl: \"" + myUri + "\""));
				return;
			}

			String path = myUri.getPath();
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			ZipInputStream zis = new ZipInputStream(fis);
			try {
				ZipEntry ze;
				while((ze = zis.getNextEntry()) != null) {
					String entryName = ze.getName();
					// Only the first matching entry is parsed. If none matches, myResult stays
					// null and the task still finishes without an error.
					if(entryName.endsWith(LandscapeInfo.JSON_FILE_EXTENTION)) {
						myResult = LandscapeInfo.loadJson(myUri.toString(), zis);
						LandscapeInfoCollection.geti().put(myResult);
						break;
					}
					
					zis.closeEntry();
				}
			} finally {
				zis.close();
			}
		} catch(IOException e) {
			loadFinished(e);
			return;
		} catch(JSONException e) {
			loadFinished(e);
			return;
		}

		loadFinished(null);
	}

	private void loadFinished(final Exception e) {
		myThreadController.post(
			new Runnable() {

				@Override
				public void run() {
					onLoadFinish(e);
				}

			});
	}

	private void onLoadFinish(Exception e) {
		Log2.runningThreadCount--;
		// The running-thread count drops even when cancelled, but a cancelled task neither errors
		// nor reports done.
		if(!myIsCancelled) {
			if(e != null) errorFinish(e);
			else done();
		}
	}

	public LandscapeInfo getResult() {
		return myResult;
	}


}

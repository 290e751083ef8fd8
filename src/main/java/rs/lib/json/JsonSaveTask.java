/*
 * Serializes a JSONObject to text, then writes it to a file on a new background thread and reports
 * the outcome through the task's thread controller. The writer first fills a sibling ".newFile"
 * and moves any existing target to ".oldFile". It then renames the new file into place and deletes
 * the backup. onWriteDone runs via the controller, decrements the running-thread counter and
 * finishes the task with done or errorFinish.
 */
package rs.lib.json;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.task.Task2;
import rs.lib.util.StringUtils;

public class JsonSaveTask extends Task2 {
	private String path;
	protected JSONObject json;
	private SaveWriter writer;

	public JsonSaveTask(String path, JSONObject json) {
		this.path = path;
		this.json = json;
	}

	@Override
	protected void doStart() {
		// The JSON becomes a string before the thread starts, so the background writer only works
		// on this text and never on the JSONObject.
		String s = json.toString();
		writer = new SaveWriter(path, s);

		// runningThreadCount is raised here and lowered again in onWriteDone once the writer
		// reports back.
		Log2.totalThreadCount++;

		Log2.runningThreadCount++;

		try {
			new Thread(writer).start();
		} catch (java.lang.OutOfMemoryError e) {
			// An OutOfMemoryError while creating the thread is rethrown with the current thread
			// counts in the message.
			throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total="
					+ Log2.totalThreadCount + "\ncaused by " + StringUtils.throwableToString(e));
		}
	}

	private class SaveWriter implements Runnable {
		private String filePath;
		private String content;

		public SaveWriter(String path, String s) {
			this.filePath = path;
			this.content = s;
		}

		@Override
		public void run() {
			IOException error = null;
			OutputStream fos = null;

			try {
				// Writing to a sibling temporary file first leaves the existing target untouched
				// until the new content is completely written.
				File file = new File(filePath + ".newFile");
				if (file.exists())
					file.delete();

				fos = new FileOutputStream(file);
				// String.getBytes without an argument encodes with the platform default charset.
				fos.write(content.toString().getBytes());
				fos.flush();
				fos.close();

				File oldFile = null;
				// Rename original
				File origFile = new File(filePath);
				if (origFile.exists()) {
					File bakFile = new File(filePath + ".oldFile");
					if (bakFile.exists()) {
						if (!bakFile.delete()) {
							// A stale backup that cannot be deleted stops the save before the
							// original file is moved, so the target keeps its old content.
							postWriteDone(new Exception("Problem removing old backup file " + bakFile.getAbsolutePath()));
							return;
						}
					}
					if (origFile.renameTo(bakFile)) {
						oldFile = bakFile;
					} else {
						postWriteDone(new Exception("Problem creating backup file " + bakFile.getAbsolutePath()));
						return;
					}
				}

				// Rename
				File newFile = new File(filePath);
				if (file.renameTo(newFile)) {
					// everything's ok
					if (oldFile != null)
						oldFile.delete();
				} else {
					// The error is posted first. If the backup then cannot be moved back, a
					// RuntimeException is thrown on the writer thread.
					postWriteDone(new Exception("Problem renaming new file " + file.getAbsolutePath()));
					// something went wrong - try restoring old file
					if (oldFile != null) {
						if (oldFile.renameTo(newFile)) {
							// everything's ok
						} else {
							throw new RuntimeException("Problem restoring from old file " + oldFile.getAbsolutePath());
						}
					}
					return;
				}
			} catch (IOException e) {
				Log2.error("Failed saving dom, path: " + filePath + ", e...\n" + e);
				error = e;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {

					}
				}
			}
			// Reached after success with a null error, or after an IOException. Each early return
			// above has already posted its own result.
			postWriteDone(error);
		}
	}

	private void postWriteDone(final Exception exception) {
		myThreadController.post(new Runnable() {

			@Override
			public void run() {
				onWriteDone(exception);
			}

		});
	}

	private void onWriteDone(Exception e) {
		// Balances the runningThreadCount increment made in doStart.
		Log2.runningThreadCount--;

		if (e != null) {
			errorFinish(e);
		} else {
			done();
		}
	}

	@Override
	public String toString() {
		return super.toString() + ", path=" + path;
	}
}

/*
 * Loads a URL through a UrlLoader and parses the UTF-8 body as either a JSONArray or a JSONObject.
 * The task then finishes with the parsed result or with the error. Both doStart and doRetry go
 * through startLoad. The loader's progress, error and complete events are forwarded to progress,
 * errorFinish and onParsed, and doFinish detaches these listeners and drops the loader. Subclasses
 * may override onParsed, which here only calls done.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.LoaderEvent;
import rs.lib.net.UrlLoader;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

public class JsonLoadTask extends Task2 {
	protected String url;
	protected UrlLoader loader;
	/**
	 * Holds a JSONObject or a JSONArray after a successful parse. The typed getters below cast it,
	 * so calling the getter that does not match throws ClassCastException.
	 */
	protected Object result;

	public JsonLoadTask(String url) {
		this.url = url;
	}

	@Override
	protected void doStart() {
		startLoad();
	}

	@Override
	protected void doFinish(TaskEvent event) {
		removeListeners();
		loader = null;
	}

	@Override
	protected void doCancel() {
		loader.cancel();
	}

	private void startLoad() {
		// When a loader still exists (a retry before doFinish cleared it), the listeners are
		// attached again but no new request is issued.
		boolean reusingLoader = loader != null;
		if (!reusingLoader) {
			if (url == null) {
				Log2.error("XmlLoadTask.doStart(), myUrlRequest missing");
			}
			loader = new UrlLoader();
		}
		addListeners();

		if (!reusingLoader) {
			// The extra parameters are appended verbatim with a leading '&'.
			String extendedUrl = url + "&output=json&format=2";
			loader.load(extendedUrl);
		}
	}

	private void addListeners() {
		loader.addEventListener("onLoaderProgress", progressListener);
		loader.addEventListener("onLoaderIOError", errorListener);
		loader.addEventListener("onLoaderComplete", completeListener);
	}

	private void removeListeners() {
		loader.removeEventListener("onLoaderProgress", progressListener);
		loader.removeEventListener("onLoaderIOError", errorListener);
		loader.removeEventListener("onLoaderComplete", completeListener);
	}

	public JSONObject getJsonObject() {
		return (JSONObject) result;
	}

	public JSONArray getJsonArray() {
		return (JSONArray) result;
	}

	protected void onParsed(Object result) {
		done();
	}

	private EventListener progressListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LoaderEvent loaderEvent = (LoaderEvent) event;
			JsonLoadTask.this.progress(loaderEvent.getLoaded(), loaderEvent.getTotal());
		}
	};

	private EventListener errorListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LoaderEvent loaderEvent = (LoaderEvent) event;
			JsonLoadTask.this.errorFinish(loaderEvent.getError());
		}
	};

	private EventListener completeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Ignores a completion event that arrives after the task has already finished.
			if (myIsFinished)
				return;
			long t = System.currentTimeMillis();
			byte[] bytes = loader.getData();

			Exception error = null;
			try {
				String jsonstring = new String(bytes, "UTF-8");

				// determine whether we have an object or an array
				int idxSquare = jsonstring.indexOf("[");

				int idxCurve = jsonstring.indexOf("{");

				// Whichever bracket appears first decides the type. For "[{\"a\":1}]", idxSquare
				// is 0 and idxCurve is 1, so a JSONArray is built. Text with no '{' at all is also
				// parsed as an array.
				if (idxCurve == -1 || (idxSquare != -1 && idxSquare < idxCurve)) {
					result = new JSONArray(jsonstring);
				} else {
					result = new JSONObject(jsonstring);
				}
			} catch (Exception e) {
				// Any decoding or parsing failure is kept here and reported through errorFinish
				// below, instead of escaping from the listener.
				error = e;
			}

			long useTime = System.currentTimeMillis() - t;
			if (Log2.verbose) {
				Log2.log("json parsed, ms=" + useTime + ", path: " + url);
			}

			if (error != null) {
				errorFinish(error);
			} else {
				onParsed(result);
			}
		}
	};

	@Override
	protected void doRetry() {
		// Without a url there is nothing to reload, so the retry turns into a cancel.
		if (url == null) {
			Log2.error("XmlLoadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
		} else {
			// Clears the previous error before the load starts again.
			myError = null;
			startLoad();
		}
	}

	public String getUrl() {
		return url;
	}
}

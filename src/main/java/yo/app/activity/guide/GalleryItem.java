package yo.app.activity.guide;

/**
 * One guide the gallery controller runs at a time. finish() or cancel() ends it.
 */
public abstract class GalleryItem {
	protected GalleryController controller;
	private boolean myIsRunning = false;

	public GalleryItem(GalleryController controller) {
		this.controller = controller;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	void start() {
		myIsRunning = true;
		doStart();
	}

	public void cancel() {
		if (!myIsRunning) {
			return;
		}
		finish();
	}

	protected void finish() {
		myIsRunning = false;
		controller.onItemFinished(this);
	}

	protected abstract void doStart();
}
